/*
 * Checks the Carrier plugin's getCarrierInfo action against Robolectric's telephony shadow. It
 * sets SIM and network values that all differ, reads the JSON object the plugin sends, then
 * empties the SIM values and reads again. SIM values must win while they are set, and each field
 * must fall back to its network counterpart once its SIM value is an empty string. It also checks
 * that execute returns false for an action the plugin does not know.
 */
package com.lanrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanrelor.navilensgo.Host;
import com.lanrelor.navilensgo.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CarrierTest {

    @Test
    public void carrierInfoPrefersTheSimAndFallsBackToTheNetworkOnEmpty() throws Exception {
        MainActivity activity = Host.start();
        Carrier plugin = Host.plugin(activity, "Carrier");
        // The shadow belongs to the application's own TelephonyManager, so the values set on it
        // are what the plugin reads when it asks for the same system service.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimOperatorName("Sim Mobile");
        phone.setSimOperator("21401");
        phone.setSimCountryIso("es");
        phone.setNetworkOperatorName("Roaming Net");
        phone.setNetworkOperator("20801");
        phone.setNetworkCountryIso("fr");

        Host.Results results = new Host.Results(activity);
        plugin.execute("getCarrierInfo", new JSONArray(), results);
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        JSONObject info = new JSONObject(results.last().getMessage());
        assertEquals("Sim Mobile", info.getString("carrierName"));
        assertEquals("21401", info.getString("operator"));
        assertEquals("es", info.getString("countryCode"));

        // All three SIM fields are emptied, so the second call can only get its values from the
        // network fields.
        phone.setSimOperatorName("");
        phone.setSimOperator("");
        phone.setSimCountryIso("");
        plugin.execute("getCarrierInfo", new JSONArray(), results);
        info = new JSONObject(results.last().getMessage());
        assertEquals("Roaming Net", info.getString("carrierName"));
        assertEquals("20801", info.getString("operator"));
        assertEquals("fr", info.getString("countryCode"));

        // An unknown action makes execute return false, and no result is checked for it.
        assertFalse(plugin.execute("getSignal", new JSONArray(), results));
    }
}
