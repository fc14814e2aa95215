package vavi.games.lodeRunner;

/**
 * Drawing and sound services of the game screen.
 *
 */
interface View {

    /**
     * draws a pattern from the pattern library
     * @param pattern pattern index
     * @param x window x
     * @param y window y
     */
    void drawPattern(int pattern, int x, int y);

    /**
     * draws a character from the character library
     * @param color pattern color index
     * @param character char code, from 32
     * @param x window x
     * @param y window y
     */
    void drawChar(int color, int character, int x, int y);

    /**
     * In the applet, this color is the one later fillRect calls use.
     */
    void setColor(int r, int g, int b);
    void fillRect(int x, int y, int w, int h);
    void copyArea(int x, int y, int w, int h, int dx, int dy);
    /**
     * The applet satisfies this with the repaint it inherits from Component.
     */
    void repaint(int x, int y, int w, int h);
    void beep();
    int sound(int no);
    void printStackTrace(Throwable t);
}
