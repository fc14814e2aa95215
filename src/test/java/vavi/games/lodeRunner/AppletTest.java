/*
 * Runs the real applet: open invokes main on a class named AppletViewer with name=value
 * parameters, takes the first displayable frame's first component as the LodeRunnerApp, and waits
 * for a thread running a method named loop. Tests send key events to the applet, read its private
 * fields by reflection and watch System.out, which stays captured until close restores it.
 */
package vavi.games.lodeRunner;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the applet in the viewer stand-in, as the README does; needs a display.
 */
class AppletTest {

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    Frame frame;
    LodeRunnerApp applet;

    void open(String... parameters) throws Exception {
        System.setOut(new PrintStream(out, true));
        // The (Object) cast passes the array as main's one argument instead of spreading it as
        // varargs.
        Class.forName("AppletViewer").getMethod("main", String[].class).invoke(null, (Object) parameters);
        frame = Arrays.stream(Frame.getFrames()).filter(Frame::isDisplayable).findFirst().get();
        applet = (LodeRunnerApp) frame.getComponent(0);
        await(() -> gameThread() != null);
    }

    @AfterEach
    void close() {
        System.setOut(stdout);
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    static Thread gameThread() {
        return Thread.getAllStackTraces().entrySet().stream()
            .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("loop")))
            .map(e -> e.getKey()).findFirst().orElse(null);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a condition that never
     * holds fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A typed event goes out only for a real character, so arrows and Escape arrive as a press and
     * a release alone.
     */
    void press(int code, char c) {
        applet.dispatchEvent(new KeyEvent(applet, KEY_PRESSED, 0, 0, code, c));
        if (c != CHAR_UNDEFINED) applet.dispatchEvent(new KeyEvent(applet, KEY_TYPED, 0, 0, VK_UNDEFINED, c));
        applet.dispatchEvent(new KeyEvent(applet, KEY_RELEASED, 0, 0, code, c));
    }

    @Test
    void viewerStartsTheGameWithItsParametersAndStopEndsIt() throws Exception {
        open("map=demo.mpf", "wait=5");
        Object game = field(applet, "game");
        assertEquals("demo.mpf", field(game, "map"));
        assertEquals(5, field(game, "wait"));

        // Space starts a game and Escape quits it at once, so the game posts a score of 0.
        press(VK_SPACE, ' ');
        press(VK_ESCAPE, CHAR_UNDEFINED);
        await(() -> out.toString().contains("setScore(0)")); // the page's JavaScript is called

        Thread thread = (Thread) field(applet, "thread");
        applet.stop();
        thread.join(2000);
        assertFalse(thread.isAlive());

        applet.start();
        thread = (Thread) field(applet, "thread");
        applet.stop(); // still in the opening
        thread.join(5000);
        assertFalse(thread.isAlive());

        applet.start();
        await(() -> gameThread() != null);
    }

    /**
     * Up makes level 2 the start level, E edits it with the cursor at column 0, Right and 7 put
     * code 7 at column 1, and the second Left beeps at the edge, so only byte 1 of the saved level
     * differs.
     */
    @Test
    void editorChangesACellAndSavesTheLevel() throws Exception {
        Path saved = Path.of("lodeRunner.mpf");
        byte[] level = new byte[512];
        try (InputStream in = getClass().getResourceAsStream("/lodeRunner.mpf")) {
            in.skip(512);
            in.readNBytes(level, 0, 512);
        }
        try {
            open("map=lodeRunner.mpf", "wait=5");
            press(VK_UP, CHAR_UNDEFINED); // level 2
            press(VK_E, 'e');
            press(VK_RIGHT, CHAR_UNDEFINED);
            press(VK_7, '7');
            press(VK_Q, 'q'); // beeps
            press(VK_LEFT, CHAR_UNDEFINED);
            press(VK_LEFT, CHAR_UNDEFINED); // off the field: beeps
            press(VK_S, 's');
            // The written file is expected to hold two 512-byte levels, with the edited level
            // second.
            await(() -> Files.exists(saved) && saved.toFile().length() == 1024);
            level[1] = 7;
            assertArrayEquals(level, Arrays.copyOfRange(Files.readAllBytes(saved), 512, 1024));
        } finally {
            Files.deleteIfExists(saved);
        }
    }
}
