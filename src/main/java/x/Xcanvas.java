/*
 * Connects the platform canvas to the app: it creates the App, turns key and pointer callbacks
 * into Xevent entries, and pauses or resumes the app when the canvas is hidden or shown. The
 * constructor also reads platform and M3G version properties that change key handling, full-screen
 * mode and render hints.
 */
package x;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Xcanvas extends GameCanvas {
    public MIDlet m_midlet;
    public Xapp m_app;
    String m_platform;
    int m_dragx, m_dragy;
    public int m_width1, m_height1;
    boolean m_pauseSound;               // save previous sound state across pause
    String m_debug;
    @Override
    public Graphics getGraphics() {     // size of the internal bitmap
        return super.getGraphics();
    }
    @Override
    public int getHeight() {            // size of the internal bitmap
        return super.getHeight();
    }
    @Override
    public int getWidth() {             // size of the internal bitmap
        return super.getWidth();
    }
    protected void hideNotify() {
        pause(true);
    }
    /**
     * Negative codes go through getGameAction, and unmapped or failing ones become KEY_B. Two
     * Nokia codes return 0, which callers ignore. Positive codes skip that step, so only values
     * equal to a game action constant are translated and others pass through.
     */
    private final int keyMap(int k) {
        if (k < 0) {
            if (m_nokia && (k == -10 || k == -12)) return 0;
            try {
                k = getGameAction(k);
            } catch (Exception e) {
            }
            if (k <= 0) return X.KEY_B;
        }
        switch (k) {
        case UP:    k = X.KEY_UP; break;
        case LEFT:  k = X.KEY_LEFT; break;
        case RIGHT: k = X.KEY_RIGHT; break;
        case DOWN:  k = X.KEY_DOWN; break;
        case FIRE:  k = X.KEY_A; break;
        }
        return k;
    }
    protected void keyPressed(int k) {
        k = keyMap(k);
        if (k != 0)
            Xevent.xEventAdd(k, true, 0,0,0,0);
    }
    protected void keyReleased(int k) {
        k = keyMap(k);
        if (k != 0) Xevent.xEventAdd(k, false, 0,0,0,0);
    }
    /**
     * Acts only on a real change while the app runs. Pausing stops sounds and saves the sound
     * flag. Resuming clears queued events and restores the flag.
     */
    public void pause(boolean pause) {
        if (pause != m_app.m_pause && !m_app.m_stop) {
            if (pause) {
                Xsound.stopAll();
                m_pauseSound = X.xSoundOff; // save flag
                X.xSoundOff = true;
            } else {
                Xevent.init(); // clear key events before frame 1
                X.xSoundOff = m_pauseSound;
            }
            m_app.m_pause = pause;
        }
    }
    boolean m_nokia;
    protected void pointerDragged(int x, int y) {
        // The deltas are previous minus current, so a move from x 100 to 110 gives dx -10.
        Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, m_dragx - x, m_dragy - y);
        m_dragx = x;
        m_dragy = y;
        // brief pause between drag events
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) { }
    }
    protected void pointerPressed(int x, int y) {
        m_dragx = x;
        m_dragy = y;
        Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, 0, 0);
    }
    protected void pointerReleased(int x, int y) {
        Xevent.xEventAdd(X.KEY_TOUCH, false, x, y, 0, 0);
    }
    protected void showNotify() {
        pause(false);
    }
    @Override
    public void sizeChanged(int width, int height) {
        // The m_app check covers calls before the constructor assigns it.
        if (m_app != null && (width != X.xScreenWidth || height != X.xScreenHeight))
            m_app.m_sizeChanged = true;
    }
    public Xcanvas() {
        super(false);
    }

    public Xcanvas(MIDlet midlet) {
        super(false);
        m_midlet = midlet;

        m_app = new App();

        m_app.m_canvas = this;
        X.xScreenWidth = getWidth();
        X.xScreenHeight = getHeight();

        m_platform = System.getProperty("microedition.platform");
        if (m_platform == null)
            m_platform = "";
        else
            m_nokia = m_platform.startsWith("Nokia");

        if (!m_platform.startsWith("SonyEricssonP9"))
            setFullScreenMode(true);

        String m3gVersion = System.getProperty("microedition.m3g.version");
        if (m3gVersion != null) {
            // Version "1.0" maps to 100 and any other reported version to 101, which selects the
            // render hints in Xapp.xRender.
            if (m3gVersion.equals("1.0"))
                m_app.m_m3gVersion = 100;
            else
                m_app.m_m3gVersion = 101;
        }
        Xevent.init();
        X.xTouch = true;
    }
}
