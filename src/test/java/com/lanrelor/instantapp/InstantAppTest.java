/*
 * Checks that the InstantApp plugin's showInstallPrompt answers OK and opens the store details
 * page for this app's package through startActivityForResult with request code 1. The launch is
 * inspected through the activity's Robolectric shadow.
 */
package com.lanrelor.instantapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InstantAppTest {

    @Test
    public void installPromptOpensTheStorePageForResult() throws Exception {
        MainActivity activity = Host.start();
        Host.Results results = new Host.Results(activity);
        Host.<InstantApp>plugin(activity, "InstantApp").execute("showInstallPrompt", new JSONArray(), results);

        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        // The shadow records the intent and request code instead of starting another activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("market://details?id=com.lanrelor.navilensgo", started.intent.getDataString());
    }
}
