/*
 * Sets window.isInstantApp in the page on start, true only when the app runs as an instant app,
 * and answers the showInstallPrompt action by opening the install prompt.
 */
package com.lanrelor.instantapp;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.instantapps.InstantApps;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class InstantApp extends CordovaPlugin {

	private static final String TAG = "InstantAppPlugin";

	@Override
	protected void pluginInitialize() {
		Log.d(TAG, "pluginInitialize");
		String jsv = "javascript:window.isInstantApp = false";
		// The instant-app check exists only from Android O on, so older devices always get false
		// through the short-circuit.
		if (
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
						cordova.getContext().getPackageManager().isInstantApp()
		) {
			jsv = "javascript:window.isInstantApp = true";
		}
		final String js = jsv;

		webView.getView().post(() -> webView.loadUrl(js));
	}

	@Override
	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) {
		Log.d(TAG, "execute " + action);

		if (action.equals("showInstallPrompt")) {
			showInstallPrompt(callbackContext);
			return true;
		}
		Log.w(TAG, "Invalid action: " + action);
		return false;
	}

	private void showInstallPrompt(CallbackContext callbackContext) {
		InstantApps.showInstallPrompt(this.cordova.getActivity(), null, 1, null);
		// Success is sent as soon as the prompt is requested, not after any install.
		callbackContext.success();
	}
}
