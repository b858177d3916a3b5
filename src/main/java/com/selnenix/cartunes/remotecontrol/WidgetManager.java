/*
 * Keeps one cached WidgetAbstract per widget size and pushes the current track, play state, theme
 * and album art to every placed widget and to the playback notification. refreshAllWidgets starts
 * an album-art lookup when the album changes and updates the notification. It then refreshes the
 * three provider classes through refreshWidgetType, which fills the cached widget and commits it
 * class-wide. The lookup finishes asynchronously in mAlbumArtListener, which stores the bitmap and
 * re-runs the refresh in art-only mode so that no new lookup starts. Providers call the static
 * commitUpdate methods to push the cached views to specific instance ids.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLookupManager;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.Arrays;

public class WidgetManager
{
    private WidgetAbstract    mWidgetBasic;
    private WidgetAbstract    mWidgetSmall;
    private WidgetAbstract    mWidgetLarge;
    /**
     * Holds the last bitmap delivered by a lookup. It is set back to null whenever a new lookup
     * starts, so widgets show default art until the new bitmap arrives.
     */
    private Bitmap  mAlbumArt;
    /**
     * Starts at -1, so the first track with a non-negative album id always triggers a lookup.
     */
    private long    mPrevAlbumId        = -1;

	Context         mContext;

	public static final String WIDGET_UPDATE_ACTION = "com.diabolicalsoftware.cartunes.WidgetUpdateCommand";
	public static final String WIDGET_UPDATE_CLASS  = "com.diabolicalsoftware.cartunes.WidgetClassName";

    /**
     * The listener field is initialised before this body runs, so the refresh below can already
     * start a lookup with it.
     */
    public WidgetManager(Context context)
    {
        mContext        = context;
        refreshAllWidgets();
    }

    /**
     * Created on first use and then reused, so every refresh edits the same object that the
     * providers read through getWidget; the small and large getters below work the same way.
     */
    public WidgetAbstract getWidgetBasic()
    {
        if (mWidgetBasic==null)
            mWidgetBasic = new WidgetAbstract(mContext, WidgetType.HomeWidget, R.layout.widget_basic);

        return mWidgetBasic;
    }

    public WidgetAbstract getWidgetSmall()
    {
        if (mWidgetSmall==null)
            mWidgetSmall = new WidgetSmall(mContext, WidgetType.HomeWidget, R.layout.widget_small);

        return mWidgetSmall;
    }

    public WidgetAbstract getWidgetLarge()
    {
        if (mWidgetLarge==null)
            mWidgetLarge = new WidgetLarge(mContext, WidgetType.HomeWidget, R.layout.widget_large);

        return mWidgetLarge;
    }

    /**
     * Returns true when a new lookup was started. Example: previous id 7 and current id 7 start no
     * lookup; current id 9 stores 9 and looks it up; a negative id looks up on every call. With no
     * track nothing changes and false is returned.
     */
    private boolean refreshWidgetAlbumArt(MediaPlaybackEngine engine)
    {
        boolean insertNew   = false;
        TrackInfo trackInfo = engine.getNowPlaying().getTrackInfo();
        if (trackInfo!=null)
        {
            long   curAlbumId = trackInfo.getAlbumId();
            if ((mPrevAlbumId!=curAlbumId) || (curAlbumId<0))
                insertNew       = true;

            if (insertNew)
            {
                mPrevAlbumId    = curAlbumId;
                mAlbumArt       = null;
                AlbumArtLookupManager.getInstance(mContext).findAlbumArt(MediaLibraryActivity.Type.Track, trackInfo.getTrackId(), trackInfo.getArtistName(), trackInfo.getAlbumName(), mAlbumArtListener);
            }
        }
        return insertNew;
    }

    /**
     * refreshWidgetType passes false, so a null result reaches WidgetAbstract.setAlbumArt, which
     * supplies its own default.
     */
    public Bitmap getWidgetAlbumArt(boolean fallToSystemDefault)
    {
        if ( (mAlbumArt==null) && fallToSystemDefault)
            return AlbumArtUtils.getDefaultRemoteViewsArt(mContext);
        else
            return mAlbumArt;
    }

    //Refresh the notification and all widgets with the current playback state
    public void refreshAllWidgets()
    {
        refreshAllWidgets(false);
    }

	//Refresh all visible widgets
	private void refreshAllWidgets(boolean artRefreshOnly)
	{
		CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.refreshAllWidgets()");

        MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
        // With no engine the notification is skipped, but the widgets below are still refreshed
        // with the welcome state.
        if (engine!=null)
        {
            NotificationController nc = engine.getNotificationController();
            if (artRefreshOnly)
            {
                nc.refreshAlbumArt();
                nc.submitNotification();
            }
            else
            {
                boolean insertNew = refreshWidgetAlbumArt(engine);
                nc.refreshNotification(insertNew);
            }
        }

		//Force a refresh of all widgets
        refreshWidgetType(WidgetProviderSimple.class);
        refreshWidgetType(WidgetProviderSmall.class);
        refreshWidgetType(WidgetProviderLarge.class);
	};

    //Refresh a single type of widget
    public void refreshWidgetType(Class <? extends WidgetProviderAbstract> widgetClass)
    {
        ThemeManager themeManager   = ThemeManager.getInstance();
        WidgetTheme theme           = themeManager.getWidgetTheme();
        CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.refreshWidgetType(widgetClass=%s)", widgetClass.getName());

        WidgetAbstract widget;
        if (WidgetProviderSimple.class.equals(widgetClass))
            widget = getWidgetBasic();
        else if (WidgetProviderSmall.class.equals(widgetClass))
            widget = getWidgetSmall();
        else if (WidgetProviderLarge.class.equals(widgetClass))
            widget = getWidgetLarge();
        else
            return;

        //Refresh Theme
        if ((widget.getTheme()==null) || !widget.getTheme().equals(theme))
            widget.setTheme(theme);

        //Refresh Metadata
        boolean isPlaying       = false;
        TrackInfo selectedTrack = null;
        Bitmap albumArt			= null;

        // With no engine the widget gets the welcome text, the play icon and default art.
        MediaPlaybackEngine mediaPlaybackEngine = MediaPlaybackEngine.getInstance();
        if (mediaPlaybackEngine!=null)
        {
            selectedTrack   = mediaPlaybackEngine.getNowPlaying().getTrackInfo();
            isPlaying       = mediaPlaybackEngine.getPlayState().isPlaying();
            albumArt        = getWidgetAlbumArt(false);

            widget.setTrackInfo(selectedTrack, isPlaying, albumArt);
        }
        else
        {
            widget.setTrackInfo(null, false, null);
        }
        // Pushes the same views to every instance of the class at once, with no per-instance size
        // handling.
        commitUpdate(mContext, widgetClass, widget);
    }

	//Refresh specific widget instances, applying per-instance size options where the device supports them
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void commitUpdate(Context context, WidgetProviderAbstract widgetBase, int[] appWidgetIDs)
	{
        CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.commitUpdate(widgetBase=%s, appWidgetIDs=%s)", widgetBase.getClass().getName(), Arrays.toString(appWidgetIDs));

        // The per-instance path needs API 16 for getAppWidgetOptions. Below that, or with null
        // ids, it falls back to the class-wide update, which reaches every instance of the
        // provider, not only the given ids.
        if ( (appWidgetIDs!=null) && (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN))
        {
            AppWidgetManager manager        = AppWidgetManager.getInstance(context);
            WidgetAbstract widget     = widgetBase.getWidget(context);
            for (int appWidgetID : appWidgetIDs)
            {
                Bundle bundle = manager.getAppWidgetOptions(appWidgetID);
                // One RemoteViews is shared by all ids, so the size handler resets the visibility
                // for each id just before that id is sent. Example for the simple provider: ids at
                // 120 dp and at 250 dp get the info area hidden and then shown.
                widgetBase.onSizeRefresh(widget.getRemoteViews(), bundle);
                manager.updateAppWidget(appWidgetID, widget.getRemoteViews());
            }
        }
        else
        {
            commitUpdate(context, widgetBase.getClass(), widgetBase.getWidget(context));
        }
	}

    //Refresh a single widget
    public static void commitUpdate(Context context, Class <? extends  WidgetProviderAbstract> widgetClass, WidgetAbstract widget)
    {
        CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.commitUpdate(widgetBase=%s, appWidgetIDs=%s)", widgetClass.getName(), widget.getClass().getName());
        // Updating by ComponentName replaces the views of every placed instance of that provider
        // class.
        AppWidgetManager manager    = AppWidgetManager.getInstance(context);
        ComponentName serviceName   = new ComponentName(context, widgetClass);
        manager.updateAppWidget(serviceName, widget.getRemoteViews());
    }

	private static boolean hasInstances(Context context, Class <? extends AppWidgetProvider> cls)
    {
		boolean bRet                = false;
        AppWidgetManager manager    = AppWidgetManager.getInstance(context);
		if (manager!=null)
		{
			ComponentName thisWidget    = new ComponentName(context, cls);
			int[] appWidgetIds          = manager.getAppWidgetIds(thisWidget);
			if (appWidgetIds.length>0)
				bRet = true;
		}
		return bRet;
	}

    //-------------------------------------------+
    //              ALBUM ART LISTENER            +
    //-------------------------------------------+
    AlbumArtListener mAlbumArtListener = new AlbumArtListener()
    {
        // Created on the first request and reused for later lookups.
        NonViewAware mImageAware;

        @Override
        public Context getContext()
        {
            return mContext;
        }

        @Override
        public ImageView getImageView()
        {
            // No view backs this listener; the target size comes from getImageAware instead.
            return null;
        }

        @Override
        public void showDefaultArt()
        {

        }

        @Override
        public ImageAware getImageAware()
        {
            if (mImageAware==null)
            {
                // A square target sized to the RemoteViews art height and cropped to fill, because
                // there is no real view to measure.
                int albumArtSize    = AlbumArtUtils.getRemoteViewsArtHeight(mContext);
                mImageAware         = new NonViewAware(new ImageSize(albumArtSize, albumArtSize), ViewScaleType.CROP);
            }

            return mImageAware;
        }

        //Receives the completed bitmap when loaded.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap)
        {
            CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.mAlbumArtListener.onLoadingComplete()");
            // A null bitmap leaves mAlbumArt null, so the widgets keep the default art.
            if (loadedBitmap!=null)
            {
                try
                {
                    mAlbumArt = loadedBitmap;
                    refreshAllWidgets(true);
                }
                catch (Exception e)
                {
                    // Failures during the refresh are reported rather than thrown back into the
                    // image loader's callback.
                    CarTunesApp.sendException(e);
                }
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
            CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.mAlbumArtListener.onLoadingStarted()");
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            CarTunesApp.log(LogLevel.WARN, "WidgetManager.mAlbumArtListener.onLoadingFailed(): " + failReason.toString());
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
            CarTunesApp.log(LogLevel.WARN, "WidgetManager.mAlbumArtListener.onLoadingCancelled(), view=" + view);
        }

    };
}
