package vavi.games.lodeRunner;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.swing.JApplet;

import vavi.net.opensocial.javascript.JavaScriptDriver;
import vavi.net.opensocial.javascript.NetscapeJavaScriptDriver;

/**
 * Swing GUI implementation of an applet
 *
 */
public class LodeRunnerApp extends JApplet implements View, Runnable, JavaScriptDriver.JavaScriptDriverListener {

    /** shared swing back image canvas */
    private Image image;
    /** shared graphics on the back image canvas */
    private Graphics graphics;
    /** pattern library image */
    private Image patterns;
    /** character library image */
    private Image characters;
    /** game thread */
    private Thread thread;
    /** mvc model */
    private LodeRunner game;
    /** awt event handler */
    private AwtController controller;

// ---------------------------------------------------------- backdoor

    /* (for view's services) */
    @Override
    public void printStackTrace(Throwable t) {
        t.printStackTrace(System.err);
    }

    // ----

    /* (for view's services) */
    @Override
    public void drawPattern(int pattern, int x, int y) {
        // The pattern sheet holds 8 tiles of 24x20 per row. Pattern 10 is taken from (48, 20).
        int px = (pattern % 8) * 24;
        int py = (pattern / 8) * 20;
        graphics.drawImage(patterns, x, y, x + 24, y + 20, px, py, px + 24, py + 20, null);
    }

    // ----

    /* (for view's services) */
    @Override
    public void drawChar(int color, int character, int x, int y) {
        // The character sheet has one row per color, and columns start at code 32. 'A' (65) in
        // color 2 is taken from (528, 40).
        int cx = (character - 32) * 16;
        int cy = color * 20;
        graphics.drawImage(characters, x, y, x + 16, y + 20, cx, cy, cx + 16, cy + 20, null);
    }

    // ----

    /* (for view's services) */
    @Override
    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    // ----

    /* (for view's services) */
    @Override
    public void copyArea(int x, int y, int w, int h, int dx, int dy) {
        graphics.copyArea(x, y, w, h, dx, dy);
    }

    // ----

    /* (for view's services) */
    @Override
    public void setColor(int r, int g, int b) {
        graphics.setColor(new Color(r, g, b));
    }

    // ----

    /* (for view's services) */
    @Override
    public void beep() {
        getToolkit().beep();
    }

    // ----

    /* (for view's services) */
    @Override
    public int sound(int no) {
        // Every sound number returns 0.
        switch (no) {
        default:
            return 0;
        }
    }

// ---------------------------------------------------------- run

    private volatile boolean notified = false;

    @Override
    public void addNotify() {
        super.addNotify();

        // Set once the native peer exists. run waits for it because createImage returns null
        // before the component is displayable.
        notified = true;
    }

    /* */
    @Override
    public void run() {
        //---- game main thread

while (!notified) Thread.yield();
        repaint();
        // Shows the opening image for about 3 seconds. An interrupt cuts the wait short and stays
        // set, so that the game loop returns at once.
        try { Thread.sleep(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // The opening image is released, and a 640x800 back buffer takes its place for all later
        // drawing.
        image.flush();
        image = createImage(640, 800);
        graphics = image.getGraphics();

        // The game loop runs on this thread until it returns.
        game.loop();
    }

// ---------------------------------------------------------- initializer

    /* initializer */
    @Override
    public void init() {

        //---- make mvc beans

        game = new LodeRunner();
        // The controller, view and data access objects are set before the map and wait parameters
        // are applied.
        controller = new AwtController();
        game.setController(controller);
        game.setView(this);
        game.setMapDao(new MyMapDao());
        game.setDemoDao(new MyDemoDao());
        game.setSocialDao(new MySocialDao(this));

        //---- initialize application

        addKeyListener(controller);

        resize(640, 400);
        requestFocus();

        //---- applet parameters

        /** argument for the map file */
        String filename;
        if ((filename = getParameter("map")) != null) {
            game.setMap(filename);
        }
        System.err.println("map: " + filename);

        /** argument for wait */
        String wait;
        if ((wait = getParameter("wait")) != null) {
            // The wait parameter must be an integer, or NumberFormatException escapes init.
            game.setWait(Integer.parseInt(wait));
        }
        System.err.println("wait: " + wait);

        //---- prepare images

        MediaTracker mt = new MediaTracker(this);

        //---- opening image

        image = getImage(getClass().getResource("/opening.gif"));
        // The opening image is loaded fully first, so run has something to show.
        mt.addImage(image, 0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {}

        patterns = getImage(getClass().getResource("/pattern.png"));
        mt.addImage(patterns, 0);
        characters = getImage(getClass().getResource("/character.gif"));
        // Patterns share id 0 and characters use id 1. waitForAll covers both.
        mt.addImage(characters, 1);
        try {
            mt.waitForAll();
        } catch (InterruptedException e) {}
    }

    @Override
    public void callback(String function, Object returnValue) {
System.err.println("callback: " + function + ", " + returnValue);
if (function.equals("foo")) {
System.err.println("foo: " + returnValue);
}


    }

// ---------------------------------------------------------- controlers

    /* starter */
    @Override
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    /* stoper */
    @Override
    public void stop() {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            // Clearing the reference lets a later start create a fresh thread.
            thread = null;
        }
    }

    /* terminater */
    @Override
    public void destroy() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        patterns.flush();
        characters.flush();
    }

// ---------------------------------------------------------- painting

    /* repainter - swing distribution */
    @Override
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }

    /* updater - swing distribution */
    @Override
    public void update(Graphics g) {
        // The default update clears the background first. Painting the back buffer directly avoids
        // that.
        paint(g);
    }

// ---------------------------------------------------------- map file

    /** for map data access */
    private class MyMapDao implements MapDao {

        /** @param buf at least 512 bytes */
        @Override
        public int readMap(String mapName, byte[] buf, int level) {
            try (InputStream is = getClass().getResourceAsStream("/" + mapName)) {
                // skipNBytes repeats skip until level * 512 are skipped, and throws at the end of
                // the stream. Level 3 starts at byte 1536. The long product avoids int overflow.
                is.skipNBytes(level * 512L);
                // read may return fewer bytes than asked, so it repeats until all 512 are filled.
                for (int i = 0; i < 512; ) {
                    i += is.read(buf, i, 512 - i);
                }
                return 512;
            } catch (Exception e) {
                printStackTrace(e);
                return 0;
            }
        }

        /** 512 bytes write */
        @Override
        public int writeMap(String mapName, byte[] buf, int level) {
            // Writes to a file path, while readMap reads a class-path resource.
            try (RandomAccessFile file = new RandomAccessFile(mapName, "rw")) {
                file.seek(level * 512L);
                file.write(buf, 0, 512);
                return 512;
            } catch (Exception e) {
                printStackTrace(e);
                return 0;
            }
        }
    }

// ---------------------------------------------------------- demo file

    /** demo data access */
    private class MyDemoDao implements DemoDao {

        /** demo key data */
        @Override
        public byte[] readKey() {
            try (InputStream is = getClass().getResourceAsStream("/demo.key")) {
                // Fixed 5 KB buffer. Reading stops once available reports 0, and any unused tail
                // stays zero.
                byte[] keyBuffer = new byte[5 * 1024];
                for (int l = 0; is.available() > 0;) {
                    l += is.read(keyBuffer, l, keyBuffer.length - l);
                }
                return keyBuffer;
            } catch (Exception e) {
                // I/O failures are rethrown as IllegalStateException with the original cause
                // attached.
                throw (RuntimeException) new IllegalStateException().initCause(e);
            }
        }

        /** demo level data */
        @Override
        public byte[][] readLevel() {
            try (InputStream is = getClass().getResourceAsStream("/demo.mpf")) {
                // Three 512-byte demo levels are read back to back from one resource.
                byte[][] levels = new byte[3][512];
                for (int i = 0; i < levels.length; i++) {
                    for (int l = 0; l < levels[i].length;) {
                        l += is.read(levels[i], l, levels[i].length - l);
                    }
                }
                return levels;
            } catch (Exception e) {
                throw (RuntimeException) new IllegalStateException().initCause(e);
            }
        }
    }

    //-------------------------------------------------------------------- social resource

    /** social driver. */
    private class MySocialDao implements SocialDao {
        private JavaScriptDriver js;

        public MySocialDao(Applet applet) {
            js = new NetscapeJavaScriptDriver(applet);
        }

        /** Posts a score. */
        @Override
        public void setScore(long score) {
            // Calls the page's JavaScript setScore function without waiting for its result.
            js.callAsync("setScore", new Object[] { score });
        }
    }
}
