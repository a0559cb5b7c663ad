/*
 * Stands in for a game canvas. It reports a size held in public fields, maps key codes to game
 * actions, and returns the same Graphics object on every getGraphics call. The constructor
 * argument, the full-screen switch and the size callback change nothing.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas the game draws on. AppView.surfaceChanged writes its size.
 */
public class GameCanvas {
    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int DOWN = 6;
    public static final int FIRE = 8;
    /**
     * Both stay 0 until written, so getWidth and getHeight give 0 before that.
     */
    public int m_width, m_height;
    Graphics m_graphics = new Graphics();
    protected GameCanvas(boolean suppressKeyEvents) {
    }
    /**
     * Graphics3D swaps the frame, so there is nothing to flush.
     */
    public void flushGraphics() {
    }
    /**
     * Maps the usual phone key codes; others give 0.
     */
    public int getGameAction(int keyCode) {
        // Key -3, for example, gives LEFT, which is 2; any code outside -1 to -5 gives 0, which
        // matches none of the action constants.
        switch (keyCode) {
        case -1: return UP;
        case -2: return DOWN;
        case -3: return LEFT;
        case -4: return RIGHT;
        case -5: return FIRE;
        }
        return 0;
    }
    public Graphics getGraphics() {
        return m_graphics;
    }
    public int getHeight() {
        return m_height;
    }
    public int getWidth() {
        return m_width;
    }
    /**
     * The activity is already full screen.
     */
    public void setFullScreenMode(boolean mode) {
    }
    public void sizeChanged(int width, int height) {
    }
}
