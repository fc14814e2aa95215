package vavi.games.lodeRunner;

/** Access to the built-in demo */
interface DemoDao {

    /** Gets the demo key stream, one key byte a tick. */
    byte[] readKey();

    /** Gets the demo levels, 512 bytes each. */
    byte[][] readLevel();
}
