package com.lanrelor.navilensgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.lanrelor.navilenssdk.helpers.EventManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the phone would, and records what a plugin sends to its CallbackContext. */
public final class Host {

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
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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
