package vavi.net.opensocial.javascript;

import java.applet.Applet;

/**
 * β実装。JavaScript との橋渡し。
 *
 */
public interface JavaScriptDriver {

    /**
     * Any value the function returns is discarded by callers of this method.
     */
    void callAsync(String function, Object[] args);

    /**
     * Returns the function's result; an implementation may return null.
     */
    Object call(String function, Object[] args);

    /**
     * Listener for JavaScript callback. The container can implement this to handle JavaScript callback.
     * 
     */
    public interface JavaScriptDriverListener {
    
        /**
         * Callback from JavaScript.
         * 
         * @param method the kind
         * @param o message object
         */
        void callback(String method, Object o);
    }

    /**
     * Factory for {@link JavaScriptDriver}.
     * 
     */
    static class Factory {
    
        /**
         * Gets JavaScriptDriver for this container.
         * 
         * @param applet applet which will control with JavaScript.
         * @return JavaScriptDriver
         */
        public static JavaScriptDriver getJavaScriptDriver(Applet applet) {
            try {
                // Probing by class name avoids linking plug-in classes that are absent; a missing
                // class throws and falls through to the next probe.
                Class.forName("com.sun.java.browser.dom.DOMService");
                return new CommonDomJavaScriptDriver();
            } catch (Exception e) {
                System.err.println(e);
                try {
                    Class.forName("netscape.javascript.JSObject");
                    return new NetscapeJavaScriptDriver(applet);
                } catch (Exception ex) {
                    System.err.println(ex);
                    // Reached when neither probe class can be loaded, or the applet has no window.
                    throw new IllegalStateException("no JavaScriptDriver found.");
                }
            }
        }
    }
}
