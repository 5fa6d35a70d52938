package com.lanrelor.navilensgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import android.os.Looper;
import android.view.ViewGroup;

import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.helpers.types.Point;
import com.lanrelor.navilenssdk.helpers.types.Tag;
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera;
import com.lanrelor.navilenssdk.views.CameraView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as the phone would, and records what a plugin sends to its CallbackContext. */
public final class Host {

    /** The controller of the activity that start() made last, to pause, resume or destroy it. */
    public static ActivityController<MainActivity> controller;

    private Host() {
    }

    /** A back camera with a 1280x720 YUV stream, then MainActivity created, started and resumed. */
    public static MainActivity start() {
        try {
            Field shared = EventManager.class.getDeclaredField("sharedManager");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lays the views out.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Waits until the camera thread has run what a test posted to it, such as opening the camera,
     * so that it doesn't run once Robolectric has taken the test's camera away.
     */
    public static void settleCamera() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            NaviLensCamera.Companion.getCameraDeviceHandler$navilensgo().post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /** The CameraView that ddTags put beside the web view. */
    public static CameraView cameraView(MainActivity activity) {
        ViewGroup parent = (ViewGroup) webView(activity).getView().getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof CameraView) {
                return (CameraView) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no CameraView beside the web view");
    }

    /** A tag as the scanner reports it, with its four corners given as x, y pairs in scan pixels. */
    public static Tag tag(String code, int centerDistance, float... corners) {
        ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i + 1 < corners.length; i += 2) {
            points.add(new Point(corners[i], corners[i + 1], 0, 0, 0));
        }
        return new Tag(points, null, new Point(0, 0, 0, 0, 0), centerDistance, 0.5f, 0.5f, code, 0,
                1000L, 0.75f, 0, 0, null, null, true);
    }

    /** Dispatches the tags as FrameAvailableListener does after a frame. */
    public static void seen(Tag... tags) {
        EventManager.Companion.getInstance().dispatch(NaviLensCamera.TAGS_VIEWED, new ArrayList<>(Arrays.asList(tags)));
    }

    public static CordovaWebView webView(MainActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T plugin(MainActivity activity, String service) {
        return (T) webView(activity).getPluginManager().getPlugin(service);
    }

    /** A CallbackContext that keeps every result it is sent. */
    public static final class Results extends CallbackContext {
        public final List<PluginResult> sent = new ArrayList<>();

        public Results(MainActivity activity) {
            super("test", webView(activity));
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            sent.add(result);
            notifyAll();
        }

        public PluginResult last() {
            return sent.get(sent.size() - 1);
        }

        /** Waits for a result sent from another thread. */
        public synchronized PluginResult await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (sent.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
            return sent.get(count - 1);
        }
    }
}
