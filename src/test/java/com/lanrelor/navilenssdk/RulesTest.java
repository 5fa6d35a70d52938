/*
 * Unit checks of the rules that the scanning code rests on: how a tag's normalized position maps
 * to a ninth of the frame, how a point follows display rotation, which camera size is picked for
 * scanning, the preview scale factor, the 0 to 100 luminosity scale, and EventManager's delivery
 * rules. Each test builds its inputs directly, using an activity or a shadowed CameraManager only
 * where the code under test reads one.
 */
package com.lanrelor.navilenssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;

import com.lanrelor.navilenssdk.enums.TagPosition;
import com.lanrelor.navilenssdk.helpers.CameraHelper;
import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.helpers.LuminosityHelper;
import com.lanrelor.navilenssdk.helpers.types.Point;
import com.lanrelor.navilenssdk.helpers.types.Tag;
import com.lanrelor.navilenssdk.interfaces.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a Tag in which only left and top vary and every other argument is zero, null or
     * fixed, then returns its screen region.
     */
    private static TagPosition position(float left, float top) {
        return new Tag(new ArrayList<>(), null, new Point(0, 0, 0, 0, 0), 0, left, top, "1", 0, 0L, 0, 0, 0,
                null, null, true).getScreenPosition();
    }

    @Test
    public void tagPositionSplitsTheFrameInThirds() {
        assertEquals(TagPosition.TOP_RIGHT, position(0.7f, 0.2f));
        assertEquals(TagPosition.MIDDLE_LEFT, position(0.1f, 0.5f));
        assertEquals(TagPosition.BOTTOM_CENTER, position(0.5f, 0.9f));
        // The value 0.33 falls in the middle row and 0.66 in the centre column, so the top row
        // ends below 0.33 and the right column starts above 0.66.
        assertEquals(TagPosition.MIDDLE_CENTER, position(0.66f, 0.33f));
        // A value exactly at the frame edge, such as top 0 or left 1, counts as outside the
        // camera.
        assertEquals(TagPosition.OUT_OF_CAMERA, position(0.5f, 0f));
        assertEquals(TagPosition.OUT_OF_CAMERA, position(1f, 0.5f));
    }

    @Test
    public void pointsFollowTheDisplayRotation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Point point = new Point(10, 20, 1, 2, 3);
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Expected screen coordinates of the same point for rotations 0, 90, 180 and 270, in that
        // order.
        float[][] expected = {{155, 17}, {15, 37}, {35, 77}, {175, 57}};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            Point screen = point.getCoordinatesForScreen(activity, 2f, 100, 50, 5, 3);
            assertEquals(new Point(expected[i][0], expected[i][1], 0, 0, 0), screen);
        }
    }

    /**
     * Registers a camera whose only YUV_420_888 output sizes are the ones given, then asks
     * CameraHelper for its scan size.
     */
    private static Size scanSize(Size... sizes) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        ((ShadowCameraCharacteristics) Shadow.extract(chars)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The camera id is the number of sizes, so the three calls below register cameras "4", "1"
        // and "2" and do not collide within one test.
        String id = String.valueOf(sizes.length);
        shadowOf(manager).addCamera(id, chars);
        return CameraHelper.INSTANCE.getScanSize(manager, new Pair<>(id, null));
    }

    @Test
    public void scanSizeIsTheAllowedSizeClosestToTheScreen() {
        // The screen here is 320x470, about 1.47: 4:3 is closer than 16:9.
        assertEquals(new Size(1280, 960), scanSize(new Size(640, 480), new Size(1920, 1080), new Size(1280, 720),
                new Size(1280, 960)));
        // With a single allowed size on offer, that size is returned.
        assertEquals(new Size(1280, 720), scanSize(new Size(1280, 720)));
        // Neither 640x480 nor 1920x1080 is accepted, so null comes back when nothing allowed is
        // offered.
        assertNull(scanSize(new Size(640, 480), new Size(1920, 1080)));
    }

    @Test
    public void scaleProportionMatchesTheSideThatLimits() {
        // In both cases the expected factor is the second argument divided by the fourth: 720/1080
        // ≈ 0.667 and 2340/1280 ≈ 1.828.
        assertEquals(720f / 1080, CameraHelper.INSTANCE.getCameraScaleProportion(1280, 720, 2340f, 1080f), 1e-4);
        assertEquals(2340f / 1280, CameraHelper.INSTANCE.getCameraScaleProportion(1080, 2340, 720f, 1280f), 1e-4);
    }

    @Test
    public void luminosityScalesToAHundred() {
        byte[] white = new byte[64];
        Arrays.fill(white, (byte) 255);
        byte[] grey = new byte[64];
        Arrays.fill(grey, (byte) 128);
        // Byte values are read as unsigned and scaled to 0..100. 255 gives 100; 128 gives
        // 128*100/255 ≈ 50.2, which is reported as 50; all zeros give 0.
        assertEquals(100, LuminosityHelper.INSTANCE.getYUVFrameLuminosity(white));
        assertEquals(50, LuminosityHelper.INSTANCE.getYUVFrameLuminosity(grey));
        assertEquals(0, LuminosityHelper.INSTANCE.getYUVFrameLuminosity(new byte[64]));
        assertEquals(100, LuminosityHelper.INSTANCE.getRGBAFrameLuminosity(white));
    }

    @Test
    public void eventsReachEachSubscriberOnceUntilItLeaves() {
        EventManager events = new EventManager();
        List<Object> got = new ArrayList<>();
        EventSubscriber subscriber = (event, data) -> got.add(data);
        events.subscribe("a", subscriber);
        // Subscribing the same subscriber twice still gives one delivery per dispatch. An event
        // with no subscribers reaches no one, and after unsubscribing nothing arrives, so only the
        // payload 1 is recorded.
        events.subscribe("a", subscriber);
        events.dispatch("a", 1);
        events.dispatch("b", 2);
        events.unsubscribe("a", subscriber);
        events.dispatch("a", 3);
        assertEquals(List.of(1), got);
    }
}
