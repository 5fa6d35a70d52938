package com.lanrelor.ddtags;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import com.lanrelor.navilensgo.R;
import com.lanrelor.navilenssdk.helpers.EventManager;
import com.lanrelor.navilenssdk.helpers.types.Point;
import com.lanrelor.navilenssdk.helpers.types.Tag;
import com.lanrelor.navilenssdk.interfaces.EventSubscriber;
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera;
import com.lanrelor.navilenssdk.providers.BatteryProvider;
import com.lanrelor.navilenssdk.views.CameraView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ddTags implements the Cordova Plugin to NaviLens
 */
public class ddTags extends CordovaPlugin {
    private static final String TAG = "ddTagsPlugin";
    /**
     * Value of the "wakeLock" option as last received.
     */
    private static boolean isWakeLock;
    /**
     * Establish how many tries we need to know that a tag has disappeared to mark it to be used
     * for centerMode
     */
    private static final int TRIES_TO_CHANGE = 5;

    /**
     * Variable in use for center mode, to track next code.
     */
    private static String nextCenterCode = null;
    /**
     * Variable in use for center mode. Determine current order we have a new tag in center
     */
    private static String currentCenterCode = null;
    /** Variable in use for center mode. Count number of tries we have a new code */
    private static int nextCenterTries = 0;

    private static boolean withSound;
    private static boolean withVibration;
    private static boolean centerMode;

    protected static int LAST_ORIENTATION;
    /**
     * VIEW_WIDTH and VIEW_HEIGHT are in dp, are set by the layout listener, and are 0 until the
     * first layout.
     */
    private static int VIEW_WIDTH;
    private static int VIEW_HEIGHT;
    private boolean areViewsOrdered = false;
    private static final int FLASH_ON_CODE = 2;
    private static final int FLASH_OFF_CODE = 3;


    private static final int ERROR_PERMISSION_DENIED = -1001;
    private static final int ERROR_SCAN_STOPPED = -1002;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String CAMERA = Manifest.permission.CAMERA;

    private CallbackContext permissionCb = null;
    private CallbackContext subscribeCallback = null;
    /** The stop call deferred by stopAfterStart, answered once stopScan runs. */
    private CallbackContext stopCallback = null;

    private CameraView tagView = null;

    /**
     * true from launchScan until the first tag event or stopScan.
     */
    private boolean isStarting = false;
    private boolean stopAfterStart = false;
    private static String searchMode;


    /**
     * Inits scanner, library license, sets background (if unformed,usefull to check if library is
     * loaded)
     */
    @Override
    protected void pluginInitialize() {
        // The view is inserted before the webview is made transparent.
        insertView();
        setTransparent();
        // The TaskDescription(String, int) constructor needs API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cordova.getActivity().setTaskDescription(new ActivityManager.TaskDescription(null, R.drawable.def_icon));
        }
    }

    /**
     * Receives the NaviLensCamera.TAGS_VIEWED events subscribed in insertView; each payload is cast
     * to List<Tag>. Every event is answered through subscribeCallback, which must already be set
     * by the "subscribeCallback" action.
     */
    private final EventSubscriber tagsReceiver = new EventSubscriber() {
        @Override
        public void onEventReceived(String s, Object o) {
            // The first event marks the start as finished; stop() and setZoom() wait for this.
            isStarting = false;
            // A stop requested while starting is carried out here, and no result is sent for this
            // event.
            if (stopAfterStart) {
                stopScan();
                return;
            }
            List<Tag> tags = (List<Tag>) o;
            JSONObject toReturn = new JSONObject();
            JSONArray jTags = new JSONArray();
            // Tags keep the screen on when the wakeLock option is set. An empty list clears
            // keep-screen-on, but JavaScript still receives {"tags": []}.
            if (!tags.isEmpty()) {
                if (isWakeLock) {
                    setScreenOn();
                }
                JSONObject nextOrderCode = null;
                JSONObject currentCenter = null;
                Set<String> currentCodes = new HashSet<>();
                // Only the first tag of the received list is kept, and the list itself is modified
                // in place. The centerDistance ranking below therefore sees a single tag.
                if (centerMode) {
                    Tag cTag = tags.get(0);
                    tags.clear();
                    tags.add(cTag);
                }
                for (Tag tag : tags) {
                    // searchMode lists the codes to keep, separated by commas. For example, "12,34"
                    // keeps codes "12" and "34" only. A null or empty searchMode disables the filter.
                    if (searchMode != null && !searchMode.isEmpty() && !Arrays.asList(searchMode.split(",")).contains(tag.getCode())){
                        Log.d(TAG, "Estamos saltando en search mode con cadena: |" + searchMode + "|");
                        continue;
                    }
                    JSONObject jTag = parseTag(tag);
                    try {
                        // Keeps the JSON of the currently locked code so it can be reported while
                        // a different candidate is being counted.
                        if (jTag.getString("code").equals( currentCenterCode )) {
                            currentCenter = jTag;
                        }
                        if (centerMode) {
                            // The tag with the smallest centerDistance is the candidate.
                            if (nextOrderCode == null || nextOrderCode.getDouble("centerDistance") > jTag.getDouble("centerDistance")) {
                                nextOrderCode = jTag;
                            }
                        } else {
                            currentCodes.add(jTag.getString("code"));
                            jTags.put(jTag);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Center mode holds on to the locked tag until another tag wins the ranking in
                // more than TRIES_TO_CHANGE events. With the value 5, the switch happens on the
                // sixth such event. The count is not reset when the competing code itself changes.
                // It is reset only when the locked code wins again.
                if (centerMode) {
                    if (nextOrderCode == null) {
                        // The search filter dropped the kept tag, so no tag is reported.
                    } else if (currentCenterCode != null && !nextOrderCode.optString("code", "").equals( currentCenterCode )) {
                        nextCenterCode = nextOrderCode.optString("code", null);
                        nextCenterTries++;
                        // The test is strictly greater than, so the count must reach
                        // TRIES_TO_CHANGE + 1 before the center code changes.
                        if (nextCenterTries > TRIES_TO_CHANGE) {
                            jTags.put(nextOrderCode);
                            currentCenterCode = nextCenterCode;
                            nextCenterCode = null;
                            nextCenterTries = 0;
                            if (withSound) {
                                AudioManager.playBeep();
                            }
                            if (withVibration) {
                                AudioManager.vibrate(cordova.getActivity());
                            }
                        } else {
                            // While a change is pending, the JSON of the locked code found in this
                            // event is reported instead of the new candidate, and nothing when the
                            // locked code is not in this event.
                            if (currentCenter != null) {
                                jTags.put(currentCenter);
                            }
                        }
                    } else {
                        // The best tag is the locked one, or nothing is locked yet. It is reported
                        // and any pending change is dropped.
                        jTags.put(nextOrderCode);
                        nextCenterCode = null;
                        nextCenterTries = 0;
                        // Sound and vibration fire on the first lock. stopScan and setOptions
                        // leave currentCenterCode untouched, so a later scan resumes with the
                        // previous center.
                        if (currentCenterCode == null) {
                            if (withSound) {
                                AudioManager.playBeep();
                            }
                            if (withVibration) {
                                AudioManager.vibrate(cordova.getActivity());
                            }
                            currentCenterCode = nextOrderCode.optString("code", null);
                        }
                    }
                } else {
                    // Outside center mode, feedback gets every code that passed the filter in this
                    // event.
                    if (withSound || withVibration) {
                        AudioManager.manageTagSet(currentCodes, withSound, withVibration, cordova.getActivity());
                    }
                }
            } else {
                setScreenOff();
            }
            try {
                toReturn.put("tags", jTags);
                PluginResult pr = new PluginResult(PluginResult.Status.OK, toReturn);
                // Keeping the callback lets the same JavaScript callback receive every later
                // event.
                pr.setKeepCallback(true);
                subscribeCallback.sendPluginResult(pr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ddtags interface with Cordova Plugin
     *
     * @param action          Action has been called in the interface and must be executed.
     * @param args            Params of the called action
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if invocation is properly managed.
     * @throws JSONException Usually thrown through the PluginResult return
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns false only for an unknown action. setZoom returns its own value, and "start"
        // applies the options before launching.
        Log.d(TAG, "Execute action: " + action + "; " + callbackContext.getCallbackId());
        boolean response = true;
        switch (action) {
            case "stop":
                response = stop(callbackContext);
                break;
            case "setOptions":
                setOptions(args);
                callbackContext.success();
                break;
            case "setZoom":
                return setZoom(args, callbackContext);
            case "setFlash":
                if (args.getBoolean(0)) {
                    response = turnFlashOn(callbackContext);
                } else {
                    response = turnFlashOff(callbackContext);
                }
                break;
            case "subscribeCallback":
                response = subscribeCallback(callbackContext);
                break;
            case "start":
                setOptions(args);
                response = start(callbackContext);
                break;
            case "isScreenReaderEnabled":
                isScreenReaderEnabled(callbackContext);
                break;
            case "showPermissionScreen":
                response = showPermissionScreen(callbackContext);
                break;
            case "getVersion":
                getVersion(callbackContext);
                break;
            case "getVersionNumber":
                getVersionNumber(callbackContext);
                break;
            case "getFPS":
                getFPS(callbackContext);
                break;
            case "setBatteryMode":
                // The defaults are "auto", true and 1000 when an argument is missing.
                setBatteryMode(args.optString(0, "auto"), callbackContext);
                break;
            case "getScanResolution":
                getScanResolution(callbackContext);
                break;
            case "shouldRemoveDuplicateCodes":
                shouldRemoveDuplicateCodes(args.optBoolean(0, true), callbackContext);
                break;
            case "setTrackingTime":
                setTrackingTime(args.optInt(0, 1000), callbackContext);
                break;
            case "clearTrackedTags":
                clearTrackedTags(callbackContext);
                break;
            default:
                response = false;
                Log.w(TAG, "Invalid action: " + action);
                break;
        }
        return response;
    }

    /**
     * Returns the scan resolution of the camera
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void getScanResolution(CallbackContext callbackContext) {
        Size res = tagView.getScanResolution();
        PluginResult pr;
        JSONObject resJson = new JSONObject();
        try {
            resJson.put("width", res.getWidth());
            resJson.put("height", res.getHeight());
            pr = new PluginResult(PluginResult.Status.OK, resJson);
        } catch (JSONException e) {
            e.printStackTrace();
            pr = new PluginResult(PluginResult.Status.ERROR);
        }
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Sets whether duplicate codes are removed
     *
     * @param shouldRemove    Flag to decide if we should remove duplicate codes
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void shouldRemoveDuplicateCodes(boolean shouldRemove, CallbackContext callbackContext) {
        NaviLensCamera.Companion.shouldRemoveDuplicateCodes(shouldRemove);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Sets the time for tracking
     *
     * @param time            Value for the tracking time.
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void setTrackingTime(int time, CallbackContext callbackContext) {
        NaviLensCamera.Companion.setTrackingTime(time);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Clears the tracked tags
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void clearTrackedTags(CallbackContext callbackContext) {
        NaviLensCamera.Companion.clearTrackedTags();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Sets the battery mode
     *
     * @param batteryMode     Battery mode to be set ("auto", "performance" or "saving")
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void setBatteryMode(String batteryMode, CallbackContext callbackContext) {
        PluginResult pr;
        // An unknown mode answers ERROR and leaves the scan mode unchanged.
        switch (batteryMode) {
            case "auto":
                BatteryProvider.INSTANCE.setScanMode(3);
                pr = new PluginResult(PluginResult.Status.OK);
                break;
            case "performance":
                BatteryProvider.INSTANCE.setScanMode(1);
                pr = new PluginResult(PluginResult.Status.OK);
                break;
            case "saving":
                BatteryProvider.INSTANCE.setScanMode(2);
                pr = new PluginResult(PluginResult.Status.OK);
                break;
            default:
                pr = new PluginResult(PluginResult.Status.ERROR, "Invalid battery mode");
                break;
        }
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Returns the version of the Navilens library
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void getVersion(CallbackContext callbackContext) {
        PluginResult pr = new PluginResult(PluginResult.Status.OK, NaviLensCamera.Companion.getLibraryVersionName());
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Returns the version number of the Navilens library
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void getVersionNumber(CallbackContext callbackContext) {
        PluginResult pr = new PluginResult(PluginResult.Status.OK, NaviLensCamera.Companion.getLibraryVersionNumber());
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Returns the FPS of the camera
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void getFPS(CallbackContext callbackContext) {
        PluginResult pr = new PluginResult(PluginResult.Status.OK, tagView.getFPS());
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Returns if screen reader is enabled in OS
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void isScreenReaderEnabled(CallbackContext callbackContext) {
        AccessibilityManager service = (AccessibilityManager) cordova.getActivity().getApplicationContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        PluginResult plg;
        // A screen reader counts as on only when accessibility and touch exploration are both
        // enabled.
        if (service.isEnabled() && service.isTouchExplorationEnabled()) {
            plg = new PluginResult(PluginResult.Status.OK, true);
        } else {
            plg = new PluginResult(PluginResult.Status.OK, false );
        }
        callbackContext.sendPluginResult(plg);
    }

    /**
     * Sets different options for plugin scanning
     *
     * @param args Cambiamos opciones para el escannear
     */
    private void setOptions(JSONArray args) {
        try {
            Log.d(TAG, "setOptions: " + args.getJSONObject(0).toString(2));
            centerMode = args.getJSONObject(0).getBoolean("onlyCentered");
        } catch (JSONException e) {
            centerMode = false;
        }
        try {
            JSONObject params = args.getJSONObject(0);
            if (params.isNull("searchMode")) {
                searchMode = null;
            } else {
                searchMode = params.getString("searchMode");
            }
        } catch (JSONException e) {
            searchMode = null;
        }
        // Empty and null both mean no filter; storing null keeps a single case.
        if (searchMode != null && searchMode.isEmpty()) {
            searchMode = null;

        }
        try {
            withSound = args.getJSONObject(0).getBoolean("withSound");
            // Sound is initialized only when it is enabled.
            if (withSound){
                Log.d(TAG, "Scanning with sounds");
                AudioManager.initialize(cordova.getActivity().getApplicationContext());
            }
        } catch (JSONException e) {
            withSound = false;
        }
        try {
            withVibration = args.getJSONObject(0).getBoolean("haptic");
        } catch (JSONException e) {
            withVibration = false;
        }
        try {
            isWakeLock = args.getJSONObject(0).getBoolean("wakeLock");
        } catch (JSONException e) {
            setScreenOff();
        }
    }

    /**
     * Sets up wake screen
     */
    private void setScreenOn() {
        // Window flags are changed on the UI thread because the caller may be on another thread.
        cordova.getActivity().runOnUiThread(() -> {
            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /**
     * Sets down wake screen (Maybe activity sets up again automatic timeout?)
     */
    private void setScreenOff() {
        cordova.getActivity().runOnUiThread(() -> cordova.getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }


    /**
     * Starts an Activity that shows permission screen (manually start again App)
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private boolean showPermissionScreen(CallbackContext callbackContext) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
        cordova.getActivity().startActivity(i);
        callbackContext.success();
        return true;
    }

    /**
     * Set Zoom level for the camera
     *
     * @param args            Float type value expecting representing zoom level
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if zoom could be managed (not that it is successfull!.)
     */
    private boolean setZoom(JSONArray args, CallbackContext callbackContext) {
        // While a start is in progress, this retries every 100 ms until the first tag event clears
        // isStarting. The reply is sent only after the zoom is applied.
        if (isStarting) {
            Log.d(TAG, "setZoom while starting. Repeat at timeout");
            new Handler().postDelayed(() -> {
                setZoom(args, callbackContext);
            }, 100);
        } else {
            try {
                double zoomL = args.getDouble(0);
                // The JavaScript value is a percentage added to 1x. For example, 0 gives 1.0, 50
                // gives 1.5 and 100 gives 2.0.
                float zoomLevel = ((float) zoomL) / 100 + 1;
                Log.d(TAG, "setZoomLevel at " + zoomL + ", Normalized at: " + zoomLevel);
                tagView.setZoom(zoomLevel);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid zoom level"));
                return true;
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * A representation of image was changed with offsets. Return it must be recalculated depending
     * current screen
     *
     * @param tag Current tag we would like to represent
     * @return JSONArray structure with the equivalent pair x,y of points representing current tag
     */
    private JSONArray getPoints(Tag tag) {
        int orientation = getScreenOrientation();
        JSONArray jsPoints = new JSONArray();
        boolean zeroPoint = true;
        // Display metrics used to convert the view offsets to dp
        DisplayMetrics metrics = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
        // Offsets are converted from px to dp so they match VIEW_WIDTH and VIEW_HEIGHT. For
        // example, 90 px at density 3 gives 30 dp.
        int offsetHeightDp = (int) (tagView.getTopOffset() / metrics.density);
        int offsetWidthDp = (int) (tagView.getLeftOffset() / metrics.density);
        for (Point p : tag.getPrincipalPoints()) {
            try {
                // A point that fails is skipped, so the array can have fewer than four points. In
                // that case calculateDiameter throws and parseTag falls back.
                jsPoints.put(recalculatePoint(p, orientation, offsetWidthDp, offsetHeightDp, zeroPoint));
                zeroPoint = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsPoints;
    }

    /**
     * When working in different orientation, a point format must be updated to fit correctly in final
     * output canvas
     *
     * @param point        Point to be recalculated to match final output canvas
     * @param orientation  Screen orientation as an ActivityInfo constant (landscape is 0, portrait is 1)
     * @param offsetWidth  Numbers of pixels of the separation of the scanning canvas and the whole
     *                     available with (sides correspond to half of the number in pixels each)
     * @param offsetHeight Numbers of pixels of the separation of the scanning canvas and the whole
     *                     available height (sides correspond to half of the number in pixels each)
     * @param zeroPoint    First point, which correspond to top left corner.
     * @return A correct JSON respresentation of the points
     * @throws JSONException Usually thrown by the PluginResult return
     */
    private JSONObject recalculatePoint(Point point, int orientation, int offsetWidth, int offsetHeight, boolean zeroPoint) throws JSONException {
        // Maps a point from scan-resolution pixels to view dp. The scan covers the view plus one
        // offset on each side, so it scales to the view size plus twice the offset, then subtracts
        // one offset. For example, with width 1280, VIEW_WIDTH 360 and offsetWidth 20, x = 640
        // gives 640 * 400 / 1280 - 20 = 180, the view center.
        Size resolution = tagView.getScanResolution();
        JSONObject jPoint = new JSONObject();
        float x, y;
        x = point.getX();
        y = point.getY();
        float left, top;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            left = (x * (VIEW_WIDTH + offsetWidth * 2)) / resolution.getWidth() - offsetWidth;
            top = (y * (VIEW_HEIGHT + offsetHeight * 2)) / resolution.getHeight() - offsetHeight;
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            // Reverse landscape mirrors both image axes.
            left = ((resolution.getWidth() - x) * (VIEW_WIDTH + offsetWidth * 2)) / resolution.getWidth() - offsetWidth;
            top = ((resolution.getHeight() - y) * (VIEW_HEIGHT + offsetHeight * 2)) / resolution.getHeight() - offsetHeight;
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            left = (y * (VIEW_WIDTH + offsetWidth * 2)) / resolution.getWidth() - offsetWidth;
            top = ((resolution.getHeight() - x) * (VIEW_HEIGHT + offsetHeight * 2)) / resolution.getHeight() - offsetHeight;
        } else {
            // Portrait swaps the axes: left comes from the mirrored image y, and top comes from
            // the image x.
            left = ((resolution.getWidth() - y) * (VIEW_WIDTH + offsetWidth * 2)) / resolution.getWidth() - offsetWidth;
            top = (x * (VIEW_HEIGHT + offsetHeight * 2)) / resolution.getHeight() - offsetHeight;
        }
        jPoint.put("left", left);
        jPoint.put("top", top);
        return jPoint;
    }

    /**
     * Get the rotation of the screen in 4 directions
     *
     * @return const ints of Portrait or Landscape taken from ActivityInfo. Landscape if unknown
     */
    private int getScreenOrientation() {
        // Decides the natural orientation from rotation and size. A portrait-natural device has
        // height greater than width at 0 or 180 degrees. Tablets that are naturally landscape use
        // the second mapping. The result is also stored in LAST_ORIENTATION.
        int rotation = cordova.getActivity().getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // Natural orientation of the device is portrait
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " + "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        LAST_ORIENTATION = orientation;

        return orientation;
    }

    /**
     * Substitute tag information by JSON representation
     *
     * @param tag Information extracted by plugin engine as a single tag
     * @return JSON structure of a tag representation with its transformation to be easily readable in
     * Javascript
     */
    private JSONObject parseTag(Tag tag ){
        // When a JSON step fails, the result is a fallback with zeros and "exceptionTag": true. It
        // has no "points" or "colorIndexes", and "center" is the number 0. Its centerDistance of 0
        // makes it win the center-mode ranking. null is returned only if the fallback also fails.
        JSONObject newTag = new JSONObject();
        try {
            JSONArray points = getPoints(tag);
            JSONObject center = calculateCenter(points);
            newTag.put("angleX", tag.getAngleX());
            newTag.put("angleY", tag.getAngleY());
            newTag.put("center", center);
            newTag.put("code", tag.getCode());
            newTag.put("colorIndexes", new JSONArray(tag.getColorIndexes()));
            newTag.put("diameter", calculateDiameter(points));
            newTag.put("distance", tag.getDistance());
            newTag.put("points", points);
            newTag.put("timestamp", tag.getTimestamp());
            newTag.put("centerDistance", tag.getCenterDistance());
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                newTag.put("angleX", 0);
                newTag.put("angleY", 0);
                newTag.put("center", 0);
                newTag.put("code", tag.getCode());
                newTag.put("diameter", 0);
                newTag.put("distance", 0);
                newTag.put("timestamp", 0);
                newTag.put("centerDistance", 0);
                newTag.put("exceptionTag", true);
            } catch (JSONException ex) {
                Log.w(TAG, "Impossible to get tag");
                newTag = null;
            }
        }
        return newTag;
    }

    /**
     * Calculate the diameter of a formed square as the longest of its two diagonals
     *
     * @param points Points of a square in JSON format
     * @return A value of a length in according with the sensor machine width unit
     * @throws JSONException Usually thrown by the PluginResult return
     */
    private double calculateDiameter(JSONArray points) throws JSONException {
        // Needs at least four points in corner order, so that 0-2 and 1-3 are the diagonals; fewer
        // points throw JSONException. The result is in view dp. For example, a 30 dp square gives
        // about 42.4.
        JSONObject jPoint0 = points.getJSONObject(0);
        JSONObject jPoint1 = points.getJSONObject(1);
        JSONObject jPoint2 = points.getJSONObject(2);
        JSONObject jPoint3 = points.getJSONObject(3);
        double dist1 = Math.sqrt(Math.pow(jPoint0.getDouble("left") - jPoint2.getDouble("left"), 2) + Math.pow(jPoint0.getDouble("top") - jPoint2.getDouble("top"), 2));
        double dist2 = Math.sqrt(Math.pow(jPoint1.getDouble("left") - jPoint3.getDouble("left"), 2) + Math.pow(jPoint1.getDouble("top") - jPoint3.getDouble("top"), 2));
        return Math.max(dist1, dist2);
    }

    /**
     * Calculate the center point location of a list of point using their mean
     *
     * @param points Points of a square in JSON format
     * @return Pair x,y of the center point in sensor machine width unit
     * @throws JSONException Usually thrown by the PluginResult return
     */
    private JSONObject calculateCenter(JSONArray points) throws JSONException {
        // An empty array divides 0 by 0, and the resulting NaN is rejected by JSONObject.put with
        // a JSONException.
        JSONObject center = new JSONObject();
        float left = 0, top = 0;
        int length = points.length();
        for (int i = 0; i < length;  i++) {
            left += (float) points.getJSONObject(i).getDouble("left");
            top += (float) points.getJSONObject(i).getDouble("top");
        }
        left /= length;
        top /= length;
        center.put("left", left);
        center.put("top", top);
        return center;
    }

    /**
     * Enable flash. Necesario taken from Manifest
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if method is validated to go in
     */
    private boolean turnFlashOn(CallbackContext callbackContext) {
        // Without camera permission, the request is made and this method runs again from
        // onRequestPermissionResult. Only one pending callback is kept, so a second request
        // replaces the first.
        if (checkFlashFeature(callbackContext)) {
            if (cordova.hasPermission(CAMERA)) {
                tagView.setFlash(true);
                callbackContext.success();
            } else {
                cordova.requestPermission(this, FLASH_ON_CODE, CAMERA);
                permissionCb = callbackContext;
            }
        }
        return true;
    }

    /**
     * Disable flash.
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if method is validated to go in
     */
    private boolean turnFlashOff(CallbackContext callbackContext) {
        if (checkFlashFeature(callbackContext)) {
            if (cordova.hasPermission(CAMERA)) {
                tagView.setFlash(false);
                callbackContext.success();
            } else {
                cordova.requestPermission(this, FLASH_OFF_CODE, CAMERA);
                permissionCb = callbackContext;
            }
        }
        return true;
    }

    /**
     * Check if device has camera flash available
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if camera flash feature is available, false otherwise
     */
    private boolean checkFlashFeature(CallbackContext callbackContext) {
        // Replies ERROR itself when flash is missing, so callers must not reply again.
        boolean success = false;
        if (cordova.getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            success = true;
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Flash not available"));
        }
        return success;
    }


    /**
     * Save callback in case of repeated calls to Javascript. Keeps call even after sending information
     * to Javascript.
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if method is validated to go in
     */
    private boolean subscribeCallback(CallbackContext callbackContext) {
        // NO_RESULT with keepCallback keeps the JavaScript callback open without invoking it. A
        // later subscription replaces this one.
        subscribeCallback = callbackContext;
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        subscribeCallback.sendPluginResult(pr);
        return true;
    }

    /**
     * Start the scanning. To avoid freezing the application, we must stablish a new thread for it.
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if method is validated to go in
     */
    private boolean start(CallbackContext callbackContext) {
        // The scan launch runs on Cordova's thread pool, so execute returns immediately.
        cordova.getThreadPool().execute(() -> launchScan(callbackContext));
        return true;
    }

    /**
     * Decide if API can be launched without any type of problem.
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     */
    private void launchScan(CallbackContext callbackContext) {
        Log.d("DdTag", "launchScan. Starting? " + isStarting);
        // A new start cancels a pending deferred stop. A start during another start is ignored.
        stopAfterStart = false;
        if (isStarting) {
            Log.d(TAG, "isStarting. Don't do any actions");
            return;
        }
        Log.d(TAG, "not starting. Keep going!");
        if (cordova.hasPermission(CAMERA)) {
            // Set before startCapture so concurrent calls return early. It is cleared by the first
            // tag event or by stopScan.
            isStarting = true;
            tagView.startCapture();
            if (callbackContext != null) {
                callbackContext.success();
            }
            // Elevation 1 keeps the camera view under the webview.
            tagView.setElevation(1);
        } else {
            // Camera and location are requested together; the answer resumes in
            // onRequestPermissionResult.
            cordova.requestPermissions(this, CAMERA_REQUEST_CODE, new String[]{CAMERA, LOCATION});
            permissionCb = callbackContext;
        }
    }

    /**
     * Cordova execution when app is not longer in foreground (origin is keep this instance)
     *
     * @param multitasking Flag notifying if multitasking api is supported
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // A pause stops the scan only while it is still starting.
        if (isStarting) {
            isStarting = false;
            stopScan();
            stopAfterStart = false;

        }
    }

    @Override
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);
        isStarting = false;
        // Every resume stops scanning, so JavaScript has to call start again.
        stopScan();
        stopAfterStart = false;

    }

    /**
     * Stop the scanning.
     *
     * @param callbackContext Context to be used to return information back to Javascript. It must be
     *                        followed usually, even in error cases
     * @return True if method is validated to go in
     */
    private boolean stop(CallbackContext callbackContext) {
        Log.d(TAG, "stop scanner. Is starting? " + isStarting);
        // While a start is in progress, the stop is deferred to the first tag event through
        // stopAfterStart.
        if (!isStarting) {
            cordova.getThreadPool().execute(() -> {
                stopScan();
                callbackContext.success();
                isStarting = false;
                stopAfterStart = false;
            });
        } else {
            stopAfterStart = true;
            stopCallback = callbackContext;
        }
        return true;
    }

    /**
     * Do the actual capture stop.
     */
    private void stopScan() {
        // tagView is null until insertView creates it. Repeated calls only repeat the same resets.
        if (tagView != null) {
            tagView.stopCapture();
            tagView.setElevation(0);
        }
        setOpaque();
        setScreenOff();
        isStarting = false;
        stopAfterStart = false;
        if (stopCallback != null) {
            stopCallback.success();
            stopCallback = null;
        }
    }

    /**
     * Launch CameraView as a view on UI
     */
    private void insertView() {
        // Called before tagView exists, so here it only resets the flags and the keep-screen-on
        // flag.
        stopScan();
        Context appContext = cordova.getActivity().getApplicationContext();
        // The license comes from the "ddtags_key" string resource. If it is missing, getIdentifier
        // returns 0 and getString throws Resources.NotFoundException.
        String licenseKey = appContext.getString(appContext.getResources().getIdentifier("ddtags_key", "string", appContext.getPackageName()));
        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The library is activated before the CameraView is created.
        NaviLensCamera.Companion.activateLibrary( licenseKey );

        tagView = new CameraView(cordova.getContext(), null, 0);
        tagView.setPreview(true);
        tagView.setDebug(false);

        ((ViewGroup) webView.getView().getParent()).addView(tagView, vParams);
        // Runs on every layout pass, so VIEW_WIDTH and VIEW_HEIGHT follow size changes such as
        // rotation. areViewsOrdered is set only inside the delayed task, so each layout within
        // that second posts another reorder.
        tagView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            DisplayMetrics metrics = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
            VIEW_HEIGHT = (int) (tagView.getHeight() / metrics.density);
            VIEW_WIDTH = (int) (tagView.getWidth() / metrics.density);

            if (areViewsOrdered) return;

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                tagView.setElevation(1);
                // The webview is raised above the camera view (elevation 2 over 1) so the HTML
                // stays on top.
                webView.getView().setElevation(2);
                webView.getView().bringToFront();
                areViewsOrdered = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Posted so the focus request runs after the reordering pass.
                    webView.getView().requestFocus();
                }, 0);
            }, 1000);
        });
        EventManager.Companion.getInstance().subscribe(NaviLensCamera.TAGS_VIEWED, tagsReceiver);
    }

    /**
     * Set webView as suggested transparent
     */
    private void setTransparent() {
        cordova.getActivity().runOnUiThread(() -> {
            if (webView != null) {
                // Alpha 1 of 255 leaves the webview almost fully transparent, so the camera
                // preview shows through.
                webView.getView().setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
        });
    }

    /**
     * Hook to make the webView opaque again; currently does nothing
     */
    private void setOpaque() {

    }

    /**
     * In case of permission request (like turn flash on or permission to start scanner)
     *
     * @param requestCode  Int validation to decide what to do after given information
     * @param permissions  String value vector with all permissions. Easy to compare with interface
     * @param grantResults Result in same order than permissions in int codes (unsigned).
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks permissions in parallel with grantResults. Only a denied CAMERA aborts, with
        // {"code": -1001}; a denied location is ignored.
        int p = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED && permissions[p].equals(CAMERA)) {
                if (permissionCb != null) {
                    JSONObject permissionDeniedObj;
                    try {
                        permissionDeniedObj = new JSONObject("{\"code\": " + ERROR_PERMISSION_DENIED + "}");
                    } catch (JSONException e) {
                        permissionDeniedObj = new JSONObject();
                    }
                    permissionCb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, permissionDeniedObj));
                    permissionCb = null;
                }
                return;
            }
            p++;
        }
        // Otherwise the original action is replayed with its stored callback, and the replayed
        // action checks the permission again.
        if (requestCode == CAMERA_REQUEST_CODE) {
            launchScan(permissionCb);
            permissionCb = null;
        } else if (requestCode == FLASH_ON_CODE) {
            turnFlashOn(permissionCb);
            permissionCb = null;
        } else if (requestCode == FLASH_OFF_CODE) {
            turnFlashOff(permissionCb);
            permissionCb = null;
        }
    }

    /**
     * Plugin destroyed, everything stops
     */
    @Override
    public void onDestroy() {
        stopScan();
        EventManager.Companion.getInstance().unsubscribe(NaviLensCamera.TAGS_VIEWED, tagsReceiver);
        // Releases audio resources after the scan is stopped.
        AudioManager.onDestroy();
    }

}
