/*
 * Base AppWidgetProvider for the three widget sizes. Each subclass names its cached widget through
 * getWidget and may adjust the views in onSizeRefresh. onUpdate pushes the cached views to the
 * given ids and then broadcasts WIDGET_UPDATE_ACTION with the provider's class name. On API 16 and
 * later, an options change re-runs the size handler and sends a partial update.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnenix.cartunes.CarTunesApp;

import java.util.Arrays;

/*
    This is a custom class to handle the commands sent to this widget.
 */
public abstract class WidgetProviderAbstract extends AppWidgetProvider
{
    /**
     * Log level used by the lifecycle log lines below.
     */
    static CarTunesApp.LogLevel sLogLevel    = CarTunesApp.LogLevel.VERBOSE;

    @Override
    public void onEnabled(Context context)
    {
        CarTunesApp.log(sLogLevel, getClass().getSimpleName() + ".onEnabled()");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        CarTunesApp.log(sLogLevel, getClass().getSimpleName() + ".onDisabled()");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        CarTunesApp.log(sLogLevel, getClass().getSimpleName() + ".onDeleted(%s)", Arrays.toString(appWidgetIds));
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        CarTunesApp.log(sLogLevel, getClass().getSimpleName() + ".onUpdate(%s)", Arrays.toString(appWidgetIds));
        WidgetManager.commitUpdate(context, this, appWidgetIds);

        //Broadcast an update request for this widget class
        Intent updateIntent = new Intent(WidgetManager.WIDGET_UPDATE_ACTION);
        updateIntent.putExtra(WidgetManager.WIDGET_UPDATE_CLASS, getClass().getName());
        // REGISTERED_ONLY limits delivery to receivers registered at runtime, so manifest
        // receivers are skipped and a listener gets the request only while its process is running.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
        CarTunesApp.log(sLogLevel, getClass().getSimpleName() + ".onAppWidgetOptionsChanged(appWidgetId=%d)", appWidgetId);
        // Widget options and this callback exist only from API 16, so earlier versions skip
        // resizing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

            //Refresh the size using the default resize handler
            WidgetAbstract widget = getWidget(context);
            onSizeRefresh(widget.getRemoteViews(), newOptions);
            // A partial update merges these actions into what the host already shows instead of
            // replacing the whole layout.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget.getRemoteViews());
        }
	}

    /**
     * Returns the shared widget held by the app's WidgetManager, so all instances of a provider
     * draw from one object.
     */
    abstract WidgetAbstract getWidget(Context context);
    /**
     * Does nothing by default; WidgetProviderSimple overrides it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onSizeRefresh(RemoteViews views, Bundle newOptions)     { };
}
