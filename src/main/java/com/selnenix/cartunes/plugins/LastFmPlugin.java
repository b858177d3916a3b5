package com.selnenix.cartunes.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import java.net.MalformedURLException;
import java.net.URL;

import de.umass.lastfm.Album;
import de.umass.lastfm.Authenticator;
import de.umass.lastfm.CallException;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.scrobble.ScrobbleData;
import de.umass.lastfm.scrobble.ScrobbleResult;

/**
 * Static helper for Last.fm: album art lookups for the album art plugin, and the session, now
 * playing and scrobbles of the Last_FM_Scrobble plugin, which has no Plugin instance. The API root
 * is the "lastfm_api_root" preference, by default R.string.lastfm_api_root.
 */
public class LastFmPlugin
{
    // Last.fm's error code when the artist or album is unknown
    private static final int ERROR_INVALID_PARAMETERS = 6;

    /**
     * Audio id of the track last announced as now playing, so state changes of the same track do
     * not announce it again. -1 when none.
     */
    private static long sNowPlayingTrackId = -1;

    /**
     * Last.fm answered but has nothing for the album. A failed lookup returns null instead, so it
     * can be retried.
     */
    public static class NoResultsFoundException extends Exception
    {
    }

    /**
     * Logs in on a worker thread when the plugin is owned, no session is stored yet and the
     * settings hold a username and password. The session key is then stored in
     * "lastfm_session_key".
     */
    public static void init(CarTunesApp app)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String username = prefs.getString("lastfm_username", null);
        final String password = prefs.getString("lastfm_password", null);
        // With a session already stored, no new login happens at startup.
        if (BillingManager.isOwned(app, StoreCatalogDefinition.Plugin.Last_FM_Scrobble) && !isLoggedIn(app)
                && username != null && password != null)
        {
            // Sets the shared client's API root on this thread before the worker uses it. It is
            // kept so the log can show its last result.
            final Caller caller = getCaller(app);
            final String apiKey = app.getString(R.string.lastfm_api_key);
            final String secret = app.getString(R.string.lastfm_api_secret);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Session session = Authenticator.getMobileSession(username, password, apiKey, secret);
                        if (session != null)
                        {
                            // commit writes synchronously, which is acceptable here on the worker
                            // thread.
                            prefs.edit().putString("lastfm_session_key", session.getKey()).commit();
                        }
                        // When no session comes back nothing is stored, so the next init tries
                        // again.
                        CarTunesApp.log(CarTunesApp.LogLevel.INFO, "LastFmPlugin.init: logged in=%b, result=%s", session != null, caller.getLastResult());
                    }
                    catch (CallException e)
                    {
                        CarTunesApp.log(CarTunesApp.LogLevel.WARN, "LastFmPlugin.init: login failed", e);
                    }
                }
            });
        }
    }

    public static boolean isLoggedIn(CarTunesApp app)
    {
        String sessionKey = PreferenceManager.getDefaultSharedPreferences(app).getString("lastfm_session_key", null);
        // An empty stored key counts as logged out.
        return sessionKey != null && !sessionKey.isEmpty();
    }

    /**
     * Blocking network call; run it off the main thread. Returns the largest image Last.fm has for
     * the album, or null when the lookup itself failed (no connection, server error), so it can be
     * retried.
     * @throws NoResultsFoundException when Last.fm does not know the album or has no image for it
     */
    public static URL getArtworkURL(Context ctx, String artist, String album) throws NoResultsFoundException
    {
        Result result;
        try
        {
            result = getCaller(ctx).call("album.getInfo", ctx.getString(R.string.lastfm_api_key), "artist", artist, "album", album);
        }
        catch (CallException e)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "LastFmPlugin.getArtworkURL failed", e);
            return null;
        }

        if (!result.isSuccessful())
        {
            // Only this code means the album is unknown. Any other error returns null so the
            // lookup can be retried.
            if (result.getErrorCode() == ERROR_INVALID_PARAMETERS)
            {
                throw new NoResultsFoundException();
            }
            return null;
        }

        Album info = ResponseBuilder.buildItem(result, Album.class);
        ImageSize[] sizes = ImageSize.values();
        // ImageSize lists the sizes from smallest to largest
        for (int i = sizes.length - 1; i >= 0; i--)
        {
            String imageUrl = info.getImageURL(sizes[i]);
            if (imageUrl != null && !imageUrl.isEmpty())
            {
                try
                {
                    return new URL(imageUrl);
                }
                catch (MalformedURLException e)
                {
                    // A malformed URL is treated like a failed lookup.
                    return null;
                }
            }
        }
        // Reached when no size had a URL.
        throw new NoResultsFoundException();
    }

    /**
     * Announces a newly started track; called on every playback state change. trackInfo may be
     * null.
     */
    public static void updateNowPlaying(Context context, TrackInfo trackInfo)
    {
        CarTunesApp app = CarTunesApp.getApplication(context);
        // State changes of the same track do nothing until scrobble resets the id.
        if (trackInfo != null && trackInfo.getTrackId() != sNowPlayingTrackId && isActive(app))
        {
            sNowPlayingTrackId = trackInfo.getTrackId();
            // A now playing announcement carries timestamp 0.
            submit(app, trackInfo, 0, false);
        }
    }

    /**
     * Scrobbles a track that has just played to its end, so it started its duration ago.
     * trackInfo may be null.
     */
    public static void scrobble(Context context, TrackInfo trackInfo)
    {
        CarTunesApp app = CarTunesApp.getApplication(context);
        // The next start of any track, this one included, is announced again.
        sNowPlayingTrackId = -1;
        if (trackInfo != null && isActive(app))
        {
            // Start time in Unix seconds. For example, at 1,000,300,000 ms with a 300,000 ms
            // track, it started at 1,000,000 s.
            int startTime = (int)((System.currentTimeMillis() - trackInfo.getDuration()) / 1000);
            submit(app, trackInfo, startTime, true);
        }
    }

    /**
     * Owned, switched on in its settings and logged in.
     */
    private static boolean isActive(CarTunesApp app)
    {
        return BillingManager.isOwned(app, StoreCatalogDefinition.Plugin.Last_FM_Scrobble)
                && app.getPluginManager().isEnabled(StoreCatalogDefinition.Plugin.Last_FM_Scrobble)
                && isLoggedIn(app);
    }

    /**
     * Sends the track on a worker thread, as a scrobble that started at timestamp or as now
     * playing.
     */
    private static void submit(CarTunesApp app, TrackInfo trackInfo, int timestamp, final boolean scrobble)
    {
        // Built on the calling thread, so the worker never reads trackInfo.
        final ScrobbleData data = new ScrobbleData(trackInfo.getArtistName(), trackInfo.getTrackName(), timestamp);
        data.setAlbum(trackInfo.getAlbumName());
        // Milliseconds to whole seconds, for example 215,400 ms gives 215.
        data.setDuration((int)(trackInfo.getDuration() / 1000));
        data.setTrackNumber(trackInfo.getTrackNum());
        final Session session = getSession(app);
        // Called only for its effect: it sets the API root and turns off the cache of the shared
        // client before the worker's call.
        getCaller(app);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ScrobbleResult result = scrobble ? Track.scrobble(data, session) : Track.updateNowPlaying(data, session);
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "LastFmPlugin: scrobble=" + scrobble + ", " + result);
                }
                catch (CallException e)
                {
                    CarTunesApp.log(CarTunesApp.LogLevel.WARN, "LastFmPlugin: sending the track failed", e);
                }
            }
        });
    }

    private static Session getSession(CarTunesApp app)
    {
        String sessionKey = PreferenceManager.getDefaultSharedPreferences(app).getString("lastfm_session_key", null);
        // Both callers of submit first passed isActive, so the key was stored and non-empty at
        // that moment.
        return Session.createSession(app.getString(R.string.lastfm_api_key), app.getString(R.string.lastfm_api_secret), sessionKey);
    }

    /**
     * Points the shared client at the configured API root. Answers are not cached: the client's
     * default cache writes to the user's home folder.
     */
    private static Caller getCaller(Context ctx)
    {
        Caller caller = Caller.getInstance();
        String apiRoot = PreferenceManager.getDefaultSharedPreferences(ctx).getString("lastfm_api_root", ctx.getString(R.string.lastfm_api_root));
        caller.setApiRootUrl(apiRoot);
        // Set on every call, because the shared Caller is global.
        caller.setCache(null);
        return caller;
    }
}
