package vavi.games.lodeRunner;

/**
 * Access to the level files.
 *
 */
interface MapDao {

    /**
     * reads a level
     * @param mapName level file name
     * @param buf at least 512 bytes, takes the level
     * @param level level zero index
     * @return 512, or 0 when the level can't be read
     */
    int readMap(String mapName, byte[] buf, int level);

    /**
     * writes a level
     * @param mapName level file name
     * @param buf the 512 bytes of the level
     * @param level level zero index
     * @return 512, or 0 when the level can't be written
     */
    int writeMap(String mapName, byte[] buf, int level);
}
