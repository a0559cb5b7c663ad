/*
 * Builds a three-item menu on the ap2 sprites at 800x480 and feeds queued Xevents to Xmenu.input.
 * input returns the chosen item's first letter, a key code when it only moves or highlights, or 0
 * when nothing is queued.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.AppView;

/**
 * Xmenu.input: what keys, taps and the trackball choose, on the game's own sprite sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    Xmenu menu;

    @Before
    public void setUp() {
        new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
        X.xScreenWidth = 800;
        X.xScreenHeight = 480;
        Xsprites sprites = new Xsprites();
        sprites.open("ap2", 1 / 512f);
        menu = new Xmenu(sprites, 3, "Carry On");
        menu.add("New Game");
        menu.add("Carry On");
        menu.add("Exit");
        // Picks "Carry On", so every test starts from m_q[1].
        menu.select('C');
    }

    static void event(int key, boolean on, int x, int y, int dy) {
        Xevent.xEventAdd(key, on, x, y, 0, dy);
    }

    @Test
    public void keysStepAndWrapAndFireChooses() {
        event(X.KEY_DOWN, true, 0, 0, 0);
        assertEquals(X.KEY_DOWN, menu.input());
        assertSame(menu.m_q[2], menu.m_selected);
        event(X.KEY_DOWN, true, 0, 0, 0);
        menu.input();
        assertSame(menu.m_q[0], menu.m_selected);
        // Both events go in before a single input call, which works through them: up wraps from
        // m_q[0] to m_q[2] (Exit), and A chooses it.
        event(X.KEY_UP, true, 0, 0, 0);
        event(X.KEY_A, true, 0, 0, 0);
        assertEquals('E', menu.input());
        assertEquals(0, menu.input());
    }

    @Test
    public void touchHighlightsAndReleaseOverAnItemChoosesIt() {
        Xquads exit = menu.m_q[2];
        int x = (exit.m_x0 + exit.m_x1) / 2, y = (exit.m_y0 + exit.m_y1) / 2;
        event(X.KEY_TOUCH, true, x, y, 0);
        assertEquals(X.KEY_UP, menu.input());
        assertSame(exit, menu.m_selected);
        event(X.KEY_UNTOUCH, true, 5, 5, 0);
        assertEquals(X.KEY_UNTOUCH, menu.input());
        // A release one TS below Exit's bottom edge still counts as over Exit, where the release
        // at (5,5) chose nothing.
        event(X.KEY_UNTOUCH, true, x, exit.m_y1 + Xmenu.TS, 0);
        assertEquals('E', menu.input());
        event(X.KEY_TOUCH, true, 5, 5, 0);
        menu.input();
        assertEquals(null, menu.m_selected);
    }

    @Test
    public void trackballStepsOncePerFourUnits() {
        // Two events of dy 2 make one step, from m_q[1] up to m_q[0], and -4 steps straight back;
        // the last -4 comes with a position (7,9) and leaves m_q[1] selected.
        event(0, false, 0, 0, 2);
        menu.input();
        assertSame(menu.m_q[1], menu.m_selected);
        event(0, false, 0, 0, 2);
        menu.input();
        assertSame(menu.m_q[0], menu.m_selected);
        event(0, false, 0, 0, -4);
        menu.input();
        assertSame(menu.m_q[1], menu.m_selected);
        event(0, false, 7, 9, -4);
        menu.input();
        assertSame(menu.m_q[1], menu.m_selected);
    }
}
