/*
 * Passes start and stop to the host along with itself, so the host can reach the sound in
 * m_object; removing a listener does nothing.
 */
package javax.microedition.media;

import x.X;

/**
 * A sound of the host's, in m_object. The end of a sound reaches Xsound through the host, so a
 * Player keeps no listener.
 */
public class Player {
    public Object m_object;
    public Player() {
    }
    public void removePlayerListener(PlayerListener listener) {
    }
    public void start() {
        X.m_sys.xAudioStart(this);
    }
    public void stop() {
        X.m_sys.xAudioStop(this);
    }
}
