package vavi.net.opensocial;

import java.util.List;

/**
 * OpenSocial.
 *
 */
public class OpenSocial {

    /**
     * Not implemented yet.
     * 
     * @return always null
     */
    public List getMember() {
        // Callers must handle a null result, since no member list is ever built.
        return null;
    }
}
