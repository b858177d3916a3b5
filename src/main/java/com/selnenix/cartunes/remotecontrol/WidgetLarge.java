/*
 * Large home-widget variant that ignores themes. Because setTheme and applyTheme do nothing,
 * getTheme stays null and setTrackInfo always takes the resource-icon path, where play and pause
 * resolve to the same drawable. Its album-art rule is the reverse of the base class: the logo
 * shows only with the default cropped art.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;

public class WidgetLarge extends WidgetAbstract
{
    public WidgetLarge(Context context, WidgetType type, int layout)
    {
        super(context, type, layout);
    }

    @Override
    public void setTheme(WidgetTheme theme)
    {
    }

    protected void applyTheme()
    {

    }

    protected int getDefaultPlayIcon()
    {
        return R.drawable.buttons_play_pause_ring;
    }

    protected int getDefaultPauseIcon()
    {
        return R.drawable.buttons_play_pause_ring;
    }

    public void setAlbumArt(Bitmap albumArt)
    {
        if (albumArt!=null)
        {
            mViews.setImageViewBitmap(R.id.icon,    albumArt);
            mViews.setViewVisibility(R.id.logo,     View.GONE);
        }
        else
        {
            mViews.setImageViewResource(R.id.icon, R.drawable.default_album_art_crop);
            mViews.setViewVisibility(R.id.logo, View.VISIBLE);
        }
    }
}
