package vavi.games.lodeRunner;

/** Demo data holder that plays back recordings from a given demo key
 * buffer. User key sequences are also recorded by this class and can
 * be replayed. */
public final class Demo {

    /** Holds a user key sequence for each of the first 150 levels */
    private byte[][] userKeyBuffer = new byte[150][];

    /** Position in the recorded user key sequence. */
    private int userKeyCount;

    /** Position in the demo key sequence. */
    private int keyCount;

    /** Buffer for demo key sequence. */
    private byte[] keyBuffer;

    /** Demo level definitions. */
    private byte[][] levels;

    /** Returns the first level that has a user key sequence, or 1000 if none found. */
    public int getLevel() {
        // Level indexes are zero-based. The value 1000 is at least 150, so nextKey given it reads
        // the built-in demo stream.
        for (int i = 0; i < 150; i++) {
            if (userKeyBuffer[i] != null) return i;
        }
        return 1000;
    }

    /** Associates user stream with given level zero index, and resets
     * user key count. */
    public void initRecording(int level) {
        // An existing buffer is kept and overwritten from the start.
        userKeyCount = 0;
        System.err.println("Demo::initRecording: " + level + ": " + userKeyBuffer[level]);
        if (userKeyBuffer[level] == null) {
            userKeyBuffer[level] = new byte[1000];
        }
    }

    /** Clears user key buffer for given level zero index. */
    public void clearUserKey(int level) {
System.err.println("Demo::clearUserKey: " + level);
        userKeyBuffer[level] = null;
    }

    /** Records a single key to user code stream. */
    public void recordUserKey(int level, int key) {
        int l = userKeyBuffer[level].length;
        // Grows by 500 when one slot remains. At length 1000 and count 999, it becomes 1500 before
        // index 999 is written.
        if (userKeyCount + 1 == l) {
            byte[] t = new byte[l + 500];
            for (int i = 0; i < l; i++) {
                t[i] = userKeyBuffer[level][i];
            }
            userKeyBuffer[level] = t;
        }
        userKeyBuffer[level][userKeyCount++] = (byte) key;
    }

    /** Returns whether there is a user stream recorded for given level zero index. */
    public boolean initUserKey(int level) {
        if (userKeyBuffer[level] != null) {
            userKeyCount = 0;
System.err.println("Demo::initUserKey: true: " + level);
            return true;
        } else {
System.err.println("Demo::initUserKey: false: " + level);
            return false;
        }
    }

    /** Copies the demo level at given zero index into the map buffer. */
    public void setLevel(byte[] buffer, int level) {
        // Copies one 16 by 32 map, 512 bytes.
        for (int i = 0; i < 16 * 32; i++) {
            buffer[i] = levels[level][i];
        }
    }

    /** Initialize the demo to the beginning of demo key stream. */
    public void init() {
        keyCount = 0;
    }

    /** Returns next key from the demo or user streams. Can throw IndexOutOfBoundsException. */
    public byte nextKey(int level) {
        // Levels below 150 read the user stream and others read the demo stream. Neither index is
        // checked against its array length.
        return level < 150 ? userKeyBuffer[level][userKeyCount++] : keyBuffer[keyCount++];
    }

    /** Constructs Demo object that loads demo keys and levels
     * through the given data access object. */
    public Demo(DemoDao demoDao) {
        keyBuffer = demoDao.readKey();
        levels = demoDao.readLevel();
    }
}
