/*
 * Wraps the album art download store item as a plugin whose on/off flag is held only in memory
 * here. Each call to setEnabled stores the flag and initialises AlbumArtManager's image loader.
 * getStatus turns the flag into an on or off string.
 */
package com.selnenix.cartunes.plugins;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.albumart.AlbumArtManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

public class AlbumArtPlugin extends Plugin
{
    boolean isEnabled;

    @Override
    public StoreCatalogDefinition.Plugin getItemDefinition() {
        return StoreCatalogDefinition.Plugin.Album_Art_Download;
    }

    @Override
    void setEnabled(boolean enable, boolean showToast) {
        isEnabled = enable;
        AlbumArtManager.initImageLoader(mContext);
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    public String getStatus() {
        return isEnabled ? mContext.getString(R.string.album_art_download_on) :
                           mContext.getString(R.string.album_art_download_off);
    }
}
