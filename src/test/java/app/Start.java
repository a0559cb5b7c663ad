/*
 * Launches the game through GameHost on an 800x480 surface and polls shared state: the stub
 * EGLContext's frame count shows the title was drawn, then the deck shows the deal. It prints the
 * game's name, the cards of each stack from App.FCT to App.FCTN, the prompt read back by Glyphs
 * and the frame and mesh counts. It then stops the game and checks that the activity finishes.
 */
package app;

import static org.junit.Assert.assertTrue;

import com.telbevex.ctsolitairelite.GameHost;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: AppActivity under Robolectric on an 800x480 screen, as Android starts it. Prints what
 * the game shows: the title frame, then the deal with the hostess's welcome. Run it with
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class Start {
    @Test
    public void run() {
        GameHost host = new GameHost(800, 480);
        host.await("the title frame", () -> EGLContext.frames > 0, 10000);
        System.out.println("title: frame " + EGLContext.frames + " drawn through AppView's renderer");
        App app = (App) host.app();
        host.await("the deal", () -> app.m_deck != null && app.m_deck.count(App.FCT + 7) == 6, 20000);
        int frames = EGLContext.frames;
        // Waits for more than five swaps past the count taken at the deal, so the deal has frames
        // drawn after it.
        host.await("frames of the deal", () -> EGLContext.frames > frames + 5, 10000);
        System.out.println("game: " + App.m_games[app.m_game]);
        for (int t = App.FCT; t < App.FCTN; t++) {
            StringBuilder s = new StringBuilder("stack " + (t - App.FCT + 1) + ":");
            for (int c = app.m_deck.top(t); c != -1; c = app.m_deck.m_deck[c])
                s.insert(s.indexOf(":") + 1, " " + App.m_cardName[(c >> 2) % 13] + "HDCS".charAt(c & 3));
            System.out.println(s);
        }
        System.out.println("hostess: " + x.Glyphs.text(app.m_sprites, app.m_prompt));
        System.out.println("frames drawn: " + EGLContext.frames + ", meshes drawn: " + EGLContext.draws);
        host.stop();
        assertTrue(host.activity.isFinishing());
        System.out.println("game ended, activity finished");
    }
}
