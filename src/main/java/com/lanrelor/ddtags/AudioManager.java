/*
 * Gives tag-detection feedback: a click sound and a vibration played only when a batch of detected
 * tags holds a tag not seen within the last 1.5 seconds. initialize must run first to create the
 * shared static player, tag map, handler and vibrator; manageTagSet records each batch with its
 * timestamp and prunes stale tags, while a handler timeout empties the map once batches stop
 * arriving. onDestroy releases the player and drops the map and handler, after which initialize
 * can build them again.
 */
package com.lanrelor.ddtags;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AudioManager {

    private static MediaPlayer mp;
    private static final String TAG = "DdAudioManager";
    private static Vibrator myVibrator;
    private static Handler timeoutClearOldTags;
    private static final int DELAY_CHECK_TAGS_TIME = 1500; //1.5 seconds
    /**
     * Maps each tag to the time it was last reported, in epoch milliseconds; a tag absent from
     * this map counts as new.
     */
    private static Map<String, Long> currentTags;

    protected static void initialize(Context context) {
        if (mp == null) {
            //Load the sound file
            Resources resources = context.getResources();
            // Created only once; the sound is the raw resource named click, looked up by name in
            // the app's package.
            mp = MediaPlayer.create(context,
                    resources.getIdentifier("click", "raw", context.getPackageName()),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
        if(currentTags == null) {
            currentTags = new HashMap<String, Long>();
        }
        if(timeoutClearOldTags == null) {
            timeoutClearOldTags = new Handler();
        }
        if (myVibrator == null) {
            myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    protected static synchronized void playBeep() {
        // Playback is started off the calling thread, under the lock that onDestroy takes, so a
        // player released meanwhile is not started.
        new Thread(() -> {
            synchronized (AudioManager.class) {
                if (mp != null) {
                    mp.start();
                }
            }
        }).start();
    }

    protected static synchronized void vibrate(Activity activity) {
        if(Settings.System.getInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 0) {
            //Haptic feedback disabled in settings: fall back to the vibrator
            if (myVibrator != null) {
                myVibrator.vibrate(25);
            }
        } else {
            activity.getWindow().getDecorView().getRootView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    protected static void manageTagSet(Set<String> newTags, boolean playSound, boolean vibrate, Activity activity){
        // Restarted on every call, so the map is emptied only 1.5 seconds after the last batch; it
        // runs even when the method then returns early.
        updateClearTimeout();

        if(currentTags == null || mp == null) return;

        boolean foundNewTag = false;
        long now = System.currentTimeMillis();
        synchronized (currentTags) {
            for(String tag : newTags) {
                // All tags are still stamped with now after the first new one is found, so they
                // stay known for the next batches.
                if(!foundNewTag && !currentTags.containsKey(tag)) {
                    foundNewTag = true;
                }
                currentTags.put(tag, now);
            }
        }
        if(foundNewTag) {
            if (playSound) {
                playBeep();
            }
            if (vibrate) {
                vibrate(activity);
            }
        }

        synchronized (currentTags) {
            Iterator<Map.Entry<String, Long>> iterator = currentTags.entrySet().iterator();
            while (iterator.hasNext()) {
                // Strictly greater: a tag last seen at 0 survives a batch at 1500 and is dropped
                // at 1600, so if it returns later it counts as new and triggers feedback again.
                if ((now - iterator.next().getValue()) > DELAY_CHECK_TAGS_TIME) {
                    iterator.remove();
                }
            }
        }
    }

    private static void updateClearTimeout() {
        if(timeoutClearOldTags != null) {
            timeoutClearOldTags.removeCallbacksAndMessages(null);
            timeoutClearOldTags.postDelayed(()-> currentTags.clear(), DELAY_CHECK_TAGS_TIME);
        }
    }

    /**
     * Synchronized like playBeep, so a pending beep thread sees either the live player or null.
     */
    protected static synchronized void onDestroy() {
        if(mp != null) {
            mp.release();
        }
        if(timeoutClearOldTags != null) {
            timeoutClearOldTags.removeCallbacksAndMessages(null);
            timeoutClearOldTags = null;
        }
        if(currentTags != null) {
            currentTags.clear();
            currentTags = null;
        }
        mp = null;
    }
}
