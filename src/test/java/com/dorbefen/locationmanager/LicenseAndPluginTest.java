/*
 * Checks two start-up paths. Without a licence key, initializeLibrary leaves the library
 * unavailable and unlicensed and shows its errors as toasts once the main looper runs. Handling
 * PLUGIN_EVENT_ID stores that id in TSConfig under the "" event without enabling plugins.
 * processPlugins, given entries it has no class for, logs a ClassNotFoundException.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAKeyTheLibraryIsRefusedAndTheErrorShown() {
        SettingsManager.initializeLibrary(context);
        assertFalse(SettingsManager.isAvailable(context));
        assertFalse(LicenseChecker.isLicensed(context));

        // The toasts are posted to the main looper, so it must run before they are counted; three
        // are expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void pluginEventIsRecordedButNotEnabledAndUnknownPluginsAreLogged() throws Exception {
        PluginManager pluginManager = PluginManager.getInstance();
        pluginManager.handleEvent(context, PluginManager.PLUGIN_EVENT_ID);

        assertEquals(PluginManager.PLUGIN_EVENT_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(pluginManager.isPluginEnabled(context));

        pluginManager.processPlugins(context, new JSONObject().put("a", 1).put("b", 99).put("c", "x"));
        boolean notFoundLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            notFoundLogged |= item.msg.contains("ClassNotFoundException");
        }
        assertTrue(notFoundLogged);
    }
}
