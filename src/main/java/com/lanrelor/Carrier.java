/*
 * Answers the Cordova action getCarrierInfo with a JSON object holding the carrier name, the
 * operator code and the country code, taking each from the SIM and falling back to the network
 * value when the SIM one is an empty string; any other action returns false so Cordova treats it
 * as unhandled.
 */
package com.lanrelor;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Carrier extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getCarrierInfo")) {

            Context context = cordova.getActivity().getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String carrierName = telephonyManager.getSimOperatorName();
            // Each field falls back on its own, so the result can mix SIM and network values, for
            // example a SIM name with a network country code.
            if("".equals(carrierName)) {
                carrierName = telephonyManager.getNetworkOperatorName();
            }
            String operator = telephonyManager.getSimOperator();
            if("".equals(operator)) {
                operator = telephonyManager.getNetworkOperator();
            }
            String countryCode = telephonyManager.getSimCountryIso();
            if("".equals(countryCode)) {
                countryCode = telephonyManager.getNetworkCountryIso();
            }

            JSONObject retorno = new JSONObject();
            retorno.put("carrierName", carrierName);
            retorno.put("countryCode", countryCode);
            retorno.put("operator", operator);

            callbackContext.success(retorno);
            return true;
        }
        return false;
    }
}
