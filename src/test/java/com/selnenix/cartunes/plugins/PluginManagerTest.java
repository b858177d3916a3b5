/*
 * Robolectric test showing that, with nothing bought, no plugin can be enabled and the settings
 * entry refuses to open. A catalog refresh runs first so the plugin manager knows what is owned
 * before any check. The playback service is created before the checks, and a fully set-up activity
 * hosts the dialog that openSettings shows.
 */
package com.selnenix.cartunes.plugins;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.refreshCatalog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest
{
    /**
     * Nothing bought: no plugin can be switched on, and opening a plugin's settings says it has
     * not been bought instead of opening them.
     */
    @Test
    public void withoutAPurchaseEveryPluginStaysOffAndSaysSo()
    {
        refreshCatalog();
        Robolectric.buildService(MediaPlaybackService.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager plugins = app().getPluginManager();

        // For each of these four types, the enable request is refused and the state read back
        // stays off; the type name labels any failing assertion.
        for (Plugin type : new Plugin[] {Plugin.Equalizer, Plugin.Crossfade, Plugin.Sleep_Timer, Plugin.Last_FM_Scrobble})
        {
            assertFalse(type.name(), plugins.setEnabled(type, true, true));
            assertFalse(type.name(), plugins.isEnabled(type));
        }
        // Without an Equalizer purchase, the equalizer plugin hands back no equalizer, even when
        // called with true.
        assertNull(plugins.getEqualizer().getEqualizer(true));

        PluginManager.openSettings(activity, Plugin.Album_Art_Download);
        // Opening settings for a plugin that was not bought shows an alert with the not-authorized
        // text.
        assertEquals(activity.getString(R.string.plugin_not_authorized), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No activity was started, so the plugin's settings screen was not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
