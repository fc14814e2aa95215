package vavi.games.lodeRunner;

/**
 * Keyboard input of the game: typed codes in a queue, and held keys as port bits.
 *
 */
interface Controller {

    /** Returns whether the queue holds codes not yet read. */
    boolean hasMoreCodes();

    /** Returns the next code of the queue, waiting until one is there. */
    int getCode();

    /**
     * Returns the bits of the keys held on a port.
     * @param port port number
     */
    int getPort(int port);

    /** Empties the queue. */
    void removeCodes();
}
