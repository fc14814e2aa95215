/*
 * Fetches the page's HTML document and its body through the Java Plug-In DOM service when
 * constructed; callAsync does nothing and call always returns null.
 */
package vavi.net.opensocial.javascript;

import com.sun.java.browser.dom.DOMAccessor;
import com.sun.java.browser.dom.DOMAction;
import com.sun.java.browser.dom.DOMService;

import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.html.HTMLDocument;

/**
 * JavaScript driver for new DOM.
 *
 */
public class CommonDomJavaScriptDriver implements JavaScriptDriver {

    /**
     * Initializes with the page's DOM.
     */
    public CommonDomJavaScriptDriver() {
        DOMService domService = null;
        try {
            domService = DOMService.getService(this);
            // invokeAndWait runs the action against the browser's DOM and blocks until it returns
            // the document, which is then cast to HTMLDocument.
            HTMLDocument document = (HTMLDocument) domService.invokeAndWait(new DOMAction() {

                public Object run(DOMAccessor accessor) {
                    return accessor.getDocument(this);
                }
            });

            HTMLBodyElement body = (HTMLBodyElement) document.getBody();
        } catch (Exception e) {
            // Any failure here, including an unavailable service or a failed cast, is only
            // printed, so construction still succeeds.
            e.printStackTrace();
            System.out.println("New Java Plug-In not available");
        }
    }

    /**
     * dummy.
     */
    @Override
    public void callAsync(String function, Object[] args) {
    }

    /**
     * dummy.
     */
    @Override
    public Object call(String function, Object[] args) {
        return null;
    }
}
