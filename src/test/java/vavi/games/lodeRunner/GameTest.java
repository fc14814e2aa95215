/*
 * Plays LodeRunner headless through Play, which acts as its view, level source and score sink:
 * drawn patterns and characters land in grids indexed back from pixel positions, and keys go
 * straight to a real AwtController. Each repaint counts one tick and runs the action scripted for
 * it on the game thread, so actions assert on the screen and press keys between ticks; a last
 * scripted interrupt ends loop. Two further tests check the controller's queue under a concurrent
 * typist and the applet's jar-backed level reader.
 */
package vavi.games.lodeRunner;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays LodeRunner as LodeRunnerApp joins it: an AwtController fed key events,
 * and a view that keeps what is drawn; each repaint ends a tick.
 */
class GameTest {

    static final int RUNNER = 10, GUARD = 11, DEATH = 2, CLEAR = 3;

    /** one game: levels, a script of actions by tick, and what the screen shows */
    static class Play implements View, MapDao, SocialDao {
        final AwtController controller = new AwtController();
        /**
         * Rows are y / 20: the field fills rows 0 to 15 and its lower-half copy, 400 pixels down,
         * fills rows 20 to 35; text row 17 is the status line and row 18 the prompt.
         */
        final int[][] cells = new int[40][26];
        final char[][] text = new char[20][40];
        final Map<Integer, Runnable> script = new HashMap<>();
        final List<Integer> sounds = new ArrayList<>();
        final List<Long> posted = new ArrayList<>();
        final byte[][] levels;
        int ticks, beeps;

        Play(byte[]... levels) {
            this.levels = levels;
        }

        void at(int tick, Runnable action) {
            script.put(tick, action);
        }

        /**
         * The interrupt scheduled at the last tick ends loop; the final assertion fails if an
         * action was scheduled past it. A wait of 0 keeps ticks from sleeping.
         */
        void run(int ticks) throws Exception {
            at(ticks, () -> Thread.currentThread().interrupt());
            LodeRunner game = new LodeRunner();
            game.setController(controller);
            game.setView(this);
            game.setMapDao(this);
            game.setDemoDao((DemoDao) appletDao(GameTest.class.getClassLoader(), "MyDemoDao"));
            game.setSocialDao(this);
            game.setWait(0);
            game.loop();
            assertTrue(script.isEmpty(), "ended before tick " + script.keySet());
        }

        void key(int id, int code, char c) {
            KeyEvent e = new KeyEvent(new Canvas(), id, 0, 0, code, c);
            if (id == KEY_PRESSED) controller.keyPressed(e);
            else if (id == KEY_RELEASED) controller.keyReleased(e);
            else controller.keyTyped(e);
        }

        /**
         * Keys stay down until released; as the title test shows, pressing an arrow also queues
         * its code.
         */
        void hold(int... codes) {
            for (int code : codes) key(KEY_PRESSED, code, CHAR_UNDEFINED);
        }

        void release(int... codes) {
            for (int code : codes) key(KEY_RELEASED, code, CHAR_UNDEFINED);
        }

        void type(char c) {
            key(KEY_TYPED, VK_UNDEFINED, c);
        }

        /** field cell where the pattern shows, r * 32 + c */
        int find(int pattern) {
            for (int i = 0; i < 512; i++) {
                if (i % 32 < 26 && cells[i / 32][i % 32] == pattern) return i;
            }
            return -1;
        }

        /**
         * For example, y 340 is text row 17; trim drops both padding spaces and never-written NUL
         * characters.
         */
        String line(int y) {
            return new String(text[y / 20]).trim();
        }

        /**
         * Inverts LodeRunner's x = 8 + 24c and y = 20r, so a cell drawn on both halves lands in
         * rows r and r + 20.
         */
        @Override public void drawPattern(int pattern, int x, int y) { cells[y / 20][(x - 8) / 24] = pattern; }
        @Override public void drawChar(int color, int c, int x, int y) { text[y / 20][(x - 8) / 16] = (char) c; }
        @Override public void setColor(int r, int g, int b) {}
        /**
         * Blanks the text rows spanned, so a line clear at y 370 with h 20 blanks row 18 alone;
         * only a taller fill, the full-screen clear when a level begins, also empties the cells.
         */
        @Override public void fillRect(int x, int y, int w, int h) {
            for (int r = y / 20; r < Math.min(20, (y + h) / 20); r++) Arrays.fill(text[r], ' ');
            if (h > 20) for (int[] row : cells) Arrays.fill(row, 0);
        }
        /**
         * Copies one cell, the way a sprite erase copies the background from 400 pixels down over
         * the sprite.
         */
        @Override public void copyArea(int x, int y, int w, int h, int dx, int dy) {
            cells[(y + dy) / 20][(x - 8) / 24] = cells[y / 20][(x - 8) / 24];
        }
        /**
         * Counts first, so the first repaint is tick 1; the action runs after that tick's step and
         * drawing.
         */
        @Override public void repaint(int x, int y, int w, int h) {
            Runnable action = script.remove(++ticks);
            if (action != null) action.run();
        }
        @Override public void beep() { beeps++; }
        @Override public int sound(int no) { sounds.add(no); return 0; }
        @Override public void printStackTrace(Throwable t) {}
        /**
         * Returns 0 past the last level, so load falls back to level 1.
         */
        @Override public int readMap(String mapName, byte[] buf, int level) {
            if (level >= levels.length) return 0;
            System.arraycopy(levels[level], 0, buf, 0, 512);
            return 512;
        }
        @Override public int writeMap(String mapName, byte[] buf, int level) { return 0; }
        @Override public void setScore(long score) { posted.add(score); }
    }

    /** one of the applet's data access objects, of an applet loaded by the loader */
    static Object appletDao(ClassLoader loader, String name) throws Exception {
        // Builds the inner class through its first declared constructor, given a fresh applet from
        // the same loader as its enclosing instance.
        String applet = LodeRunnerApp.class.getName();
        Constructor<?> dao = loader.loadClass(applet + "$" + name).getDeclaredConstructors()[0];
        dao.setAccessible(true);
        return dao.newInstance(loader.loadClass(applet).getConstructor().newInstance());
    }

    /** a level from rows of " #@H-XS$GR", map codes 0 to 9 */
    static byte[] level(String... rows) {
        // A character's index in the string is its code, for example '$' is 7, 'S' is 6 and 'R' is
        // 9; cells not given stay 0.
        byte[] map = new byte[512];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) map[r * 32 + c] = (byte) " #@H-XS$GR".indexOf(rows[r].charAt(c));
        }
        return map;
    }

    /** clears in 3 ticks with left and up held: gold, then the escape ladder */
    static final byte[] ESCAPE = level("S  ", "S$R", "@@@");

    /**
     * A held Up lifts the start level to 2 before tick 1; Up at tick 1 goes past the two levels,
     * so start falls back to 0; at tick 2 both Down at 0 and 'q' beep; at tick 3 Up and then space
     * play level 2.
     */
    @Test
    void titleChoosesTheStartLevelAndSpaceStartsThere() throws Exception {
        Play p = new Play(level("", "R", "@"), level("", "R", "@"));
        p.hold(VK_UP);
        p.at(1, () -> {
            assertTrue(p.line(340).endsWith("LEVEL 002"));
            p.hold(VK_UP); // past the last level: level 1
        });
        p.at(2, () -> {
            assertTrue(p.line(340).endsWith("LEVEL 001"));
            p.hold(VK_DOWN);
            p.type('q');
        });
        p.at(3, () -> {
            assertEquals(2, p.beeps);
            p.hold(VK_UP);
            p.type(' ');
        });
        p.at(4, () -> assertEquals("SCORE 0000000  MEN 005  LEVEL 002", p.line(340)));
        p.run(5);
    }

    /**
     * From (0,0) the runner falls to row 2, walks right until the brick past the ladder at column
     * 3, climbs to row 0, walks left onto the bars, and from the bar at column 1 drops to row 2.
     */
    @Test
    void runnerFallsClimbsHangsAndDrops() throws Exception {
        Play p = new Play(level("R--H   $", "   H", "   H#", "@@@@@")); // the gold keeps row 0 from clearing
        p.type(' ');
        p.at(1, () -> assertEquals(32, p.find(RUNNER))); // one cell a tick
        p.at(2, () -> {
            assertEquals(64, p.find(RUNNER));
            p.hold(VK_RIGHT, VK_NUMPAD5);
        });
        p.at(3, () -> {
            assertEquals(64, p.find(RUNNER)); // numpad 5 stops it
            p.release(VK_NUMPAD5);
        });
        p.at(7, () -> {
            assertEquals(64 + 3, p.find(RUNNER)); // brick stops it
            p.release(VK_RIGHT);
            p.hold(VK_UP);
        });
        p.at(10, () -> {
            assertEquals(3, p.find(RUNNER));
            p.release(VK_UP);
            p.hold(VK_LEFT);
        });
        p.at(12, () -> p.release(VK_LEFT));
        p.at(13, () -> {
            assertEquals(1, p.find(RUNNER)); // the bar holds it
            p.hold(VK_DOWN);
        });
        p.at(14, () -> p.release(VK_DOWN));
        p.at(15, () -> {
            assertEquals(64 + 1, p.find(RUNNER));
            p.hold(VK_UP); // up only from a ladder
        });
        p.at(16, () -> assertEquals(64 + 1, p.find(RUNNER)));
        p.run(17);
    }

    /**
     * The hole dug in tick 2 counts down from 40 starting in tick 3, so it closes in tick 42's
     * step; the death sound comes after that tick's repaint, so tick 43 sees it along with the
     * reloaded level and one man fewer.
     */
    @Test
    void digOpensAHoleThatClosesOnTheRunner() throws Exception {
        Play p = new Play(level(" $R", "####", "@@@@"));
        p.type(' ');
        p.hold(VK_Z); // gold beside: no hole
        p.at(1, () -> {
            assertEquals(1, p.cells[1][1]);
            p.release(VK_Z);
            p.hold(VK_X);
        });
        p.at(2, () -> {
            assertArrayEquals(new int[] { 0, 0 }, new int[] { p.cells[1][3], p.cells[21][3] });
            p.release(VK_X);
            p.hold(VK_RIGHT);
        });
        p.at(4, () -> p.release(VK_RIGHT));
        p.at(41, () -> {
            assertEquals(32 + 3, p.find(RUNNER));
            assertFalse(p.sounds.contains(DEATH));
        });
        p.at(43, () -> {
            assertTrue(p.sounds.contains(DEATH));
            assertEquals(1, p.cells[21][3]);
            assertTrue(p.line(340).contains("MEN 004"));
        });
        p.run(44);
    }

    /**
     * Each level clears in its third tick: tick 4 shows 1500 for the first clear plus two golds,
     * 2000; tick 7, after the second clear and level 1's gold again, shows 3750, because load
     * found no third level.
     */
    @Test
    void goldShowsTheEscapeLadderAndRowZeroClearsTheLevel() throws Exception {
        Play p = new Play(ESCAPE, ESCAPE);
        p.type(' ');
        p.hold(VK_LEFT, VK_UP);
        p.at(1, () -> {
            assertEquals(6, p.cells[0][0]);
            assertTrue(p.line(340).startsWith("SCORE 0000250"));
        });
        p.at(4, () -> assertEquals("SCORE 0002000  MEN 006  LEVEL 002", p.line(340)));
        p.at(7, () -> assertEquals("SCORE 0003750  MEN 007  LEVEL 001", p.line(340))); // no level 3
        p.run(8);
    }

    /**
     * Guards step every second tick; the near one falls into the hole after four steps, sits 20
     * ticks and climbs out onto the runner. The far one needs eleven steps, so the hole, open 40
     * ticks, closes at repaint 41, just before that guard would climb out.
     */
    @Test
    void guardsFallIntoHolesClimbOutAndDieWhenTheyClose() throws Exception {
        Play near = new Play(level("", "R    G", "######", "@@@@@@"));
        near.type(' ');
        near.hold(VK_X);
        near.at(1, () -> near.release(VK_X));
        near.at(27, () -> assertEquals(64 + 1, near.find(GUARD)));
        near.at(29, () -> { // climbed out onto the runner
            assertTrue(near.sounds.contains(DEATH));
            assertTrue(near.line(340).contains("MEN 004"));
        });
        near.run(30);

        Play far = new Play(level("", "R           G", "#############", "@@@@@@@@@@@@@"));
        far.type(' ');
        far.hold(VK_X);
        far.at(1, () -> far.release(VK_X));
        far.at(40, () -> assertEquals(64 + 1, far.find(GUARD)));
        far.at(41, () -> {
            assertEquals(32 + 12, far.find(GUARD)); // back above its start, falling
            assertEquals(1, far.cells[22][1]);
            assertTrue(far.line(340).startsWith("SCORE 0000075"));
        });
        far.run(42);
    }

    /**
     * Escape quits before the next step and posts the 250 for the gold; Game Over fills ticks 2 to
     * 31, and then a held Ctrl sets the death bit, so the five men die in ticks 33 to 37.
     */
    @Test
    void gameOverPostsTheScoreAndGoesBackToTheTitle() throws Exception {
        Play p = new Play(level("", "R$", "@@"));
        p.type(' ');
        p.hold(VK_RIGHT);
        p.at(1, () -> {
            p.release(VK_RIGHT);
            p.key(KEY_PRESSED, VK_ESCAPE, CHAR_UNDEFINED);
        });
        p.at(2, () -> {
            assertEquals(List.of(250L), p.posted);
            assertEquals("GAME OVER", p.line(370));
        });
        p.at(32, () -> {
            assertEquals("SPACE: PLAY  E: EDIT", p.line(370));
            p.type(' ');
            p.hold(VK_CONTROL); // five men lost
        });
        p.at(38, () -> {
            assertEquals(List.of(250L, 0L), p.posted);
            assertEquals("GAME OVER", p.line(370));
        });
        p.run(39);
    }

    /**
     * After 100 idle title ticks the built-in demo plays; a typed key quits it and empties the
     * queue, so the title neither beeps nor starts a game, and no score is posted.
     */
    @Test
    void attractModePlaysTheBuiltInDemoUntilAKey() throws Exception {
        Play p = new Play(level("", "R", "@"));
        p.at(101, () -> assertEquals(14 * 32 + 2, p.find(RUNNER)));
        p.at(235, () -> {
            assertEquals(List.of(CLEAR), p.sounds.stream().filter(s -> s == CLEAR).toList());
            p.type('a');
        });
        p.at(237, () -> {
            assertEquals("SPACE: PLAY  E: EDIT", p.line(370));
            assertEquals(0, p.beeps);
            assertTrue(p.posted.isEmpty());
        });
        p.run(238);
    }

    /**
     * Level 1, cleared by the player, is replayed after game over and 100 idle ticks: from tick
     * 141 its recorded keys clear it again in tick 143. A level where the player only died is not
     * replayed, and the built-in demo plays instead.
     */
    @Test
    void attractModeReplaysOnlyALevelThePlayerCleared() throws Exception {
        Play cleared = new Play(ESCAPE, level("", "R", "@"));
        cleared.type(' ');
        cleared.hold(VK_LEFT, VK_UP);
        cleared.at(4, () -> {
            cleared.release(VK_LEFT, VK_UP);
            cleared.hold(VK_CONTROL);
        });
        cleared.at(11, () -> cleared.release(VK_CONTROL)); // six men lost on level 2
        cleared.at(141, () -> assertEquals(32 + 1, cleared.find(RUNNER)));
        cleared.at(144, () -> {
            assertEquals(List.of(CLEAR, CLEAR), cleared.sounds.stream().filter(s -> s == CLEAR).toList());
            assertEquals("SPACE: PLAY  E: EDIT", cleared.line(370));
        });
        cleared.run(145);

        Play died = new Play(ESCAPE);
        died.type(' ');
        died.hold(VK_CONTROL);
        died.at(5, () -> died.release(VK_CONTROL));
        died.at(136, () -> assertEquals(14 * 32 + 2, died.find(RUNNER))); // the built-in demo
        died.run(137);
    }

    /**
     * The typist stays at most 8 characters ahead of the reads; each of 100,000 codes must arrive
     * once and in order, and the timeout fails the test if getCode blocks forever.
     */
    @Test
    void keysTypedWhileTheGameReadsComeOnceEachInOrder() {
        AwtController controller = new AwtController();
        Canvas source = new Canvas();
        AtomicInteger read = new AtomicInteger();
        Thread typist = new Thread(() -> {
            for (int i = 0; i < 100000; i++) {
                while (i - read.get() >= 8) Thread.onSpinWait(); // the queue never fills
                controller.keyTyped(new KeyEvent(source, KEY_TYPED, 0, 0, VK_UNDEFINED, (char) ('a' + i % 26)));
            }
        });
        typist.setDaemon(true);
        typist.start();
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 0; i < 100000; i++, read.incrementAndGet()) assertEquals('a' + i % 26, controller.getCode());
        });
    }

    /**
     * The loader's parent is the platform loader, so the applet and its MyMapDao load afresh from
     * the compiled classes, with the jar listed first for the map; index 4 lies past the three
     * levels and must read as 0 within 5 seconds.
     */
    @Test
    void aLevelPastTheEndOfTheMapInAJarReadsAsNone(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("levels.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("lodeRunner.mpf"));
            out.write(getClass().getResourceAsStream("/lodeRunner.mpf").readAllBytes()); // 3 levels
        }
        URL classes = LodeRunnerApp.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL(), classes }, ClassLoader.getPlatformClassLoader())) {
            Object maps = appletDao(loader, "MyMapDao");
            Method readMap = maps.getClass().getMethod("readMap", String.class, byte[].class, int.class);
            readMap.setAccessible(true);
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(0, readMap.invoke(maps, "lodeRunner.mpf", new byte[512], 4)));
        }
    }
}
