/*
 * Plays the whole game under Robolectric on an 800x480 screen through Play. Each test launches a
 * fresh Play, sometimes after Play.save has written a saved game so the board starts in a known
 * layout. Taps, drags and keys go through the host, and since the game runs its own loop, the
 * tests then wait with await for the state or the drawn text to change. EGLContext counters and
 * ShadowMediaPlayer states show what was rendered and heard. The @After method stops the host so
 * no loop outlives its test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import x.X;
import x.Xsound;

/**
 * The game, run as a player runs it: AppActivity with its surface and focus, touches and keys
 * through the view and the activity, frames drawn on the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class GameTest {
    /**
     * The first four tableau stacks, counted up from App.FCT.
     */
    static final int T1 = App.FCT, T2 = App.FCT + 1, T3 = App.FCT + 2, T4 = App.FCT + 3;
    /**
     * Cards are numbered rank*4+suit as Play.card computes; going by the names, rank 0 is the two,
     * 12 the ace, and suits run hearts, diamonds, clubs, spades, so H8 is 6*4+0 = 24.
     */
    static final int H8 = Play.card(6, 0), C9 = Play.card(7, 2), S7 = Play.card(5, 3), DA = Play.card(12, 1),
            D5 = Play.card(3, 1);

    Play play;

    @After
    public void stop() {
        // play stays null when a test fails before launching.
        if (play != null)
            play.host.stop();
    }

    /** FreeCell: 9C 8H | 7S | AD | 5D, Draw 3 and Wiggle on. */
    static void saveFreeCell() {
        // Stacks list cards bottom to top, so 8H lies on 9C at the top of T1, 7S is alone on T2
        // and the other two stacks each hold one card.
        Play.save(App.G_FREECELL, 12, new int[0], new int[] {T1, C9, H8}, new int[] {T2, S7}, new int[] {T3, DA},
                new int[] {T4, D5});
    }

    Deck deck() {
        return play.app.m_deck;
    }

    void moveSevenOntoEight() {
        // Picking 7S first puts the game into destination select; the tap on 8H then drops a black
        // 7 on a red 8, and the await covers the animation back to source select.
        play.pick(S7, App.S_FC_SEL_DST);
        play.tapCard(H8);
        play.await("7S on 8H", () -> deck().top(T1) == S7 && play.app.m_state == App.S_FC_SEL_SRC);
    }

    /**
     * Walks the Xsound list and judges only the first entry with that file name and a player. A
     * sound counts as played while started or once complete, and no such entry gives false.
     */
    static boolean played(String name) {
        for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
            if (s.m_filename.equals(name) && s.m_player != null) {
                ShadowMediaPlayer.State state = shadowOf((MediaPlayer) s.m_player.m_object).getState();
                return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
            }
        return false;
    }

    @Test
    public void launchShowsTitleThenDealsFreeCellWithWelcome() {
        // Frames are counted before launch so the check below proves the title drew during
        // construction.
        int frames = EGLContext.frames;
        play = new Play(800, 480);
        assertTrue("title frame", EGLContext.frames > frames);
        assertEquals(App.G_FREECELL, play.app.m_game);
        boolean[] seen = new boolean[App.NC];
        // The first four stacks must hold seven cards and the rest six, and walking each stack
        // marks every card it holds.
        for (int t = T1; t < App.FCTN; t++) {
            assertEquals(t < T1 + 4 ? 7 : 6, deck().count(t));
            // m_deck[c] links each card to the one beneath it; -1 ends the stack.
            for (int c = deck().top(t); c != -1; c = deck().m_deck[c])
                seen[c] = true;
        }
        // One unmarked card would leave "false" in the printed array, so this proves every card
        // was dealt.
        assertFalse(Arrays.toString(seen).contains("false"));
        assertTrue(play.remark(), play.remark().startsWith("Countess Thalia bids you welcome, darling."));
    }

    @Test
    public void freeCellLegalMoveLandsAndIllegalIsRefusedWithRemark() {
        saveFreeCell();
        play = new Play(800, 480);
        moveSevenOntoEight();
        assertEquals(-1, deck().top(T2));
        // 5D on 7S skips a rank, so the game must refuse it, leave both cards where they were,
        // show the m_ctBad face texture and give a remark.
        play.pick(D5, App.S_FC_SEL_DST);
        play.tapCard(S7);
        play.await("the refusal", () -> play.app.m_state == App.S_FC_SEL_SRC);
        assertEquals(D5, deck().top(T4));
        assertEquals(S7, deck().top(T1));
        assertSame(play.app.m_ctBad, play.app.m_face.m_appearance.getTexture(0));
        assertTrue(play.remark(), play.remark().endsWith("darling."));
    }

    @Test
    public void klondikeTurnsTopCardDealsThreeAndTurnsEmptyPileBack() {
        int s9 = Play.card(7, 3), h4 = Play.card(2, 0), cJ = Play.card(9, 2);
        int c2 = Play.card(0, 2), c3 = Play.card(1, 2), c4 = Play.card(2, 2), c5 = Play.card(3, 2);
        // All six cards listed first start face down, so T1 shows 4H over a hidden 9S, T2 only a
        // hidden JC, and the draw pile holds four clubs with 5C on top.
        Play.save(App.G_KLONDIKE, 12, new int[] {s9, cJ, c2, c3, c4, c5}, new int[] {T1, s9, h4}, new int[] {T2, cJ},
                new int[] {App.FCD, c2, c3, c4, c5});
        play = new Play(800, 480);
        Card jack = play.app.m_card[cJ];
        play.tapCard(cJ);
        play.await("the jack turned over", () -> !jack.isFaceDown());
        // Tapping 5C draws 5C, 4C and 3C, leaving 2C alone in the pile.
        play.tapCard(c5);
        play.await("three drawn", () -> deck().count(App.FCW) == 3 && deck().count(App.FCD) == 1);
        assertFalse(play.app.m_card[c3].isFaceDown());
        // Drawing the last card leaves one card in FCW; the three drawn before no longer count
        // there.
        play.tapCard(c2);
        play.await("the last drawn", () -> deck().count(App.FCW) == 1 && deck().count(App.FCD) == 0);
        // Tapping the empty pile's place turns the cards back and deals three again; 2C being the
        // pile's top proves the order matches the first pass.
        play.tapCard(App.FCD);
        play.await("the pile turned back and dealt", () -> deck().count(App.FCW) == 3 && deck().count(App.FCD) == 1);
        assertEquals(c2, deck().top(App.FCD));
    }

    @Test
    public void yukonMovesAnyFaceUpGroup() {
        int hQ = Play.card(10, 0), d3 = Play.card(1, 1), sK = Play.card(11, 3);
        // 9C on QH is no sequence, yet the whole face-up group from QH down must move onto the
        // king.
        Play.save(App.G_YUKON, 12, new int[0], new int[] {T1, hQ, C9, d3}, new int[] {T2, sK});
        play = new Play(800, 480);
        play.pick(hQ, App.S_KL_SEL_DST);
        play.tapCard(sK);
        play.await("the group on the king", () -> deck().count(T2) == 4 && play.app.m_state == App.S_KL_SEL_SRC);
        assertEquals(d3, deck().top(T2));
        assertEquals(-1, deck().top(T1));
    }

    @Test
    public void dragAndDropLandsOnStack() {
        saveFreeCell();
        play = new Play(800, 480);
        // Each end of the drag is the middle of the card's visible area, as Play.at finds it.
        play.drag(play.at(S7), play.at(H8));
        play.await("7S dropped on 8H", () -> deck().top(T1) == S7 && play.app.m_state == App.S_FC_SEL_SRC);
        assertEquals(-1, deck().top(T2));
    }

    @Test
    public void undoByKeyAndByMenuWhichShowsOnlyWithAMove() {
        saveFreeCell();
        play = new Play(800, 480);
        moveSevenOntoEight();
        // The key is pressed and released as two steps, so the undo must happen while the key is
        // held down.
        play.host.press(KeyEvent.KEYCODE_U);
        play.await("the undo", () -> deck().top(T2) == S7 && deck().top(T1) == H8);
        play.host.release(KeyEvent.KEYCODE_U);
        moveSevenOntoEight();
        play.host.key(KeyEvent.KEYCODE_MENU);
        // With a move to undo, the menu has seven rows and row 2 is Undo.
        play.tapItem(2, 7);
        play.await("the menu's undo", () -> deck().top(T2) == S7 && deck().top(T1) == H8);
        play.awaitNoMenu();
        play.host.key(KeyEvent.KEYCODE_MENU);
        // After the undo nothing is left to undo, so the same key opens the six-row menu.
        play.awaitMenu(6);
    }

    @Test
    public void mainMenuOpensByKeyOrButtonWithBellAndAd() {
        play = new Play(800, 480);
        View ad = play.host.view.m_adView;
        play.host.key(KeyEvent.KEYCODE_BACK);
        play.awaitMenu(6);
        play.await("the ad", () -> ad.getVisibility() == View.VISIBLE);
        // Row 1 of the main menu closes it, and the ad hides with it.
        play.tapItem(1, 6);
        play.awaitNoMenu();
        play.await("the ad hidden", () -> ad.getVisibility() == View.INVISIBLE);
        // A tap in the top-left corner opens the menu and rings the bell.
        play.host.tap(20, 20);
        play.awaitMenu(6);
        assertTrue(played("bell"));
        play.host.key(KeyEvent.KEYCODE_BACK);
        play.awaitNoMenu();
    }

    @Test
    public void newGameMenuDealsKlondikeAndBuyOpensStoreThenAbout() {
        play = new Play(800, 480);
        play.host.key(KeyEvent.KEYCODE_MENU);
        // Row 0 opens a five-row submenu, and its row 2 deals Klondike.
        play.tapItem(0, 6);
        play.tapItem(2, 5);
        play.await("a Klondike deal", () -> play.app.m_game == App.G_KLONDIKE && play.app.m_state == App.S_KL_SEL_SRC
                && play.menu() == null);
        for (int t = T1; t < T1 + 7; t++) {
            // Klondike deals 1 to 7 cards to the seven stacks with only each top face up, leaving
            // 52 - 28 = 24 in the draw pile.
            assertEquals(t - T1 + 1, deck().count(t));
            for (int c = deck().top(t); c != -1; c = deck().m_deck[c])
                assertEquals(c != deck().top(t), play.app.m_card[c].isFaceDown());
        }
        assertEquals(24, deck().count(App.FCD));
        play.host.key(KeyEvent.KEYCODE_MENU);
        play.tapItem(0, 6);
        // Row 0 of the same submenu starts a view intent for the store and shows the about box,
        // both checked below.
        play.tapItem(0, 5);
        play.await("the about box", () -> play.shown().contains("Lite"));
        Intent store = shadowOf(play.host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("market://details?id="));
    }

    @Test
    public void settingsToggleAtOnceAndShowNewLabel() {
        play = new Play(800, 480);
        App app = play.app;
        play.host.key(KeyEvent.KEYCODE_MENU);
        // Row 2 opens the six-row settings menu. Each row toggles at once and redraws its label,
        // and row 5 closes the menu.
        play.tapItem(2, 6);
        play.tapItem(0, 6);
        play.await("Sound: off", () -> X.xSoundOff && play.shown().contains("Sound: off"));
        play.tapItem(1, 6);
        play.await("Lights: off", () -> app.m_bkgoff && !app.m_bkg.isOn() && play.shown().contains("Lights: off"));
        play.tapItem(2, 6);
        play.await("Draw: 1", () -> app.m_drawn == 1 && play.shown().contains("Draw: 1"));
        play.tapItem(3, 6);
        play.await("Tableau: Kings", () -> app.m_kings && play.shown().contains("Tableau: Kings"));
        play.tapItem(4, 6);
        play.await("Wiggle: off", () -> !app.m_wiggle && play.shown().contains("Wiggle: off"));
        play.tapItem(5, 6);
        play.awaitNoMenu();
    }

    @Test
    public void helpWrapsScrollsAndCloses() {
        play = new Play(800, 480);
        play.host.key(KeyEvent.KEYCODE_MENU);
        play.tapItem(3, 6);
        play.await("the help", () -> play.menu() == null && play.shown().contains("SOLITAIRE HELP Three games"));
        // One line down puts the blank line under the title on top; one line up brings the title back.
        int line = play.app.m_sprites.m_fontHeight;
        play.host.touch(MotionEvent.ACTION_DOWN, 400, 300);
        play.host.touch(MotionEvent.ACTION_MOVE, 400, 300 - line);
        play.await("a scroll by drag", () -> !play.shown().contains("SOLITAIRE HELP"));
        // The move back happens in the same touch, before UP, so the drag scrolls both ways.
        play.host.touch(MotionEvent.ACTION_MOVE, 400, 300);
        play.host.touch(MotionEvent.ACTION_UP, 400, 300);
        play.await("the title back", () -> play.shown().contains("SOLITAIRE HELP"));
        // Holding DPAD_DOWN scrolls until the last line shows.
        play.host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        play.await("the last line by key", () -> play.shown().contains("tap MENU to close it."));
        play.host.release(KeyEvent.KEYCODE_DPAD_DOWN);
        int children = play.app.m_sprites.m_group.getChildCount();
        play.host.key(KeyEvent.KEYCODE_BACK);
        // Closing the help removes exactly one child from the sprite group.
        play.await("the help closed", () -> play.app.m_sprites.m_group.getChildCount() == children - 1);
    }

    @Test
    public void aboutBoxStaysUntilTap() {
        play = new Play(800, 480);
        play.host.key(KeyEvent.KEYCODE_MENU);
        play.tapItem(4, 6);
        play.await("the about box", () -> play.shown().contains("Countess Thalia Solitaire"));
        int children = play.app.m_sprites.m_group.getChildCount();
        // The tap is repeated inside the condition, so a tap the box does not take yet is simply
        // tried again until the box goes.
        play.await("the about box closed by a tap", () -> {
            play.host.tap(400, 240);
            return play.app.m_sprites.m_group.getChildCount() < children;
        });
    }

    @Test
    public void exitSavesAndNextLaunchResumes() {
        saveFreeCell();
        play = new Play(800, 480);
        moveSevenOntoEight();
        play.host.key(KeyEvent.KEYCODE_MENU);
        // With the undo row present the rows shift down by one, so settings is row 3 of seven;
        // Wiggle is row 4 of the six settings rows.
        play.tapItem(3, 7);
        play.tapItem(4, 6);
        play.await("Wiggle: off", () -> !play.app.m_wiggle);
        play.tapItem(5, 6);
        play.awaitNoMenu();
        play.host.key(KeyEvent.KEYCODE_MENU);
        // Row 6 of the seven-row menu exits; the relaunch below must find the moved 7S and Wiggle
        // still off.
        play.tapItem(6, 7);
        play.await("the activity to finish", play.host.activity::isFinishing);
        play = new Play(800, 480);
        assertEquals(S7, deck().top(T1));
        assertEquals(-1, deck().top(T2));
        assertFalse(play.app.m_wiggle);
    }

    @Test
    public void pauseStopsSoundsAndHoldsTheGameThenGoesOn() {
        play = new Play(800, 480);
        // A very long duration keeps the bell playing until the pause arrives, so stopping it is
        // observable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000000, 0));
        play.host.tap(20, 20);
        play.awaitMenu(6);
        play.await("the bell", () -> played("bell"));
        play.host.controller.pause();
        assertFalse(played("bell"));
        play.await("the hold", () -> play.app.m_pause);
        // The frame count must stay the same across 200 ms for the game to count as held.
        play.await("the frames to hold", () -> {
            int held = EGLContext.frames;
            try { Thread.sleep(200); } catch (InterruptedException e) { throw new AssertionError(e); }
            return EGLContext.frames == held;
        });
        int frames = EGLContext.frames;
        play.host.controller.resume();
        // More than two new frames show the loop is drawing again, and the sound setting must
        // survive the pause.
        play.await("frames again", () -> EGLContext.frames > frames + 2);
        assertFalse(X.xSoundOff);
    }

    @Test
    public void newSurfaceSizeRefitsAndClosesMenu() {
        play = new Play(800, 480);
        float inches = play.app.m_inchesPerPixel;
        play.host.key(KeyEvent.KEYCODE_MENU);
        play.awaitMenu(6);
        SurfaceHolder holder = play.host.view.getHolder();
        // Width and height swap to 480x800. The menu must close, the board must be refit and
        // X.xScreenWidth must follow the surface.
        play.host.view.surfaceChanged(holder, 0, 480, 800);
        play.awaitNoMenu();
        play.await("the board refit", () -> play.app.m_inchesPerPixel == 24f / 480);
        assertNotEquals(inches, play.app.m_inchesPerPixel);
        assertEquals(480, X.xScreenWidth);
    }

    @Test
    public void soundsPlayWhileSoundIsOn() {
        saveFreeCell();
        play = new Play(800, 480);
        // The launch plays harp4 and the move plays drop; with X.xSoundOff set, Xsound.play gives
        // null and nothing starts.
        assertTrue(played("harp4"));
        moveSevenOntoEight();
        assertTrue(played("drop"));
        X.xSoundOff = true;
        assertNull(Xsound.play("bell"));
    }

    @Test
    public void faceBlinksAfterFiveIdleSeconds() {
        saveFreeCell();
        play = new Play(800, 480);
        play.pick(S7, App.S_FC_SEL_DST);
        assertSame(play.app.m_ctLook, play.app.m_face.m_appearance.getTexture(0));
        // The wait allows 9 seconds, so the 5-second idle blink has room even on a slow loop.
        play.host.await("the blink", () -> play.app.m_face.m_appearance.getTexture(0) == play.app.m_ctBlink
                && play.app.m_face.isOn(), 9000);
    }

    @Test
    public void everyFrameDrawsThroughTheRenderer() {
        play = new Play(800, 480);
        int frames = EGLContext.frames, draws = EGLContext.draws;
        play.await("frames", () -> EGLContext.frames > frames + 3);
        // Each full frame must issue at least 52 draw calls; one frame is left out because the
        // snapshot may fall in the middle of one.
        assertTrue(EGLContext.draws - draws >= 52 * (EGLContext.frames - frames - 1));
        for (String call : new String[] {"eglSwapBuffers", "glFrustumf", "glGenTextures", "glBufferData",
                "glBlendFunc", "glDrawElements"})
            assertTrue(call, EGLContext.calls.contains(call));
    }
}
