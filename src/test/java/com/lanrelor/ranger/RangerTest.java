/*
 * Tests of the Ranger plugin's distance feedback loop, run through the host activity with
 * Robolectric's vibrator and media player shadows. setOptions() configures haptics and two sounds
 * before each test, recording each created player. run() sends an action and returns the last
 * result it produced. tick() and gap() measure the loop in wall-clock time, so the asserted
 * intervals allow wide margins.
 */
package com.lanrelor.ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangerTest {

    private MainActivity activity;
    private Ranger ranger;
    private ShadowVibrator vibrator;
    private final List<MediaPlayer> players = new ArrayList<>();

    private PluginResult run(String action, String args) throws Exception {
        Host.Results results = new Host.Results(activity);
        ranger.execute(action, new JSONArray(args), results);
        // Returns null when the action sent no result.
        return results.sent.isEmpty() ? null : results.last();
    }

    /** Waits for the loop's next vibration, after letting the last one end. */
    private boolean tick(long within) throws InterruptedException {
        // Advancing the main looper 100 ms lets the previous shadow vibration expire, so
        // isVibrating() below only turns true for a new pulse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long end = System.currentTimeMillis() + within;
        while (!vibrator.isVibrating() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Polls every 5 ms until a pulse starts or the time limit passes, then reports whether one
        // started.
        return vibrator.isVibrating();
    }

    /**
     * Measures the wall-clock time between two consecutive pulses of the loop, failing if either
     * pulse takes more than two seconds to appear.
     */
    private long gap() throws InterruptedException {
        assertTrue(tick(2000));
        long start = System.currentTimeMillis();
        assertTrue(tick(2000));
        return System.currentTimeMillis() - start;
    }

    @Before
    public void setOptions() throws Exception {
        activity = Host.start();
        ranger = Host.plugin(activity, "Ranger");
        vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Every sound reports a 50 ms duration, and players are recorded in the order they are
        // created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PluginResult set = run("setOptions", "[{\"useHaptic\":true,\"rangeSound\":\"sounds/range.wav\",\"confirmSound\":\"sounds/confirm.wav\"}]");
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanceSetsTheLoopAndSelectingEndsIt() throws Exception {
        // Relies on setOptions creating the range player before the confirm player.
        MediaPlayer range = players.get(0), confirm = players.get(1);

        assertEquals(PluginResult.Status.OK.ordinal(), run("setCurrentDistance", "[10]").getStatus());
        assertTrue(range.isPlaying());
        // Each loop pulse at distance 10 vibrates for 25 ms.
        assertEquals(25, vibrator.getMilliseconds());
        long close = gap();
        run("setCurrentDistance", "[50]");
        long medium = gap();
        run("setCurrentDistance", "[100]");
        long far = gap();
        // Distances 10, 50 and 100 give gaps of about 400, 700 and 1000 ms, each checked within a
        // window of roughly 270 ms.
        assertTrue("close " + close, close >= 380 && close < 650);
        assertTrue("medium " + medium, medium >= 680 && medium < 950);
        assertTrue("far " + far, far >= 980 && far < 1250);

        // 70 is not one of the accepted distances, so the call is rejected with an error status
        // and message.
        PluginResult wrong = run("setCurrentDistance", "[70]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), wrong.getStatus());
        assertEquals("Invalid parameter value", wrong.getStrMessage());

        // Declining plays the confirmation and leaves the loop running.
        assertTrue(tick(2000));
        run("launchSelected", "[false]");
        assertTrue(confirm.isPlaying());
        assertEquals(60, vibrator.getMilliseconds());
        assertTrue(tick(2000));

        // Choosing true plays the same confirmation as declining but ends the loop, so no pulse
        // follows within 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        run("launchSelected", "[true]");
        assertTrue(confirm.isPlaying());
        assertEquals(60, vibrator.getMilliseconds());
        assertFalse(tick(1500));

        run("setCurrentDistance", "[10]");
        assertTrue(tick(1000));
        run("stop", "[]");
        // The pause lets a pulse already in progress finish before checking that no new pulse
        // starts.
        Thread.sleep(500);
        assertFalse(tick(1000));
    }

    @Test
    public void destroyEndsTheLoopBeforeItTouchesTheReleasedPlayers() throws Exception {
        run("setCurrentDistance", "[10]");
        assertTrue(tick(1000));
        // Takes the activity through pause, stop and destroy, after which the loop must give no
        // further pulse.
        Host.controller.pause().stop().destroy();
        assertFalse(tick(1000));
    }
}
