/*
 * Runs a one-shot countdown that tells the engine's controller to sleep when it expires. Enabling
 * reads the minute count from preferences, records an absolute deadline on the uptime clock and
 * posts a delayed handler message. The deadline doubles as the enabled flag, with zero meaning
 * off. When the message arrives, the plugin puts the engine to sleep, marks the run finished and
 * turns itself off, which shows the goodnight toast.
 */
package com.selnenix.cartunes.plugins;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

public class SleepTimerPlugin extends Plugin
{
    public static final int DEFAULT_MINUTES = 20;

    /**
     * The same code is used to post and to remove, so only this timer's pending message is
     * cancelled.
     */
    private static final int SLEEP_TRIGGER = 938;

    // time when the timeout should go off
    long mStopTimeInFuture;

    /**
     * Set only when the trigger actually put an engine to sleep, so the disable that follows
     * toasts goodnight instead of the status.
     */
    boolean mSleepFinished;

    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * plugin, so the trigger runs on that thread.
     */
    Handler mSleepTimerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == SLEEP_TRIGGER)
            {
                MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
                if (engine != null)
                {
                    engine.getController().sleep();
                    mSleepFinished = true;
                }

                // Runs even when no engine exists, so the timer always ends up off; validateChange
                // true makes it show a toast.
                setEnabled(false, true);
            }
        }
    };

    @Override
    void onEngineDestroyed()
    {
        // Drops the pending trigger and zeroes the deadline, so isEnabled reports off.
        mSleepTimerHandler.removeMessages(SLEEP_TRIGGER);
        mStopTimeInFuture = 0;
    }

    @Override
    public StoreCatalogDefinition.Plugin getItemDefinition()
    {
        return StoreCatalogDefinition.Plugin.Sleep_Timer;
    }

    @Override
    void setEnabled(boolean enable, boolean validateChange)
    {
        if (isEnabled() != enable)
        {
            // Any pending trigger is cleared before a new one is posted, so toggling never leaves
            // two messages queued.
            mSleepTimerHandler.removeMessages(SLEEP_TRIGGER);

            // If the plugin is not owned, an enable request takes the off branch and the deadline
            // stays zero.
            if (enable && isOwned())
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                int sleepDelayMinutes = prefs.getInt("plugin_sleep_timer_minutes", DEFAULT_MINUTES);
                // Example: the default 20 minutes gives 20 × 60 × 1000 = 1,200,000 ms.
                long delay = sleepDelayMinutes * 60 * 1000;
                // uptimeMillis is the clock sendMessageDelayed uses, so getTimeRemaining tracks
                // when the message will be delivered.
                mStopTimeInFuture = SystemClock.uptimeMillis() + delay;

                mSleepTimerHandler.sendMessageDelayed(mSleepTimerHandler.obtainMessage(SLEEP_TRIGGER), delay);

                mSleepFinished = false;
            }
            else
            {
                mStopTimeInFuture = 0;
            }

            // With validateChange, a normal start or cancel toasts the current status, which reads
            // "off" after clearing, while the disable that follows the trigger toasts goodnight.
            if (validateChange)
            {
                if (mSleepFinished)
                {
                    mContext.showToast(R.string.sleep_timer_goodnight);
                }
                else
                {
                    CarTunesApp.showToast(mContext, getStatus());
                }
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        return mStopTimeInFuture > 0;
    }

    /**
     * Only meaningful while enabled; when off, the deadline is zero and this returns a negative
     * number.
     */
    public long getTimeRemaining()
    {
        return mStopTimeInFuture - SystemClock.uptimeMillis();
    }

    public String getStatus()
    {
        String status;
        if (mStopTimeInFuture > 0)
        {
            // Remaining milliseconds are truncated to whole seconds before formatting.
            String sleepTime = MusicUtils.makeTimeString(mContext, getTimeRemaining() / 1000);
            status = mContext.getString(R.string.sleep_timer_status, sleepTime);
        }
        else
        {
            String pluginName = mContext.getString(R.string.sleep_timer);
            status = mContext.getString(R.string.plugin_off, pluginName);
        }
        return status;
    }
}
