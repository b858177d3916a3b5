/*
 * Provider for the basic widget, which hides its track-info area when the widget is narrow.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

public class WidgetProviderSimple extends WidgetProviderAbstract
{
    @Override
    WidgetAbstract getWidget(Context context)    {   return CarTunesApp.getApplication(context).getWidgetManager().getWidgetBasic();  };

    //Resize functionality for android 4.1+ only
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onSizeRefresh(RemoteViews views, Bundle newOptions)
    {
        // A null bundle shows the info area. Otherwise the minimum width in dp decides.
        if (newOptions==null)
        {
            views.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
        }
        else
        {
            int widthDp         = newOptions.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);

            // Widths from 11 to 184 dp hide the area, so 120 dp hides it and 250 dp shows it. A
            // missing key reads as 0 and keeps the area visible.
            if ( (widthDp>10) && (widthDp<185) )
                views.setViewVisibility(R.id.appwidget_info_area, View.GONE);
            else
                views.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);

        }
    }
}
