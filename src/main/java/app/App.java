/*
 * Plays FreeCell, Klondike and Yukon solitaire with the 52 cards drawn as meshes in a 3D scene,
 * built on the Xapp framework. init() builds the camera, background, card meshes and slot
 * placeholders, then either restores a saved game through pload() or deals a new one; run() then
 * loops over input events once per frame. A touch goes through under()/under2() to find the card
 * beneath the point, and pick() or the drag/untouch handling in run() steps m_state from source
 * selection to destination selection to S_FC_MOVE. In that state move() animates the cards and
 * relinks m_deck. After each completed move, fcShow()/klShow() lay everything out again, check for
 * a win and reset m_state, and psave() stores the game and options when the render loop ends.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.Xquads;
import x.Xsound;
import x.Xsprites;

public class App extends Xapp {
    /**
     * Rank names indexed by (card >> 2) % 13, so index 0 is the "2" and card 21 (21 >> 2 = 5) is
     * the "7"; cardName() turns the low-ace rank -1 back into Card.ACE before indexing.
     */
    static final String[] m_cardName = {
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Queen", "King", "Ace"
    };

    static final float BKGF = 256f; // background texture logical size
    static final int BKGR = 256;
    static final float CARDH = 3.75f;
    static final float CARDPICKX = 1.45f; // half card width for picking
    static final float CARDW = 2.5f;
    /**
     * Column spacing for FreeCell's eight columns: x = CARDX × i - CARDXMAX runs from -10.5 at i =
     * 0 to 10.5 at i = 7.
     */
    static final float CARDX = 3f;
    /**
     * Column spacing for the seven Klondike and Yukon columns, which span the same -10.5 to 10.5
     * since 3.5 × 6 = 21.
     */
    static final float CARDX7 = 3.5f;
    static final float CARDXMAX = 10.5f; // maximum card x
    /**
     * Vertical step between cards fanned in a stack; it also caps the step showTableau() computes
     * and is the offset move() uses below a destination card.
     */
    static final float CARDY = 1f;
    static final float CARDZ = .05f; // z increment per card
    static final float DOFF = .001f; // x,y offset per card in deck
    /**
     * drag() lifts cards in hand to at least this z, and under2() only picks cards with z below
     * it, so a dragged run never hides the stack beneath the pointer.
     */
    static final float DRAGZ = 1f;
    /**
     * Deck index map used throughout: 0–51 are the cards, 52–55 free cells, 56–59 foundations,
     * 60–67 tableau stacks (60–66 in Klondike and Yukon), 68 draw pile, 69 drawn cards and 70
     * recycled drawn cards.
     */
    static final int FCD = 68; // draw pile
    static final int FCF = 56; // foundation stacks 56-59
    static final int FCL = 52;
    static final int FCN = 71;
    static final int FCR = 70; // recycled drawn cards
    static final int FCT = 60; // first tableau stack
    static final int FCTN = 68; // end of freecell tableau
    static final int FCW = 69; // drawn cards
    /**
     * Field of view handed to xCameraFovZminZmax() when init() sets up the camera.
     */
    static final int FOV = 45;
    static final int KLD = 52;
    static final int KLN = 61;
    static final int KLT = 54;
    static final int KLW = 53;
    static final String[] m_games = {"Free Cell", "Klondike", "Yukon"};
    /**
     * Values of m_game, stored as byte 0 of the saved prefs; the order matches m_games.
     */
    static final int G_FREECELL = 0;
    static final int G_KLONDIKE = 1;
    static final int G_YUKON = 2;
    static final int NC = 52; // standard 52 cards
    static final int NT = 71; // cards and stack slots
    static final int UNDON = 100; // undo stack size
    
    static final int S_FC_SEL_SRC = 0; // run loop state
    static final int S_FC_SEL_DST = 1;    
    /**
     * Shared by all three games: while m_state holds it, run() calls move() each frame until the
     * move completes and show() resets the state.
     */
    static final int S_FC_MOVE = 2;
    static final int S_KL_SEL_SRC = 3;
    static final int S_KL_SEL_DST = 4;
    
    /**
     * Selected cards grow toward this scale in cardAnimate(); wiggle() only rocks cards at scale
     * 1, so selected cards stay upright.
     */
    static final float SCALEMAX = 1.33f;
    static final float TOPY = 4.05f; // y of the top row

    /**
     * Praise lines; promptGood() picks one at random whenever a single card lands on a foundation.
     */
    static final String[] m_prompts = {"A coup, my pumpkin!", "Absolutely toff!", "Boffo!", "Bravo, darling!",
            "Capital, darling!", "Cheerio!", "Divine!", "Electrifying, is it not?", "Excellent!", "Exemplary!",
            "Exquisite!", "Fabulous, darling!", "Fantastic, my love!", "First class!", "First rate!",
            "Formidable, mon cheri!", "Glorious!", "Good show!", "Hear, hear, love!", "Imperial!", "Inimitable!",
            "Lovely!", "Magnificent, darling!", "Majestically done, darling!", "Marvelous!", "Masterful!",
            "Not too smollocky, my love!", "Oh, do carry on!", "Peerless!", "Pip pip, hup hup, and all that rot!",
            "Positively spanking!", "Really, darling, this is quite exciting!", "Regal!", "Resplendent!",
            "Simply royal!", "Smashing!", "Splendid!", "Spot on!", "Stupendous, darling!", "Sublime!", "Superlative!",
            "Top drawer!", "Very fine!", "Very sporting, darling!", "Very well played, indeed!", "Well done, darling!",
            "Wonderful!"};

    int m_ft;
    int m_drawn; // 1 or 3
    /**
     * FCTN (eight stacks) in FreeCell, FCT + 7 in Klondike and Yukon; fcLegal() and showTableau()
     * stop here, so stack 67 never takes a card outside FreeCell.
     */
    int m_fctn; // end of tableau stacks
    int m_game;
    Texture2D m_ctLook;
    int m_fc0;
    /**
     * Board units per screen pixel, set in cameraSetup(): 24 / 800 = 0.03 on an 800-pixel-wide
     * phone. drag() scales pointer deltas by it.
     */
    float m_inchesPerPixel;
    int m_moveN; // number of cards in move
    int m_moveFrom; // deck index
    int m_moveTo; // deck index
    
    Transform m_bkgt; // background transform
    
    Texture2D m_ctBlink;
    Texture2D m_ctBad;
    Texture2D m_ctSmile;
    
    Xquads m_prompt;
    Xquads m_face; // face shown behind the cards
    Xquads m_bkg; // background image
    Xquads m_eject;
    
    /**
     * Depth factor for under(): picked x and y are divided by 1 + m_perAdjust × depth, using 0.05
     * in portrait or desktop layouts and 0.18 in landscape.
     */
    float m_perAdjust;
    /**
     * Parent of every card and slot mesh; showTableau2() re-appends meshes here so child order
     * follows stack order.
     */
    Group m_cards;
    
    /**
     * Saved game layout, 4 + NT + NC = 127 bytes: byte 0 is the game, byte 1 the option bits,
     * bytes 4–74 the deck links, then one face-down flag per card.
     */
    byte[] m_prefs;
    /**
     * Stacks are singly linked lists in m_deck.m_deck: for a slot index the entry is its top card,
     * for a card it is the card beneath, and -1 ends the list or marks an empty slot.
     */
    Deck m_deck;
    
    /**
     * Indexed like the deck: 0–51 are playing cards, 52–69 translucent slot placeholders. Index
     * FCR has no Card, which is why loops over all NT entries skip null.
     */
    Card[] m_card;
    
    /**
     * Shared text buffer: sbGet() fills it, wrap() breaks it into lines and prompt() draws it, so
     * prompt(null) shows whatever was last built here.
     */
    StringBuffer m_sb;
    
    float m_yInches; // visible height for tableau stacks, 0 for no adjust
    
    // undo stack
    int[] m_undo;
    /**
     * Count of packed entries in m_undo; each holds from << 20 | to << 10 | count, ten bits per
     * field.
     */
    int m_undon;
    
    boolean m_big; // screen width at least 1024
    /**
     * When set, an empty Klondike or Yukon tableau stack takes only a King; FreeCell ignores it.
     */
    boolean m_kings;
    boolean m_promptOn; // disables face blink in idle loop
    
    // run() state
    int m_state;
    
    boolean m_silent; // suppress prompts during legality checks
    /**
     * Lights off: background and face stay hidden, and each place that turns the face on checks
     * this first.
     */
    boolean m_bkgoff;
    /**
     * Enables the wiggle() hints in cardAnimate(); saved as option bit 8.
     */
    boolean m_wiggle;
    /**
     * Counts promptNew() calls; only the first shows the welcome line instead of the game's own
     * greeting.
     */
    int m_greeting;
    
    /**
     * Shows a centred box with the title, edition and contact lines, fades it in, blocks in
     * waitKey(0) until a key or touch, then fades it out and deletes the sprite.
     */
    private void about() {
        Xquads t = m_sprites.newSprite(120);
        String s = "Countess Thalia Solitaire 1.0.3";
        int w = m_sprites.stringWidth(s) + 4;
        int h = m_sprites.m_fontHeight;
        h *= 5; // Add the lines
        h += m_sprites.m_fontHeight; // half line margin top and bottom
        m_sprites.box(w, h);
        m_sprites.seekXy(0, m_sprites.m_fontHeight);
        m_sprites.showCenter(s, w);
        m_sprites.showCenter("Lite", w);
        m_sprites.showCenter("Copyright 2011 Example Studio", w);
        m_sprites.showCenter("support@games.example", w);
        
        m_sprites.update();
        // Placement y is negated as in help() and centres the box vertically; for example, a
        // screen height of 480 and a box height of 120 give -(360) >> 1 = -180.
        int inset = -(xScreenHeight - h) >> 1;
        // A box wider than the screen is scaled down uniformly to the screen width; w becomes the
        // scaled width and the inset changes by the height removed, h - h × scale.
        if (w > xScreenWidth) {
            float scale = xScreenWidth;
            scale /= w;
            t.m_mesh.setScale(scale, scale, scale);
            w = (int)(w*scale);
            inset += (int)(h - h*scale);
        }
        t.setXyz((xScreenWidth - w) >> 1, inset, 2);
        xFadeIn(t.m_mesh);
        waitKey(0);
        xFadeOut(t.m_mesh);
        m_sprites.del(t);
    }
    
    /**
     * Picks a destination for the card tapped while a move target is being chosen. It searches
     * only when that card is the top of the source stack, that is, the source's top card was
     * tapped again: first the foundations, then the tableau. It returns a slot index for an empty
     * target, a top card for an occupied one, or the tapped card unchanged.
     */
    int autoMove(int cpick) {
        if (cpick == m_deck.top(m_moveFrom)) {
            int src = cpick;
            // fcLegalCheck() keeps these trial checks from prompting.
            for (int i = FCF; i < FCF+4; i++) {
                m_deck.top(i);
                if (!fcLegalCheck(i, src))
                    continue;
                cpick = m_deck.top(i);
                // An empty foundation is named by its slot, whose placeholder carries the suit
                // given to it in init().
                if (cpick == -1)
                    cpick = i;
                // Stops at the legal foundation whose suit matches the card; without a match,
                // cpick keeps the last legal foundation found.
                if (m_card[cpick].m_suit == (src & 3))
                    break;
            }
            // No foundation fits: return the top card of the first legal non-empty tableau stack,
            // or else the last legal empty stack.
            if (cpick == src) {
                for (int i = FCT; i < m_fctn; i++) {
                    if (fcLegalCheck(i, src)) {
                        cpick = m_deck.top(i);
                        if (cpick != -1)
                            return cpick;
                        cpick = i;
                    }
                }
            }
        }
        return cpick;
    }
    
    /**
     * Fits the camera and background to the current screen and recomputes the pick and layout
     * scales; run() calls it on every size change and help() on a resize. It ends with show(), so
     * every card is laid out again.
     */
    void cameraSetup() {
        ejectDraw();
        
        // Fit board to view
        float x0;
        float y;
        float z;
        float tan = m_ctanh;
        float alpha = m_ctan;
        float ylook;
        // Screens at least 1024 pixels wide use the desktop layout, with a farther camera and more
        // board units per pixel.
        boolean desktop = xScreenWidth >= 1024;
        // Portrait and desktop views look higher up the board (2.5 card steps) than landscape (one
        // step).
        if (xScreenWidth < xScreenHeight || desktop) {
            m_perAdjust = 0.05f;
            ylook = CARDY * 2.5f; // camera look yAdjust in card ySpacing units
        } else { // landscape
            m_perAdjust = 0.18f;
            ylook = CARDY;
        }
        // Camera distance scales inversely with m_ctanh; for example, a tangent of 0.5 puts a
        // phone camera at 12.75 / 0.5 = 25.5.
        if (desktop) {
            z = 18f / tan;
            m_inchesPerPixel = 31.5f / xScreenWidth;
        } else {
            z = 12.75f / tan;
            m_inchesPerPixel = 24f / xScreenWidth;
        }
        
        // On phones y drops with the screen's aspect: a 480 × 800 portrait screen gives y = -1 -
        // 800 / 480 = -2.67.
        if (desktop)
            y = -3f; // show foundation
        else
            y = -CARDY - xScreenHeight * CARDY / xScreenWidth; // show first line
        
        set(0, y, z);
        xCameraLookAt(0, y + ylook, 0);
        
        // Background placed behind the cards facing the camera
        Transform t = m_bkgt;
        // The background and face quads start from a copy of the camera transform, so they are
        // placed in the camera's frame.
        xCamera.getTransform(t);
        boolean portrait = xScreenWidth < xScreenHeight;
        // scale × BKGF = 0.13671875 × 256 = 35 × the chosen tangent, the same 35 as the depth
        // passed to postTranslate(); portrait uses m_ctan, landscape m_ctanh.
        float scale = 0.13671875f * (portrait ? alpha : tan);
        float r = scale * BKGF;
        x0 = 0;
        y = 0;
        // The quad shifts along the screen's longer axis by r × (1 - short / long); for example,
        // portrait 480 × 800 with r = 35 gives x0 = -14.
        if (portrait)
            x0 = -(r - xScreenWidth * r / xScreenHeight);
        else
            y = -(r - xScreenHeight * r / xScreenWidth);
        t.postTranslate(x0, y, -35f);
        t.postScale(scale, scale, 1);
        m_bkg.m_mesh.setTransform(t);
        m_face.m_mesh.setTransform(t);
        
        // Set visible area for tableau stacks
        under(xScreenWidth, xScreenHeight);
        m_yInches = -m_m.m_v[1] + 0.5f; // top of visible screen, add overlap
        // With m_gtv set, the stacks get 2.5 units less height.
        if (m_gtv)
        	m_yInches -= 2.5f;
        show();
    }

    /**
     * Creates the Card for deck index i with the given suit and rank, stores it in m_card and adds
     * its mesh under m_cards.
     */
    Card cardAlloc(int i, int suit, int rank) {
        Card c = new Card(suit, rank);
        m_card[i] = c;
        m_cards.addChild(c.m_mesh);
        return c;
    }
    
    /**
     * Placeholder for an empty slot: a card at 0.2 alpha that under2() can still pick, so taps on
     * empty slots resolve to the slot index.
     */
    void cardBlank(int i) {
        Card c = cardAlloc(i, 1, 13);
        c.setAlpha(0.2f);
    }
    
    /**
     * Foundation placeholder drawn as a faint ace of the given suit; autoMove() compares that suit
     * with a card's when the foundation is empty.
     */
    void cardBlankAce(int i, int suit) {
        Card c = cardAlloc(i, suit, Card.ACE);
        c.setAlpha(0.2f);
    }
    
    /**
     * Returns the rank index (c >> 2) % 13 with the ace moved to -1, so it sorts below the two
     * (index 0). For c = -1 (an empty stack's top) Java gives -1 >> 2 = -1 and -1 % 13 = -1, so an
     * empty stack also reads as rank -1.
     */
    int cardRank(int c) {
        c = (c >> 2) % 13; // rank
        if (c == Card.ACE)
            c = -1; // aces low
        return c;
    }
    
    /**
     * Runs once per frame from run(): optionally rocks movable cards through wiggle(), and eases
     * each card's scale toward SCALEMAX if selected or back to 1 otherwise.
     */
    void cardAnimate() {
        // dt is twice the frame time, capped at 1: with xTsec = 0.1 a selected card goes 1 → 1.2 →
        // 1.33 over two frames.
        float dt = xTsec;
        if (dt < 1.0f/2.0f)
            dt += dt;
        else
            dt = 1.0f;
        if (m_wiggle) {
            // Stacks checked for movable cards in each game: FreeCell free cells and tableau,
            // Klondike tableau and drawn cards, Yukon tableau only.
            switch (m_game) {
            case G_FREECELL:
                wiggle(NC, FCF);
                wiggle(FCT, FCTN);
                break;
            case G_KLONDIKE:
                wiggle(FCT, FCT+7);
                wiggle(FCW, FCR);
                break;
            case G_YUKON:
                wiggle(FCT, FCT+7);
                break;
            }
        }
        for (int i = 0; i < NT; i++) {
            Card c = m_card[i];
            if (c == null)
                continue;
            float s0 = c.m_scale;
            if (c.m_selected) {
                if (s0 < SCALEMAX) {
                    s0 += dt;
                    if (s0 > SCALEMAX)
                        s0 = SCALEMAX;
                    c.setScale(s0);
                }
            } else
            if (s0 > 1) {
                s0 -= dt;
                if (s0 < 1)
                    s0 = 1;
                c.setScale(s0);
            }
        }
    }
    
    /**
     * Name for a cardRank() value; -1 (the low ace) is mapped back to Card.ACE first.
     */
    String cardName(int c) {
        if (c == -1)
            c = Card.ACE; // aces low vs high
        return m_cardName[c];
    }
    
    /**
     * Clears every selection flag and resets playing-card orientation, undoing any wiggle tilt.
     * With selRemove true it also turns off every card and slot; fcShow()/klShow() call it that
     * way and then turn on only what they place.
     */
    void deselect(boolean selRemove) {
        for (int i = 0; i < NT; i++) {
            Card c = m_card[i];
            if (c == null) continue;
            if (selRemove) {
                c.off();
            }
            c.m_selected = false;
            if (i < NC)
                c.m_mesh.setOrientation(0, 0, 0, 1);
        }
    }
    
    /**
     * Moves the selected run by the pointer delta while a destination is being chosen and returns
     * true; in any other state it does nothing and returns false, so run() does not treat the
     * gesture as a drag.
     */
    boolean drag(int idx, int idy) {
        float dx = m_inchesPerPixel * idx;
        float dy = m_inchesPerPixel * idy;
        boolean ok = true;
        switch (m_state) {
        case S_KL_SEL_DST:
        case S_FC_SEL_DST:
            // Walks down from the source's top card and stops at the first unselected card, so
            // only the selected run moves.
            for (int c = m_deck.top(m_moveFrom); c != -1; c = m_deck.m_deck[c]) {
                Card cp = m_card[c];
                if (!cp.m_selected)
                    break;
                float z0 = cp.m_z;
                // Lifting by DRAGZ puts the run at or above DRAGZ, out of under2()'s reach for the
                // drop test in run().
                if (z0 < DRAGZ)
                    z0 += DRAGZ;
                cp.setXyz(cp.m_x + dx, cp.m_y + dy, z0);
            } break;
        default:
            ok = false;
            break;
        }
        return ok;
    }
    
    private void drop() {
        Xsound.play("drop");
    }
    
    /**
     * Treats a touch in the 64 × 64 pixel top-left corner, where ejectDraw() puts the menu icon,
     * as a request to leave the current screen; it plays a bell and returns true.
     */
    boolean eject(Xevent e) {
        boolean b = false;
        if ((e != null) && (e.m_x < 64 && e.m_y < 64)) {
            Xsound.play("bell");
            b = true;
        }
        return b;
    }
    
    /**
     * Draws the menu icon at (8, 8) in the m_eject sprite, the corner that eject() and pick()
     * watch; cameraSetup() redraws it.
     */
    void ejectDraw() {
        m_sprites.setCurrent(m_eject);
        m_sprites.seek(0, 8, 8);
        m_sprites.show(IMENU);
        m_sprites.update();
    }
    
    /**
     * Returns the first foundation slot that fcLegal() accepts for the card, or -1; fcLegal() may
     * prompt on each rejected slot.
     */
    int fcFoundation(int cardIndex) {
        int c = -1;
        for (int i = FCF; i < FCF+4; i++) {
            if (fcLegal(i, cardIndex)) {
                c = i;
                break;
            }
        }
        return c;
    }
    
    /**
     * Sets FreeCell's eight tableau stacks, greets, and places the slot placeholders; a new game
     * is dealt only when not resuming.
     */
    void fcInit(boolean resume) {
        m_fctn = FCTN;
        promptNew("Freecell, darling? Love it!");
        // Free cells go in columns 4–7 of the top row (x 1.5 to 10.5), foundations in columns 0–3
        // (x -10.5 to -1.5), and tableau stacks across y = 0.
        for (int i = 0; i < 4; i++) {
            m_card[i+NC].setXyz(CARDX * (4 + i) - CARDXMAX, TOPY, 0);
        }
        for (int i = 0; i < 4; i++) {
            m_card[i+FCF].setXyz(CARDX * i - CARDXMAX, TOPY, 0);
        }
        for (int i = 0; i < 8; i++) {
            m_card[i+FCT].setXyz(CARDX * i - CARDXMAX, 0, 0);
        }
        // On resume the loaded deck is kept; run()'s first frame calls cameraSetup(), whose show()
        // lays it out.
        if (!resume) 
            fcReset();
    }
    
    /**
     * Tests whether card c may go on slot stack, prompting with the reason when it may not (unless
     * m_silent). Free cells must be empty; foundations start with an ace and then take the same
     * suit one rank up; tableau stacks follow fcLegalTableau().
     */
    boolean fcLegal(int stack, int c) {
        boolean ok = true;
        int c0 = m_deck.m_deck[stack];
        if (stack >= NC && stack < FCF) {
            if (c0 != -1) {
                prompt("Free cell holds only one card, darling.");
                ok = false;
            }
        } else
        if (stack >= FCF && stack < FCT) {
            int rank = cardRank(c);
            if (c0 == -1) {
                if (rank != -1) {
                    prompt("First card simply must be an ace, darling.");
                    ok = false;
                }
            } else
            if ((c0 & 3) != (c & 3) || cardRank(c) - cardRank(c0) != 1) {
                prompt("Cards must be same suit and ascend in rank, darling, aces low.");
                ok = false;
            }
        } else
        if (stack < m_fctn) {
            if (!fcLegalTableau(c, c0)) {
                // For an empty stack c0 is -1, and cardRank(-1) is -1 too, so empty stacks and
                // aces share this branch.
                int rank = cardRank(c0);
                if (rank == -1) {
                    if (m_kings && (m_game==G_KLONDIKE||m_game==G_YUKON))
                        prompt("First card must be a King, darling");
                    else
                        prompt("No card is lower than an Ace, darling.");
                } else
                if (rank != 0 && xRan() <= 32768) {
                    StringBuffer sb = sbGet("One simply must place a ");
                    // Suits with bit 1 clear are red; the card wanted is the other colour.
                    if ((c0&2)!=0)
                        sb.append("red ");
                    else
                        sb.append("black ");
                    sb.append(cardName(rank-1));
                    sb.append(" there, darling.");
                    // prompt(null) keeps the text that sbGet() placed in m_sb.
                    prompt(null);
                } else {
                    prompt("Card must be lower in rank and a different color, darling.");
                }
                ok = false;
            }
        } else {
            // Slots at or past m_fctn, such as the draw pile, drawn and recycled cards, never take
            // a card, and no prompt is shown.
            ok = false;
        }
        return ok;
    }
    
    /**
     * Runs fcLegal() with prompts suppressed, for trial checks.
     */
    boolean fcLegalCheck(int t, int c) {
        m_silent = true;
        boolean res = fcLegal(t, c);
        m_silent = false;
        return res;
    }
    
    /**
     * Decides whether the selected run (m_moveN cards from the top of m_moveFrom) may go where
     * cpick lies. cpick is a slot index or a card; for a card, inIndex() finds its stack, and the
     * card must be that stack's top unless the stack is a free cell or foundation. The run's
     * bottom card is then checked with fcLegal(), which prompts on failure.
     */
    boolean fcLegalMove(int cpick) {
        boolean ok = false;
        int t;
        
        if (cpick >= NC)
            t = cpick;
        else
            t = m_deck.inIndex(NC, NT, cpick); // tableau
        if ((t != m_moveFrom) && (cpick >= NC || t < FCT || cpick == m_deck.top(t))) {
            int n = m_moveN;
            int src = m_deck.top(m_moveFrom);
            if (n > 1) {
                // Runs of more than one card may only go to tableau stacks.
                if (t < FCT) return ok;
                if (m_game == G_FREECELL) {
                    // FreeCell counts empty free cells plus empty tableau stacks other than the
                    // target and needs at least n - 1 of them: a three-card run needs two.
                    int nfree = 0;
                    for (int j = NC; j < FCF; j++) {
                        if (m_deck.empty(j))
                            nfree++;
                    }
                    for (int j = FCT; j < m_fctn; j++) {
                        if (j != t)
                            if (m_deck.empty(j))
                                nfree++;
                    }
                    if (nfree < n-1) {
                        prompt("Sorry, darling, there are simply not enough free cells for that move.");
                        return ok;
                    }
                }
                // Steps n - 1 links down from the top to reach the run's bottom card, the one that
                // must fit on the target.
                for (; n > 1; n--)
                    src = m_deck.m_deck[src];
            }
            ok = fcLegal(t, src);
        }
        return ok;
    }
    
    /**
     * Tableau rule: an empty stack takes any card, or only a King when m_kings is set in Klondike
     * or Yukon; a face-down top takes nothing; otherwise the card must be one rank lower and of
     * the other colour (bit 1 of the index).
     */
    boolean fcLegalTableau(int c, int c0) {
        boolean ok = true;
        if (c0 == -1) {
            if (m_kings && (m_game == G_KLONDIKE || m_game == G_YUKON))
                if (cardRank(c) != Card.KING)
                    ok = false;
        } else
        if (m_card[c0].isFaceDown()) {
            ok = false;
        } else { // cardRank is low aces
            // For example, card 21 (rank 5, the 7, c & 2 = 0) fits on card 26 (rank 6, the 8, c &
            // 2 = 2).
            if (cardRank(c) != cardRank(c0)-1 || (c & 2) == (c0 & 2))
                ok = false;
        }
        return ok;
    }
    
    /**
     * Starts a new FreeCell deal: clears the undo stack and every slot head, shuffles a temporary
     * Deck, deals its order round-robin from the first tableau stack, and lays the board out.
     */
    void fcReset() {
        m_undon = 0;
        // Only the slot heads from index 52 up are cleared here.
        for (int i = KLD; i < NT; i++) {
            m_deck.m_deck[i] = -1;
        }
        Deck dtemp = new Deck(0);
        dtemp.shuffle();
        int[] d = dtemp.m_deck;
        // Round-robin over eight stacks gives 52 = 7 + 7 + 7 + 7 + 6 + 6 + 6 + 6 cards.
        for (int i = 0, j = FCT; i < NC; ) {
            int c = d[i];
            Card p = m_card[c];
            p.reset();
            m_deck.push(j, c);
            i++;
            if (++j == FCTN)
                j = FCT;
        }
        fcShow();
    }
    
    /**
     * Lays out a FreeCell board: turns everything off, turns on the slot placeholders, places the
     * top card of each free cell and foundation, then the tableau. With no free cell in use and
     * every tableau stack empty, all cards are on foundations, so it celebrates; it always ends by
     * returning to source selection.
     */
    void fcShow() {
        deselect(true);
        boolean any = false;
        int[] d = m_deck.m_deck;
        
        // Free cells and foundation
        float y = TOPY;
        float z = CARDZ;
        for (int i = NC; i < FCT; i++) {
            Card c;
            int t = d[i];
            c = m_card[i];
            c.on();
            if (t == -1)
                continue;
            c = m_card[t];
            int j;
            // Maps slot to column: free cells 52–55 to columns 4–7, foundations 56–59 to columns
            // 0–3.
            if (i < FCF)
                j = i + (FCT - FCF) - NC;
            else
                j = i - (FCT - FCF) - NC;
            c.setXyz(-CARDXMAX + CARDX * j, y, z);
            c.on();
            if (i < FCF)
                any = true; // a free cell is in use
        }
        
        // Tableau
        if (showTableau())
            any = true;
        
        if (!any) {
            promptSmile("Kings on top. Splendid, darling.");
            Xsound.play("harp4");
        }
        m_state = S_FC_SEL_SRC;
    }

    /**
     * Shows help.txt in a scrolling box. The text is read byte by byte into sb and word-wrapped to
     * the box width by turning spaces into newlines. The loop then scrolls by moving i, the offset
     * of the first shown character, until a close key, a corner tap or a resize.
     */
    private void help() {
        int inset = 16;
        // Screens over 320 pixels both ways double the inset to 32.
        if (xScreenWidth > 320 && xScreenHeight > 320)
            inset <<= 1; // big buttons
        Xquads h = m_sprites.newSprite(750);
        int lineHeight = m_sprites.m_fontHeight;
        int mx = xScreenWidth - (inset * 2 + 16);
        int my = xScreenHeight - 48;
        if (mx > 800)
            mx = 800;
        // The box height is trimmed to a whole number of lines.
        int visibleLines = my / lineHeight;
        my = visibleLines * lineHeight;
        m_sprites.box(mx, my);
        int ti = h.getPos();
        int margin = inset >> 1;
        int mr = mx - inset; // margin right
        int x = margin;
        int y = lineHeight;
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("help.txt");
            InputStream in = xResOpen(sb);
            sb.setLength(0);
            for (;;) {
                int wd = in.read();
                if (wd == -1)
                    break;
                // Each byte becomes one char, so the file is read as single-byte text.
                char c = (char)wd;
                sb.append(c);
                if (c == '\n') {
                    x = margin;
                    y += lineHeight;
                } else
                if (c != '\r') {
                    x += m_sprites.charWidth(c);
                    // On overflow the last space becomes a newline and the widths of the
                    // characters after it are added back, since they now start the new line.
                    if (x >= mr) {
                        x = margin;
                        y += lineHeight;
                        int i;
                        for (i = sb.length() - 1; i >= 0; i--) {
                            if (sb.charAt(i) == ' ')
                                break;
                            x += m_sprites.charWidth(sb.charAt(i));
                        }
                        sb.setCharAt(i, '\n');
                    }
                }
            }
            in.close();
        } catch (IOException ex) { }
        // y started one line down, so subtracting one gives the line count.
        int nlines = (y / lineHeight) - 1; // fence post
        int line = 0;
        int i = 0;
        // The highest value line may reach when scrolling down.
        int scrollLimit = nlines - visibleLines + 2; // rounded up
        m_sprites.seekXy(mx - inset, my - inset);
        m_sprites.show(IDOWN); // down
        m_sprites.seekXy(margin, lineHeight);
        m_sprites.show(sb, i, margin, my-lineHeight);
        
        m_sprites.update();
        int x0 = (xScreenWidth - mx) >> 1;
        int y0 = (xScreenHeight - my) >> 1;
        h.setXyz(x0, -y0, 0);
        int x1 = x0 + mx;
        x0 = x1 - inset; // scroll arrow column
        int y1 = y0 + my;
        xFadeIn(h.m_mesh);
        boolean done = false;
        int dy = 0;
        
        while (xRender()) {
            if (done)
                break;
            for (Xevent e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet()) {
                // Events left of the arrow column scroll the text: wheel events arrive at (0, 0)
                // and move a quarter inset per step, while touch drags move by their pixel delta.
                if (e.m_x < x0) {
                    if (e.m_x == 0 && e.m_y == 0)
                        dy -= (inset >> 2) * e.m_dy; // wheel
                    else
                        dy += e.m_dy; // touch
                }
                switch (e.m_key) {
                case KEY_A:
                case KEY_B:
                // Back keys, select and 5 close the help; a resize re-fits the camera first.
                case '5': done = true; break;
                case KEY_TOUCH: if (eject(e)) done = true; break;
                case KEY_RESIZE: cameraSetup(); done = true; break;
                }
            }
            // Line keys and taps on the arrow column are read from xEventLast() after the queue is
            // drained.
            Xevent e = Xevent.xEventLast();
            if (e != null) {
                switch (e.m_key) {
                case KEY_UP: dy -= lineHeight; break;
                case '2': dy -= lineHeight; break;
                case KEY_DOWN: dy += lineHeight; break;
                case '8': dy += lineHeight; break;
                case KEY_TOUCH:
                    if (e.m_x >= x0 && e.m_x <= x1) {
                        if (e.m_y >= y0 && e.m_y <= y1) {
                            // Taps within 40 pixels of the box top or bottom in that column scroll
                            // one line.
                            if (e.m_y <= y0+40)
                                dy = -lineHeight;
                            else
                            if (e.m_y >= y1-40)
                                dy = lineHeight;
                        }
                    }
                    break;
                }
                if (dy != 0) {
                    if (dy < 0) { // up
                        // i is the offset of the first visible character. Scrolling walks it
                        // across the newlines before it, one line per newline.
                        while (dy < lineHeight && i > 0) {
                            if (sb.charAt(i - 1) == '\n') {
                                dy += lineHeight;
                                line--;
                            }
                            i--;
                        }
                    }
                    // The up walk above passes one newline more than needed; this walk steps
                    // forward again, so i ends on the first character of a line. Each newline
                    // crossed moves one line and uses up lineHeight of dy.
                    while (dy > 0 && line < scrollLimit) {
                        if (sb.charAt(i) == '\n') {
                            dy -= lineHeight;
                            line++;
                        }
                        i++;
                    }
                    // Redraws the text from the new offset and shows each arrow only while
                    // scrolling that way is possible.
                    m_sprites.setCurrent(h);
                    m_sprites.seek(ti, margin, lineHeight);
                    m_sprites.show(sb, i, margin, my-lineHeight);
                    if (line > 0) {
                        m_sprites.seekXy(mx - inset, 2);
                        m_sprites.show(IUP); // up
                    }
                    if (line < scrollLimit) {
                        m_sprites.seekXy(mx - inset, my - inset);
                        m_sprites.show(IDOWN); // down
                    }
                    m_sprites.update();
                }
            }
        }
        xFadeOut(h.m_mesh);
        m_sprites.del(h);
    }
    
    /**
     * Builds everything once at start: title splash, sprite sheet, world, camera and background,
     * the face textures, every card and slot mesh, and the deck. It then restores a saved game or
     * deals a new one for m_game.
     */
    void init() {
        xBackgroundColor(0);
        
        m_sprites = new Xsprites();
        title();
        // Defaults set before pload(), which overrides them from saved prefs.
        m_game = G_FREECELL;
        m_drawn = 3;
        m_sb = new StringBuffer();
        m_undo = new int[UNDON];
        m_wiggle = true;
        xRanInit();
        xSinInit();
        
        // Create source textures
        m_big = xScreenWidth >= 1024;
        // Screens over 360 pixels both ways load the larger ap2 sprite sheet.
        if (xScreenWidth > 360 && xScreenHeight > 360)
            m_sprites.open("ap2", .001953125f); // medium
        else
            m_sprites.open("ap", .00390625f); // small 256
        
        m_prompt = m_sprites.newSprite(200);
       
        xWorld = new World();

        Camera c = new Camera();
        xCamera = c;
        xWorld.setActiveCamera(c);
        Background background = new Background();
        xWorld.setBackground(background);
        xCameraFovZminZmax(FOV, 1, ZMAX);
        
        // Background and face
       	Xquads bkg = new Xquads(1, null, null);
        m_bkg = bkg;
        bkg.setTexture("bkg1024.jpg", 1);
        bkg.square(0, BKGR, BKGR, 0);
        bkg.update(1, 1, null);
        
        // Face textures: prompt() uses m_ctBad, praise m_ctSmile, a tap m_ctLook and idle time
        // m_ctBlink.
        m_ctBlink = xLoadTexture("c2.jpg", 1);
        m_ctSmile = xLoadTexture("c3.jpg", 1);
        m_ctBad = xLoadTexture("c4.jpg", 1);
        m_ctLook = xLoadTexture("c6.jpg", 1);
        
        Xquads face = new Xquads(1, null, null);
        m_face = face;
        face.setTexture(m_ctSmile);
        // The face is a 512-unit square with texture coordinates from 0 to 1; cameraSetup() gives
        // it the background's transform.
        int w = 512;
        face.setVertex(0, 0, w, 0, 0, 0);
        face.setVertex(1, 0, 0, 0, 0, 1);
        face.setVertex(2, w, w, 0, 1, 0);
        face.setVertex(3, w, 0, 0, 1, 1);
        face.update(1, 0.5f, null);
        face.link();
        bkg.link();
        
        m_eject = m_sprites.newSprite(1);
        ejectDraw();
        
        m_bkgt = new Transform();
        
        // Card group
        m_cards = new Group();
        xWorld.addChild(m_cards);
        
        m_card = new Card[NT];
        
        // 52 playing cards
        for (int i = 0; i < NC; i++)
            cardAlloc(i, i & 3, (i >> 2) % 13);
        
        // Free cells
        for (int i = NC; i < FCF; i++)
            cardBlank(i);
        
        // Foundations
        cardBlankAce(FCF, 0);
        // Foundations 56–59 get placeholder suits 0, 2, 1, 3 in that order.
        cardBlankAce(FCF+1, 2);
        cardBlankAce(FCF+2, 1);
        cardBlankAce(FCF+3, 3);
        
        // Tableau
        for (int i = FCT; i < FCD; i++) 
            cardBlank(i);
        
        // Draw pile
        cardAlloc(FCD, 3, 13).setAlpha(0.2f);
        
        // Drawn cards
        cardBlank(FCW);
        
        // pload() or a reset fills the deck links for all NT indices afterwards.
        m_deck = new Deck(NT - NC);
        
        // A failed read leaves resume false, and the chosen game deals a new hand.
        boolean resume = pload();
        switch (m_game) {
        case G_FREECELL: fcInit(resume); break;
        case G_KLONDIKE: klInit(resume); break;
        case G_YUKON: yuInit(resume); break;
        }
    }
    
    /**
     * Klondike draw: the drawn cards go to the recycled stack, and the next one or three come off
     * the draw pile face up, fanned right by 0.5 per card. The undo stack is cleared because draws
     * are not recorded in it.
     */
    void klDeal() {
        drop();
        m_undon = 0;
        int cd0 = m_deck.pop(FCW);
        int cd1, cd2;
        // Popping top first and recycling bottom first leaves the drawn cards in their previous
        // order on the recycled stack; a missing card pops as -1, which recycle() ignores.
        if (m_drawn == 3) {
            cd1 = m_deck.pop(FCW);
            cd2 = m_deck.pop(FCW);
            recycle(cd2);
            recycle(cd1);
        }
        recycle(cd0);
        float x, y;
        Card p = m_card[FCW];
        x = p.m_x;
        y = p.m_y;
        float z = p.m_z;
        for (int n = m_drawn; n > 0; n--) {
            int c = m_deck.pop(FCD);
            if (c == -1)
                break;
            m_deck.push(FCW, c);
            p = m_card[c];
            z += CARDZ;
            p.setXyz(x, y, z);
            x += 0.5f;
            p.faceUp();
        }
        // Prompts the player when the pile is empty but recycled cards are waiting.
        if (m_deck.top(FCD) == -1 && m_deck.top(FCR) != -1)
            promptSmile("Tap deck for more cards, darling.");
    }
    
    /**
     * Sets seven tableau stacks, greets, and places the foundations in columns 0–3, the draw pile
     * at x 3.5 and the drawn cards at x 7; it deals only when not resuming.
     */
    void klInit(boolean resume) {
        m_fctn = FCT + 7;
        promptNew("Klondike, darling? Fabulous!");
        for (int i = 0; i < 4; i++) 
            m_card[i+FCF].setXyz(CARDX7 * i - CARDXMAX, TOPY, 0);
        for (int i = 0; i < 2; i++) 
            m_card[i+FCD].setXyz(CARDX7 * (4 + i) - CARDXMAX, TOPY, 0);
        for (int i = 0; i < 7; i++)
            m_card[i+FCT].setXyz(CARDX7 * i - CARDXMAX, 0, 0);
        if (!resume)
            klReset();
    }
    
    /**
     * New Klondike deal: stack k (0–6) gets k + 1 cards, with only the last one dealt face up (28
     * cards), and the remaining 24 go to the draw pile.
     */
    void klReset() {
        m_undon = 0;
        for (int i = KLD; i < NT; i++) {
            m_deck.m_deck[i] = -1;
        }
        Deck dtemp = new Deck(0);
        dtemp.shuffle();
        int[] d = dtemp.m_deck;
        int i = 0;
        for (int t = FCT; t < FCT+7; t++) {
            for (int j = FCT; j <= t; j++) {
                m_deck.push(t, d[i]);
                Card p = m_card[d[i]];
                p.reset();
                if (j != t)
                    p.faceDown();
                i++;
            }
        }
        for (; i < NC; i++) {
            int c = d[i];
            if (c == -1)
                break;
            m_card[c].reset();
            m_deck.push(FCD, c);
        }
        klShow();
    }
    
    /**
     * Lays out Klondike and Yukon boards: foundation tops, then (Klondike only) the draw pile and
     * up to m_drawn drawn cards, then the tableau. It then checks for a win and returns to source
     * selection.
     */
    void klShow() {
        deselect(true);
        int[] d = m_deck.m_deck;
        
        // Foundation
        float y = TOPY;
        float z = CARDZ;
        for (int i = FCF; i < FCT; i++) {
            Card c;
            int t = d[i];
            c = m_card[i];
            c.on();
            if (t == -1)
                continue;
            c = m_card[t];
            c.setXyz(-CARDXMAX + CARDX7 * (i-FCF), y, z);
            c.on();
        }
        
        if (m_game != G_YUKON) {
        
            // Draw pile
            Card p = m_card[FCD];
            p.on();
            float x;
            x = p.m_x;
            y = p.m_y;
            z = p.m_z;
            int cd = m_deck.top(FCD);
            int n = m_deck.count(FCD);
            
            // Start above the pile outline
            x += DOFF * n;
            y += DOFF * n;
            z += CARDZ * n;
            
            // Stack the face-down cards
            while (cd != -1) {
                Card p1 = m_card[cd];
                x -= DOFF;
                y -= DOFF;
                p1.setXyz(x, y, z);
                z -= CARDZ;
                p1.faceDown();
                p1.on();
                cd = m_deck.m_deck[cd];
            }
            
            // Drawn cards
            p = m_card[FCW];
            p.on();
            x = p.m_x;             
            y = p.m_y;
            z = p.m_z;
            cd = m_deck.pop(FCW);
            n = m_drawn;
            
            // Return drawn cards to the draw pile
            while (cd != -1) {
                if (n <= 0) {
                    m_deck.push(FCW, cd);
                    break;
                }
                m_deck.push(FCD, cd);
                cd = m_deck.pop(FCW);
                n--;
            }
            
            // Lay out the drawn cards again
            cd = m_deck.pop(FCD);
            while (cd != -1) {
                if (n >= m_drawn) break;
                m_deck.push(FCW, cd);
                Card p1 = m_card[cd];
                z += CARDZ;
                p1.setXyz(x, y, z);
                x += 0.5f;
                p1.on();
                cd = m_deck.pop(FCD);
                n++;
            }
            
            // Requeue
            if (cd != -1)
                m_deck.push(FCD, cd);
        }
        
        // Every tableau stack empty and no card left in the draw pile, the drawn cards or those
        // turned aside means all cards sit on the foundations.
        if (!showTableau() && m_deck.empty(FCD) && m_deck.empty(FCW) && m_deck.empty(FCR)) {
            promptSmile("Kings on top. Splendid, darling.");
            Xsound.play("harp4");
        }
        m_state = S_KL_SEL_SRC;
    }
    
    /**
     * Fades the menu out over a quarter second (alpha falls by 4 × xTsec per frame) and deletes
     * it; after a resize it is deleted at once.
     */
    void menuFade(Xmenu menu) {
        Xevent e = Xevent.xEventLast();
        if (e == null || e.m_key != KEY_RESIZE) {
            float f = 1;
            for (;;) {
                float dt = xTsec;
                f -= dt * 4;
                if (f < 0)
                    f = 0;
                menu.setAlpha(f);
                e = Xevent.xEventGet();
                if (!xRender() || f <= 0)
                    break;
            }
        }
        menu.del();
    }
    
    /**
     * Main menu loop. menu.input() reports the chosen item; an action sets done, and the menu
     * closes on the next pass with no key. New Game and Settings open their own menus and return
     * directly.
     */
    void menuMain() {
        promptNone();
        
        // m_sys.xAds is switched on while the menu is up and off on each return.
        m_sys.xAds(true);
        int w = xScreenWidth;
        int h = xScreenHeight;
        // Undo is offered only when the undo stack holds a move.
        int n = 6;
        if (m_undon != 0)
            n++; // undo
        Xmenu menu = new Xmenu(m_sprites, n, "Sound: off");
        menu.add("New Game");
        menu.add("Carry On");
        if (m_undon != 0)
            menu.add("Undo");
        menu.add("Settings");
        menu.add("Help");
        menu.add("About");
        menu.add("Exit");
        
        menu.select('C');
        menu.update();
        Group g = menu.m_group;
        Xsprites sprites = m_sprites;
        boolean done = false;
        float f = 0;
        boolean un = false;
        for (;;) {
            float t = xTsec;
            for (;;) {
                int key = menu.input();
                
                // Keys other than a size change are ignored while fading in
                if ((f < .5f && key != KEY_RESIZE) || key == 0) {
                    // Advances the fade-in; the pass renders once and goes back to the outer loop
                    // for a fresh xTsec, or closes the menu when done is set or rendering stops.
                    if (f != 1) {
                        f += 2 * t;
                        if (f > 1)
                            f = 1;
                        g.setAlphaFactor(f);
                    }
                    if (xRender() && !done)
                        break;
                    m_sys.xAds(false);
                    menuFade(menu);
                    // Undo runs only after the menu is gone, so its move() loop renders over the
                    // board.
                    if (un)
                        undo();
                    return;
                }
                
                switch (key) {
                case KEY_A:
                case 67: // carry on
                    done = true;
                    break;
                case KEY_B:
                    // With m_gtv set, back exits the app instead of closing the menu.
                    if (m_gtv)
                        xExit();
                    else
                        done = true;
                    break;
                case KEY_TOUCH:
                    {
                        Xevent e = Xevent.xEventLast();
                        if (eject(e))
                            done = true;
                        break;
                    }
                case KEY_RESIZE: // rotation
                    // Only a real change of size closes the menu.
                    if (w != xScreenWidth || h != xScreenHeight)
                        done = true;
                    break;
                // About and Help remove the menu group before showing their own sprite, then close
                // the menu.
                case 65: // about
                    xFadeOut(g);
                    sprites.remove(g);
                    g.setAlphaFactor(1);
                    about();
                    done = true;
                    break;
                case 69: // exit
                    xExit();
                    break;
                case 72: // help
                    m_sys.xAds(false);
                    xFadeOut(g);
                    sprites.remove(g);
                    help();
                    done = true;
                    break;
                case 78: // newgame
                    xFadeOut(g);
                    sprites.remove(g);
                    menuNewGame();
                    m_sys.xAds(false);
                    return;
                case 83: // settings
                    xFadeOut(g);
                    sprites.remove(g);
                    menuSettings();
                    m_sys.xAds(false);
                    return;
                case 85: // undo
                    un = true;
                    done = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Chooses a game: picking one sets m_game and deals a new hand through its init method; Carry
     * On, back, a corner tap or a resize leave the game as it is.
     */
    void menuNewGame() {
        Xmenu menu = new Xmenu(m_sprites, 5, "Buy Full Version");
        menu.add("Buy Full Version");
        menu.add("Freecell");
        menu.add("Klondike");
        menu.add("Yukon");
        menu.add("Carry On");
        switch (m_game) {
        case G_FREECELL: menu.select('F'); break;
        case G_KLONDIKE: menu.select('K'); break;
        case G_YUKON: menu.select('Y'); break;
        }
        menu.update();
        
        boolean done = false;
        
        for (;;) {
            if (!xRender() || done)
                break;
            int key = menu.input();
            switch (key) {
            // Opens the store page through m_sys.xUrlShow(), fades the menu and shows about().
            case 66: // buy
                m_sys.xUrlShow("market://details?id=com.example.ctsolitaire");
                menuFade(menu);
                about();
                return;
            case KEY_B: done = true; break;
            case KEY_TOUCH: if (eject(Xevent.xEventLast())) done = true; break;
            case 67: done = true; break;
            case 70: // freecell
                m_game = G_FREECELL;
                fcInit(false);
                done = true;
                break;                
            case 75: // klondike
                m_game = G_KLONDIKE;
                klInit(false);
                done = true;
                break;
            case 89: // yukon
                m_game = G_YUKON;
                yuInit(false);
                done = true;
                break;
            case KEY_RESIZE: // rotate
                done = true;
                break;
            }
        }
        menuFade(menu);
    }
    
    /**
     * Settings menu: each item toggles one option and relabels itself in place; psave() stores the
     * options when run() ends.
     */
    void menuSettings() {
        Xmenu menu = new Xmenu(m_sprites, 6, "Tableau: Kings");
        if (xSoundOff)
            menu.add("Sound: off");
        else
            menu.add("Sound: on  ");
        if (m_bkgoff)
            menu.add("Lights: off");
        else
            menu.add("Lights: on ");
        if (m_drawn == 1)
            menu.add("Draw: 1");
        else
            menu.add("Draw: 3");
        if (m_kings)
            menu.add("Tableau: Kings");
        else
            menu.add("Tableau: any ");
        if (m_wiggle)
            menu.add("Wiggle: on  ");
        else
            menu.add("Wiggle: off");
        menu.add("Carry On");
        menu.select('C');
        menu.update();

        boolean done = false;
        
        for (;;) {
            if (!xRender() || done)
                break;
            int key = menu.input();
            switch (key) {
            case KEY_TOUCH: if (eject(Xevent.xEventLast())) done = true; break;
            case KEY_B: done = true; break;
            // The next klDeal() and klShow() read the new draw count.
            case 68: // draw
                if (m_drawn == 3) {
                    m_drawn = 1;
                   menu.set(menu.m_selected, "Draw: 1");
                } else {
                    m_drawn = 3;
                   menu.set(menu.m_selected, "Draw: 3");
                }
                break;
            case 76: // lights
                m_bkgoff = !m_bkgoff;
                // Turning lights on restores only the background; the face returns with the next
                // prompt or blink.
                if (m_bkgoff) {
                    m_bkg.off();
                    m_face.off();
                    menu.set(menu.m_selected, "Lights: off");
                } else {
                    m_bkg.on();
                    menu.set(menu.m_selected, "Lights: on ");
                }
                break;
            case KEY_RESIZE: done = true; break;
            case 83: // sound
                xSoundOff = !xSoundOff;
                if (xSoundOff)
                    menu.set(menu.m_selected, "Sound: off");
                else
                    menu.set(menu.m_selected, "Sound: on ");
                break;
            case 84: // tableau
                // m_kings takes effect on the next legality check.
                m_kings = !m_kings;
                if (m_kings)
                    menu.set(menu.m_selected, "Tableau: Kings");
                else
                    menu.set(menu.m_selected, "Tableau: any");
                break;
            case 67: done = true; break;
            case 87: // wiggle
                m_wiggle = !m_wiggle;
                if (m_wiggle) {
                    menu.set(menu.m_selected, "Wiggle: on ");
                } else {
                    menu.set(menu.m_selected, "Wiggle: off");
                }
                break;
            }
        }
        menuFade(menu);
    }
    
    /**
     * Animates count cards from the top of from onto to and relinks the deck once the last card
     * arrives. While that card's moveTo() returns false, move() returns false and leaves m_deck
     * unchanged; run() and undo() keep calling it. On success it records the move for undo, plays
     * the drop sound and lays the board out again, which also resets m_state.
     */
    boolean move(int from, int to, int count) {
        int top = m_deck.m_deck[to];
        Card dp; // destination card
        float y;
        float z;
        // Target position: an empty stack uses the slot's own position; otherwise the card goes
        // one CARDY below the stack's top card and CARDZ above it.
        if (top == -1) {
            dp = m_card[to];
            y = dp.m_y;
            z = CARDZ;
        } else {
            dp = m_card[top];
            y = dp.m_y - CARDY;
            z = dp.m_z + CARDZ;
        }
        float x = dp.m_x;
        
        if (count > 1) {
            // Do multiple cards
            int[] dk = m_deck.m_deck;
            int c = dk[from];
            int c0 = c;
            // The run's top card goes lowest: moving three cards onto a top at y = 0 places them
            // at y = -3, -2 and -1, with the run's bottom card right below the old top.
            y -= (count - 1) * CARDY;
            for (int i = 1; i < count; i++) {
                m_card[c].moveTo(x, y, z);
                y += CARDY;
                c = dk[c];
            }
            if (!m_card[c].moveTo(x, y, z))
                return false;
            
            // Swap head in deck
            dk[from] = dk[c];
            dk[c] = dk[to];
            dk[to] = c0;
            m_face.off();
        } else {
            
            // Do single card
            int c = m_deck.top(from);
            Card cp = m_card[c];
            if (!cp.moveTo(x, y, z))
                return false;
            m_deck.pop(from);
            m_deck.push(to, c);
            // A single card reaching a foundation earns praise; other moves hide the face.
            if (to >= FCF && to < FCF+4)
                promptGood();
            else
                m_face.off();
        }
        undoSave(from, to, count);
        drop();
        show();
        return true;
    }
    
    /**
     * Handles a tap. The top-left corner opens the main menu, and a tap on nothing lays the board
     * out again, which drops any selection. Otherwise the tapped card or slot advances the
     * selection: a source tap selects a run and records m_moveFrom and m_moveN, and a destination
     * tap sets m_moveTo and S_FC_MOVE for run() to carry out.
     */
    void pick(int sx, int sy) {
        if (sx < 64 && sy < 64) {
            Xsound.play("bell");
            menuMain();
        } else {
            int[] d = m_deck.m_deck;
            int cpick = under(sx, sy);
            if (cpick == -1) {
                show();
            } else {
                promptNone();
                m_face.setTexture(m_ctLook);
                if (!m_bkgoff)
                    m_face.on();
                // Runs at most once: continue jumps to cpick = -1 and ends the loop.
                for (; cpick != -1; cpick = -1) {
                    Card cp = m_card[cpick];
                    boolean sel = cp.m_selected;
                    switch (m_state) {
                    case S_FC_SEL_SRC:
                        deselect(false);
                        // Tapping a selected card again only clears the selection.
                        if (sel) {
                            drop();
                            continue;
                        }
                        int t;
                        // In FreeCell, slot taps select nothing, and card taps find their stack.
                        if (cpick >= NC)
                            t = -1;
                        else
                            t = m_deck.inIndex(NC, NT, cpick); // tableau
                        if (t != -1) {
                            m_moveFrom = t;
                            int n = 0;
                            int c = d[t];
                            boolean legal;
                            if (c == -1)
                                c = t;
                            if (t >= FCF && t < FCF+4) // foundation
                                legal = false; 
                            else
                                legal = true;
                            // Selects from the stack's top down to the tapped card, counting n.
                            // The run is legal only when each card sits on one of the other colour
                            // and one rank higher, and a foundation source is never legal. An
                            // illegal run stays highlighted, but the state does not advance.
                            for (;;) {
                                n++;
                                select(c);
                                if (c == cpick)
                                    break;
                                int c1 = d[c];
                                if ((c1 & 2) == (c & 2) || cardRank(c1) != cardRank(c) + 1)
                                    legal = false;
                                c = c1;
                            }
                            if (legal) {
                                m_moveN = n;
                                m_state = S_FC_SEL_DST;
                            }
                        }
                        break;
                        
                    case S_FC_SEL_DST:
                        cpick = autoMove(cpick);
                        
                        // Only show destination if legal, in case we don't move or fail to move
                        if (fcLegalMove(cpick)) {
                            if (cpick >= NC)
                                t = cpick; // FC or foundation
                            else
                                t = m_deck.inIndex(NC, NT, cpick); // tableau
                            // The target stays highlighted until move() lays the board out again.
                            select(cpick);
                            m_moveTo = t;
                            m_state = S_FC_MOVE;
                        } else { // illegal destination
                            drop();
                            fcShow();
                            cpick = -1;
                            m_state = S_FC_SEL_SRC;
                            continue;
                        }
                        break;
                        
                    case S_KL_SEL_SRC:
                        deselect(false);
                        if (sel) {
                            drop();
                            continue;
                        }
                        // Slot taps do nothing except on the draw pile's own slot.
                        if (cpick >= NC) {
                            t = -1;
                            if (cpick == FCD) { // empty draw pile: turn the drawn cards over
                                // The cards still drawn were the last dealt, so they go to the
                                // bottom of the empty pile, latest drawn card lowest.
                                for (;;) {
                                    int cd = m_deck.pop(FCW);
                                    if (cd == -1)
                                        break;
                                    m_deck.push(FCD, cd);
                                }
                                for (;;) {
                                    int cd = m_deck.pop(FCR);
                                    if (cd == -1)
                                        break;
                                    m_deck.push(FCD, cd);
                                }
                                // The refilled pile's top becomes the tapped card, and klShow()
                                // turns it face down, so the check below deals at once.
                                cpick = m_deck.top(FCD);
                                if (cpick == -1) {
                                    t = -1;
                                } else {
                                    cp = m_card[cpick];
                                    t = FCD;
                                }
                                klShow();
                            }
                        } else {
                           // Searching from FCF leaves out the free-cell indices, which Klondike
                           // and Yukon do not use.
                           t = m_deck.inIndex(FCF, NT, cpick);
                        }
                        if (t != -1) {
                            m_moveFrom = t;
                            int n = 0;
                            
                            // Determine consecutive runs down tableau
                            int c = d[t];
                            boolean legal;
                            if (c == -1)
                                c = t; // empty stack
                            if (t >= FCF && t < FCF+4)
                                legal = false; // foundation
                            else
                                legal = true;
                            // A face-down card is never selected: on the draw pile it deals, on
                            // top of a tableau stack it is turned face up, and deeper ones are
                            // ignored.
                            if (cp.isFaceDown()) {
                                if (t == FCD) {
                                    klDeal();
                                } else
                                if (c == cpick) {
                                    cp.faceUp();
                                    drop();
                                }
                                cpick = -1;
                                continue;
                            }
                            for (;;) {
                                n++;
                                select(c);
                                if (c == cpick)
                                    break;
                                int c1 = d[c];
                                // Yukon lets any face-up card move with the cards on it, so only
                                // the other games check the sequence.
                                if (m_game != G_YUKON) {
                                    if ((c1 & 2) == (c & 2) || cardRank(c1) != cardRank(c) + 1)
                                        legal = false;
                                }
                                c = c1;
                            }
                            if (legal) {
                                m_moveN = n;
                                m_state = S_KL_SEL_DST;
                            }
                        }
                        break;
 
                    case S_KL_SEL_DST:
                        cpick = autoMove(cpick);
                        if (fcLegalMove(cpick)) {
                            if (cpick >= NC)
                                t = cpick; // foundation
                            else
                                t = m_deck.inIndex(NC, NT, cpick); // tableau
                            select(cpick);
                            m_moveTo = t;
                            // Both games share S_FC_MOVE for the move itself.
                            m_state = S_FC_MOVE;
                        } else { // illegal destination, restart
                            drop();
                            klShow();
                            cpick = -1;
                            m_state = S_KL_SEL_SRC;
                            continue;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    // Initialize and load prefs.
    boolean pload() {
        // Reads the layout psave() writes: option bit 1 is sound off, 2 Kings-only empty stacks, 4
        // draw three (else one), 8 wiggle. Returns false when nothing could be read.
        boolean loaded = true;
        if (m_prefs == null)
            m_prefs = new byte[4 + NT + NC];
        if (xPrefsRead("ctsolitaire", m_prefs)) {
            m_game = m_prefs[0];
            int options = m_prefs[1];
            if ((options & 1) != 0)
                xSoundOff = true;
            if ((options & 2) != 0)
                m_kings = true;
            if ((options & 4) != 0)
                m_drawn = 3;
            else
                m_drawn = 1;
            m_wiggle = (options & 8) != 0;
            int[] d = m_deck.m_deck;
            // Byte entries sign-extend, so a stored -1 reads back as -1; all indices below 71 fit
            // in a signed byte.
            for (int i = 0; i < NT; i++)
                d[i] = m_prefs[i + 4];
            // Cards flagged in the last 52 bytes are turned face down.
            for (int i = 0; i < NC; i++) {
                if (m_prefs[i + 4 + NT] != 0)
                    m_card[i].faceDown();
            }
        } else {
            loaded = false;
        }
        return loaded;
    }
    
    /**
     * Shows s with the displeased face unless a trial check has set m_silent.
     */
    void prompt(String format) {
        if (!m_silent)
            prompt(format, m_ctBad);
    }
    
    /**
     * Shows s (or m_sb when s is null) in the prompt sprite, word-wrapped so it ends at a margin
     * reserved on the right, and switches the face to tex or hides it for null. Setting m_promptOn
     * stops the idle blink in run().
     */
    void prompt(String s, Texture2D tex) {
        m_promptOn = true;
        if (tex != null) {
            m_face.setTexture(tex);
            if (!m_bkgoff)
                m_face.on();
        } else {
            m_face.off();
        }
        
        m_sprites.setCurrent(m_prompt);
        int x;
        // The reserve is 200/1024 of the longer screen side: 800 × 480 gives 156 and w = 644, so a
        // 400-pixel line starts at x = 244; x never goes below 36.
        if (xScreenWidth > xScreenHeight)
            x = xScreenWidth * 200 / 1024;
        else
            x = xScreenHeight * 200 / 1024;
        int w = xScreenWidth - x;
        x = w - wrap(s, w);
        if (x < 36)
            x = 36;
        
        m_sprites.seek(0, x, m_big ? 16 : 4);
        m_sprites.show(m_sb, x);
        m_sprites.update();
    }
    
    /**
     * Random praise with the smiling face and a harp sound.
     */
    void promptGood() {
        int i = xRanRange(0, m_prompts.length - 1);
        promptSmile(m_prompts[i]);
        Xsound.play("harp");
    }
    
    void promptSmile(String s) {
        prompt(s, m_ctSmile);
    }
    
    void promptNew(String s) {
        if (m_greeting == 0)
            promptSmile("Countess Thalia bids you welcome, darling. Let us play the cards.");
        else
            promptSmile(s);
        Xsound.play("harp4");
        m_greeting++;
    }
    
    /**
     * Clears the prompt text and hides the face; clearing m_promptOn lets the idle blink run
     * again.
     */
    void promptNone() {
        prompt("");
        m_promptOn = false;        
        m_face.off();
    }
    
    /**
     * Writes the game, options, every deck link and each card's face-down flag to the prefs store,
     * in the layout pload() reads.
     */
    void psave() {
        if (m_prefs == null)
            m_prefs = new byte[4 + NT + NC];
        pset(0, m_game);
        int options = 0;
        if (m_wiggle)
            options |= 8;
        if (m_drawn == 3)
            options |= 4;
        if (m_kings)
            options |= 2;
        if (xSoundOff)
            options |= 1;
        pset(1, options);
        int[] d = m_deck.m_deck;
        for (int i = 0; i < NT; i++)
            pset(i + 4, d[i]);
        for (int i = 0; i < NC; i++)
            pset(i + 4 + NT, m_card[i].isFaceDown() ? 1 : 0);
        xPrefsWrite("ctsolitaire", m_prefs);
    }
    
    /**
     * Stores v truncated to a byte; deck values from -1 to 70 survive the cast.
     */
    void pset(int i, int v) {
        m_prefs[i] = (byte)v;
    }
    
    /**
     * Turns off a drawn card and pushes it onto the recycled stack; -1 (nothing popped) is
     * ignored.
     */
    void recycle(int cd) {
        if (cd != -1) {
            Card p = m_card[cd];
            p.off();
            m_deck.push(FCR, cd);
        }
    }
    
    /**
     * Main loop, one pass per rendered frame until xRender() returns false: it handles queued
     * events, re-fits the camera on a size change, continues any move in progress, animates cards
     * and runs the idle face blink. On exit the game is saved.
     */
    @Override
    public void run() {
        boolean dragged = false;
        
        init();
        xWait(500);
        
        // Idle and blink
        float idle = 0;
        boolean blink = false;
        
        // Resized
        int w0 = 0;
        // w0 and h0 start at 0, so the first pass always runs cameraSetup(), which also lays out a
        // resumed game.
        int h0 = 0;
        
        do {
            for (Xevent e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet()) {
                idle = 0; // restart idle timer with new event
                blink = false;
                switch (e.m_key) {
                case KEY_B: menuMain(); break;

                case KEY_TOUCH:
                    pick(e.m_x, e.m_y);
                    break;
                    
                case KEY_DRAG:
                    if (drag(e.m_dx, e.m_dy))
                        dragged = true;
                    break;
                    
                case KEY_UNTOUCH:
                    // A release with no drag needs nothing more; the touch itself already went to
                    // pick().
                    if (!dragged) continue;
                    drop();
                    
                    // Determine best match for drop point
                    // either top of stack, bottom, or just on top under click
                    int t = under(e.m_x, e.m_y);
                    // Nothing under the pointer: try the point under the dragged run's top card,
                    // then half a card height (1.875) higher on the board; under2() skips the
                    // lifted run itself.
                    if (t == -1) {
                        int c = m_deck.top(m_moveFrom);
                        if (c != -1) {
                            Card p = m_card[c];
                            t = under2(p.m_x, p.m_y);
                            if (t == -1)
                                t = under2(p.m_x, p.m_y + CARDH * 1/2);
                        }
                    }
                    // A card hit stands for the stack that holds it.
                    if (t >= 0 && t < NC)
                        t = m_deck.inIndex(NC, NT, t);
                    if (t == -1) {
                        show();
                    } else {
                        
                        // On top of this from stack
                        if (t == m_moveFrom) {
                            // Dropped back on its own stack: show() snaps the cards home but
                            // resets the selection state, so the state, run length and source are
                            // restored and the run is re-selected.
                            int state = m_state;
                            int n = m_moveN; 
                            int s = m_moveFrom;
                            show();
                            m_state = state;
                            m_moveN = n;
                            m_moveFrom = s;
                            int c;
                            int[] d = m_deck.m_deck;
                            for (c = d[s]; n > 0; n--) {
                                select(c);
                                c = d[c];
                            }
                        } else {
                            // The target stack's top card, or the slot itself when empty, is
                            // checked as if tapped.
                            int cpick = m_deck.m_deck[t];
                            if (cpick == -1)
                                cpick = t;
                            if (fcLegalMove(cpick)) {
                                select(cpick);
                                m_moveTo = t;
                                m_state = S_FC_MOVE;
                            } else {
                                show();
                            }
                        }
                    }
                    dragged = false;
                    break;

                case 117:
                    undo();
                    break;
                }

            }
            
            if (w0 != xScreenWidth || h0 != xScreenHeight) {
                // The first pass keeps the opening greeting; later size changes clear the prompt.
                if (w0 != 0)
                    promptNone();
                cameraSetup();
                w0 = xScreenWidth;
                h0 = xScreenHeight;
            }
            
            // Continues the pending move each frame; move() ends the state once the cards arrive.
            switch (m_state) {
            case S_FC_MOVE:
                move(m_moveFrom, m_moveTo, m_moveN);
                break;
            }
            cardAnimate();
            
            // Blink
            idle += xTsec;
            // After five idle seconds with no prompt up, the blink face shows once and hides after
            // 5.2 seconds; blink stays set until the next event.
            if (idle > 5) {
                if (!m_promptOn) {
                    if (!blink) {
                        blink = true;
                        m_face.setTexture(m_ctBlink);
                        if (!m_bkgoff)
                            m_face.on();
                    } else
                    if (idle > 5.2f)
                        m_face.off();
                }
            }
            // Without m_gtv, once a minute has passed idle with no prompt up, each pass shows the
            // blink face and waits 500 ms, slowing the loop.
            if (!m_gtv) {
	            if (idle > 60) {
	            	if (!m_promptOn) {
	            		m_face.setTexture(m_ctBlink);
	            		if (!m_bkgoff)
	            			m_face.on();
	            		m_sys.xWait(500);
	            	}
	            }
	        }
        } while (xRender());
        psave();
        m_sys.xExited();
    }
    
    /**
     * Clears the shared m_sb and starts it with s; prompt(null) later displays it.
     */
    private StringBuffer sbGet(String s) {
        StringBuffer sb = m_sb;
        sb.setLength(0);
        sb.append(s);
        return sb;
    }
    
    void select(int cardIndex) {
        m_card[cardIndex].m_selected = true;
    }
    
    /**
     * Lays out the board for m_game; Yukon shares klShow().
     */
    void show() {
        switch (m_game) {
        case G_FREECELL: fcShow(); break;
        case G_KLONDIKE: klShow(); break;
        case G_YUKON: klShow(); break;
        }
    }
    
    // Lay out the tableau stacks, return true if any holds a card
    boolean showTableau() {
        // The vertical step per card shrinks so a stack fits within m_yInches, never exceeding
        // CARDY; columns advance by CARDX or CARDX7 from -CARDXMAX.
        boolean any = false;
        int[] d = m_deck.m_deck;
        
        // Tableau
        float z = 0.1f;
        float x = -CARDXMAX;
        float y;
        float dy;
        float dx = (m_game==G_FREECELL) ? CARDX : CARDX7;
        y = 0;
        for (int ti = FCT; ti < m_fctn; ti++) {
            Card p = m_card[ti];
            p.on();
            int cd = d[ti];
            if (cd != -1) {
                any = true;
                dy = CARDY;
                
                // Face-down cards count as half
                int n = m_deck.count(ti);
                // Face-down cards count half: 10 cards with 4 face up give n = 10 - (6 >> 1) = 7,
                // and with m_yInches at 3.5 the step is 0.5.
                if (m_game != G_FREECELL) {
                    int k = 0;
                    for (int c = cd; c != -1; c = d[c]) {
                        if (m_card[c].isFaceDown()) 
                            break;
                        k++;
                    }
                    n -= ((n - k) >> 1);
                }
                
                if (n != 0) {
                    // An m_yInches of 0 leaves the full CARDY step.
                    if (m_yInches != 0) {
                        dy = m_yInches / n;
                        if (dy > CARDY)
                            dy = CARDY;
                    }
                }
                showTableau2(cd, x, y, z, dy);
            }
            x += dx;    
        }
        return any;
    }
    
    /**
     * Places stack cards recursively from the bottom card up. The bottom card sits at (x, y, z),
     * and each card above goes dy lower and CARDZ higher, or just CARDY/4 lower when resting on a
     * face-down card and dy is larger than that. Recursion depth equals the stack length.
     */
    void showTableau2(int cd, float x, float y, float z, float dy) {
        int c = m_deck.m_deck[cd];
        if (c != -1) {
            showTableau2(c, x, y, z, dy);
            Card p = m_card[c];
            y = p.m_y;
            if (p.isFaceDown() && dy > CARDY/4)
                y -= CARDY/4;
            else
                y -= dy;
            z = p.m_z + CARDZ;
        }
        Card p = m_card[cd];
        // Removing and re-adding each mesh puts the cards into m_cards in bottom-to-top order.
        m_cards.removeChild(p.m_mesh);
        m_cards.addChild(p.m_mesh);
        p.on();
        p.setXyz(x, y, z);
    }
    
    /**
     * Shows the title image centred for one rendered frame, scaled down when the screen is under
     * 512 pixels in either dimension, then deletes it.
     */
    private void title() {
    	xRender(); // blank
        
        int sz8 = 256;
        int sz = sz8;
               
        Texture2D texture = xLoadTexture("title.jpg", 1);
        Appearance ap = new Appearance();
        ap.setTexture(0, texture);
        Xquads q = new Xquads(1, ap, null);
        q.square(0, sz, sz, 0);
        
        // Scale to fit
        if (sz + sz > xScreenWidth || sz + sz > xScreenHeight) {
            // The scale fits the smaller screen side minus 32 over 512: a 320-pixel side gives 288
            // / 512 = 0.5625.
            sz = xScreenWidth;
            if (sz > xScreenHeight)
                sz = xScreenHeight;
            sz -= 32; // 16 margin on each side
            float scale = sz;
            scale /= (sz8 + sz8);
            q.m_mesh.setScale(scale, scale, scale);
            sz = (int)(sz8 * scale); // scaled title size
        }
        q.update(1, 1, null);
        m_sprites.m_group.addChild(q.m_mesh);
        q.setXyz(xScreenWidth >> 1, xScreenHeight >> 1, 2.0f);
        xRender();
        m_sprites.del(q);
    }
    
    // Return card index at screen point
    int under(int sx, int sy) {
        // Maps a screen point to board space: centre it and flip y, scale pixels to board units at
        // camera distance m_z, transform by m_m, divide out the depth-dependent perspective
        // factor, then test with under2().
        int sw = xScreenWidth >> 1;
        int sh = xScreenHeight >> 1;
        float x = sx - sw;
        float y = sh - sy; // x-right y-up
        float z = m_z;
        
        // Scale mouse x,y to board units at camera distance
        float w = z * m_ctanh;
        // Both axes are divided by half the width, so board units stay square.
        x = x * w / sw;
        y = y * w / sw;
        
        // Undo camera transformations
        float[] xyz = m_m.transform(x, y, -z); 
        x = xyz[0];
        y = xyz[1];
        z = -xyz[2];
        
        // Adjust x,y to undo perspective effect
        if (z > 0) {
            // For example, depth 10 with m_perAdjust 0.05 divides x and y by 1.5.
            z = 1 + m_perAdjust * z;
            x /= z;
            y /= z;
        }
        return under2(x, y);
    }
    
    /**
     * Returns the switched-on card or slot whose pick box (±CARDPICKX wide, ±CARDH/2 tall) holds
     * (x, y) and whose z is highest below DRAGZ, or -1. On equal z the lower index wins, since z
     * must strictly exceed zmin.
     */
    int under2(float x, float y) {
        // x is clamped to the rightmost column, so taps past the board edge still hit it.
        if (x > CARDXMAX)
            x = CARDXMAX;
        int cpick = -1;
        float zmin = -1000;
        for (int card = 0; card < NT; card++) {
            Card c = m_card[card];
            if (c != null && c.isOn()) {
                if (c.m_z > zmin && c.m_z < DRAGZ) {
                    float cx = c.m_x;
                    float dx = cx - x;
                    if (dx > -CARDPICKX && dx < CARDPICKX) {
                        float cy = c.m_y;
                        float dy = cy - y;
                        if (dy > -CARDH/2 && dy < CARDH/2) {
                            cpick = card;
                            zmin = c.m_z;
                        }
                    }
                }
            }
        }
        return cpick;
    }
    
    // Undo last move, ignored during moves
    void undo() {
        // Pops the last packed move and replays it backwards, rendering until move() completes.
        // move() pushes that reverse move onto the stack, so the second decrement drops it again.
        if (m_undon == 0 || m_state == S_FC_MOVE)
            return;
        
        m_undon--;
        int count = m_undo[m_undon];
        // For example, from 60, to 57, count 1 is stored as 60 << 20 | 57 << 10 | 1 and unpacked
        // by these shifts and 0x3ff masks.
        int from = count >> 20;
        from &= 0x3ff;
        int to = count >> 10;
        to &= 0x3ff;
        count &= 0x3ff;
        while (!move(to, from, count)) {
            xRender();
        }
        m_undon--;
    }
    
    // Save move to undo stack
    void undoSave(int from, int to, int count) {
        
        // Undo stack overflow
        if (m_undon == UNDON) {
            // A full stack drops its oldest entry to make room.
            System.arraycopy(m_undo, 1, m_undo, 0, UNDON-1);
            m_undon--;
        }
        m_undo[m_undon++] = from << 20 | to << 10 | count;
    }
    
    // Wait up to specified milliseconds for key or 0 for no timeout
    private char waitKey(int ms) {
        // Polls in 100 ms xWait() steps, draining events each time; it stops on the first key, a
        // size change, a failed xWait() or when ms runs out.
        if (ms == 0)
            ms = Integer.MAX_VALUE;
        
        // Ignore keys in the first half second
        int tqk = 500;
        // Keys and releases arriving in the first 500 ms are ignored, as tqk counts down by xTms;
        // with ms under 500 nothing is ignored.
        if (tqk > ms) tqk = 0;
        char key = 0;
        int t1 = 100;
        if (t1 > ms) t1 = ms;
        boolean tdown = false; // touch down
        do {
            if (key != 0 || m_sizeChanged)
                break;
            if (!xWait(t1))
                break;
            for (Xevent e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet()) {
                switch (e.m_key) {
                case KEY_LEFT:
                case KEY_RIGHT:
                case KEY_UP:
                case KEY_DOWN: break;
                case KEY_TOUCH: tdown = true; break;
                // A resize returns '\t' and a release after a touch returns '\f'; arrow keys never
                // end the wait.
                case KEY_RESIZE: key = '\t'; break;
                case KEY_UNTOUCH: if (tdown && tqk <= 0) key = '\f'; break;
                default: if (tqk <= 0) key = (char)e.m_key;
                }
            }
            ms -= xTms;
            if (ms <= 0)
                break;
            tqk -= xTms;
        } while (true);
        xWait(0);
        return key;
    }
    
    /**
     * Hint animation: for each stack in [t0, t1) it looks at up to ten cards from the top and
     * rocks any face-up card at scale 1 that could legally go to a foundation or a non-empty
     * tableau stack. Legality is tested silently. Outside Yukon, scanning a stack stops at the
     * first card with a legal destination.
     */
    void wiggle(int t0, int t1) {
        m_silent = true;
        int[] d = m_deck.m_deck;
    
        for (int t = t0; t < t1; t++) {
            int i = d[t];
            int next;
            for (int n = 10; i != -1 && n > 0; n--, i = next) {
                next = d[i];
                // Candidates run from the foundations through index 67; fcLegal() rejects stacks
                // past m_fctn.
                for (int s = FCF; s < FCTN; s++) {
                    if (s == t || !fcLegal(s, i))
                        continue;
                    if (s >= FCT) {
                        if (m_deck.top(s) == -1) // skip empty tableau
                            continue;
                    }
                    float animate = 0;
                    Card c = m_card[i];
                    if (c.m_scale == 1 && !c.isFaceDown()) {
                        float dt;
                        if (s >= FCF && s < FCT)
                            dt = 12 * xTsec;
                        else
                            dt = 5 * xTsec;
                        // m_animate advances by 12 × xTsec per frame toward a foundation and 5 ×
                        // xTsec otherwise, wraps from above 10 by subtracting 20, and folds into a
                        // triangle wave in [-5, 5]: 7 becomes 3, and -7 becomes -3.
                        animate = c.m_animate;
                        animate += dt;
                        if (animate > 10)
                            animate -= 20;
                        c.m_animate = animate;
                        if (animate >= 5)
                            animate = 10 - animate;
                        else
                        if (animate < -5)
                            animate = -10 - animate;
                    }
                    // Cards that are enlarged or face down get angle 0, so they stand straight.
                    c.m_mesh.setOrientation(animate, 0, 0, 1);
                    if (m_game != G_YUKON) n = 0;
                    break;
                }
            }
        }
        m_silent = false;
    }
    
    // Wrap the text in m_sb at word breaks to fit the width.
    // Return the width of the widest line.
    int wrap(String s, int width) {
        // s replaces m_sb's content unless it is null; an existing newline restarts the width
        // count, and carriage returns are skipped.
        Xsprites sprites = m_sprites;
        StringBuffer sb = m_sb;
        if (s != null) {
            sb.setLength(0);
            sb.append(s);
        }
        int m = sb.length();
        
        // Get widest line
        int x = 0;
        int maxx = 0;
        for (int i = 0; i < m; i++) {
            char c = sb.charAt(i);
            if (c == '\n') {
                if (x > maxx)
                    maxx = x;
                x = 0;
            } else
            if (c == '\r')
                continue;
            else {
                x += sprites.charWidth(sb.charAt(i));
                // Backs off to the last space, stopping at index 1 and subtracting the widths
                // after it; the loop then resumes after the new newline and measures the carried
                // word again on the next line.
                if (x > width) {
                    for (; i > 1; i--) {
                        if (sb.charAt(i) == ' ')
                            break;
                        x -= sprites.charWidth(sb.charAt(i));
                    }
                    if (x > maxx)
                        maxx = x;
                    sb.setCharAt(i, '\n');
                    x = 0;
                }
            }
        }
        if (x > maxx)
            maxx = x;
        return maxx; // widest line
    }
    
    /**
     * Yukon deal: the Klondike layout, then every draw-pile card dealt face up round-robin onto
     * all tableau stacks but the first; a fresh deal's 24 cards give four each and leave no draw
     * pile.
     */
    void yuInit(boolean resume) {
        klInit(resume);
        // This greeting replaces the one klInit() just showed.
        promptNew("Yukon, darling? Simply divine!");

        // Deal the rest face up onto all but the first tableau stack
        int t = FCT + 1;
        for (;;) {
            int cd = m_deck.pop(FCD);
            if (cd == -1)
                break;
            m_deck.push(t, cd);
            m_card[cd].faceUp();
            t++;
            if (t == m_fctn)
                t = FCT + 1;
        }
        // A resumed game is laid out later by run()'s first cameraSetup().
        if (!resume)
            klShow();
    }
}
