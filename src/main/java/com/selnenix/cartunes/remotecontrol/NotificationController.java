/*
 * Builds and posts the playback notification. It is either a standard MediaStyle notification with
 * a progress bar and large icon, or custom RemoteViews from two NotificationWidget instances,
 * chosen by the useCustomNotification preference. refreshNotification reads the now-playing track,
 * reapplies style preferences, fills the widgets and calls submitNotification. That method either
 * puts the engine into the foreground with the notification or posts it normally, then pushes
 * metadata to MyMediaSession. The one builder and media style are created in the constructor and
 * changed by every later call. The cached track, theme and style flag set during a refresh steer
 * updateNotificationProgress and refreshAlbumArt.
 */
package com.selnenix.cartunes.remotecontrol;

import static com.selnenix.cartunes.CarTunesApp.LogLevel.VERBOSE;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetTheme;
import com.selnenix.cartunes.themes.WidgetType;

/**
 * Encapsulate logic related to showing track info in the notification area.
 */
public class NotificationController {
    /**
     * A fixed ID, so each notify and startForeground call replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 333;

    private CarTunesApp mApplicationContext;
    private MediaPlaybackEngine mMediaPlaybackEngine;
    private MyMediaSession mMyMediaSession;
    /**
     * One builder is reused, so a field set in an earlier call carries into later builds unless it
     * is overwritten.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationCompat.MediaStyle mMediaStyle;
    /**
     * Starts false while the preference defaults to true, so the first refresh with the default
     * setting sees a change and applies the theme.
     */
    private boolean mUseCustomNotification;
    private WidgetTheme mWidgetTheme;
    /**
     * Null until refreshNotification finds a track; while it is null, updateNotificationProgress
     * does nothing.
     */
    private TrackInfo mTrackInfo;
    private NotificationWidget mLargeNotification;
    private NotificationWidget mSmallNotification;

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly; a local listener
     * could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if ("useCustomNotification".equals(s)) {
                refreshNotification(false);
            }
        }
    };

    /**
     * The widgets and builder are built before the listener is registered, so a preference change
     * can never reach refreshNotification with them still null.
     */
    public NotificationController(Context context, MediaPlaybackEngine mediaPlaybackEngine, MyMediaSession myMediaSession) {
        mApplicationContext = CarTunesApp.getApplication(context);
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mMyMediaSession = myMediaSession;
        initRemoteViews();
        initNotificationBuilder();

        //Register to get preference events
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.registerOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    private void initNotificationBuilder() {
        Context context = mApplicationContext;

        PendingIntent pauseIntent = WidgetAbstract.getMediaEventIntent(context, MediaPlayerEvent.TOGGLE_PAUSE);
        PendingIntent prevIntent = WidgetAbstract.getMediaEventIntent(context, MediaPlayerEvent.PREVIOUS);
        PendingIntent nextIntent = WidgetAbstract.getMediaEventIntent(context, MediaPlayerEvent.NEXT);
        PendingIntent deleteIntent = WidgetAbstract.getDeleteIntent(context);

        mNotificationBuilder = new NotificationCompat.Builder(context);
        mNotificationBuilder
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setShowWhen(false)
                .setDeleteIntent(deleteIntent)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(WidgetAbstract.getLaunchIntent(context))
                .addAction(R.drawable.prev, "", prevIntent)
                .addAction(R.drawable.play_pause, "", pauseIntent)
                .addAction(R.drawable.next, "", nextIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        mMediaStyle = new NotificationCompat.MediaStyle()
                .setCancelButtonIntent(deleteIntent)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(1, 2)
                .setMediaSession(mMyMediaSession.getSessionToken());
        mNotificationBuilder.setStyle(mMediaStyle);
    }

    private void initRemoteViews() {
        mSmallNotification = new NotificationWidget(mApplicationContext, WidgetType.Notify, R.layout.notification_layout);
        mLargeNotification = new NotificationWidget(mApplicationContext, WidgetType.Notify, R.layout.notification_layout_large);
    }

    /**
     * Only the standard MediaStyle notification shows a progress bar; the custom layouts do not.
     */
    private boolean hasNotificationProgress() {
        return !mUseCustomNotification;
    }

    /**
     * Reposts through notify() with fresh progress only for the standard style, never through
     * startForeground. The metadata broadcast is sent for both styles whenever a track is cached.
     * Duration and position are narrowed to int.
     */
    public void updateNotificationProgress() {
        if (mTrackInfo != null) {

            if (hasNotificationProgress()) {
                int songDuration = (int) mTrackInfo.getDuration();
                int songPlayed = (int) mMediaPlaybackEngine.getNowPlaying().position();
                mNotificationBuilder.setProgress(songDuration, songPlayed, false);
                Notification notification = mNotificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            mMyMediaSession.sendMetaDataBroadcast(MyMediaSession.AVRCP_META_CHANGED);
        }
    }

    public void refreshNotification(boolean hasNewAlbumArt) {
        mTrackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();

        // With no track info, the engine is moved to idle and the notification is not rebuilt.
        if (mTrackInfo == null) {
            // TODO: is this valid??
            mMediaPlaybackEngine.moveServiceToIdle(true);
            return;
        }

        int songDuration = (int) mTrackInfo.getDuration();
        int songPlayed = (int) mMediaPlaybackEngine.getNowPlaying().position();
        // Runs before the widgets receive track info, so they use the current theme and
        // mUseCustomNotification is up to date for the checks below.
        boolean wasThemeChanged = applyStylePreferences();

        mNotificationBuilder
                .setContentTitle(mTrackInfo.getTrackName())
                .setContentText(mTrackInfo.getArtistPlusAlbumName())
                .setProgress(songDuration, songPlayed, false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(mMediaPlaybackEngine.isForeground());
        // The token is set again here in case the builder was created before the session was
        // registered.
        mMediaStyle.setMediaSession(mMyMediaSession.getSessionToken());
        boolean isPlaying = mMediaPlaybackEngine.getPlayState().isPlaying();

        mSmallNotification.setTrackInfo(mTrackInfo, isPlaying);
        // The large widget is filled only where submitNotification will actually attach it as
        // bigContentView.
        if (mUseCustomNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLargeNotification.setTrackInfo(mTrackInfo, isPlaying);
        }
        // Album art is reloaded only when the theme or style changed or the caller reports new
        // art; otherwise the widgets keep their last bitmap.
        if (wasThemeChanged || hasNewAlbumArt) {
            refreshAlbumArt();
        }

        submitNotification();
    }

    public void submitNotification() {
        CarTunesApp.log(VERBOSE, "PlaybackNotification.submitNotification(), foreground="+mMediaPlaybackEngine.isForeground());
        mNotificationBuilder.setOngoing(mMediaPlaybackEngine.isForeground());

        // Passing null removes a custom view left from an earlier build, so the MediaStyle layout
        // is used again.
        mNotificationBuilder.setContent(mUseCustomNotification ? mSmallNotification.getRemoteViews() : null);

        Notification notification = mNotificationBuilder.build();
        if (mUseCustomNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = mLargeNotification.getRemoteViews();
        }

        NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the foreground, the notification goes through the engine's startForeground. Otherwise
        // the service is moved to idle and the notification is posted as an ordinary one under the
        // same ID.
        if (mMediaPlaybackEngine.isForeground()) {
            mMediaPlaybackEngine.startForeground(NOTIFICATION_ID, notification);
        } else {
            mMediaPlaybackEngine.moveServiceToIdle(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        // Update the metadata of the media session
        WidgetManager widgetManager = mApplicationContext.getWidgetManager();
        // Each submit also refreshes the session metadata, which sends its own meta-changed
        // broadcast.
        mMyMediaSession.notifyMetaData(widgetManager.getWidgetAlbumArt(true));
    }

    /**
     * Sets the large icon only for the standard style, because the custom views show the art
     * themselves.
     */
    public void refreshAlbumArt() {
        Bitmap bitmap = mApplicationContext.getWidgetManager().getWidgetAlbumArt(false);
        mSmallNotification.setAlbumArt(bitmap);
        if (mUseCustomNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLargeNotification.setAlbumArt(bitmap);
        }
        if (!mUseCustomNotification) {
            mNotificationBuilder.setLargeIcon(bitmap);
        }
    }

    /**
     * Returns true when the style flag or the theme differs from the cached values. On the first
     * call mWidgetTheme is null, so diffTheme is true: the theme and accent color are applied and
     * true is returned, which makes refreshNotification load album art.
     */
    private boolean applyStylePreferences() {
        boolean themeChanged = false;

        ThemeManager themeMgr = ThemeManager.getInstance();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        boolean useCustom = settings.getBoolean("useCustomNotification", true);

        // True when no theme is cached yet or the cached one no longer equals the manager's
        // current theme.
        boolean diffTheme = !(mWidgetTheme != null && mWidgetTheme.equals(themeMgr.getWidgetTheme()));

        if (useCustom != mUseCustomNotification || diffTheme) {
            mUseCustomNotification = useCustom;
            mWidgetTheme = themeMgr.getWidgetTheme();
            mSmallNotification.setTheme(mWidgetTheme);
            mLargeNotification.setTheme(mWidgetTheme);
            // The theme's accent color tints the notification through setColor.
            final int color = themeMgr.getThemeColorValue(R.attr.colorAccent, R.color.accent, true);
            mNotificationBuilder.setColor(color);
            themeChanged = true;
        }

        return themeChanged;
    }
}
