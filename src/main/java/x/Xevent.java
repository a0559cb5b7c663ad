package x;

/**
 * Keeps a circular linked queue of input events that is never shrunk: xEventAdd appends at the
 * tail, reusing it when consumed and keyless, and xEventGet advances the head over unread nodes.
 * init must run before either.
 */
public class Xevent {
    static Xevent m_eqhd, m_eqtl;
    public int m_key;
    public int m_x, m_y;
    public int m_dx, m_dy;
    public Xevent m_next;
    public boolean m_new;
    
    public static void dispose() {
        m_eqhd = null;
        m_eqtl = null;
    }
    public static void init() {
        m_eqhd = new Xevent();
        m_eqhd.m_next = m_eqhd;
        m_eqtl = m_eqhd;
    }
    public static void xEventAdd(int key, boolean on, int x, int y, int dx, int dy) {
        x -= X.xScreenX;
        y -= X.xScreenY;
        Xevent e = m_eqtl;
        // A release matching an already-read press clears that key; otherwise it queues a
        // position-only event.
        if (!on) {
            if (e.m_key == key && key != 0 && ! e.m_new) {
                e.m_key = 0; // del one keypress event
                return;
            } else {
                key = 0; // track x,y but no key-up event
            }
        }
        if (e.m_new || e.m_key != 0) {
            Xevent esave = e;
            e = new Xevent();
            e.m_next = esave.m_next;
            esave.m_next = e;
        }
        e.m_key = key;
        e.m_x = x;
        e.m_y = y;
        e.m_dx = dx;
        e.m_dy = dy;
        e.m_new = true;
        m_eqtl = e;
    }
    public static Xevent xEventGet() {
        Xevent e = m_eqhd;
        // Advances at most one node per call.
        if (!e.m_new && e.m_next.m_new) {
            e = e.m_next;
            m_eqhd = e;
        }
        if (!e.m_new) return null;
        e.m_new = false;
        return e;
    }
    public static Xevent xEventLast() { // caller must check m_new
        return m_eqhd;
    }
}
