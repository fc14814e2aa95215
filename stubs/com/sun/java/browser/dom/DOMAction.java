/*
 * Stand-in for the browser's Java plug-in: work on the page's DOM.
 */
package com.sun.java.browser.dom;

public interface DOMAction {

    Object run(DOMAccessor accessor);
}
