/*
 * The first startApp shows a new canvas and starts its app on its own thread, and later calls
 * resume it. destroyApp turns off sound, sets the stop flag, then unpauses.
 */
package x;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Xmidlet extends MIDlet {
    public Xcanvas m_canvas;
    public void startApp() {
	if (m_canvas == null) {
	    m_canvas = new Xcanvas(this);
	    Display.getDisplay(this).setCurrent(m_canvas);
	    Thread thread = new Thread(m_canvas.m_app);
	    thread.start();
	} else
	    m_canvas.pause(false);
    }
    public void pauseApp() {
	m_canvas.pause(true);
    }
    public void destroyApp(boolean unconditional) {
	X.xSoundOff = true;
	Xsound.dispose();
	m_canvas.m_app.m_stop = true;
	m_canvas.pause(false);
    }
    public Xmidlet() {
    }
}
