/*
 * Stand-in for the browser's Java plug-in: the JavaScript window of the page
 * that holds the applet. A call prints name(arg, ...) on standard output.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

public class JSObject {

    private static final JSObject window = new JSObject();

    /** Gives the window of the page that holds the applet. */
    public static JSObject getWindow(Applet applet) {
        return window;
    }

    /** Prints the call, one line a call; the page answers nothing. */
    public Object call(String name, Object[] args) {
        System.out.println(name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
        return null;
    }
}
