/*
 * Cordova plugin that plays a repeating range sound, optionally with a short vibration, at a rate
 * set by the reported distance, and a confirmation sound with a stronger vibration when a choice
 * is made. setOptions loads both sounds from the app's www assets and the haptic choice;
 * setCurrentDistance sets the interval and starts the loop; launchSelected with true or stop ends
 * it. The loop reschedules itself on timer threads, so loop state and interval are shared with
 * them under this plugin's lock.
 */
package com.lanrelor.ranger;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranger extends CordovaPlugin {

    private final String TAG = "CDVRanger";
    private static final boolean isDebug = false;
    /**
     * Both are set only by setOptions when useHaptic is true; hapticFeedbackEnabled keeps the
     * system setting read then, 0 meaning off, which selects the vibrator over view haptics.
     */
    private boolean useHaptic = false;
    private int hapticFeedbackEnabled = 0;

    private MediaPlayer rangePlayer = null;
    private MediaPlayer confirmPlayer = null;

    private Vibrator myVibrator = null;

    /**
     * Distance codes accepted by setCurrentDistance; they are matched exactly, not as ranges.
     */
    private static final int FAR = 100;
    private static final int MEDIUM = 50;
    private static final int CLOSE = 10;

    /**
     * Delay in milliseconds between loop ticks, 1000 until a distance is set.
     */
    private int timeBetweenRanges = 1000;

    /**
     * isStarted asks the loop to continue. isStopping marks a stopped loop whose last timer tick
     * is still pending, so no second loop is launched meanwhile. Both are read and written only in
     * methods synchronized on this plugin, as the timer thread and the plugin's caller share them.
     */
    private boolean isStarted = false;
    private boolean isStopping = false;

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "pluginInitialize");
    }

    /**
     * Missing or mistyped arguments throw JSONException out of here; unknown actions return false
     * without a callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        log("Execute action: " + action);
        boolean result = true;
        switch (action) {
            case "setOptions":
                setOptions(args.getJSONObject(0), callbackContext);
                break;
            case "setCurrentDistance":
                setCurrentDistance(args.getInt(0), callbackContext);
                break;
            case "launchSelected":
                launchSelected(args.getBoolean(0), callbackContext);
                break;
            case "stop":
                stop(callbackContext);
                break;
            default:
                log("Invalid action: " + action);
                result = false;
                break;
        }
        return result;
    }

    private void setOptions(JSONObject options, CallbackContext callbackContext) throws JSONException {
        // A missing useHaptic key keeps the previous haptic state instead of failing the call.
        try {
            useHaptic = options.getBoolean("useHaptic");
            if (useHaptic) {
                this.myVibrator = (Vibrator) this.cordova.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Check if haptic feedback is enabled
                this.hapticFeedbackEnabled = Settings.System.getInt(this.cordova.getActivity().getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            }
        } catch (JSONException e) {
            log("useHaptic not defined. Keeping old value");
        }

        // Unlike useHaptic, a missing rangeSound or confirmSound key throws and no OK result is
        // sent.
        String rangeSoundPath = "www/" + options.getString("rangeSound");
        try {
            AssetFileDescriptor afd = this.cordova.getActivity().getResources().getAssets().openFd(rangeSoundPath);
            // The old player is released only after the new asset opened, so an unknown path keeps
            // the previous sound.
            if(rangePlayer != null) {
                rangePlayer.release();
            }
            rangePlayer = new MediaPlayer();
            rangePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            rangePlayer.prepareAsync();
        } catch (IOException e) {
            log("Can't load range sound at " + rangeSoundPath);
        }

        String confirmSoundPath = "www/" + options.getString("confirmSound");
        try {
            AssetFileDescriptor afd = this.cordova.getActivity().getResources().getAssets().openFd(confirmSoundPath);
            if(confirmPlayer != null) {
                confirmPlayer.release();
            }
            confirmPlayer = new MediaPlayer();
            confirmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            confirmPlayer.prepareAsync();
        } catch (IOException e) {
            log("Can't load range sound at " + confirmSoundPath);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private synchronized void setCurrentDistance(int distance, CallbackContext callbackContext) {
        log("setCurrentDistance " + distance);
        // For example, 50 gives a tick every 700 ms; any other value sends an error and leaves the
        // loop as it is.
        switch (distance) {
            case FAR:
                this.timeBetweenRanges = 1000;
                break;
            case MEDIUM:
                this.timeBetweenRanges = 700;
                break;
            case CLOSE:
                this.timeBetweenRanges = 400;
                break;
            default:
                sendErrorCallback("Invalid parameter value", callbackContext);
                return;
        }
        // If a stopped loop still has a tick pending, that tick sees isStarted true again and
        // carries on, so launching here would run two loops.
        if(!isStarted) {
            isStarted = true;
            if(!isStopping) {
                launchLoop();
            }
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private synchronized void launchSelected(boolean decision, CallbackContext callbackContext) {
        log("launchSelected " + decision);
        // false only plays the confirmation feedback and keeps the loop running.
        if(decision) {
            if(isStarted) {
                isStopping = true;
            }
            isStarted = false;
        }
        if(confirmPlayer != null && !confirmPlayer.isPlaying()) {
            confirmPlayer.start();
        }
        hardVibrate();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private synchronized void stop(CallbackContext callbackContext) {
        log("stop");
        if(isStarted) {
            isStopping = true;
        }
        isStarted = false;
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Each tick plays the range sound unless it is still playing, vibrates softly if enabled, and
     * schedules the next tick on a new Timer; once isStarted is false it schedules nothing and
     * clears isStopping, which lets the next setCurrentDistance start a fresh loop. The delay is
     * read when scheduling, so a new distance applies from the tick after the one already pending.
     */
    private synchronized void launchLoop() {
        log("Execute feedback loop");

        if(isStarted) {

            if(rangePlayer != null && !rangePlayer.isPlaying()) {
                rangePlayer.start();
            }
            if (useHaptic){
                softVibrate();
            }

            //Delayer
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    launchLoop();
                }
            }, this.timeBetweenRanges);

        }
        isStopping = false;
    }

    private void sendErrorCallback(String errorMessage, CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
    }

    /**
     * Short feedback per tick: a 25 ms vibration when the system haptic setting was off, else the
     * view's virtual-key haptic.
     */
    private void softVibrate() {
        log("softVibrate " + this.hapticFeedbackEnabled);
        if(hapticFeedbackEnabled == 0) {
            if (myVibrator != null) {
                myVibrator.vibrate(25);
            }
        } else {
            this.cordova.getActivity().getWindow().getDecorView().getRootView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Same choice with a 60 ms vibration or the long-press haptic; with haptics never enabled the
     * vibrator is null and the branch does nothing.
     */
    private void hardVibrate() {
        log("hardVibrate " + this.hapticFeedbackEnabled);
        if (hapticFeedbackEnabled == 0) {
            if (myVibrator != null) {
                myVibrator.vibrate(60);
            }
        } else {
            this.cordova.getActivity().getWindow().getDecorView().getRootView()
                    .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    @Override
    public synchronized void onDestroy() {
        log("onDestroy");
        // Ends the loop at its next tick, before it can reach the released players.
        isStarted = false;
        if(this.confirmPlayer!=null) {
            this.confirmPlayer.release();
        }
        if(this.rangePlayer!=null) {
            this.rangePlayer.release();
        }
    }

    /**
     * isDebug is a constant false, so nothing is logged.
     */
    private void log(String s) {
        if(isDebug) {
            Log.d(TAG, s);
        }
    }
}
