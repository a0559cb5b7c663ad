/*
 * Acts as a player for GameTest and RulesTest. The constructor starts a GameHost at the given size
 * and waits until the game loop has measured the board. Screen points come from sampling App.under
 * on a grid, so taps follow whatever layout the game chose rather than a computed one. Waits go
 * through host.await with a 20-second limit, menus are found as the first Group in the sprite
 * group, and save writes the file the next launch reads.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.telbevex.ctsolitairelite.GameHost;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;
import x.Glyphs;

/**
 * A player at the game: launches it from AppActivity, finds where cards are on the screen and
 * taps, drags and presses keys there.
 */
class Play {
    final GameHost host;
    final App app;
    final int width, height;

    Play(int width, int height) {
        this.width = width;
        this.height = height;
        host = new GameHost(width, height);
        app = (App) host.app();
        // m_yInches leaves 0 only once the loop has laid out the board, so taps made before then
        // would miss.
        await("the game loop", () -> app.m_yInches != 0);
    }

    /**
     * Writes a saved game for the next launch to resume: stacks are {stack, cards bottom to top}.
     */
    static void save(int game, int options, int[] faceDown, int[]... stacks) {
        // The file holds four header bytes, one link byte per slot up to App.NT, then one
        // face-down flag per card.
        byte[] prefs = new byte[4 + App.NT + App.NC];
        prefs[0] = (byte) game;
        prefs[1] = (byte) options;
        // Stack heads from App.NC upward start empty (-1).
        for (int i = App.NC; i < App.NT; i++)
            prefs[4 + i] = -1;
        // Each card links to the card listed before it, or -1 if it is first, and the stack head
        // ends on the last card. So {T1, C9, H8} gives head H8, H8 to C9, and C9 to -1.
        for (int[] s : stacks)
            for (int i = 1; i < s.length; i++) {
                prefs[4 + s[i]] = (byte) (i == 1 ? -1 : s[i - 1]);
                prefs[4 + s[0]] = (byte) s[i];
            }
        for (int c : faceDown)
            prefs[4 + App.NT + c] = 1;
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("ctsolitaire", 0)) {
            // A four-byte big-endian length whose top three bytes are zero, which matches prefs
            // only while its length is under 256.
            out.write(new byte[] {0, 0, 0, (byte) prefs.length});
            out.write(prefs);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static int card(int rank, int suit) {
        return rank * 4 + suit;
    }

    void await(String what, java.util.function.BooleanSupplier condition) {
        host.await(what, condition, 20000);
    }

    /**
     * The middle of the screen area where a tap hits the card (or stack place).
     */
    int[] at(int card) {
        return at(app, width, height, card);
    }

    static int[] at(App app, int width, int height, int card) {
        return at(app, width, height, c -> c == card);
    }

    /**
     * Samples the centre of every 4x4 cell and averages the hits, so the point lies where the card
     * shows rather than where it is covered. The top-left 64-pixel square, where a tap opens the
     * menu, is left out.
     */
    static int[] at(App app, int width, int height, java.util.function.IntPredicate hit) {
        long sx = 0, sy = 0, n = 0;
        for (int y = 2; y < height; y += 4)
            for (int x = 2; x < width; x += 4)
                if ((x >= 64 || y >= 64) && hit.test(app.under(x, y))) {
                    sx += x;
                    sy += y;
                    n++;
                }
        assertTrue("the card is on the screen", n > 0);
        return new int[] {(int) (sx / n), (int) (sy / n)};
    }

    void tapCard(int card) {
        int[] p = at(card);
        host.tap(p[0], p[1]);
    }

    /**
     * Taps a card and waits for the game to take the tap.
     */
    void pick(int card, int state) {
        tapCard(card);
        await("the tap on card " + card, () -> app.m_state == state);
    }

    /**
     * The open menu's group, or null.
     */
    Group menu() {
        Group g = app.m_sprites.m_group;
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChild(i) instanceof Group)
                return (Group) g.getChild(i);
        return null;
    }

    /**
     * Waits for a menu of n rows to take input (it ignores keys while it fades in).
     */
    Group awaitMenu(int n) {
        // Row count and an alpha of at least 0.5 together mean the menu has faded in far enough to
        // take input.
        await("a menu of " + n, () -> menu() != null && menu().getChildCount() == n && alpha(menu()) >= .5f);
        return menu();
    }

    void awaitNoMenu() {
        await("the menu to close", () -> menu() == null);
    }

    /**
     * Taps row i of an open menu of n rows.
     */
    void tapItem(int i, int n) {
        awaitMenu(n);
        // Rows are spaced height/(n+1) apart, with integer division: for 480 and six rows, 480/7 =
        // 68, so row 0 is at y 68 and row 5 at 408.
        host.tap(width / 2, height / (n + 1) * (i + 1));
    }

    static float alpha(Node node) {
        try {
            // m_alpha is private to Node, so it is read by reflection.
            Field f = Node.class.getDeclaredField("m_alpha");
            f.setAccessible(true);
            return f.getFloat(node);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The text the sprites drew into last: a menu row, the help or about box.
     */
    String shown() {
        return Glyphs.current(app.m_sprites);
    }

    String remark() {
        return Glyphs.text(app.m_sprites, app.m_prompt);
    }

    void drag(int[] from, int[] to) {
        host.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Eight even steps in integer arithmetic; at step 8 the point is exactly the target, where
        // UP is sent.
        for (int k = 1; k <= 8; k++)
            host.touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * k / 8, from[1] + (to[1] - from[1]) * k / 8);
        host.touch(MotionEvent.ACTION_UP, to[0], to[1]);
    }
}
