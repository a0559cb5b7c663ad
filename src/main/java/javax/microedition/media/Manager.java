/*
 * Creates a player by asking the host for the named sound; the content type is ignored.
 */
package javax.microedition.media;

import x.X;

public class Manager {
    /**
     * Returns null when the host has no such sound.
     */
    public static Player createPlayer(String name, String type) {
        return X.m_sys.xAudioCreate(name);
    }
}
