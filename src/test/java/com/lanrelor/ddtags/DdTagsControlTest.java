/*
 * Exercises the ddTags plugin's control actions on a Robolectric MainActivity: camera permission
 * and start, stop, zoom, flash, screen reader detection, the settings screen, library figures,
 * battery mode and the activity lifecycle. Each test starts a fresh app through Host, opens the
 * page callback with subscribeCallback and listens on the EventManager for SCAN_STATUS_CHANGED, so
 * status changes collect in a blocking queue that tests poll with timeouts. Frames are simulated
 * by Host.seen, which dispatches TAGS_VIEWED. After each test, settleCamera drains the camera
 * thread.
 */
package com.lanrelor.ddtags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;
import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera;
import com.lanrelor.navilenssdk.views.CameraView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DdTagsControlTest {

    /**
     * Statuses are compared by ordinal because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private MainActivity activity;
    private ddTags plugin;
    private CameraView view;
    /**
     * Filled by the SCAN_STATUS_CHANGED listener on whichever thread dispatches the event, so
     * tests wait on it with poll timeouts instead of reading it at once.
     */
    private final BlockingQueue<Object> status = new LinkedBlockingQueue<>();

    @Before
    public void startApp() throws Exception {
        activity = Host.start();
        plugin = Host.plugin(activity, "ddTags");
        view = Host.cameraView(activity);
        // subscribeCallback runs before the listener is added and before any action, so the plugin
        // has a page callback by the time statuses or tags arrive.
        plugin.execute("subscribeCallback", new JSONArray(), new Host.Results(activity));
        EventManager.Companion.getInstance().subscribe(NaviLensCamera.SCAN_STATUS_CHANGED, (e, data) -> status.add(data));
    }

    @After
    public void settle() throws InterruptedException {
        // Runs after every test so that nothing posted to the camera thread outlives the camera
        // Robolectric gave that test.
        Host.settleCamera();
    }

    /**
     * Every action used here must be known to the plugin, so a false return from execute fails the
     * test at once; the results are read afterwards.
     */
    private Host.Results run(String action, String args) throws Exception {
        Host.Results results = new Host.Results(activity);
        assertTrue(plugin.execute(action, new JSONArray(args), results));
        return results;
    }

    /** Starts the scan with the permissions already granted. */
    private void started() throws Exception {
        // With CAMERA already granted, start asks nothing. Its answer comes from another thread,
        // hence await(1), and the first status it sends must be STATUS_STARTING.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(OK, run("start", "[{}]").await(1).getStatus());
        assertEquals(NaviLensCamera.STATUS_STARTING, status.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms, for about 2 seconds at most, until the last request is a different object
     * from previous; passing null waits for the first request.
     */
    private ShadowActivity.PermissionsRequest awaitPermissionRequest(Object previous) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission() == previous; i++) {
            Thread.sleep(20);
        }
        // ddTags keeps the callback just after asking, as a person answers later.
        Thread.sleep(100);
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers the request as Android does, which also ends the request in progress. */
    private void answer(ShadowActivity.PermissionsRequest request, int... grants) {
        // The two extras are parallel arrays, so grants[i] answers requestedPermissions[i], in the
        // order the plugin asked.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // dispatchRequestPermissionsResult is not public, so it is reached by reflection; calling
        // it hands the answer to the activity the way a real permission dialog would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void startAsksForTheCameraAndOpensItOnceGranted() throws Exception {
        // Nothing is granted yet, so start must ask for permissions rather than open the camera.
        Host.Results denied = run("start", "[{}]");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest(null);
        // Camera and fine location are asked for together and in this order, which the grant codes
        // passed to answer follow.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // Camera is denied and location granted: the camera denial alone makes start fail with
        // error code -1001.
        answer(request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(ERROR, denied.last().getStatus());
        assertEquals(-1001, new JSONObject(denied.last().getMessage()).getInt("code"));

        Host.Results granted = run("start", "[{}]");
        // Passing the first request makes the wait skip it and return only the new one.
        ShadowActivity.PermissionsRequest again = awaitPermissionRequest(request);
        // The grants are also set on the application, so later permission checks made by the
        // plugin see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(again.requestedPermissions);
        answer(again, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(OK, granted.last().getStatus());
        assertEquals(NaviLensCamera.STATUS_STARTING, status.poll(5, TimeUnit.SECONDS));
        // The camera opens asynchronously, so the test polls the view's private cameraDevice field
        // for about 2 seconds; "0" is the id Host.start gave the back camera.
        CameraDevice camera = null;
        for (int i = 0; i < 100 && camera == null; i++) {
            Thread.sleep(20);
            camera = ReflectionHelpers.getField(view, "cameraDevice");
        }
        assertEquals("0", camera.getId());
    }

    @Test
    public void stopEndsTheCaptureAndWaitsForATagWhileStarting() throws Exception {
        started();
        // While the scan is still starting, stop is held back: after 200 ms, neither a result nor
        // a status has been sent.
        Host.Results early = run("stop", "[]");
        Thread.sleep(200);
        assertTrue(early.sent.isEmpty());
        assertTrue(status.isEmpty());
        // A frame, even one with no tags, releases the held stop, which then reports
        // STATUS_STOPPED and answers OK.
        Host.seen();
        assertEquals(NaviLensCamera.STATUS_STOPPED, status.poll(5, TimeUnit.SECONDS));
        assertEquals(OK, early.await(1).getStatus());

        started();
        // A frame has arrived before stop this time, so stop answers without waiting.
        Host.seen();
        assertEquals(OK, run("stop", "[]").await(1).getStatus());
        assertEquals(NaviLensCamera.STATUS_STOPPED, status.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void zoomAndFlashReachTheCameraView() throws Exception {
        // setZoom takes a number argument; 50 reaches the view as a zoom of 1.5.
        assertEquals(OK, run("setZoom", "[50]").last().getStatus());
        assertEquals(1.5f, view.getZoom(), 0.0001f);

        // With no FEATURE_CAMERA_FLASH reported, setFlash fails with an error message and the
        // view's flash stays off.
        Host.Results noFlash = run("setFlash", "[true]");
        assertEquals(ERROR, noFlash.last().getStatus());
        assertEquals("Flash not available", noFlash.last().getStrMessage());
        assertFalse(view.getFlash());

        // Once the flash feature and the CAMERA permission are in place, setFlash succeeds and
        // turns the view's flash on and then off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(OK, run("setFlash", "[true]").last().getStatus());
        assertTrue(view.getFlash());
        assertEquals(OK, run("setFlash", "[false]").last().getStatus());
        assertFalse(view.getFlash());
    }

    @Test
    public void screenReaderNeedsAccessibilityAndTouchExploration() throws Exception {
        // isScreenReaderEnabled says "true" with accessibility and touch exploration both on;
        // turning off touch exploration alone makes it "false".
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        assertEquals("true", run("isScreenReaderEnabled", "[]").last().getMessage());
        shadowOf(accessibility).setTouchExplorationEnabled(false);
        assertEquals("false", run("isScreenReaderEnabled", "[]").last().getMessage());
    }

    @Test
    public void permissionScreenShowsTheAppDetails() throws Exception {
        // The app's details settings screen is opened with this package as a package: URI.
        assertEquals(OK, run("showPermissionScreen", "[]").last().getStatus());
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
        assertEquals("package:com.lanrelor.navilensgo", shown.getDataString());
    }

    @Test
    public void libraryAndScanFiguresAnswerThroughTheBridge() throws Exception {
        // getVersion answers with a string message, while the version number and FPS come back as
        // numbers whose text here is "0".
        assertEquals("stand-in", run("getVersion", "[]").last().getStrMessage());
        assertEquals("0", run("getVersionNumber", "[]").last().getMessage());
        assertEquals("0", run("getFPS", "[]").last().getMessage());
        // The scan resolution is sent as a JSON object whose width and height must match the
        // view's own value and be positive.
        JSONObject resolution = new JSONObject(run("getScanResolution", "[]").last().getMessage());
        assertEquals(view.getScanResolution().getWidth(), resolution.getInt("width"));
        assertEquals(view.getScanResolution().getHeight(), resolution.getInt("height"));
        assertTrue(resolution.getInt("width") > 0);
        // These three setters are checked only for an OK answer.
        assertEquals(OK, run("shouldRemoveDuplicateCodes", "[false]").last().getStatus());
        assertEquals(OK, run("setTrackingTime", "[500]").last().getStatus());
        assertEquals(OK, run("clearTrackedTags", "[]").last().getStatus());
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED that carries only EXTRA_LEVEL, then idles the main
     * looper so the plugin's receiver runs before the test reads the frame rate.
     */
    private void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryModeSetsTheCameraFrameRate() throws Exception {
        // "saving" caps the camera at 10 fps and "performance" caps it at 30.
        run("setBatteryMode", "[\"saving\"]");
        assertEquals(10, view.getMaxFps$navilensgo());
        run("setBatteryMode", "[\"performance\"]");
        assertEquals(30, view.getMaxFps$navilensgo());

        // In "auto" mode the battery level decides: a level of 15 gives 10 fps and a level of 80
        // gives 30.
        assertEquals(OK, run("setBatteryMode", "[\"auto\"]").last().getStatus());
        battery(15);
        assertEquals(10, view.getMaxFps$navilensgo());
        battery(80);
        assertEquals(30, view.getMaxFps$navilensgo());

        // An unknown mode is rejected, and auto mode stays in force: a level of 15 again drops the
        // rate to 10.
        Host.Results wrong = run("setBatteryMode", "[\"turbo\"]");
        assertEquals(ERROR, wrong.last().getStatus());
        assertEquals("Invalid battery mode", wrong.last().getStrMessage());
        battery(15);
        assertEquals(10, view.getMaxFps$navilensgo());
    }

    @Test
    public void resumeAndDestroyStopTheScanAndDestroyReleasesTheAudio() throws Exception {
        started();
        Host.seen();
        // Pausing sends no status within 200 ms; it is resume that stops the scan and reports
        // STATUS_STOPPED.
        Host.controller.pause();
        assertNull(status.poll(200, TimeUnit.MILLISECONDS));
        Host.controller.resume();
        assertEquals(NaviLensCamera.STATUS_STOPPED, status.poll(5, TimeUnit.SECONDS));

        // Clears the audio state so that a new player is created and caught by the create
        // listener, with every source given a 50 ms length.
        AudioManager.onDestroy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Turning on withSound creates the plugin's player here, so it becomes players.get(0).
        run("setOptions", "[{\"withSound\":true}]");
        started();
        Host.seen();
        // Pausing, stopping and destroying in one chain must stop the scan and take the player to
        // its END state.
        Host.controller.pause().stop().destroy();
        assertEquals(NaviLensCamera.STATUS_STOPPED, status.poll(5, TimeUnit.SECONDS));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
