/*
 * Tests the Equalizer plugin against a MediaPlaybackService created under Robolectric, with the
 * DeviceEqualizer shadow applied to the whole class. The first test checks that the plugin binds
 * its Equalizer to the engine's audio session. It also checks that a preset set through the plugin
 * reaches both the Equalizer and the saved eq_settings, and that a newly created service restores
 * it. The second test records the purchase again with a second argument of 1 and refreshes the
 * catalog, which must switch the plugin off and drop its Equalizer. DeviceEqualizer keeps a preset
 * and five band levels, so reads made after writes agree.
 */
package com.selnenix.cartunes.plugins;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.refreshCatalog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.host.BillingStandIn;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerPluginTest.DeviceEqualizer.class)
public class EqualizerPluginTest
{
    /**
     * The equalizer, once bought and enabled, is bound to the playback's audio session; a
     * preset chosen through the plugin is applied, saved, and comes back with the next engine.
     */
    @Test
    public void enabledEqualizerFollowsThePlaybackAndKeepsItsPreset()
    {
        buy(Plugin.Equalizer);
        // The controller is kept so the service can be destroyed later and a new engine started.
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        PluginManager plugins = app().getPluginManager();

        assertTrue(plugins.setEnabled(Plugin.Equalizer, true, true));
        Equalizer equalizer = plugins.getEqualizer().getEqualizer(false);
        // The plugin must use the audio session of the engine the service created.
        assertEquals(MediaPlaybackEngine.getInstance().getAudioSessionId(), plugins.getEqualizer().mAudioSessionId);
        assertTrue(equalizer.getEnabled());

        plugins.getEqualizer().setEqualizerPreset(1);
        assertEquals(1, equalizer.getCurrentPreset());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getString("eq_settings", "").contains("curPreset=1"));

        // A new engine gets a new equalizer with the saved settings.
        service.destroy();
        // Creating the service again builds a new engine, and the plugin must give it a new
        // Equalizer with preset 1 restored from the saved settings.
        Robolectric.buildService(MediaPlaybackService.class).create();
        Equalizer restored = plugins.getEqualizer().getEqualizer(false);
        assertNotSame(equalizer, restored);
        assertEquals(1, restored.getCurrentPreset());
        assertTrue(restored.getEnabled());
    }

    /**
     * A purchase lost while the equalizer is on (cancelled, refunded or lapsed) turns it off at the
     * next catalog refresh.
     */
    @Test
    public void lostPurchaseTurnsTheEqualizerOff()
    {
        buy(Plugin.Equalizer);
        Robolectric.buildService(MediaPlaybackService.class).create();
        PluginManager plugins = app().getPluginManager();
        assertTrue(plugins.setEnabled(Plugin.Equalizer, true, true));

        // The purchase is recorded again with a second argument of 1, and the catalog refresh that
        // follows must turn the enabled plugin off.
        BillingStandIn.recordPurchase(Plugin.Equalizer.getSku(), 1);
        refreshCatalog();
        assertFalse(plugins.isEnabled(Plugin.Equalizer));
        assertNull(plugins.getEqualizer().getEqualizer(false));
    }

    /**
     * Robolectric's equalizer has no presets and cannot answer the current preset, unset band
     * levels or the settings as a whole; this one keeps them like a device's: five flat bands and
     * three presets, none chosen yet.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer
    {
        // Equalizer's private id for the whole settings: preset, band count, band levels
        static final int PARAM_PROPERTIES = 9;

        /**
         * -1 stands for no preset chosen, and the five band levels start at 0.
         */
        short mPreset = -1;
        short[] mBands = new short[5];

        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value)
        {
            // Both buffers are read in native byte order, which is how Equalizer packs its
            // parameters.
            ByteBuffer parameter = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            ByteBuffer values = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            // The first int of param is the parameter id; for a band level, the int at byte 4 is
            // the band index.
            switch (parameter.getInt(0))
            {
                case Equalizer.PARAM_CURRENT_PRESET:
                    mPreset = values.getShort(0);
                    break;
                case Equalizer.PARAM_BAND_LEVEL:
                    mBands[parameter.getInt(4)] = values.getShort(0);
                    break;
                // The whole-settings value is the preset short, the band count short at byte 2,
                // then one short per band from byte 4, so band 2 is read at byte 8; the count is
                // not read because five bands are fixed.
                case PARAM_PROPERTIES:
                    mPreset = values.getShort(0);
                    for (int band = 0; band < mBands.length; band++)
                    {
                        mBands[band] = values.getShort(4 + 2 * band);
                    }
                    break;
            }
            // Zero is returned for every id, handled or not, so each setter call looks successful
            // to the caller.
            return 0;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param)
        {
            // order sets the byte order on the passed buffer itself and returns that same buffer.
            ByteBuffer parameter = param.order(ByteOrder.nativeOrder());
            switch (parameter.getInt(0))
            {
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(shorts(mBands[parameter.getInt(4)]));
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of(shorts(mPreset));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    // Three presets, each named from the index at byte 4, for example Preset 1.
                    return Optional.of(shorts((short) 3));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    return Optional.of(ByteBuffer.wrap(("Preset " + parameter.getInt(4)).getBytes()));
                case PARAM_PROPERTIES:
                    // Laid out the way native_setParameter reads it: preset, band count 5, then
                    // the five levels, 7 shorts or 14 bytes.
                    short[] settings = new short[2 + mBands.length];
                    settings[0] = mPreset;
                    settings[1] = (short) mBands.length;
                    System.arraycopy(mBands, 0, settings, 2, mBands.length);
                    return Optional.of(shorts(settings));
                default:
                    // Other ids fall back to ShadowEqualizer's own answers.
                    return super.getDefaultParameter(param);
            }
        }

        private static ByteBuffer shorts(short... values)
        {
            // Writing through asShortBuffer leaves the byte buffer's position at 0, so the caller
            // reads the values from the start.
            ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(values);
            return buffer;
        }
    }
}
