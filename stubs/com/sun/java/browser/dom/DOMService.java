/*
 * Stand-in for the browser's Java plug-in: access to the DOM of the page that
 * holds the applet, an empty HTML page.
 */
package com.sun.java.browser.dom;

import org.apache.html.dom.HTMLDocumentImpl;
import org.w3c.dom.html.HTMLDocument;

public class DOMService {

    private final HTMLDocument document = new HTMLDocumentImpl();

    /** Gives the service of the page that holds the given applet or driver. */
    public static DOMService getService(Object obj) {
        return new DOMService();
    }

    /** Runs the action, here on the caller's thread, and gives its result. */
    public Object invokeAndWait(DOMAction action) {
        return action.run(obj -> document);
    }
}
