package com.selnenix.cartunes.plugins;

import android.os.Build;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

public class CrossfadePlugin extends Plugin
{
    boolean isEnabled;

    @Override
    void setEnabled(boolean enabled, boolean showToast)
    {
        // If we are not allowed to be enabled, force disable
        if (isOwned()) {
            this.isEnabled = enabled;
        } else {
            this.isEnabled = false;
        }
        // Tell the player that the values have updated.
        MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
        if (null != engine) {
            engine.getCrossfadeListener().onCrossfadeUpdated();
        }
    }

    @Override
    boolean isEnabled() {
        return isEnabled;
    }

    @Override
    StoreCatalogDefinition.Plugin getItemDefinition() {
        return StoreCatalogDefinition.Plugin.Crossfade;
    }

    /**
     * The TransitionType can either be Normal, Crossfade or Gapless.
     */
    public enum TransitionType
    {
        Normal,
        Crossfade,
        Gapless;
    }

    public interface CrossfadeListener
    {
        public void onCrossfadeUpdated();
    }

    public TransitionType getTransitionType()
    {
        TransitionType type;
        if (!isEnabled) {
            // If crossfade is disabled, we don't crossfade
            type = TransitionType.Normal;
        } else {
            // Default "Crossfade" applies when the preference has never been set.
            String transitionTypeStr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("transition_type", "Crossfade");
            try {
                type = TransitionType.valueOf(transitionTypeStr);
            } catch(Exception e) {
                return TransitionType.Normal;
            }
            // Gapless only works on Jellybean 4.1 or higher, else force back
            // to normal
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && type == TransitionType.Gapless) {
                type = TransitionType.Normal;
            }
        }
        return type;
    }

    public int getCrossfadeStart()
    {
        int crossfadeStart;
        if (!isEnabled) {
            crossfadeStart = 0;
        } else {
            int fadeStartPref = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("crossfade_start", 7000);
            // The crossfade start time must be equal to or later than fadeout duration.
            crossfadeStart = Math.max(fadeStartPref, getFadeOutDuration());
        }
        return crossfadeStart;
    }

    public int getFadeOutDuration()
    {
        if (!isEnabled) {
            return 0;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("fade_out_duration", 4000);
        }
    }

    public int getFadeInDuration()
    {
        if (!isEnabled) {
            return 0;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("fade_in_duration", 0);
        }
    }
}
