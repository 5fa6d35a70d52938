/*
 * Verifies that starting MainActivity registers the Carrier, InstantApp, Ranger and ddTags plugins
 * under those service names and runs their initialization. The page's last loaded URL must be
 * InstantApp's script, and the CameraView must share the web view's parent.
 */
package com.lanrelor.navilensgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanrelor.Carrier;
import com.lanrelor.ddtags.ddTags;
import com.lanrelor.instantapp.InstantApp;
import com.lanrelor.ranger.Ranger;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsThePageRegistersThePluginsAndPutsTheCameraBesideTheWebView() {
        MainActivity activity = Host.start();
        PluginManager plugins = Host.webView(activity).getPluginManager();
        // instanceof checks that each service name resolves to the expected class, not just to
        // some registered plugin.
        assertTrue(plugins.getPlugin("Carrier") instanceof Carrier);
        assertTrue(plugins.getPlugin("InstantApp") instanceof InstantApp);
        assertTrue(plugins.getPlugin("Ranger") instanceof Ranger);
        assertTrue(plugins.getPlugin("ddTags") instanceof ddTags);

        WebView page = (WebView) Host.webView(activity).getView();
        // InstantApp's pluginInitialize tells the page it is no instant app.
        assertEquals("javascript:window.isInstantApp = false", shadowOf(page).getLastLoadedUrl());
        // ddTags' pluginInitialize puts the CameraView beside the web view.
        assertEquals(page.getParent(), Host.cameraView(activity).getParent());
    }
}
