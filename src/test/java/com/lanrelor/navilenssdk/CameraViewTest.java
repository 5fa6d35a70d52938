/*
 * Robolectric tests that drive the camera view, the frame listener and the debug tag overlay
 * through a started host activity. Results are observed as events from the shared EventManager
 * singleton, which listen() collects into queues that each test polls with a five-second limit.
 * FramePlanes gives ImageReader images real plane buffers so that a posted frame can reach
 * FrameAvailableListener, and settle() runs Host.settleCamera() after every test.
 */
package com.lanrelor.navilenssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;
import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera;
import com.lanrelor.navilenssdk.listeners.FrameAvailableListener;
import com.lanrelor.navilenssdk.listeners.NaviLensSensorListener;
import com.lanrelor.navilenssdk.views.CameraView;
import com.lanrelor.navilenssdk.views.DebugTagView;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraViewTest.FramePlanes.class)
public class CameraViewTest {

    /** Gives Robolectric's ImageReader images the three YUV planes that a camera frame has. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class FramePlanes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real SurfaceImage, passed as the enclosing instance that each SurfacePlane
         * constructor needs because SurfacePlane is an inner class.
         */
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ClassNotFoundException {
            // Builds one luma plane at full width and height and two chroma planes at half width
            // and half height, each with a pixel stride of 1. For the 64x48 reader used below,
            // that gives 64*48 = 3072 bytes for plane 0 and 32*24 = 768 bytes each for planes 1
            // and 2.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            int width = getWidth();
            int[] rowStrides = {width, width / 2, width / 2};
            Object planes = Array.newInstance(plane, 3);
            for (int i = 0; i < 3; i++) {
                int size = rowStrides[i] * (i == 0 ? getHeight() : getHeight() / 2);
                Array.set(planes, i, ReflectionHelpers.callConstructor(plane,
                        ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStrides[i]),
                        ClassParameter.from(int.class, 1), ClassParameter.from(ByteBuffer.class, ByteBuffer.allocate(size))));
            }
            return planes;
        }
    }

    @After
    public void settle() throws InterruptedException {
        Host.settleCamera();
    }

    /**
     * Each call registers a new subscriber and returns a queue of the payloads dispatched for that
     * event, in dispatch order.
     */
    private static BlockingQueue<Object> listen(String event) {
        BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
        EventManager.Companion.getInstance().subscribe(event, (e, data) -> seen.add(data));
        return seen;
    }

    @Test
    public void captureReachesARepeatingRequestAndStops() throws Exception {
        MainActivity activity = Host.start();
        CameraView view = new CameraView(activity);
        BlockingQueue<Object> status = listen(NaviLensCamera.SCAN_STATUS_CHANGED);
        view.startCapture();
        // poll returns null after five seconds, so a missing or reordered status fails here rather
        // than hanging; the statuses must arrive as starting, then scanning, then stopped.
        assertEquals(NaviLensCamera.STATUS_STARTING, status.poll(5, TimeUnit.SECONDS));
        assertEquals(NaviLensCamera.STATUS_SCANNING, status.poll(5, TimeUnit.SECONDS));
        view.stopCapture();
        assertEquals(NaviLensCamera.STATUS_STOPPED, status.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theBatteryProviderLetsGoOfAViewThatIsDropped() throws Exception {
        // Keeps only a weak reference to the view. If anything the view registers still held it
        // strongly, the reference would never clear.
        WeakReference<CameraView> dropped = new WeakReference<>(new CameraView(Host.start()));
        // Up to 50 rounds of collection, finalization and a 20 ms sleep, about one second in all,
        // stopping as soon as the view is gone.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(20);
        }
        assertNull(dropped.get());
    }

    @Test
    public void frameReachesTheBridgeAndDispatchesTags() throws Exception {
        MainActivity activity = Host.start();
        // The page subscribes to ddTags before any frame arrives.
        Host.<CordovaPlugin>plugin(activity, "ddTags").execute("subscribeCallback", new JSONArray(), new Host.Results(activity));
        BlockingQueue<Object> tags = listen(NaviLensCamera.TAGS_VIEWED);
        // The listener runs on the camera background handler, just as it would during a real
        // capture.
        FrameAvailableListener listener = new FrameAvailableListener(new NaviLensSensorListener(activity));
        listener.setImageFormat(ImageFormat.YUV_420_888);
        ImageReader reader = ImageReader.newInstance(64, 48, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(listener, NaviLensCamera.Companion.getBackgroundHandler$navilensgo());
        Surface surface = reader.getSurface();
        // Locking and posting an empty canvas queues one frame in the reader, which fires
        // onImageAvailable on the listener.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        Object found = tags.poll(5, TimeUnit.SECONDS);
        // A blank frame carries no codes, so the tags event arrives with an empty list. Counting
        // that single frame must lift the FPS to at least 1.
        assertEquals(0, ((List<?>) found).size());
        assertTrue(NaviLensCamera.Companion.getFPS() >= 1);
    }

    @Test
    public void debugDrawsOneTagViewPerCode() throws Exception {
        MainActivity activity = Host.start();
        Host.<CordovaPlugin>plugin(activity, "ddTags").execute("subscribeCallback", new JSONArray(), new Host.Results(activity));
        CameraView view = Host.cameraView(activity);
        view.setDebug(true);
        // Three tags, two of which share the code "12", so one view per distinct code leaves two
        // children.
        Host.seen(Host.tag("12", 0, 1, 1, 1, 9, 9, 9, 9, 1), Host.tag("34", 5, 20, 20, 20, 29, 29, 29, 29, 20),
                Host.tag("12", 9, 2, 2, 2, 8, 8, 8, 8, 2));
        // Runs the main-thread work queued by the dispatch, so the overlay is built before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = view.findViewById(R.id.tags_container);
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof DebugTagView);
        assertTrue(container.getChildAt(1) instanceof DebugTagView);
        view.setDebug(false);
        // Turning debug off empties the container at once, without another looper idle.
        assertEquals(0, container.getChildCount());
    }
}
