/*
 * Calls App's rule code directly, with no game thread and no GameHost loop. Before each test a
 * plain activity is wrapped in an AppView and bridged, sound is turned off, and newApp builds an
 * App on an 800x480 Xcanvas and runs init. Tests lay stacks out with lay, call the rule methods
 * and read the remark from m_sb. Taps use Play.at on the same size, so the Klondike tap tests run
 * xRender and cameraSetup first.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbevex.ctsolitairelite.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.AppView;
import x.X;
import x.Xcanvas;
import x.Xmidlet;

/**
 * The rules the games rest on, called on the game's own App on an 800x480 canvas, with AppView
 * as its host but no game thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final int T1 = App.FCT, T2 = T1 + 1, T3 = T1 + 2;
    App app;
    Deck deck;

    static int card(int rank, int suit) {
        return Play.card(rank, suit);
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppView view = new AppView(activity, new Xmidlet());
        GameHost.bridgeJavaMe(view);
        // With sound off, Xsound.play starts nothing during rule calls.
        X.xSoundOff = true;
        newApp();
    }

    /**
     * Called again inside tests to relaunch, so a save made by psave is read back by init.
     */
    void newApp() {
        app = new App();
        Xcanvas canvas = new Xcanvas();
        canvas.m_width = 800;
        canvas.m_height = 480;
        canvas.m_app = app;
        app.m_canvas = canvas;
        app.init();
        deck = app.m_deck;
    }

    /** Empties every stack, then lays out {stack, cards bottom to top}. */
    void lay(int[]... stacks) {
        // Only the stack heads are reset; each push then puts the next listed card on top.
        for (int i = App.NC; i < App.NT; i++)
            deck.m_deck[i] = -1;
        for (int[] s : stacks)
            for (int i = 1; i < s.length; i++)
                deck.push(s[0], s[i]);
    }

    String remark() {
        // Newlines become spaces so wrapped remarks compare as one line.
        return app.m_sb.toString().replace('\n', ' ');
    }

    void refused(int stack, int c, String remark) {
        assertFalse(app.fcLegal(stack, c));
        assertEquals(remark, remark());
    }

    @Test
    public void freeCellLegalityAndRemarks() {
        int h8 = card(6, 0), s7 = card(5, 3), h7 = card(5, 0), hA = card(12, 0), h2 = card(0, 0), d3 = card(1, 1);
        // NC is a free cell holding 7S, FCF a foundation holding AH, and T1 holds 8H.
        lay(new int[] {App.NC, s7}, new int[] {App.FCF, hA}, new int[] {T1, h8});
        assertTrue(app.fcLegal(App.NC + 1, h7));
        refused(App.NC, h7, "Free cell holds only one card, darling.");
        assertTrue(app.fcLegal(App.FCF, h2));
        // A two on an empty foundation is refused, and so is 3D on AH because of its suit.
        refused(App.FCF + 1, h2, "First card simply must be an ace, darling.");
        refused(App.FCF, d3, "Cards must be same suit and ascend in rank, darling, aces low.");
        assertTrue(app.fcLegal(T1, s7));
        assertTrue(app.fcLegal(T2, h7));
        // This refusal answers with either of two remarks from call to call, so it is tried twenty
        // times and either text is accepted.
        for (int i = 0; i < 20; i++) {
            assertFalse(app.fcLegal(T1, h7));
            assertTrue(remark(), remark().equals("One simply must place a black 7 there, darling.")
                    || remark().equals("Card must be lower in rank and a different color, darling."));
        }
        lay(new int[] {T1, hA});
        refused(T1, card(0, 3), "No card is lower than an Ace, darling.");
        // FCD is never a legal target in FreeCell.
        assertFalse(app.fcLegal(App.FCD, h2));
    }

    @Test
    public void kingsOnlyOntoEmptyStacksInKlondikeAndYukonWithTheSetting() {
        int sQ = card(10, 3), sK = card(11, 3), h9 = card(7, 0);
        app.m_game = App.G_KLONDIKE;
        // Seven tableau stacks, as in Klondike.
        app.m_fctn = App.FCT + 7;
        lay(new int[] {T2, sQ});
        app.m_card[sQ].faceDown();
        assertTrue(app.fcLegal(T1, sQ));
        app.m_kings = true;
        // With m_kings set, only a king may go onto an empty stack.
        refused(T1, sQ, "First card must be a King, darling");
        assertTrue(app.fcLegal(T1, sK));
        // JH on QS would fit by rank and color, but QS is face down, so the move is refused.
        assertFalse(app.fcLegal(T2, card(9, 0)));
        app.m_game = App.G_FREECELL;
        // FreeCell ignores m_kings.
        assertTrue(app.fcLegal(T1, h9));
    }

    @Test
    public void severalCardsNeedFreeCellsAndGoOnlyOntoStacks() {
        int c9 = card(7, 2), h8 = card(6, 0), s7 = card(5, 3), d6 = card(4, 1);
        List<int[]> stacks = new ArrayList<>();
        stacks.add(new int[] {T1, h8, s7, d6});
        stacks.add(new int[] {T2, c9});
        // Every other tableau stack gets a club and three of the free cells get hearts, leaving
        // one free cell and no empty stack.
        for (int t = T3, c = 0; t < App.FCTN; t++, c++)
            stacks.add(new int[] {t, card(c, 2)});
        for (int f = App.NC; f < App.NC + 3; f++)
            stacks.add(new int[] {f, card(f - App.NC + 8, 0)});
        lay(stacks.toArray(new int[0][]));
        app.m_moveFrom = T1;
        app.m_moveN = 3;
        // One free cell is too few for three cards; after the pop below two are free and the move
        // is legal.
        assertFalse(app.fcLegalMove(c9));
        assertEquals("Sorry, darling, there are simply not enough free cells for that move.", remark());
        deck.pop(App.NC);
        assertTrue(app.fcLegalMove(c9));
        // Several cards may not go onto a free cell, and 7S heading two cards cannot land on 9C.
        assertFalse(app.fcLegalMove(App.NC));
        app.m_moveN = 2;
        assertFalse(app.fcLegalMove(c9));
    }

    @Test
    public void secondTapOnPickedCardSendsItHomeOrToTheBestStack() {
        int dA = card(12, 1), d2 = card(0, 1), s7 = card(5, 3), h8 = card(6, 0), s8 = card(6, 3);
        lay(new int[] {T1, dA}, new int[] {T2, s7});
        app.m_moveFrom = T1;
        // With all foundations empty, the ace goes to FCF+2. The return value is the empty stack,
        // or the card landed on when the target is occupied.
        assertEquals(App.FCF + 2, app.autoMove(dA));
        lay(new int[] {App.FCF + 2, dA}, new int[] {T1, d2});
        assertEquals(dA, app.autoMove(d2));
        lay(new int[] {T1, s7}, new int[] {T2, s8}, new int[] {T3, h8});
        // Of 8S and 8H, 7S goes onto the red eight.
        assertEquals(h8, app.autoMove(s7));
        lay(new int[] {T1, s7});
        // With no card to land on, 7S goes to the last tableau stack.
        assertEquals(App.FCTN - 1, app.autoMove(s7));
        lay(new int[] {T1, h8, s7});
        // For 8H with 7S on it, the result is 8H itself.
        assertEquals(h8, app.autoMove(h8));
    }

    @Test
    public void allCardsHomeGiveTheWinRemark() {
        int[][] home = new int[4][];
        // Each foundation holds its ace, then two through king, thirteen cards bottom to top.
        for (int s = 0; s < 4; s++) {
            home[s] = new int[14];
            home[s][0] = App.FCF + s;
            home[s][1] = card(12, s);
            for (int r = 0; r < 12; r++)
                home[s][r + 2] = card(r, s);
        }
        lay(home);
        app.fcShow();
        assertEquals("Kings on top. Splendid, darling.", remark());
        // Klondike: a king still in the draw pile, the drawn cards or those turned aside is no win
        app.m_game = App.G_KLONDIKE;
        app.klInit(false);
        for (int pile : new int[] {App.FCD, App.FCW, App.FCR}) {
            lay(home);
            // Popping FCF takes the king of hearts off the top and puts it in one of the piles.
            deck.pop(App.FCF);
            deck.push(pile, card(11, 0));
            app.klShow();
            assertNotEquals("Kings on top. Splendid, darling.", remark());
        }
        lay(home);
        app.klShow();
        assertEquals("Kings on top. Splendid, darling.", remark());
    }

    @Test
    public void klondikeDealsDrawsTurnsOverAndRecyclesInOrder() {
        app.m_game = App.G_KLONDIKE;
        app.klInit(false);
        app.xRender();
        app.cameraSetup();
        for (int t = T1; t < T1 + 7; t++)
            assertEquals(t - T1 + 1, deck.count(t));
        assertEquals(24, deck.count(App.FCD));
        int[] first = new int[3];
        for (int i = 0, c = deck.top(App.FCD); i < 3; i++, c = deck.m_deck[c])
            first[i] = c;
        tapPile();
        assertEquals(3, deck.count(App.FCW));
        // Cards move one at a time, so the third card taken ends on top of FCW.
        assertEquals(first[2], deck.top(App.FCW));
        while (deck.top(App.FCD) != -1)
            tapPile();
        assertEquals(24, deck.count(App.FCW) + deck.count(App.FCR));
        // Tapping the empty pile recycles it and draws three again: first[2] is back on top and 24
        // - 3 = 21 stay in FCD.
        tap(App.FCD);
        assertEquals(first[2], deck.top(App.FCW));
        assertEquals(21, deck.count(App.FCD));
        int top = deck.top(T3), under = deck.m_deck[top];
        app.m_card[top].faceDown();
        // A tap on a face-down card under another leaves it face down; only the top card turns
        // over.
        tap(under);
        assertTrue(app.m_card[under].isFaceDown());
        tap(top);
        assertFalse(app.m_card[top].isFaceDown());
    }

    @Test
    public void klondikeSecondPassThroughThePileRepeatsTheFirst() {
        app.m_game = App.G_KLONDIKE;
        app.klInit(false);
        app.xRender();
        app.cameraSetup();
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        tapPile();
        drawThrough(first);
        tap(App.FCD);
        drawThrough(second);
        assertEquals(24, first.size());
        assertEquals(first, second);
    }

    /** Notes each drawn group, top card first, and draws until the pile is empty. */
    void drawThrough(List<Integer> drawn) {
        // Records the cards in FCW top first, stopping once the pile is empty; comparing two
        // passes checks the recycle order.
        for (;;) {
            for (int c = deck.top(App.FCW); c != -1; c = deck.m_deck[c])
                drawn.add(c);
            if (deck.top(App.FCD) == -1)
                return;
            tapPile();
        }
    }

    void tap(int c) {
        int[] p = Play.at(app, 800, 480, c);
        app.pick(p[0], p[1]);
    }

    void tapPile() {
        // Any sampled pixel whose card sits in FCD counts, so the tap lands on the middle of the
        // whole visible pile.
        int[] p = Play.at(app, 800, 480, c -> c >= 0 && deck.inIndex(App.FCD, App.FCD + 1, c) == App.FCD);
        app.pick(p[0], p[1]);
    }

    @Test
    public void drawOneAfterThreeKeepsEveryCard() {
        app.m_game = App.G_KLONDIKE;
        app.klInit(false);
        app.klDeal();
        app.m_drawn = 1;
        app.klShow();
        // Switching to draw one after a draw-three deal must still leave all App.NC cards in the
        // stacks.
        int n = 0;
        for (int s = App.NC; s < App.NT; s++)
            n += deck.count(s);
        assertEquals(App.NC, n);
    }

    void move(int from, int to, int count) {
        // Each call to move advances its animation by xTsec; it returns true once the move is
        // done.
        X.xTsec = .125f;
        while (!app.move(from, to, count))
            ;
    }

    @Test
    public void undoReplaysMovesBackwardAndKeepsTheNewestHundred() {
        int c9 = card(7, 2), h8 = card(6, 0), s7 = card(5, 3), d6 = card(4, 1);
        lay(new int[] {T1, h8, s7}, new int[] {T2, c9}, new int[] {T3, d6});
        move(T3, T1, 1);
        // Three cards, 8H, 7S and 6D, go onto 9C, making four.
        move(T1, T2, 3);
        assertEquals(4, deck.count(T2));
        app.undo();
        assertEquals(d6, deck.top(T1));
        assertEquals(c9, deck.top(T2));
        app.undo();
        assertEquals(d6, deck.top(T3));
        assertEquals(s7, deck.top(T1));
        assertEquals(0, app.m_undon);
        for (int i = 0; i <= App.UNDON; i++)
            app.undoSave(T1, T2, i);
        assertEquals(App.UNDON, app.m_undon);
        assertEquals(1, app.m_undo[0] & 0x3ff);
        app.fcReset();
        assertEquals(0, app.m_undon);
    }

    @Test
    public void exitSaveResumesGameOptionsAndFaceDownCards() {
        app.m_game = App.G_KLONDIKE;
        app.klInit(false);
        app.m_wiggle = false;
        app.m_kings = true;
        app.m_drawn = 1;
        // The link table is copied before psave, so the relaunch below must restore every slot up
        // to App.NT.
        int[] saved = deck.m_deck.clone();
        app.psave();
        newApp();
        assertEquals(App.G_KLONDIKE, app.m_game);
        assertFalse(app.m_wiggle);
        assertTrue(app.m_kings);
        assertEquals(1, app.m_drawn);
        for (int i = 0; i < App.NT; i++)
            assertEquals(saved[i], deck.m_deck[i]);
        // Klondike's second stack holds two cards; the lower must come back face down and the top
        // face up.
        assertTrue(app.m_card[deck.m_deck[deck.top(T2)]].isFaceDown());
        assertFalse(app.m_card[deck.top(T2)].isFaceDown());
        // Overwriting the save with 200 zero bytes makes the next launch come up in FreeCell, and
        // reading a missing name gives false.
        assertTrue(app.xPrefsWrite("ctsolitaire", new byte[200]));
        newApp();
        assertEquals(App.G_FREECELL, app.m_game);
        assertFalse(app.xPrefsRead("nothing", new byte[1]));
    }

    @Test
    public void wrapBreaksAtSpacesToFitAndReturnsWidestLine() {
        // "one two th" is wider than "one two" but narrower than "one two three", so the break
        // falls at the second space.
        app.wrap("one two three", app.m_sprites.stringWidth("one two th"));
        assertEquals("one two\nthree", app.m_sb.toString());
        app.m_sb.setLength(0);
        app.m_sb.append("a\nbc");
        // With null text the lines already in m_sb are kept, and the width of the widest, "bc", is
        // returned.
        assertEquals(app.m_sprites.stringWidth("bc"), app.wrap(null, 1000));
        assertEquals("a\nbc", app.m_sb.toString());
    }
}
