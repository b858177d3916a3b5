package com.selnenix.cartunes.engine;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.DatabaseSyncService;
import com.selnenix.cartunes.remotecontrol.WidgetManager;

public class MediaPlaybackService extends Service {

    /**
     * Idle delay in milliseconds: 60000 ms = 60 seconds.
     */
    private static final int IDLE_DELAY = 60000;

    private IBinder mBinder = new Binder();

    private MediaPlaybackEngine mMediaPlaybackEngine;
    private ServiceBroadcastReceiver mServiceBroadcastReceiver;
    /**
     * -1 until the first onStartCommand(); stopSelf(int) then stops only if no later start has
     * arrived.
     */
    private int mServiceStartId = -1;

    public final static String CMDNAME = "com.selnenix.cartunes.command";
    public static final String SERVICECMD =
            "com.selnenix.cartunes.musicservicecommand";

    @Override
    public void onCreate() {
        super.onCreate();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onCreate()");

        // start the engine and start the delayed service stop process
        CarTunesApp ctx = (CarTunesApp) this.getApplicationContext();
        mMediaPlaybackEngine = MediaPlaybackEngine.createInstance(ctx, this);

        // restore last-saved state to resume where we left off
        try {
            // A corrupt saved state is logged and ignored, so the service still starts with an
            // empty queue.
            mMediaPlaybackEngine.reloadState();
        }
        catch (Exception e) {
            CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "", e);
        }

        // notify listeners that the engine is ready
        MediaPlaybackEventManager.notifyConnected();

        // set up lifecycle receivers

        // Receivers
        mServiceBroadcastReceiver = new ServiceBroadcastReceiver();

        // Receivers for broadcasts (Widgets)
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(WidgetManager.WIDGET_UPDATE_ACTION);
        commandFilter.addAction(ServiceBroadcastReceiver.KILL_SERVICE);
        registerReceiver(mServiceBroadcastReceiver, commandFilter);

        // run the database sync service
        DatabaseSyncService.run(this);

        registerContentObserver();

        // schedule after-inactivity self-kill
        scheduleDelayedStopHandler();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Finished MediaPlaybackService.onCreate()");
    }

    @Override
    public void onDestroy() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onDestroy()");

        // Reports the anomaly but does not stop destruction.
        if (mMediaPlaybackEngine.getPlayState().isPlaying()) {
            // this should not happen
            Log.e("CarTunes", "MediaPlaybackService: Service being destroyed while still playing.");
        }

        // The engine is destroyed before the stop handler is cleared and the receivers are
        // unregistered.
        mMediaPlaybackEngine.destroy();

        mDelayedStopHandler.removeCallbacksAndMessages(null);

        unregisterReceiver(mServiceBroadcastReceiver);
        unregisterContentObserver();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mServiceStartId = startId;
        // A new command cancels any pending idle stop before the command is handled; a stop is
        // rescheduled afterwards if still idle.
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String commandStr = intent.getStringExtra(CMDNAME);
            MediaPlayerEvent event;
            if (SERVICECMD.equals(intent.getAction())) {
                // For the service command action, the event comes from the command extra; for any
                // other action, from the action name itself.
                event = MediaPlayerEvent.fromName(commandStr);
            }
            else {
                event = MediaPlayerEvent.fromAction(intent.getAction());
            }

            mMediaPlaybackEngine.getController().handleEvent(event);
        }

        // Make sure the service will shut down on its own if it was
        // just started but not bound to and nothing is playing
        scheduleDelayedStopHandler();
        // START_STICKY asks the system to restart the service after a kill; the restart may
        // deliver a null intent, which the null check above handles.
        return START_STICKY;
    }

    public static boolean isServiceInUse() {
        return MediaPlaybackEventManager.getListenerCount() > 0;
    }

    void onListenersUpdated() {
        if (isServiceInUse()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): isServiceInUse=true");

            // if we become in use again, stop the delayed destroy
            mDelayedStopHandler.removeCallbacksAndMessages(null);
        }
        else {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): isServiceInUse=false");

            // do not shut down service if music is playing
            if (!mMediaPlaybackEngine.getPlayState().isPlaying() &&
                !mMediaPlaybackEngine.getPlayState().isTransientLossOfFocus()) {
                // An idle service with a queue waits out the delay; with an empty queue it stops
                // at once.
                if (!mMediaPlaybackEngine.getNowPlaying().getList().isEmpty()) {
                    scheduleDelayedStopHandler();
                }
                else {
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): stopSelf");
                    stopSelf(mServiceStartId);
                }
            }
        }
    }

    /**
     * Schedules a check after IDLE_DELAY that stops the service if nothing
     * is playing and no listeners are registered.
     */
    void scheduleDelayedStopHandler() {
        // cancel any pending stop check
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        // Check again in 60 seconds
        if ((mMediaPlaybackEngine != null && mMediaPlaybackEngine.getPlayState().isPlaying())
            || isServiceInUse()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.scheduleDelayedStopHandler(): Skipped");
        }

        else {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.scheduleDelayedStopHandler(): Scheduled");
            Message msg = mDelayedStopHandler.obtainMessage();
            mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        }
    }

    /**
     * Created on the thread that builds the service, so handleMessage runs on the main looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check again to make sure nothing is playing right now
            if (!mMediaPlaybackEngine.getPlayState().isPlaying() &&
                    !isServiceInUse()) {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.mDelayedStopHandler: stopSelf");
                stopSelf(mServiceStartId);
            }
        }
    };

    /*
     * Content Observer that receives any database changes in the underlying
     * contentprovider or database.
     */
    UriObserver mObserver;

    private void registerContentObserver() {
        mObserver = new UriObserver(new Handler());

        // STORAGE_LOCATION is a static field of MediaPlaybackEngine
        Uri audioUri = MediaPlaybackEngine.STORAGE_LOCATION;
        getContentResolver()
                .registerContentObserver(audioUri, false, mObserver);
    }

    private void unregisterContentObserver() {
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    class UriObserver extends ContentObserver {
        public UriObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Older platform callbacks arrive without a Uri and are routed to the same handling.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DatabaseSyncService.ContentObserver(): onChange");

            DatabaseSyncService.run(MediaPlaybackService.this);
        }
    }
}
