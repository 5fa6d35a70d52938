/*
 * Checks how ddTags turns scanner tags into what the page receives: coordinates mapped from scan
 * pixels to view dp, handling of display rotation, searchMode and onlyCentered filtering, and
 * sound and haptic feedback. Setup starts the app and keeps the subscribeCallback context as page.
 * Each test then dispatches TAGS_VIEWED through Host.seen and reads the latest kept-callback
 * result. The helpers build a tag in the middle of the scan and unpack the tags array from the
 * last message.
 */
package com.lanrelor.ddtags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Size;
import android.view.Surface;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;
import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera;
import com.lanrelor.navilenssdk.helpers.types.Tag;
import com.lanrelor.navilenssdk.views.CameraView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DdTagsTagsTest {

    private MainActivity activity;
    private ddTags plugin;
    private Host.Results page;
    private CameraView view;

    @Before
    public void subscribe() throws Exception {
        activity = Host.start();
        plugin = Host.plugin(activity, "ddTags");
        page = new Host.Results(activity);
        // This context receives every later tags message, each sent with keepCallback so the
        // page's callback stays open.
        plugin.execute("subscribeCallback", new JSONArray(), page);
        view = Host.cameraView(activity);
    }

    /** A 20 pixel square around the middle of the scan resolution. */
    private Tag centered(String code) {
        // x takes half the height and y half the width; for a 1280x720 resolution that gives (360,
        // 640), with the corners 10 pixels away on each axis.
        Size res = view.getScanResolution();
        float x = res.getHeight() / 2f, y = res.getWidth() / 2f;
        return Host.tag(code, 0, x - 10, y - 10, x - 10, y + 10, x + 10, y + 10, x + 10, y - 10);
    }

    private JSONArray sent() throws Exception {
        PluginResult result = page.last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage()).getJSONArray("tags");
    }

    private List<String> codes() throws Exception {
        JSONArray tags = sent();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            // optJSONObject gives null for an entry that is not an object, and the list keeps that
            // null so a mismatch shows up in the assertion.
            codes.add(tag == null ? null : tag.getString("code"));
        }
        return codes;
    }

    @Test
    public void tagsReachThePageInViewDp() throws Exception {
        // The first result on subscribe is NO_RESULT with keepCallback, which opens the page
        // channel without sending data.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), page.sent.get(0).getStatus());
        assertTrue(page.sent.get(0).getKeepCallback());
        Host.Results options = new Host.Results(activity);
        // setOptions with an empty object must answer OK before any tag is seen.
        plugin.execute("setOptions", new JSONArray("[{}]"), options);
        assertEquals(PluginResult.Status.OK.ordinal(), options.last().getStatus());
        Host.seen(centered("12"));

        JSONObject tag = sent().getJSONObject(0);
        float density = activity.getResources().getDisplayMetrics().density;
        float viewWidth = view.getWidth() / density, viewHeight = view.getHeight() / density;
        assertEquals("12", tag.getString("code"));
        // The middle of the scan is the middle of the view.
        assertEquals(viewWidth / 2, tag.getJSONObject("center").getDouble("left"), 0.01);
        assertEquals(viewHeight / 2, tag.getJSONObject("center").getDouble("top"), 0.01);
        // The scan is scaled to the view plus its offsets: 20 * sqrt(2) pixels in view dp.
        double scale = (viewWidth + 2 * view.getLeftOffset() / density) / view.getScanResolution().getWidth();
        assertEquals(20 * Math.sqrt(2) * scale, tag.getDouble("diameter"), 0.05);
        // distance carries the 0.75 that Host.tag puts in every tag, and the four corners come
        // through as four points.
        assertEquals(0.75, tag.getDouble("distance"), 0.001);
        assertEquals(4, tag.getJSONArray("points").length());

        // A frame with no tags still sends a message, with an empty tags array.
        Host.seen();
        assertEquals(0, sent().length());
    }

    @Test
    public void reversePortraitMapsTheMiddleToTheMiddle() throws Exception {
        // The top offset must be positive so that a wrong flip in reverse portrait would move the
        // center away from the middle.
        assertTrue(view.getTopOffset() > 0);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        // setOptions runs after the rotation is set and before any tag is seen.
        plugin.execute("setOptions", new JSONArray("[{}]"), new Host.Results(activity));
        Host.seen(centered("12"));

        JSONObject center = sent().getJSONObject(0).getJSONObject("center");
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(view.getWidth() / density / 2, center.getDouble("left"), 0.01);
        assertEquals(view.getHeight() / density / 2, center.getDouble("top"), 0.01);
    }

    @Test
    public void aRunningScanLivesThroughARotationToLandscape() throws Exception {
        BlockingQueue<Object> status = new LinkedBlockingQueue<>();
        EventManager.Companion.getInstance().subscribe(NaviLensCamera.SCAN_STATUS_CHANGED, (e, data) -> status.add(data));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.Results start = new Host.Results(activity);
        plugin.execute("start", new JSONArray("[{}]"), start);
        assertEquals(PluginResult.Status.OK.ordinal(), start.await(1).getStatus());
        assertEquals(NaviLensCamera.STATUS_STARTING, status.poll(5, TimeUnit.SECONDS));
        // A tag whose first corner is the scan's origin.
        Tag corner = Host.tag("12", 0, 0, 0, 0, 20, 20, 20, 20, 0);
        Host.seen(corner);
        JSONObject portrait = sent().getJSONObject(0).getJSONArray("points").getJSONObject(0);

        // Resources switch to landscape, the display rotates to 90 degrees, and the activity gets
        // a configuration change; the same activity and plugin afterwards show that the change was
        // handled without recreating either.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Host.controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, Host.controller.get());
        assertSame(plugin, Host.plugin(activity, "ddTags"));
        Host.seen(corner);
        // Drains the camera thread before checking the queue, so a stop caused by the rotation
        // would have had time to arrive.
        Host.settleCamera();
        assertFalse(status.contains(NaviLensCamera.STATUS_STOPPED));

        // Landscape maps the scan's origin to the view's corner less the offsets.
        JSONObject point = sent().getJSONObject(0).getJSONArray("points").getJSONObject(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // Each expected value is the offset divided by density, truncated to int and negated; it
        // must differ from the portrait value, so the mapping really changed.
        assertEquals(-(int) (view.getLeftOffset() / density), point.getDouble("left"), 0.01);
        assertEquals(-(int) (view.getTopOffset() / density), point.getDouble("top"), 0.01);
        assertTrue(point.getDouble("left") != portrait.getDouble("left"));
    }

    @Test
    public void searchModeKeepsTheListedCodes() throws Exception {
        // searchMode is a comma-separated list of codes; 56 is not listed and is dropped, while 12
        // and 34 are sent in the order they were seen.
        plugin.execute("setOptions", new JSONArray("[{\"searchMode\":\"12,34\"}]"), new Host.Results(activity));
        Host.seen(centered("12"), centered("34"), centered("56"));
        assertEquals(List.of("12", "34"), codes());
    }

    @Test
    public void onlyCenteredMovesToAnotherCodeOnItsSixthWin() throws Exception {
        // currentCenterCode is static and survives from earlier tests, so it is reset by
        // reflection before onlyCentered is tried.
        ReflectionHelpers.setStaticField(ddTags.class, "currentCenterCode", null);
        plugin.execute("setOptions", new JSONArray("[{\"onlyCentered\":true}]"), new Host.Results(activity));
        // Both tags sit at the center, and only 12, the first, is sent.
        Host.seen(centered("12"), centered("34"));
        assertEquals(List.of("12"), codes());
        // Five frames with 34 alone each send an empty list; on the sixth, 34 replaces 12.
        for (int i = 1; i <= 5; i++) {
            Host.seen(centered("34"));
            assertEquals(List.of(), codes());
        }
        Host.seen(centered("34"));
        assertEquals(List.of("34"), codes());
    }

    @Test
    public void onlyCenteredWithASearchReportsNoTagWhenTheCenteredOneIsNotSought() throws Exception {
        ReflectionHelpers.setStaticField(ddTags.class, "currentCenterCode", null);
        plugin.execute("setOptions", new JSONArray("[{\"onlyCentered\":true,\"searchMode\":\"12\"}]"), new Host.Results(activity));
        // 34 is centered but not sought, so an empty list goes out instead of another tag.
        Host.seen(centered("34"));
        assertEquals(List.of(), codes());
        Host.seen(centered("12"));
        assertEquals(List.of("12"), codes());
        Host.seen(centered("34"), centered("12"));
        assertEquals(List.of(), codes());
    }

    @Test
    public void soundAndHapticGreetANewCodeOnce() throws Exception {
        // Resets the audio as in the control tests, giving every source a 50 ms length so a beep
        // can finish.
        AudioManager.onDestroy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(50, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Sound enabled by setOptions creates the beep player, which is therefore players.get(0).
        plugin.execute("setOptions", new JSONArray("[{\"withSound\":true,\"haptic\":true}]"), new Host.Results(activity));
        MediaPlayer beep = players.get(0);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        Host.seen(centered("12"));
        // A new code vibrates for 25 ms and starts the beep, which is awaited because it may start
        // after seen returns.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
        awaitPlaying(beep, true);

        // The beep is paused and the looper advanced 100 ms so that the vibration ends before 12
        // is seen again.
        beep.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Code 12, already greeted, gets neither a vibration nor a new beep.
        Host.seen(centered("12"));
        assertFalse(shadowOf(vibrator).isVibrating());
        Thread.sleep(200);
        assertFalse(beep.isPlaying());

        // Adding 34, a code not yet greeted, brings back both the vibration and the beep.
        Host.seen(centered("12"), centered("34"));
        assertTrue(shadowOf(vibrator).isVibrating());
        awaitPlaying(beep, true);
    }

    /**
     * Polls every 20 ms, for about a second at most, and then asserts whatever state the player
     * has reached.
     */
    private static void awaitPlaying(MediaPlayer player, boolean playing) throws InterruptedException {
        for (int i = 0; i < 50 && player.isPlaying() != playing; i++) {
            Thread.sleep(20);
        }
        assertEquals(playing, player.isPlaying());
    }
}
