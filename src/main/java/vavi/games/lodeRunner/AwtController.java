package vavi.games.lodeRunner;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Keyboard controller that maps AWT key events to key codes and port bits.
 */
public final class AwtController implements Controller, KeyListener {

    /**
     * Capacity of the typed-key queue. Codes arriving while 16 are unread are dropped.
     */
    private static final int keyCountMax = 16;

    /** Key code buffer for keyboard input. */
    private char[] keyBuffer = new char[keyCountMax];

    /** Number of currently available key codes. */
    private volatile int keyCount = 0;

    /** Control key bit currently held. */
    private int keyPortE;

    /** Z and X key bits currently held. */
    private int keyPort5;

    /** Right and down key bits currently held. */
    private int keyPort9;

    /** Left, up and other numpad key bits currently held. */
    private int keyPort8;

    //----

    /** Returns whether key code buffer contains any yet unused key codes. */
    @Override
    public boolean hasMoreCodes() {
        return keyCount != 0;
    }

    /** Returns next character code from the buffer, waiting until one is buffered. */
    @Override
    public int getCode() {
        while (keyCount == 0) Thread.yield();
        // The queue is kept first-in first-out by shifting the rest down. With 3 buffered, entries
        // 1 and 2 move to 0 and 1 and the count becomes 2.
        synchronized (this) {
            int code = keyBuffer[0];
            for (int i = 1; i < keyCount; i++) {
                keyBuffer[i - 1] = keyBuffer[i];
            }
            --keyCount;
            return code;
        }
    }

    /** Returns the correct port data. */
    @Override
    public int getPort(int port) {
        // Ports other than these four always read as 0.
        switch (port) {
        case 0x05: return keyPort5;
        case 0x08: return keyPort8;
        case 0x09: return keyPort9;
        case 0x0e: return keyPortE;
        }
        return 0;
    }

    /** Clears the internal buffer. */
    @Override
    public void removeCodes() {
        // Loops only while codes remain, so getCode never waits here.
        while (hasMoreCodes()) {
            getCode();
        }
    }

    // ----

    /** Adds a character code to the queue. */
    private synchronized void addCode(char code) {
        // When full, the new code is discarded and older codes are kept.
        if (keyCount < keyCountMax) {
            keyBuffer[keyCount] = code;
            ++keyCount;
        }
    }

    // ----

    /** Listens to KEY_TYPED events. */
    @Override
    public void keyTyped(KeyEvent ev) {
        addCode(ev.getKeyChar());
    }

    public static final int RK_CONTROL  = 0x0010;
    public static final int RK_Z        = 0x0002;
    public static final int RK_X        = 0x0004;
    public static final int RK_NUMPAD8  = 0x0008;
    public static final int RK_NUMPAD4  = 0x0040;
    public static final int RK_NUMPAD6  = 0x0100;
    public static final int RK_NUMPAD2  = 0x0800;
    public static final int RK_NUMPAD5  = 0x0080;
    /**
     * NUMPAD7 shares 0x0004 with RK_X, and NUMPAD9 shares 0x0010 with RK_CONTROL. They do not
     * collide because they live in keyPort8, not keyPort5 or keyPortE.
     */
    public static final int RK_NUMPAD7  = 0x0004;
    public static final int RK_NUMPAD9  = 0x0010;

    /** Listens to KEY_PRESSED events. */
    @Override
    public void keyPressed(KeyEvent ev) {
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_CONTROL  : keyPortE |= RK_CONTROL; break;
        case KeyEvent.VK_Z        : keyPort5 |= RK_Z;       break;
        case KeyEvent.VK_X        : keyPort5 |= RK_X;       break;
        case KeyEvent.VK_NUMPAD8  : keyPort8 |= RK_NUMPAD8; break;
        // Arrow keys set the same bit as their numpad twin and also queue a code. The numpad keys
        // only set the bit.
        case KeyEvent.VK_UP       : keyPort8 |= RK_NUMPAD8; addCode((char) 0x1e); break;
        case KeyEvent.VK_NUMPAD4  : keyPort8 |= RK_NUMPAD4; break;
        case KeyEvent.VK_LEFT     : keyPort8 |= RK_NUMPAD4; addCode((char) 0x1d); break;
        case KeyEvent.VK_NUMPAD6  : keyPort9 |= RK_NUMPAD6; break;
        case KeyEvent.VK_RIGHT    : keyPort9 |= RK_NUMPAD6; addCode((char) 0x1c); break;
        case KeyEvent.VK_NUMPAD2  : keyPort9 |= RK_NUMPAD2; break;
        case KeyEvent.VK_DOWN     : keyPort9 |= RK_NUMPAD2; addCode((char) 0x1f); break;
        case KeyEvent.VK_NUMPAD7  : keyPort8 |= RK_NUMPAD7; break;
        case KeyEvent.VK_NUMPAD9  : keyPort8 |= RK_NUMPAD9; break;
        case KeyEvent.VK_NUMPAD5  : keyPort8 |= RK_NUMPAD5; break;
        // Escape only queues a code and holds no port bit, so keyReleased has no case for it.
        case KeyEvent.VK_ESCAPE   : addCode((char) 0x1b); break;
        }
    }

    /** Listens to KEY_RELEASED events. */
    @Override
    public void keyReleased(KeyEvent ev) {
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_CONTROL  : keyPortE &= ~RK_CONTROL; break;
        case KeyEvent.VK_Z        : keyPort5 &= ~RK_Z       ; break;
        case KeyEvent.VK_X        : keyPort5 &= ~RK_X       ; break;
        case KeyEvent.VK_NUMPAD8  : keyPort8 &= ~RK_NUMPAD8; break;
        // An arrow and its numpad twin share one bit. Releasing either clears it even if the other
        // is still held.
        case KeyEvent.VK_UP       : keyPort8 &= ~RK_NUMPAD8; break;
        case KeyEvent.VK_NUMPAD4  : keyPort8 &= ~RK_NUMPAD4; break;
        case KeyEvent.VK_LEFT     : keyPort8 &= ~RK_NUMPAD4; break;
        case KeyEvent.VK_NUMPAD6  : keyPort9 &= ~RK_NUMPAD6; break;
        case KeyEvent.VK_RIGHT    : keyPort9 &= ~RK_NUMPAD6; break;
        case KeyEvent.VK_NUMPAD2  : keyPort9 &= ~RK_NUMPAD2; break;
        case KeyEvent.VK_DOWN     : keyPort9 &= ~RK_NUMPAD2; break;
        case KeyEvent.VK_NUMPAD7  : keyPort8 &= ~RK_NUMPAD7; break;
        case KeyEvent.VK_NUMPAD9  : keyPort8 &= ~RK_NUMPAD9; break;
        case KeyEvent.VK_NUMPAD5  : keyPort8 &= ~RK_NUMPAD5; break;
        }
    }
}
