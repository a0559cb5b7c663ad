/*
 * Exercises the Xevent queue on its own. setUp zeroes the screen offset and calls Xevent.init, so
 * each test starts with an empty queue. Events go in with xEventAdd and come out with xEventGet,
 * which gives null once all have been read.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The input queue between the view's thread and the game's.
 */
public class EventTest {
    @Before
    public void setUp() {
        X.xScreenX = 0;
        X.xScreenY = 0;
        Xevent.init();
    }

    @Test
    public void unreadEventsComeOutInOrderAndAreNeverOverwritten() {
        for (int k = 1; k <= 5; k++)
            Xevent.xEventAdd(k, true, k, 0, 0, 0);
        for (int k = 1; k <= 5; k++)
            assertEquals(k, Xevent.xEventGet().m_x);
        assertNull(Xevent.xEventGet());
        Xevent.xEventAdd(X.KEY_A, true, 0, 0, 0, 0);
        assertEquals(X.KEY_A, Xevent.xEventGet().m_key);
    }

    @Test
    public void releaseClearsTheKeyJustReadOrElseKeepsOnlyThePosition() {
        Xevent.xEventAdd(X.KEY_DOWN, true, 0, 0, 0, 0);
        Xevent read = Xevent.xEventGet();
        // This release comes after the press was read, so it clears the key on that same event
        // object and queues nothing.
        Xevent.xEventAdd(X.KEY_DOWN, false, 0, 0, 0, 0);
        assertEquals(0, read.m_key);
        assertNull(Xevent.xEventGet());
        Xevent.xEventAdd(X.KEY_UP, true, 0, 0, 0, 0);
        // This release comes before the press is read, so it is queued as its own event, with key
        // 0 and position (3,4).
        Xevent.xEventAdd(X.KEY_UP, false, 3, 4, 0, 0);
        assertEquals(X.KEY_UP, Xevent.xEventGet().m_key);
        Xevent e = Xevent.xEventGet();
        assertEquals(0, e.m_key);
        assertEquals(3, e.m_x);
        assertFalse(e.m_new);
    }

    @Test
    public void positionsAreRelativeToTheView() {
        X.xScreenX = 10;
        X.xScreenY = 20;
        // The offset is subtracted: 15 - 10 and 25 - 20 both give 5.
        Xevent.xEventAdd(X.KEY_TOUCH, true, 15, 25, 0, 0);
        Xevent e = Xevent.xEventGet();
        assertEquals(5, e.m_x);
        assertEquals(5, e.m_y);
    }
}
