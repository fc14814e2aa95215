/*
 * Stand-in for the browser's Java plug-in: what a DOMAction is handed.
 */
package com.sun.java.browser.dom;

public interface DOMAccessor {

    /** Gives the document of the page that holds the given object. */
    Object getDocument(Object obj);
}
