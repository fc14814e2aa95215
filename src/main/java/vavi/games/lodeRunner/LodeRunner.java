package vavi.games.lodeRunner;

import static vavi.games.lodeRunner.AwtController.*;

import java.util.Arrays;

/**
 * The game: title, play, game over, the attract mode and the level editor, one
 * tick at a time on the applet's game thread.
 *
 */
public final class LodeRunner {

    /** map codes, pattern n draws code n; 5, a trap, looks like brick and holds nothing up */
    private static final int EMPTY = 0, BRICK = 1, SOLID = 2, LADDER = 3, BAR = 4, ESCAPE = 6, GOLD = 7, GUARD = 8,
        RUNNER = 9;
    /** sprite patterns */
    private static final int RUNNER_PATTERN = 10, GUARD_PATTERN = 11, CURSOR_PATTERN = 12;
    /** sound numbers */
    private static final int DIG_SOUND = 0, GOLD_SOUND = 1, DEATH_SOUND = 2, CLEAR_SOUND = 3;
    /** how a level ends */
    private static final int CLEARED = 0, DIED = 1, QUIT = 2;
    /** column and row steps of up, down, left and right, the order of the key bits */
    private static final int[] DC = { 0, 0, -1, 1 }, DR = { -1, 1, 0, 0 };

    private Controller controller;
    private View view;
    private MapDao mapDao;
    private Demo demo;
    private SocialDao socialDao;
    /** class-path level file */
    private String map = "lodeRunner.mpf";
    /** length of a tick in ms */
    private int wait = 100;

    /** the level, row r is bytes 32r .. 32r+31 */
    private final byte[] buffer = new byte[512];
    /** ticks left of the open hole in each cell */
    private final int[] hole = new int[512];
    /** guards: column, row, start column, ticks left in a hole; one slot a cell at most */
    private final int[] gc = new int[512], gr = new int[512], gs = new int[512], gt = new int[512];
    private int guards;
    /** runner's column and row */
    private int rc, rr;
    /** level chosen on the title */
    private int start;
    private int level, score, men, gold, tick;

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setMapDao(MapDao mapDao) {
        this.mapDao = mapDao;
    }

    public void setDemoDao(DemoDao demoDao) {
        this.demo = new Demo(demoDao);
    }

    public void setSocialDao(SocialDao socialDao) {
        this.socialDao = socialDao;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    /** Runs the game until the thread is interrupted. */
    public void loop() {
        try {
            while (true) {
                title();
            }
        } catch (InterruptedException e) {
            // LodeRunnerApp.stop() ends the game here
        }
    }

    // ---- modes

    /** Shows the start level; 100 idle ticks start the attract mode. */
    private void title() throws InterruptedException {
        level = start;
        load();
        start = level;
        begin();
        text(1, "SPACE: PLAY  E: EDIT", 370);
        for (int idle = 0; idle < 100; idle++) {
            while (controller.hasMoreCodes()) {
                int code = controller.getCode();
                if (code == ' ') {
                    game();
                    return;
                } else if (code == 'E' || code == 'e') {
                    edit();
                    return;
                } else if (code == 0x1e || code == 0x1f && start > 0) {
                    start += code == 0x1e ? 1 : -1;
                    return;
                }
                idle = 0;
                view.beep();
            }
            tick();
        }
        attract();
    }

    /** Plays from the start level until no man is left or ESC, then posts the score. */
    private void game() throws InterruptedException {
        score = 0;
        men = 5;
        level = start;
        while (true) {
            load();
            if (level < 150) {
                demo.initRecording(level);
            }
            int result = play(-1);
            if (result == CLEARED) {
                score += 1500;
                men++;
                level++;
                continue;
            }
            if (level < 150) {
                demo.clearUserKey(level);
            }
            if (result == QUIT || --men == 0) {
                break;
            }
        }
        socialDao.setScore(score);
        text(1, "GAME OVER", 370);
        for (int i = 0; i < 30; i++) {
            tick();
        }
    }

    /** Replays the first level the player cleared, else the built-in demo. */
    private void attract() throws InterruptedException {
        score = 0;
        men = 5;
        int source = demo.getLevel();
        if (source < 150 && demo.initUserKey(source)) {
            level = source;
            load();
            play(source);
        } else {
            demo.init();
            for (level = 0; level < 3; level++) {
                demo.setLevel(buffer, level);
                if (play(source) != CLEARED) {
                    break;
                }
            }
        }
    }

    /** Changes the start level with a cursor, and saves it. */
    private void edit() throws InterruptedException {
        level = start;
        load();
        gold = 0; // shows the escape ladders
        for (int i = 0; i < 512; i++) {
            draw(i);
        }
        text(1, "0-9: PUT  S: SAVE", 370);
        int c = 0, r = 0;
        while (true) {
            while (controller.hasMoreCodes()) {
                int code = controller.getCode();
                int nc = c + (code == 0x1c ? 1 : code == 0x1d ? -1 : 0);
                int nr = r + (code == 0x1f ? 1 : code == 0x1e ? -1 : 0);
                if (code == 0x1b) {
                    return;
                } else if (code >= '0' && code <= '9') {
                    put(r * 32 + c, code - '0');
                } else if ((code == 'S' || code == 's') && mapDao.writeMap(map, buffer, level) == 512) {
                    text(1, "SAVED LEVEL " + (level + 1), 370);
                } else if (code >= 0x1c && code <= 0x1f && nc >= 0 && nc < 26 && nr >= 0 && nr < 16) {
                    sprite(false, 0, c, r);
                    c = nc;
                    r = nr;
                } else {
                    view.beep();
                }
            }
            sprite(true, CURSOR_PATTERN, c, r);
            tick();
        }
    }

    // ---- play

    /**
     * Plays the level in the buffer until it ends.
     * @param source -1 for the player's keys, else the demo stream to read
     */
    private int play(int source) throws InterruptedException {
        begin();
        for (tick = 0; ; tick++) {
            int key;
            if (source < 0) {
                while (controller.hasMoreCodes()) {
                    if (controller.getCode() == 0x1b) {
                        return QUIT;
                    }
                }
                key = readKey();
                if (level < 150) {
                    demo.recordUserKey(level, key);
                }
            } else {
                if (controller.hasMoreCodes()) {
                    controller.removeCodes();
                    return QUIT;
                }
                try {
                    key = demo.nextKey(source);
                } catch (IndexOutOfBoundsException e) {
                    return QUIT;
                }
            }
            sprites(false);
            int result = step(key);
            sprites(true);
            tick();
            if (result != -1) {
                view.sound(result == DIED ? DEATH_SOUND : CLEAR_SOUND);
                return result;
            }
        }
    }

    /** The key byte from the ports. */
    private int readKey() {
        int key = bit(8, RK_NUMPAD8, 0x01) | bit(9, RK_NUMPAD2, 0x02) | bit(8, RK_NUMPAD4, 0x04)
            | bit(9, RK_NUMPAD6, 0x08) | bit(5, RK_Z, 0x10) | bit(8, RK_NUMPAD7, 0x10) | bit(5, RK_X, 0x20)
            | bit(8, RK_NUMPAD9, 0x20) | bit(0x0e, RK_CONTROL, 0x40);
        return bit(8, RK_NUMPAD5, 1) != 0 ? key & ~0x0f : key;
    }

    private int bit(int port, int mask, int key) {
        return (controller.getPort(port) & mask) != 0 ? key : 0;
    }

    /** One tick of the rules; gives -1 while the level goes on. */
    private int step(int key) {
        boolean dead = (key & 0x40) != 0;
        for (int i = 0; i < 512; i++) {
            if (hole[i] > 0 && --hole[i] == 0) {
                put(i, BRICK);
                dead |= i == rr * 32 + rc;
                for (int g = 0; g < guards; g++) {
                    if (gr[g] * 32 + gc[g] == i) {
                        score += 75;
                        gc[g] = gs[g];
                        gr[g] = 0;
                        gt[g] = 0;
                    }
                }
            }
        }
        if (!held(rc, rr)) {
            rr++;
        } else if ((key & 0x30) != 0) {
            int c = (key & 0x10) != 0 ? rc - 1 : rc + 1;
            if (code(c, rr + 1) == BRICK && code(c, rr) == EMPTY) {
                put((rr + 1) * 32 + c, EMPTY);
                hole[(rr + 1) * 32 + c] = 40;
                view.sound(DIG_SOUND);
            }
        } else {
            for (int d = 0; d < 4; d++) {
                if ((key & 1 << d) != 0 && can(rc, rr, d)) {
                    rc += DC[d];
                    rr += DR[d];
                    break;
                }
            }
        }
        if (code(rc, rr) == GOLD) {
            put(rr * 32 + rc, EMPTY);
            score += 250;
            view.sound(GOLD_SOUND);
            if (--gold == 0) {
                for (int i = 0; i < 512; i++) {
                    if (buffer[i] == ESCAPE) {
                        draw(i);
                    }
                }
            }
        }
        for (int g = 0; g < guards; g++) {
            moveGuard(g);
        }
        if (dead || guardAt(rc, rr) >= 0) {
            return DIED;
        }
        return gold == 0 && rr == 0 ? CLEARED : -1;
    }

    /** Guards fall, sit out a hole, and every 2nd tick step toward the runner. */
    private void moveGuard(int g) {
        int c = gc[g], r = gr[g];
        if (gt[g] > 0) {
            // climbs out upward, to the side of the runner where that is free
            if (--gt[g] == 0) {
                int d = rc < c ? -1 : 1;
                gc[g] = wall(code(c + d, r - 1)) || guardAt(c + d, r - 1) >= 0 ? c : c + d;
                gr[g] = r - 1;
            }
        } else if (!held(c, r)) {
            gr[g]++;
            if (hole[gr[g] * 32 + c] > 0) {
                gt[g] = 20;
            }
        } else if (tick % 2 == 0) {
            int d = rr < r && can(c, r, 0) ? 0 : rr > r && can(c, r, 1) ? 1
                : rc < c && can(c, r, 2) ? 2 : rc > c && can(c, r, 3) ? 3 : -1;
            if (d >= 0 && guardAt(c + DC[d], r + DR[d]) < 0) {
                gc[g] += DC[d];
                gr[g] += DR[d];
            }
        }
    }

    /** The code of a cell: off the field solid, a hidden escape ladder empty. */
    private int code(int c, int r) {
        if (c < 0 || c > 25 || r < 0 || r > 15) {
            return SOLID;
        }
        int code = buffer[r * 32 + c];
        return code == ESCAPE && gold > 0 ? EMPTY : code;
    }

    private static boolean wall(int code) {
        return code == BRICK || code == SOLID;
    }

    private static boolean ladder(int code) {
        return code == LADDER || code == ESCAPE;
    }

    /** Whether something holds up a man in the cell. */
    private boolean held(int c, int r) {
        int own = code(c, r), below = code(c, r + 1);
        return ladder(own) || own == BAR || wall(below) || ladder(below) || guardAt(c, r + 1) >= 0;
    }

    /** Whether a man in the cell may go up (0), down (1), left (2) or right (3). */
    private boolean can(int c, int r, int d) {
        int own = code(c, r), below = code(c, r + 1);
        switch (d) {
        case 0: return ladder(own) && !wall(code(c, r - 1));
        case 1: return (ladder(own) || own == BAR || ladder(below)) && !wall(below);
        default: return !wall(code(c + DC[d], r));
        }
    }

    /** The guard in the cell, or -1. */
    private int guardAt(int c, int r) {
        for (int g = 0; g < guards; g++) {
            if (gc[g] == c && gr[g] == r) {
                return g;
            }
        }
        return -1;
    }

    // ---- level and screen

    /** Reads the level; where the file has none, level 1. */
    private void load() {
        if (mapDao.readMap(map, buffer, level) == 0) {
            level = 0;
            mapDao.readMap(map, buffer, level);
        }
    }

    /** Takes the starts out of the buffer and draws the level. */
    private void begin() {
        Arrays.fill(hole, 0);
        gold = guards = 0;
        for (int i = 0; i < 512; i++) {
            if (buffer[i] == GOLD) {
                gold++;
            } else if (buffer[i] == RUNNER) {
                rc = i % 32;
                rr = i / 32;
                buffer[i] = EMPTY;
            } else if (buffer[i] == GUARD) {
                gc[guards] = gs[guards] = i % 32;
                gr[guards] = i / 32;
                gt[guards++] = 0;
                buffer[i] = EMPTY;
            }
        }
        view.setColor(0, 0, 0);
        view.fillRect(0, 0, 640, 800);
        for (int i = 0; i < 512; i++) {
            draw(i);
        }
        sprites(true);
    }

    /** Changes a cell. */
    private void put(int i, int code) {
        buffer[i] = (byte) code;
        draw(i);
    }

    /** Draws a cell on both halves. */
    private void draw(int i) {
        int c = i % 32, r = i / 32;
        if (c < 26) {
            view.drawPattern(code(c, r), 8 + 24 * c, 20 * r);
            view.drawPattern(code(c, r), 8 + 24 * c, 20 * r + 400);
        }
    }

    /** Draws the runner and the guards, or erases them. */
    private void sprites(boolean draw) {
        sprite(draw, RUNNER_PATTERN, rc, rr);
        for (int g = 0; g < guards; g++) {
            sprite(draw, GUARD_PATTERN, gc[g], gr[g]);
        }
    }

    private void sprite(boolean draw, int pattern, int c, int r) {
        if (draw) {
            view.drawPattern(pattern, 8 + 24 * c, 20 * r);
        } else {
            view.copyArea(8 + 24 * c, 20 * r + 400, 24, 20, 0, -400);
        }
    }

    private void status() {
        text(0, String.format("SCORE %07d  MEN %03d  LEVEL %03d", score, men, level + 1), 340);
    }

    /** Writes a line of text in place of the line there. */
    private void text(int color, String s, int y) {
        view.setColor(0, 0, 0);
        view.fillRect(0, y, 640, 20);
        for (int i = 0; i < s.length(); i++) {
            view.drawChar(color, s.charAt(i), 8 + 16 * i, y);
        }
    }

    /** Ends a tick. */
    private void tick() throws InterruptedException {
        status();
        view.repaint(0, 0, 640, 400);
        Thread.sleep(wait);
    }
}
