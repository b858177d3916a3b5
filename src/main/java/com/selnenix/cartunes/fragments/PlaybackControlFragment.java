/*
 * Drives the now-playing screen: it gets a MediaPlayerConnection from its host activity and passes
 * user actions from CustomControl, the menu and the seek bar to it. A MediaPlaybackEventManager
 * listener, registered in onResume and removed in onPause, redraws track text, album art and
 * button state when the service connects or playback changes. A Handler loop of REFRESH messages
 * redraws elapsed time and progress, timed to the next whole second, and stops when the fragment
 * leaves the resumed state. Seeking via the seek bar or rewind/fastForward shares mPosOverride and
 * mLastSeekEventTime with refreshNow. Ads start only once the billing catalog is fresh or an
 * inventory refresh has reported.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.ads.BannerAdManager;
import com.selnenix.cartunes.ads.InterstitialAdManager;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLookupManager;
import com.selnenix.cartunes.albumart.AlbumArtManager;
import com.selnenix.cartunes.controls.CustomControl;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEventManager;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.engine.ShuffleMode;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.IabResult;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.view.TrackInfoView;
import com.selnenix.cartunes.voice.SearchUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implementing MusicUtils.Defs supplies PLAYLIST_SELECTED and NEW_PLAYLIST, which are used
 * unqualified in the menu and activity-result switches.
 */
public class PlaybackControlFragment extends Fragment implements MusicUtils.Defs
{
    /**
     * REFRESH is the Handler message code for the periodic redraw. The two menu ids share one
     * switch with the MusicUtils.Defs ids, so they must differ from them or the switch would not
     * compile.
     */
    private static final int REFRESH = 1;
    private static final int USE_AS_RINGTONE = 5;
    private static final int DELETE_ITEM = 10;

    /**
     * Track length in milliseconds, copied from TrackInfo in updateTrackInfo; refreshNow only
     * divides by it when it is above zero.
     */
    private long mDuration;
    /**
     * -1 means show the service's real position; any value of zero or more is shown instead,
     * pinning the display while a seek is in progress.
     */
    private long mPosOverride = -1;
    /**
     * Position captured when a rewind or fast forward begins (repcnt 0), shifted by a track's
     * duration whenever the seek crosses into another track.
     */
    private long mStartSeekPos = 0;
    /**
     * Serves two schemes: rewind/fastForward store the step of the last issued seek here, while
     * the seek bar listener stores the elapsedRealtime of its last seek.
     */
    private long mLastSeekEventTime;
    private boolean mSeeking = false;
    /**
     * Created lazily by mAlbumArtListener.getImageAware and then reused for every later art load.
     */
    private NonViewAware mImageAware;
    private Context mContext;
    private ProgressBar mProgress;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private View mProgressBar;
    private View mEmptyQueueMessage;
    private TrackInfoView mTrackInfoView;
    BannerAdManager mBannerAdManager;
    private CustomControl mCustomControl;
    /**
     * Album id of the last art lookup, starting at 0; compared in isNewAlbum to skip repeat
     * lookups.
     */
    private long mPrevAlbumId;
    private MediaPlayerConnection mServiceController;
    private BillingManager mBillingManager;
    /**
     * Re-read on every onStart and passed to VoiceSearch.startVoiceSearch.
     */
    private boolean mVoiceSearchEnabled = false;

    public static PlaybackControlFragment newInstance()
    {
        // Instances carry an empty arguments bundle and are not retained across configuration
        // changes.
        final PlaybackControlFragment fragment = new PlaybackControlFragment();
        fragment.setRetainInstance(false);
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept here because onCreateView, loadScreenPrefs and the listeners all use mContext.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment would never receive onCreateOptionsMenu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.audio_player, container, false);

        mTrackInfoView = (TrackInfoView) fragmentView.findViewById(R.id.trackInfoView);
        mCurrentTime = (TextView) fragmentView.findViewById(R.id.currenttime);
        mTotalTime = (TextView) fragmentView.findViewById(R.id.totaltime);
        mProgress = (ProgressBar) fragmentView.findViewById(android.R.id.progress);
        mProgressBar = fragmentView.findViewById(R.id.progressBar);
        mEmptyQueueMessage = fragmentView.findViewById(R.id.emptyQueueMessage);

        mCustomControl = (CustomControl) fragmentView.findViewById(R.id.customControl);
        // Gives the control a reference back to this fragment so it can call the public
        // do/toggle/cycle methods below.
        mCustomControl.setPlaybackFragment(this);

        // User seeking is only wired when the layout's progress view is a SeekBar; a plain
        // ProgressBar just displays.
        if (mProgress instanceof SeekBar)
        {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
        // Progress runs 0 to 1000, and both refreshNow and onProgressChanged scale by 1000: 90000
        // ms into a 180000 ms track gives 500.
        mProgress.setMax(1000);

        mBillingManager = CarTunesApp.getApplication(mContext).getBillingManager();

        // Hook up and initialize the ad banner
        final View adView = fragmentView.findViewById(R.id.adView);
        mBannerAdManager = new BannerAdManager(adView, null);
        // Hide the ad banner, it will be shown after the purchase inventory result
        mBannerAdManager.setAdVisibility(false);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        try
        {
            // The host activity must implement ServiceControllerHolder; if it doesn't, the cast
            // fails and a ClassCastException naming the activity is thrown.
            MediaPlayerConnection.ServiceControllerHolder serviceControllerHolder =
                    (MediaPlayerConnection.ServiceControllerHolder) activity;
            mServiceController = serviceControllerHolder.getServiceController();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mCustomControl != null)
        {
            mCustomControl.resetResumeTime();
            mCustomControl.loadState();
        }

        // Registered only while resumed; the listener's onConnected call is what starts the
        // REFRESH loop.
        MediaPlaybackEventManager.registerListener(mMediaPlaybackListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mCustomControl != null)
        {
            mCustomControl.saveState();
        }

        // Dropping pending REFRESH messages ends the loop; queueNextRefresh also refuses to
        // requeue while not resumed.
        mHandler.removeMessages(REFRESH);

        MediaPlaybackEventManager.removeListener(mMediaPlaybackListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with unregisterListener in onStop, so billing callbacks only arrive while the
        // fragment is started.
        mBillingManager.registerListener(mBillingListener);

        // Only refreshes when the catalog reports it needs it. Otherwise the banner starts, and a
        // due interstitial is asked for, at once.
        if (mBillingManager.getCatalog().needsRefresh(120))
        {
            mBillingManager.refreshCatalog();
        }
        else
        {
            mBannerAdManager.start();
            new InterstitialAdManager(getActivity()).showIfNeeded();
        }

        mVoiceSearchEnabled = VoiceSearch.isVoiceSearchEnabled(mContext);

        // Needs getView(), which exists by now because onCreateView runs before onStart.
        loadScreenPrefs();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mBillingManager.unregisterListener(mBillingListener);
    }

    @Override
    public void onDestroy()
    {
        // The banner manager is created in onCreateView and released here, before the superclass
        // teardown.
        mBannerAdManager.destroy();
        super.onDestroy();
    }

    private void loadScreenPrefs()
    {
        // The value comes from a boolean resource, so the layout variant picked for the current
        // configuration decides it.
        final boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // This is a special hack with the landscape view when the playback layout has two separate views for
        // each set of controls, one on the left side and one on the right.  Based on the user preference,
        // we will reorder the two views, placing the user's preference first.

        // Get the two views
        final View landscapeControlsDivider = getView().findViewById(R.id.landscapeControlsDivider);
        final View landscapeControlsContainer = getView().findViewById(R.id.landscapeControlsContainer);

        // If in landscape mode
        if (isLandscape)
        {
            // Layouts lacking either view are left alone.
            if (landscapeControlsDivider != null && landscapeControlsContainer != null)
            {
                // Get the user's setting
                final boolean isReversed = prefs.getBoolean("reversedLandscape", false);
                // Get the parent layout, and remove both views
                final ViewGroup parent = (ViewGroup) landscapeControlsContainer.getParent();
                // Both views are removed first so the re-add sets their order no matter how the
                // layout placed them.
                parent.removeView(landscapeControlsDivider);
                parent.removeView(landscapeControlsContainer);

                // If reversed, add the controls container first, followed by the divider
                if (isReversed)
                {
                    // Each insert goes at index 0, so the divider goes in first and the container
                    // is then pushed ahead of it, putting both at the front of the parent; the
                    // other branch appends both at the end.
                    parent.addView(landscapeControlsDivider, 0);
                    parent.addView(landscapeControlsContainer, 0);
                }
                else // else add the divider first, followed by the controls container
                {
                    parent.addView(landscapeControlsDivider);
                    parent.addView(landscapeControlsContainer);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        // Track items appear only with a valid audio id and a non-one-shot queue; updateTrackInfo
        // calls supportInvalidateOptionsMenu so this is rebuilt on each new track.
        if (mServiceController.getAudioId() >= 0 && !mServiceController.isOneShot())
        {
            SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
            try
            {
                // Build the menu
                MusicUtils.makePlaylistMenu(mContext, sub);
            }
            catch (Exception e)
            {
                // Log this exception
                CarTunesApp.sendException(e);
            }
            menu.add(1, USE_AS_RINGTONE, 0, R.string.ringtone_menu);
            menu.add(1, DELETE_ITEM, 0, R.string.delete_item);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case PLAYLIST_SELECTED:
                long[] list = new long[]{mServiceController.getAudioId()};
                // The playlist id travels on the Intent attached to each submenu item; a missing
                // extra reads as 0.
                long playlist = item.getIntent().getLongExtra("playlist", 0);
                MusicUtils.addToPlaylist(mContext, list, playlist);
                break;

            case NEW_PLAYLIST:
                // The result comes back to onActivityResult with request code NEW_PLAYLIST.
                PlaylistNameDialog.createPlaylist(getFragmentManager(), this, NEW_PLAYLIST);
                break;

            case USE_AS_RINGTONE:
                // Set the system setting to make this the current device ringtone
                MusicUtils.setRingtone(mContext, mServiceController.getAudioId());
                break;

            case DELETE_ITEM:
                // The current track's id and name are passed to the confirm dialog as a
                // one-element list and a formatted description.
                TrackInfo trackInfo = mServiceController.getTrackInfo();
                list = new long[1];
                list[0] = trackInfo.getTrackId();
                String trackName = trackInfo.getTrackName();
                String desc = getString(R.string.delete_song_desc, trackName);

                DeleteConfirmDialog.showDeleteDialog(this, desc, list);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled ids return true; any other id falls through to the superclass.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case NEW_PLAYLIST:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = intent.getData();
                    if (uri != null)
                    {
                        long[] list = new long[]{mServiceController.getAudioId()};
                        // The new playlist's id is the Uri's last path segment parsed as an int,
                        // so a path ending in 42 adds the track to playlist 42; a non-numeric
                        // segment throws NumberFormatException.
                        int playlist = Integer.parseInt(uri.getLastPathSegment());
                        MusicUtils.addToPlaylist(mContext, list, playlist);
                    }
                }
                break;

            case VoiceSearch.VOICE_RECOGNITION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Returns false when no recognizer phrase led to something to play, which
                    // triggers the no-results message.
                    boolean resultsHandled = VoiceSearch.handleVoiceSearchResults(getActivity(), mServiceController, null, results);
                    if (!resultsHandled)
                    {
                        SearchUtils.showNoResultsMessage(getActivity());
                    }
                }
                else
                {
                    // Any result other than RESULT_OK, such as a cancelled recognition, calls
                    // doVoicePauseResume instead.
                    mServiceController.doVoicePauseResume();
                }
                break;
        }
    }

    /**
     * repcnt 0 starts a seek and records the start point; a positive repcnt is a repeat; a
     * negative one is the final event, which forces a seek and releases the display override.
     */
    private void rewind(int repcnt, long delta)
    {
        if (repcnt == 0)
        {
            mStartSeekPos = mServiceController.position();
            mLastSeekEventTime = 0;
            mSeeking = false;
        }
        else
        {
            mSeeking = true;
            long newpos;

            long step;
            // Step grows with delta, 10x before 5000 and 40x after, continuous at 50000: delta
            // 3000 gives 30000, delta 8000 gives 50000 + 3000 * 40 = 170000.
            if (delta < 5000)
            {
                // seek at 10x speed for the first 5 seconds
                step = delta * 10;
            }
            else
            {
                // seek at 40x after that
                step = 50000 + (delta - 5000) * 40;
            }
            newpos = mStartSeekPos - step;

            // Crossing the start goes to the previous track, and both positions shift by its
            // duration, read after doPrev: start 20000, step 30000 gives -10000, and with a 200000
            // ms track newpos becomes 190000.
            if (newpos < 0)
            {
                // move to previous track
                mServiceController.doPrev();
                long duration = mServiceController.getDuration();
                mStartSeekPos += duration;
                newpos += duration;
            }

            // Seeks fire only once the step has grown by more than 250 since the last issued seek,
            // which limits seek calls during a long hold; the final event always seeks.
            if (step - mLastSeekEventTime > 250 || repcnt < 0)
            {
                mServiceController.seek((int) newpos);
                mLastSeekEventTime = step;
            }

            // While held, the display stays on the computed position; the final event hands it
            // back to the service's real position.
            if (repcnt >= 0)
            {
                mPosOverride = newpos;
            }
            else
            {
                mPosOverride = -1;
            }
            refreshNow();
        }
    }

    private void fastForward(int repcnt, long delta)
    {
        if (repcnt == 0)
        {
            mStartSeekPos = mServiceController.position();
            mLastSeekEventTime = 0;
            mSeeking = false;
        }
        else
        {
            mSeeking = true;
            long newpos;
            long step;
            if (delta < 5000)
            {
                // seek at 10x speed for the first 5 seconds
                step = delta * 10;
            }
            else
            {
                // seek at 40x after that
                step = 50000 + (delta - 5000) * 40;
            }
            newpos = mStartSeekPos + step;
            long duration = mServiceController.getDuration();
            // Reaching the end goes to the next track, subtracting the old duration read before
            // doNext: duration 180000, start 170000, step 20000 gives 190000, then 10000.
            if (newpos >= duration)
            {
                // move to next track
                mServiceController.doNext();
                mStartSeekPos -= duration;
                // is OK to go negative
                newpos -= duration;
            }

            if (step - mLastSeekEventTime > 250 || repcnt < 0)
            {
                mServiceController.seek((int) newpos);
                mLastSeekEventTime = step;
            }

            if (repcnt >= 0)
            {
                mPosOverride = newpos;
            }
            else
            {
                mPosOverride = -1;
            }
            refreshNow();
        }
    }

    /**
     * These public methods are called by CustomControl through the reference set in onCreateView.
     */
    public void doPrev()
    {
        mServiceController.doPrev();
    }

    public void doNext()
    {
        mServiceController.doNext();
    }

    public void doPauseResume()
    {
        mServiceController.doPauseResume();
        // Redraws at once so the time display reflects the new play state without waiting for the
        // next REFRESH.
        refreshNow();
        setPauseButtonImage();
    }

    public void doVoiceSearch()
    {
        VoiceSearch.startVoiceSearch(getActivity(), mServiceController, this, mVoiceSearchEnabled);
    }

    public void doShowQueue()
    {
        TrackListActivity.showNowPlayingList(getActivity());
    }

    public void toggleShuffle()
    {
        // Both mode fields are re-read from the service after the change.
        mServiceController.toggleShuffle();
        setRepeatButtonImage();
        setShuffleButtonImage();
    }

    public void cycleRepeat()
    {
        mServiceController.cycleRepeat();
        setShuffleButtonImage();
        setRepeatButtonImage();
    }

    public void toggleInfinitePlaylist()
    {
        mServiceController.toggleInfinitePlaylist();
        setShuffleButtonImage();
    }

    /**
     * Starts ads once billing inventory has been loaded or has failed to load.
     */
    BillingManager.BillingListener mBillingListener = new BillingManager.BillingListener()
    {
        @Override
        public void onConnectionStatusChange(IabResult connectionStatusResult)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onConnectionStatusChange()");
        }

        @Override
        public void onInventoryRefresh()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onInventoryRefresh()");
            // Callbacks can arrive after the activity is gone, so ads start only while it exists
            // and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing())
            {
                mBannerAdManager.start();
                new InterstitialAdManager(getActivity()).showIfNeeded();
            }
        }

        @Override
        public void onInventoryRefreshFailed(String message, int errorCode)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onInventoryRefreshFailed()");
            if (getActivity() != null && !getActivity().isFinishing())
            {
                // On failure the banner still starts, but no interstitial is requested.
                mBannerAdManager.start();
            }
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {

        }
    };

    private void showWelcome()
    {
        // With no track loaded, the empty-queue message replaces the progress area, pending album
        // art work is cleared and the control drops its art.
        mEmptyQueueMessage.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTrackInfoView.showWelcomeText();

        if (mContext != null)
        {
            AlbumArtManager.getInstance(mContext).clearAllTasks();
        }

        mCustomControl.isWelcome = true;
        mCustomControl.setAlbum(null);
    }

    private void showPlayer()
    {
        // Reverses showWelcome's visibility changes and clears the welcome flag.
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyQueueMessage.setVisibility(View.GONE);
        mCustomControl.isWelcome = false;
    }

    private void setRepeatButtonImage()
    {
        // Any mode other than REPEAT_CURRENT and REPEAT_ALL is shown as REPEAT_NONE.
        switch (mServiceController.getRepeatMode())
        {
            case ShuffleMode.REPEAT_CURRENT:
                mCustomControl.repeatMode = ShuffleMode.REPEAT_CURRENT;
                break;
            case ShuffleMode.REPEAT_ALL:
                mCustomControl.repeatMode = ShuffleMode.REPEAT_ALL;
                break;
            default:
                mCustomControl.repeatMode = ShuffleMode.REPEAT_NONE;
                break;
        }
    }

    private void setShuffleButtonImage()
    {
        switch (mServiceController.getShuffleMode())
        {
            // Any mode other than SHUFFLE_NONE and SHUFFLE_INFINITE is shown as SHUFFLE_NORMAL.
            case ShuffleMode.SHUFFLE_NONE:
                mCustomControl.shuffleMode = ShuffleMode.SHUFFLE_NONE;
                break;

            case ShuffleMode.SHUFFLE_INFINITE:
                mCustomControl.shuffleMode = ShuffleMode.SHUFFLE_INFINITE;
                break;

            default:
                mCustomControl.shuffleMode = ShuffleMode.SHUFFLE_NORMAL;
                break;
        }
    }

    /**
     * Syncs the control's play/pause state with the service.
     */
    private void setPauseButtonImage()
    {
        mCustomControl.setPlaying(mServiceController.isPlaying());
    }

    /**
     * Each REFRESH redraws and then requeues itself after the delay refreshNow returns, forming
     * the update loop.
     */
    private final Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH:
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;
                default:
                    break;
            }
        }
    };

    private void queueNextRefresh(long delay)
    {
        // If resume has not been called, don't queue up the next refresh message yet
        if (!isResumed())
            return;

        Message msg = mHandler.obtainMessage(REFRESH);
        // Clearing any queued REFRESH first keeps at most one pending, so calls from onConnected,
        // META_CHANGED and handleMessage never stack parallel loops.
        mHandler.removeMessages(REFRESH);
        mHandler.sendMessageDelayed(msg, delay);
    }

    private long refreshNow()
    {
        final long pos;
        // The override wins while seeking so the display follows the seek, not the service.
        if (mPosOverride < 0)
        {
            pos = mServiceController.position();
        }
        else
        {
            pos = mPosOverride;
        }
        // Milliseconds to the next whole second: pos 12300 gives 700, so the next redraw lands
        // when the shown second changes.
        long remaining = 1000 - (pos % 1000);
        if ((pos >= 0) && (mDuration > 0))
        {
            mCurrentTime.setText(MusicUtils.makeTimeString(mContext, pos / 1000));
            if (mServiceController.isPlaying())
            {
                mCurrentTime.setVisibility(View.VISIBLE);
            }
            else
            {
                // blink the current time
                int vis = mCurrentTime.getVisibility();
                mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                remaining = 500;
            }
            // pos 45000 in a 180000 ms track gives 250.
            mProgress.setProgress((int) (1000 * pos / mDuration));
        }
        else
        {
            // An unknown position or zero duration shows a placeholder and a full bar.
            mCurrentTime.setText("--:--");
            mProgress.setProgress(1000);
        }
        // return the number of milliseconds until the next full second, so
        // the counter can be updated at just the right time
        return remaining;
    }

    /**
     * Turns seek bar drags and trackball moves into throttled seeks on the service.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        private long trackId;
        private boolean mFromTouch = false;
        private int lastProgressValue = -1;

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
            // Reset at touch start so the first move seeks at once; trackId records the track
            // being dragged.
            mLastSeekEventTime = 0;
            mFromTouch = true;
            lastProgressValue = -1;
            trackId = mServiceController.getAudioId();
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {
            // Ignores programmatic changes and moves of under 5 units, half a percent of the
            // track, from the last applied value.
            if (!fromuser || (lastProgressValue >= 0 && Math.abs(lastProgressValue - progress) < 5))
                return;
            final long now = SystemClock.elapsedRealtime();
            // Moves are taken while the same track is playing, or when trackId is negative; after
            // a track change mid-drag, at most one every 1000 ms.
            if ((trackId < 0 || trackId == mServiceController.getAudioId())
                    || (now - mLastSeekEventTime) >= 1000)
            {
                lastProgressValue = progress;
                // Seeks run at most once per 90 ms; progress 250 on a 180000 ms track seeks to
                // 45000.
                if (now - mLastSeekEventTime > 90)
                {
                    mLastSeekEventTime = now;
                    mPosOverride = mDuration * progress / 1000;
                    mServiceController.seek((int) mPosOverride);

                    refreshNow();
                    // trackball event, allow progress updates; a finger keeps its position until
                    // it lets go
                    if (!mFromTouch) {
                        mPosOverride = -1;
                    }
                }

            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
            // Ends the seek on the service and returns the display to the real position.
            mServiceController.finishSeeking();
            mPosOverride = -1;
            mFromTouch = false;
        }
    };

    private boolean isNewAlbum(long newAlbumId)
    {
        // A negative album id always counts as new, so art is looked up every time for such
        // tracks.
        return (mPrevAlbumId != newAlbumId) || newAlbumId < 0;
    }

    private void updateTrackInfo()
    {
        final TrackInfo trackInfo = mServiceController.getTrackInfo();
        if (trackInfo == null)
        {
            showWelcome();
        }
        else
        {
            getActivity().supportInvalidateOptionsMenu();
            showPlayer();

            String path = trackInfo.getPath();
            long songid = trackInfo.getTrackId();
            // Art is cleared for tracks with a negative id and an http path.
            if (songid < 0 && path != null && path.toLowerCase(Locale.ENGLISH).startsWith("http://"))
            {
                mCustomControl.setAlbum(null);
            }

            // Only look up the album art when the album has changed
            if (isNewAlbum(trackInfo.getAlbumId()))
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControl.updateTrackInfo(): isNewAlbum=true");
                String artistName = trackInfo.getArtistName();
                String albumName = trackInfo.getAlbumName();

                // Clear the current album art image
                mCustomControl.setAlbum(null);
                // Get the album art file.  This will start an async loader and callback
                // to mAlbumArtListener when the art is found
                AlbumArtLookupManager.getInstance(mContext).findAlbumArt(MediaLibraryActivity.Type.Track, songid, artistName, albumName, mAlbumArtListener);

                // Recorded only after the lookup starts, so the same album is not looked up again
                // on the next update.
                mPrevAlbumId = trackInfo.getAlbumId();
            }

            // refreshNow reads this to scale progress, so it must be set before the next redraw.
            mDuration = trackInfo.getDuration();

            // Update the currently playing track info in the text view
            mTrackInfoView.setText(trackInfo);

            // Update the text below the SeekBar
            mTotalTime.setText(MusicUtils.makeTimeString(mContext, mDuration / 1000));
        }
    }

    /**
     * With no ImageView, the loader draws into getImageAware's target, and the finished bitmap is
     * passed to CustomControl in onLoadingComplete.
     */
    private final AlbumArtListener mAlbumArtListener = new AlbumArtListener()
    {

        @Override
        public Context getContext()
        {
            return mContext;
        }

        @Override
        public ImageView getImageView()
        {
            return null;
        }

        @Override
        public void showDefaultArt()
        {
        }

        @Override
        public ImageAware getImageAware()
        {
            if (mImageAware == null)
            {
                // A 128 dp square in pixels: a density of 2.0 gives 256 by 256, cropped to fit.
                float density = getContext().getResources().getDisplayMetrics().density;
                int width = (int) (128 * density);

                mImageAware = new NonViewAware(new ImageSize(width, width), ViewScaleType.CROP);
            }
            return mImageAware;
        }

        @Override
        public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControl.mAlbumArtListener.onLoadingComplete()");
            // A null bitmap leaves the art as updateTrackInfo cleared it.
            if (loadedImage != null)
            {
                mCustomControl.setAlbum(loadedImage);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControl.mAlbumArtListener.onLoadingStarted()");
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "PlaybackControl.mAlbumArtListener.onLoadingFailed(): " + failReason.toString());
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "PlaybackControl.mAlbumArtListener.onLoadingCancelled(), view=" + view);
        }

    };

    MediaPlaybackListener mMediaPlaybackListener = new MediaPlaybackListener()
    {
        @Override
        public void onConnected()
        {
            // On connection everything is redrawn from the service and the REFRESH loop is
            // started.
            updateTrackInfo();
            setRepeatButtonImage();
            setShuffleButtonImage();
            setPauseButtonImage();

            long next = refreshNow();
            queueNextRefresh(next);

            // With a track or playback present, a one-shot queue or a negative audio id overrides
            // both modes just set with -1.
            if ((mServiceController.getTrackInfo() != null || mServiceController.isPlaying())
                    && (mServiceController.isOneShot() || mServiceController.getAudioId() < 0))
            {
                // Got no file name - might as well be stopped
                mCustomControl.repeatMode = -1;
                mCustomControl.shuffleMode = -1;
            }
        }

        @Override
        public void receive(PlayState.MediaPlaybackNotification what)
        {
            // A new track redraws text, art and play/shuffle state; the 1 ms refresh replaces any
            // pending one. The repeat state is not re-read here.
            if (what.equals(PlayState.MediaPlaybackNotification.META_CHANGED))
            {
                updateTrackInfo();
                setPauseButtonImage();
                setShuffleButtonImage();
                queueNextRefresh(1);
            }
            else if (what.equals(PlayState.MediaPlaybackNotification.PLAYBACK_COMPLETE))
            {
                // Completion and play-state changes only change the play/pause display.
                setPauseButtonImage();
            }
            else if (what.equals(PlayState.MediaPlaybackNotification.PLAYSTATE_CHANGED))
            {
                setPauseButtonImage();
            }
        }
    };
}
