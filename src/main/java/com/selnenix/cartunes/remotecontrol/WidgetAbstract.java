/*
 * Builds and keeps one RemoteViews for a home-screen player widget and fills it with play state,
 * track text, album art and theme colors. The constructor and every setTrackInfo call go through
 * initLayout, which replaces mViews with a fresh layout and wires each button to a PendingIntent
 * from the static helpers. setTrackInfo then applies the theme, the play/pause icon, the text and
 * the close-button visibility, and the three-argument form adds album art last. Subclasses change
 * the look through applyTheme, setAlbumArt and the default icon hooks. Callers read the finished
 * views through getRemoteViews.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.ServiceBroadcastReceiver;
import com.selnenix.cartunes.themes.IconSet;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;

public class WidgetAbstract
{
	/**
	 * Replaced on each initLayout call, so callers should read it through getRemoteViews after an
	 * update rather than keep an older instance.
	 */
	RemoteViews mViews;
	/**
	 * Null until setTheme is called; while it is null, applyTheme and setTrackInfo fall back to
	 * the layout and resource defaults.
	 */
	WidgetTheme mWidgetTheme;
    Context     mContext;
    WidgetType  mWidgetType;
    /**
     * Layout resource id, reused by initLayout each time the views are rebuilt.
     */
    int         mLayout;

    public WidgetAbstract(Context context, WidgetType type, int layout)
    {
        mContext    = context;
        mWidgetType = type;
        mLayout     = layout;
        initLayout();
    }

    public RemoteViews getRemoteViews()
    {
    	return mViews;
    }

    /**
     * A new RemoteViews starts with none of the actions recorded on the previous one, so
     * rebuilding clears old text, bitmaps and visibility changes before the buttons are wired
     * again.
     */
    private RemoteViews initLayout()
    {
        mViews = new RemoteViews(mContext.getPackageName(), mLayout);
        linkButtons(mContext, mViews);
        return mViews;
    }

    /**
     * Static, so it needs no widget instance. Every PendingIntent here uses request code 0; the
     * media ones still differ because their intents carry different actions, and the launch and
     * search ones differ by target component.
     */
    public static void linkButtons(Context context, RemoteViews views)
    {
        //---------------------------------------------+
        //		APP WIDGET SPECIFIC                     +
        //---------------------------------------------+
        //linkButtons for just the full app launch
        views.setOnClickPendingIntent(R.id.appwidget_info_area, getLaunchIntent(context));
        views.setOnClickPendingIntent(R.id.icon,                getLaunchIntent(context));

        //---------------------------------------------+
        //                  COMMON                      +
        //---------------------------------------------+
        // Media playback controls
        views.setOnClickPendingIntent(R.id.control_play, getMediaEventIntent(context, MediaPlayerEvent.TOGGLE_PAUSE));
        views.setOnClickPendingIntent(R.id.control_prev, getMediaEventIntent(context, MediaPlayerEvent.PREVIOUS));
        views.setOnClickPendingIntent(R.id.control_next, getMediaEventIntent(context, MediaPlayerEvent.NEXT));
        views.setOnClickPendingIntent(R.id.control_voicesearch, getVoiceSearchIntent(context));

        //Setup the exit button
        ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
        Intent intent = new Intent(MediaPlayerEvent.EXIT.getIntentAction());
        intent.setComponent(serviceName);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.notification_close, pendingIntent);
    }

    //Used for the secondary application launch button
    public static PendingIntent getLaunchIntent(Context context)
    {
        Intent startIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task forward and closes the activities
        // above it, instead of stacking a second copy.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context /* Context */, 0 /* request code */, startIntent, 0 /* flags */);
        return pendingLaunchIntent;
    }

    public static PendingIntent getDeleteIntent(Context context)
    {
        //Send a delete to the broadcast receiver so we can kill the service
        Intent killMusicIntent = new Intent(context, ServiceBroadcastReceiver.class);
        killMusicIntent.setAction(ServiceBroadcastReceiver.KILL_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier kill intent, so one intent serves every place that fires it.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, killMusicIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingDeleteIntent;
    }

    //Special Intent for triggering the voice search
    public static PendingIntent getVoiceSearchIntent(Context context)
    {
        //Send a voice search intent
        Intent searchIntent = new Intent(Intent.ACTION_SEARCH, null, context, VoiceSearch.class);
        // NEW_TASK lets the search activity start from the home screen outside an existing task,
        // and NO_ANIMATION suppresses the window transition.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingSearchIntent = PendingIntent.getActivity(context, 0, searchIntent, 0);
        return pendingSearchIntent;
    }

    //Generic Intent to play, pause, etc
    public static PendingIntent getMediaEventIntent(Context context, MediaPlayerEvent mediaEvent)
    {
        ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
        // The event's action string is the only thing that tells the service which command was
        // pressed. It also keeps each event's PendingIntent distinct despite the shared request
        // code 0.
        Intent intent = new Intent(mediaEvent.getIntentAction());
        intent.setComponent(serviceName);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        return pendingIntent;
    }

    public void setTheme(WidgetTheme theme)
    {
        mWidgetTheme = theme;
    }

    public WidgetTheme getTheme()
    {
        return mWidgetTheme;
    }

    /**
     * Does nothing while no theme is set, which leaves the layout's own colors and icons. The play
     * button is left to setTrackInfo because its icon depends on the play state.
     */
    protected void applyTheme()
    {
        if (mWidgetTheme!=null)
        {
            RemoteViews views = mViews;
            WidgetTheme theme = mWidgetTheme;

            //Set the icon color for the various buttons, and icons
            views.setImageViewBitmap(R.id.control_voicesearch, theme.getIcon(mWidgetType, IconSet.Icon.Voice));
            views.setImageViewBitmap(R.id.control_prev, theme.getIcon(mWidgetType, IconSet.Icon.Previous));
            views.setImageViewBitmap(R.id.control_next, theme.getIcon(mWidgetType, IconSet.Icon.Next));

            //Tint the divider backgrounds
            views.setInt(R.id.divider1, "setBackgroundColor", theme.dividerColor);
            views.setInt(R.id.divider2, "setBackgroundColor", theme.dividerColor);
            views.setInt(R.id.divider3, "setBackgroundColor", theme.dividerColor);

            //Set the text colors
            views.setTextColor(R.id.trackname,  theme.primaryTextColor);
            views.setTextColor(R.id.albumname,  theme.secondaryTextColor);
            views.setTextColor(R.id.artistname, theme.secondaryTextColor);
        }
    }

    protected int getDefaultPlayIcon()
    {
        return R.drawable.buttons_play_pause_ring;
    }

    protected int getDefaultPauseIcon()
    {
        return R.drawable.buttons_pause_ring;
    }

    /**
     * With real art the logo overlay is shown; with null art the shared default bitmap is used and
     * the logo is hidden.
     */
    public void setAlbumArt(Bitmap albumArt)
    {
        if (albumArt!=null)
        {
            mViews.setImageViewBitmap(R.id.icon,    albumArt);
            mViews.setViewVisibility(R.id.logo,     View.VISIBLE);
        }
        else
        {
            Bitmap defaultArt = AlbumArtUtils.getDefaultRemoteViewsArt(mContext);
            mViews.setImageViewBitmap(R.id.icon,    defaultArt);
            mViews.setViewVisibility(R.id.logo,     View.GONE);
        }
    }

    /**
     * The text update must run first because it rebuilds mViews, which would discard any art set
     * before it.
     */
    public void setTrackInfo(TrackInfo trackInfo, boolean isPlaying, Bitmap albumArt)
    {
        setTrackInfo(trackInfo, isPlaying);
        setAlbumArt(albumArt);
    }

    public void setTrackInfo(TrackInfo trackInfo, boolean isPlaying)
    {
        // applyTheme must follow this, because the rebuild drops the colors applied earlier.
        initLayout();        //In case we switched sizes since this last ran, just re-init it
        applyTheme();

        //If we have a theme available use it else use the old default
        if (mWidgetTheme!=null)
        {
            WidgetTheme theme = mWidgetTheme;
            // The button shows the action it will perform: Pause while playing, Play while
            // stopped.
            IconSet.Icon icon = (isPlaying ? IconSet.Icon.Pause : IconSet.Icon.Play);
            mViews.setImageViewBitmap(R.id.control_play, theme.getIcon(mWidgetType, icon));
        }
        else
        {
            mViews.setImageViewResource(R.id.control_play, (isPlaying ? getDefaultPauseIcon() : getDefaultPlayIcon()));
        }

        String trackname;
        String albumname;
        String artistname;

        // With no track, the welcome strings fill the track and artist lines, and the album line
        // is cleared with null.
        if (trackInfo!=null)
        {
            albumname   = trackInfo.getAlbumDisplayName();
            artistname  = trackInfo.getArtistDisplayName();
            trackname   = trackInfo.getTrackName();
        }
        else
        {
            trackname   = mContext.getString(R.string.widget_welcome_text);
            albumname   = null;
            artistname  = mContext.getString(R.string.widget_welcome_text2);
        }

        mViews.setTextViewText(R.id.trackname,  trackname);
        mViews.setTextViewText(R.id.albumname,  albumname);
        mViews.setTextViewText(R.id.artistname, artistname);

        boolean showCancel  = false;
        // The close button is shown only below API 16 and only while the service reports it is not
        // in use; in every other case it is hidden.
        if (!MediaPlaybackService.isServiceInUse() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
            showCancel = true;

        mViews.setViewVisibility(R.id.notification_close, showCancel ? View.VISIBLE : View.GONE);
    }
}
