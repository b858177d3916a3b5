/*
 * Base class for decoder managers, holding the state they share: the output volume with its
 * ducking and fade settings, play-time accounting, the wake lock, the crossfade plugin and the
 * audio session. Playback itself is left to the abstract methods. Both setDataSource overloads end
 * in setDataSourceHelper with exactly one argument null, and volume changes always go through
 * applyVolume().
 */
package com.selnenix.cartunes.engine;

import static com.selnenix.cartunes.CarTunesApp.LogLevel.DEBUG;
import static com.selnenix.cartunes.CarTunesApp.LogLevel.VERBOSE;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public abstract class DecoderManagerAbstract implements CrossfadePlugin.CrossfadeListener
{
    /**
     * Integer codes shared with subclasses; their meaning is set where they are handled.
     */
    static final int FADEIN = 0;
    static final int FADEOUT = 1;
    static final int FADEOUTPREV = 2;
    static final int TRACKTRANSITION = 3;
    static final int SERVER_DIED = 4;
    static final int RELEASE_WAKELOCK = 5;

    static final float DUCKED_VOLUME_RATIO = 0.185F;
    CarTunesApp mContext;
    MediaPlaybackEngine mMediaPlaybackEngine;
    CrossfadePlugin mCrossfadePlugin;

    boolean mIsInitialized = false;
    boolean mIsDucking = false;
    boolean mIsSleeping = false;

    long mTotalPlayTime;
    /**
     * A value of 0 or less means no play segment is being counted; -1 is set after a segment is
     * added.
     */
    long mLastPlayStart;

    int mAudioSessionId;
    PowerManager.WakeLock mWakeLock;

    float mSavedVolume = 1.0f;
    float mFadeInVolume = 1.0f;
    float mFadeOutVolume = 1.0f;
    long mFadeInInterval;
    long mFadeOutInterval;

    public DecoderManagerAbstract(Context context, MediaPlaybackEngine mediaPlaybackEngine)
    {
        mContext = CarTunesApp.getApplication(context);
        mMediaPlaybackEngine = mediaPlaybackEngine;
        // Runs the subclass override before the subclass's own field initializers and constructor
        // body, so it can only rely on fields set here above it. The log below then shows whether
        // it set mCrossfadePlugin.
        onCrossfadeUpdated();

        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference-counted, so one release undoes any number of acquires.
        mWakeLock.setReferenceCounted(false);

        CarTunesApp.log(DEBUG, "DecoderManagerAbstract(mCrossfadePlugin=%s)", (mCrossfadePlugin == null) ? "null" : "NOT NULL");
    }

    @Override
    public abstract void onCrossfadeUpdated();

    public void setDataSource(String path)
    {
        CarTunesApp.log(VERBOSE, "DecoderManagerAbstract.setDataSource(path=%s)", path);
        setDataSourceHelper(null, path);
    }

    public void setDataSource(Uri uri)
    {
        CarTunesApp.log(VERBOSE, "DecoderManagerAbstract.setDataSource(uri=%s)", String.valueOf(uri));
        setDataSourceHelper(uri, null);
    }

    abstract void setDataSourceHelper(Uri uri, String path);

    public boolean isInitialized()
    {
        return mIsInitialized;
    }

    abstract void startAndFadeIn();
    abstract void start();

    /**
     * If playback began 90,000 ms ago, 90000 is added and the start is reset to -1, so a second
     * call adds nothing.
     */
    void stopCountingPlayTime()
    {
        if (mLastPlayStart > 0)
        {
            long newPlayTime = (System.currentTimeMillis() - mLastPlayStart);
            mTotalPlayTime += newPlayTime;
            mLastPlayStart = -1L;
        }
    }

    /**
     * Includes the running segment without ending it, so it can be polled while playing.
     */
    public long getTotalPlayTime()
    {
        if (mLastPlayStart <= 0)
        {
            return mTotalPlayTime;
        }
        else
        {
            long offsetPlayTime = (System.currentTimeMillis() - mLastPlayStart);
            return (mTotalPlayTime + offsetPlayTime);
        }
    }

    abstract void pause();
    abstract void stop();
    abstract void destroy();
    abstract void sleep();

    void setVolume(float vol)
    {
        // The requested level is kept separately so ducking can be applied and removed without
        // losing it.
        mSavedVolume = vol;
        applyVolume();
    }

    abstract void applyVolume();
    abstract int seek(int whereto);
    abstract void finishSeeking();

    abstract int position();
    abstract int duration();

    abstract int initAudioSessionId(int audioSessionId);

    public void startVolumeDuck()
    {
        // Only sets the flag; applyVolume() in the subclass decides how the level is reduced.
        mIsDucking = true;
        applyVolume();
    }

    public void stopVolumeDuck()
    {
        mIsDucking = false;
        applyVolume();
    }
}
