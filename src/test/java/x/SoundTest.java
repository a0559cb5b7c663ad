/*
 * Each test starts with a new AppView bridged to the Java ME layer, every data source reporting a
 * 200 ms sound, sounds on and mixing allowed. play() runs the main looper past one sound's end so
 * completion callbacks fire. sounding() needs both Xsound's flag and the MediaPlayer to agree.
 */
package x;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.telbevex.ctsolitairelite.GameHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import altaria.microedition.m3g.AppView;

/**
 * Sound channels through Manager, Player, MediaPlayer (200 ms sounds here) and AppView's completion
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Before
    public void host() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        GameHost.bridgeJavaMe(new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet()));
        Xsound.dispose();
        X.xSoundOff = false;
        Xsound.m_nomix = false;
    }

    @After
    public void dispose() {
        Xsound.dispose();
    }

    /** Lets one 200 ms play end. */
    static void play() {
        // 210 ms covers one 200 ms play with 10 ms to spare, but not two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
    }

    static boolean sounding(Xsound s) {
        return s.m_playing && ((MediaPlayer) s.m_player.m_object).isPlaying();
    }

    @Test
    public void channelsRepeatQueueAndStop() {
        Xsound bell = Xsound.play(1, "bell", 2);
        assertTrue(sounding(bell));
        play();
        // bell was asked for two plays, so after the first ends the same Xsound still holds
        // channel 1.
        assertSame(bell, Xsound.isPlaying(1)); // its repeat
        assertTrue(sounding(bell));
        Xsound.playNext(1, "drop", 1);
        // After bell's second play ends, the queued drop starts on channel 1.
        play();
        Xsound drop = Xsound.isPlaying(1);
        assertTrue(sounding(drop));
        assertFalse(bell.m_playing);
        MediaPlayer dropped = (MediaPlayer) drop.m_player.m_object;
        Xsound harp = Xsound.play(1, "harp", 1); // a busy channel is taken over
        assertFalse(drop.m_playing);
        assertSame(ShadowMediaPlayer.State.END, shadowOf(dropped).getState()); // released
        assertSame(harp, Xsound.isPlaying(1));

        Xsound.playMultiple("harp4");
        Xsound.playMultiple("harp4");
        play();
        Xsound harp4 = Xsound.isPlaying(0);
        // Two playMultiple calls put harp4 on channel 0 with two plays, so one 210 ms step leaves
        // the second one sounding; harp's single play on channel 1 has ended.
        assertTrue(sounding(harp4)); // its second play
        assertNull(Xsound.isPlaying(1));
        Xsound.playBackground("bell");
        // playBackground by name plays the same Xsound object that bell used on channel 1.
        assertTrue(bell.m_playing);
        Xsound.stopAll();
        assertFalse(harp4.m_playing || bell.m_playing);
    }

    @Test
    public void noMixHoldsBackgroundAndResumesTheOther() {
        Xsound.m_nomix = true;
        Xsound drop = Xsound.play(2, "drop", 1);
        Xsound.playBackground("harp");
        // With m_nomix set, the background sound is not started while drop plays.
        assertNull(Xsound.isPlaying(0)); // harp waits for silence
        Xsound bell = Xsound.play(1, "bell", 3);
        ((MediaPlayer) drop.m_player.m_object).pause(); // as a phone that cannot mix does
        play();
        // bell ended: drop goes on, and bell's repeats are dropped
        assertTrue(sounding(drop));
        assertFalse(bell.m_playing);
    }
}
