package vavi.net.opensocial.javascript;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Invokes JavaScript functions from a Java Enabled Web Browser.
 *
 */
public class NetscapeJavaScriptDriver implements JavaScriptDriver {

    /** window object of browser where an applet is embedded. */
    private JSObject window;

    /**
     * Initializes with applet.
     * 
     * @param applet applet which will control with JavaScript.
     */
    public NetscapeJavaScriptDriver(Applet applet) {
        try {
            // getWindow needs the applet embedded in a page; a failure is rethrown, so no driver
            // exists without a window.
            window = JSObject.getWindow(applet);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the function, discarding its result.
     * 
     * @param function function name
     * @param args parameters
     */
    @Override
    public void callAsync(String function, Object[] args) {
        // The result is dropped, but the call still runs synchronously on this thread.
        window.call(function, args);
    }

    /**
     * Calls the function and returns its result.
     */
    @Override
    public Object call(String function, Object[] args) {
        // A JavaScript error raised by the function surfaces as a JSException.
        return window.call(function, args);
    }
}
