/*
 * Base for the application: subclasses supply the three lifecycle methods, and platformRequest
 * hands a URL to the host and always returns false.
 */
package javax.microedition.midlet;

import x.X;

/**
 * The application's base. On Android the view starts, pauses and ends it.
 */
public abstract class MIDlet {
    protected abstract void startApp();
    protected abstract void pauseApp();
    protected abstract void destroyApp(boolean unconditional);
    /**
     * Shows the URL through the host; the MIDlet need not exit first.
     */
    public final boolean platformRequest(String url) {
        X.m_sys.xUrlShow(url);
        return false;
    }
}
