/*
 * Plays tracks through Android MediaPlayer instances: one current player, plus a previous player
 * that keeps sounding during a crossfade or gapless hand-off. setDataSourceHelper prepares the
 * current player and, in gapless mode, chains it behind the still-playing previous one, while
 * start, pause, stop and seek add and remove the delayed messages that drive timing. All timed
 * work (fade-in, sleep fade-out, fading the previous player, track transitions, media server
 * recovery and wake lock release) runs as messages on mMediaPlayerHandler, which shares its fields
 * with the listeners and the public methods.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public class DecoderManagerNative extends DecoderManagerAbstract {

	/**
	 * Current player; it is replaced on track transitions and after the media server dies, so any
	 * reference held elsewhere can go stale.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Player of the outgoing track; it is non-null only from a transition until its own
	 * completion, the end of its fade, or a stop, pause or sleep.
	 */
	MediaPlayer mPrevMediaPlayer;
	/**
	 * True when the prepared player was linked with setNextMediaPlayer and will start on its own
	 * as the previous player finishes, so start() must not start it again.
	 */
	boolean mWillStart = false;

	public DecoderManagerNative(Context context, MediaPlaybackEngine engine) {
		super(context, engine);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	@Override
	public void destroy() {

		// stop() runs first so pending transition and fade messages are cancelled and the player
		// is reset before it is released.
		stop();
		mMediaPlayer.release();
		releasePrevMediaPlayer();
		stopVolumeDuck();
		stopCountingPlayTime();
		mMediaPlayerHandler.removeCallbacksAndMessages(null);
		mWakeLock.release();
	}

	/**
	 * Releases the previous player from memory and stops any playback.
	 */
	private void releasePrevMediaPlayer() {
		if (mPrevMediaPlayer != null) {
			if (mPrevMediaPlayer.isPlaying())
				mPrevMediaPlayer.reset();
			mPrevMediaPlayer.release();
			mPrevMediaPlayer = null;
		}
	}

	@Override
	public int initAudioSessionId(int id) {
		// A positive id makes this player join that session; otherwise the player's own session is
		// adopted. Either way, players created later on (server death, transitions) reuse
		// mAudioSessionId.
		if (id > 0) {
			mAudioSessionId = id;
			mMediaPlayer.setAudioSessionId(id);
		} else {
			mAudioSessionId = mMediaPlayer.getAudioSessionId();
		}
		return mAudioSessionId;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	void setDataSourceHelper(Uri uri, String path) {
		try {
			boolean isGapless;
			if (null == mCrossfadePlugin) {
				isGapless = false;
			} else {
				isGapless = (CrossfadePlugin.TransitionType.Gapless == mCrossfadePlugin
						.getTransitionType());
			}
			// reset returns the player to the idle state, which setDataSource requires when the
			// player was used before.
			mMediaPlayer.reset();
			mMediaPlayer.setOnPreparedListener(null);
			if (uri != null) {
				mMediaPlayer.setDataSource(mContext, uri);
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Synchronous prepare; any failure lands in the catch block with the player reset and
			// mIsInitialized false, so duration and position then report -1.
			mMediaPlayer.prepare();
			mIsInitialized = true;
			applyVolume();
			// Chaining happens only while the previous player is still sounding; otherwise start()
			// has to start the player itself.
			if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying()
					&& isGapless) {
				mWillStart = true;
				mPrevMediaPlayer.setNextMediaPlayer(mMediaPlayer);
			} else {
				mWillStart = false;
			}

			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setOnErrorListener(errorListener);

			mTotalPlayTime = 0;

		} catch (Exception e) {

			mMediaPlayer.reset();

			CarTunesApp.sendException(e);
			mIsInitialized = false;

			CarTunesApp.showBackgroundToast(mContext,
					R.string.file_open_error);
		}
	}

	MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {

			if (mp == mPrevMediaPlayer && mPrevMediaPlayer != null) {

				// previous player has ended.
				CarTunesApp
						.log(LogLevel.VERBOSE,
								"DecoderManagerNative.OnCompletionListener(): for previous track");
				releasePrevMediaPlayer();
			} else {
				// While a sleep fade is running, the end of a track stops playback instead of
				// advancing.
				if (mIsSleeping) {
					mMediaPlaybackEngine.getController().stop();
				} else {
					// normal playback
					CarTunesApp
							.log(LogLevel.VERBOSE,
									"DecoderManagerNative.OnCompletionListener(): normal transition type");

					mMediaPlaybackEngine.getController().handleTrackEnded();
					// The 30 s timed acquire keeps the CPU awake while the next track loads.
					// RELEASE_WAKELOCK releases it early.
					mWakeLock.acquire(30000);
					mMediaPlayerHandler.sendEmptyMessage(RELEASE_WAKELOCK);
				}
			}
		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			CarTunesApp
					.sendException(new RuntimeException(
							"DecoderManagerNative.OnErrorListener, msg=" + what));
			// A dead media server leaves the player unusable, so it is replaced by a new one with
			// the same wake mode and session, and the controller is told 2000 ms later. Returning
			// true marks the error handled; returning false for other errors makes MediaPlayer go
			// on to call the completion listener.
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				mIsInitialized = false;
				mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setWakeMode(mContext,
						PowerManager.PARTIAL_WAKE_LOCK);
				mMediaPlayer.setAudioSessionId(mAudioSessionId);
				applyVolume();
				// notify the controller that the media server died
				mMediaPlayerHandler.sendMessageDelayed(
						mMediaPlayerHandler
								.obtainMessage(SERVER_DIED), 2000);
				return true;
			default:

				CarTunesApp.log(LogLevel.VERBOSE,
						"DecoderManagerNative.OnErrorListener(" + what + ","
								+ extra + ")");
				break;
			}
			return false;
		}
	};

	@Override
	public void start() {
		mIsSleeping = false;
		// Skipped for a chained player, which has already started by itself.
		if (!mWillStart) {
			mMediaPlayer.start();
			int fade = -1;
			if (mPrevMediaPlayer != null
					&& mPrevMediaPlayer.isPlaying()
					&& mCrossfadePlugin != null
					&& CrossfadePlugin.TransitionType.Crossfade == mCrossfadePlugin
							.getTransitionType()) {
				fade = mCrossfadePlugin.getFadeInDuration();
			}

			if (fade > 0) {
				mFadeInVolume = 0.01f;
				// fade / 100 gives 100 steps of 0.01; for example, a 2000 ms fade-in gives a 20 ms
				// interval and reaches full volume after about 2 s.
				mFadeInInterval = fade / 100;
				setVolume(mFadeInVolume);
				mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN,
						mFadeInInterval);
			} else {
				applyVolume();
			}
		}
		mWillStart = false;

		// The transition is rescheduled from the current position, so a stale message from an
		// earlier track cannot fire.
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		scheduleTrackTransition();
		mLastPlayStart = System.currentTimeMillis();
	}

	@Override
	public void stop() {
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		// A pending fade-in tick would start playback again.
		mMediaPlayerHandler.removeMessages(FADEIN);
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		// The outgoing player is released rather than paused, so a crossfade tail does not survive
		// into the next start.
		releasePrevMediaPlayer();
		mMediaPlayer.reset();
		mIsInitialized = false;
		stopCountingPlayTime();
	}

	@Override
	public void pause() {
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		// Neither a pending fade-in tick nor the sleep fade may act on the paused playback.
		mMediaPlayerHandler.removeMessages(FADEIN);
		mMediaPlayerHandler.removeMessages(FADEOUT);
		mIsSleeping = false;
		if(mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		
		releasePrevMediaPlayer();
		stopVolumeDuck();
		stopCountingPlayTime();
	}

	@Override
	public int duration() {
		if (isInitialized()) {
			return mMediaPlayer.getDuration();
		} else {
			return -1;
		}
	}

	@Override
	public int position() {
		if (isInitialized()) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return -1;
		}
	}

	int timeRemaining() {
		if (isInitialized()) {
			return mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
		} else {
			return -1;
		}
	}

	@Override
	public int seek(int whereto) {
		if (isInitialized()) {
			// The target is clamped to between 0 and 1 s before the end; for example, with
			// duration 180000, a seek to 179500 becomes 179000. The pending transition is dropped
			// until finishSeeking reschedules it.
			if (whereto > duration() - 1000) {
				whereto = duration() - 1000;
			} else if (whereto < 0) {
				whereto = 0;
			}

			mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
			mMediaPlayer.seekTo(whereto);
		}
		return whereto;
	}

	@Override
	public void finishSeeking() {
		scheduleTrackTransition();
	}

	@Override
	void applyVolume() {
		if (mIsInitialized) {
			if (mIsDucking) {
				mMediaPlayer.setVolume(mSavedVolume * DUCKED_VOLUME_RATIO, mSavedVolume
						* DUCKED_VOLUME_RATIO);
			} else {
				mMediaPlayer.setVolume(mSavedVolume, mSavedVolume);
			}
		}
	}

	@Override
	public void startAndFadeIn() {
		// The first FADEIN tick finds nothing playing, sets volume 0 and asks the controller to
		// play; later ticks add 0.01 every 10 ms, about 1 s to full volume.
		mFadeInInterval = 10;
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
	}

	@Override
	public void sleep() {
		mIsSleeping = true;
		// FADEOUT steps down by 0.01 every 100 ms, so volume reaches 0 and the controller stops
		// playback after about 10 s.
		mFadeOutVolume = 1;
		mFadeOutInterval = 100;
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT,
				mFadeOutInterval);
	}

	@Override
	public void onCrossfadeUpdated() {
		mCrossfadePlugin = mContext.getPluginManager().getCrossfade();
		scheduleTrackTransition();
	}

	/**
	 * Schedules a track transition at the proper time before the current track
	 * ends. If crossfading, transition is scheduled when the crossfade should
	 * start. If gapless playback is enabled, transition is scheduled slightly
	 * before the end of the playing the track. Otherwise, no transition is
	 * scheduled.
	 */
	public void scheduleTrackTransition() {

		if (null != mMediaPlayerHandler) {
			mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		}

		if (null == mCrossfadePlugin) {
			return;
		}
		// Short tracks, tracks with under 10 s left, and sleep mode get no transition; the
		// completion listener then handles the end of the track.
		if ((timeRemaining() < 10 * 1000) || (duration() < 10 * 1000)
				|| mIsSleeping) {
			return;
		}

		if (CrossfadePlugin.TransitionType.Crossfade == mCrossfadePlugin
				.getTransitionType()) {
			long crossFadeStart = mCrossfadePlugin.getCrossfadeStart();
			// For example, with 200000 ms remaining and a crossfade start of 8000 ms, the message
			// fires in 192000 ms; a negative result fires at once.
			long timeTillCrossFade = timeRemaining() - crossFadeStart;

			if (timeTillCrossFade < 0) {
				timeTillCrossFade = 0;
			}

			CarTunesApp
					.log(LogLevel.VERBOSE,
							"DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for crossfade in "
									+ timeTillCrossFade
									+ "ms (crossfadeStart="
									+ crossFadeStart + "ms)");
			mMediaPlayerHandler.sendMessageDelayed(
					mMediaPlayerHandler.obtainMessage(TRACKTRANSITION),
					timeTillCrossFade);

		} else if (CrossfadePlugin.TransitionType.Gapless == mCrossfadePlugin
				.getTransitionType()) {

			// Gapless hands off 1800 ms before the end; with duration 240000 and position 60000,
			// the message fires in 178200 ms.
			long timeTillNextTrack = duration() 
					- 1800 - position();
			if (timeTillNextTrack < 0) {
				timeTillNextTrack = 0;
			}

			CarTunesApp.log(LogLevel.VERBOSE,
					"DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for gapless in "
							+ timeTillNextTrack + "ms");
			mMediaPlayerHandler.sendMessageDelayed(
					mMediaPlayerHandler.obtainMessage(TRACKTRANSITION),
					timeTillNextTrack);
		}
	}

	/**
	 * Created without a Looper, so it binds to the thread that constructs this object, and every
	 * message runs there one at a time.
	 */
	Handler mMediaPlayerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADEIN:
				if (!mMediaPlaybackEngine.getPlayState().isPlaying()) {
					// First tick of startAndFadeIn: playback starts silent and the same interval
					// is used for the ramp that follows.
					mFadeInVolume = 0.0f;
					setVolume(mFadeInVolume);
					mMediaPlaybackEngine.getController().play();
					mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN,
							mFadeInInterval);
				} else { // fade in interval
					CarTunesApp.log(LogLevel.VERBOSE,
							"DecoderManagerNative: FADEIN mFadeInVolume="
									+ mFadeInVolume);
					mFadeInVolume += .01f;
					if (mFadeInVolume < 1.0f) {
						mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN,
								mFadeInInterval);
					} else {
						mFadeInVolume = 1.0f;
					}
					setVolume(mFadeInVolume);
				}
				break;

			case FADEOUT:
				// A sleep fade drops any crossfade still under way, so only the current player is
				// faded.
				if (mPrevMediaPlayer != null) {
					// stop any crossfade still in progress
					releasePrevMediaPlayer();
				}
				// If the player is no longer initialized, no further tick is posted and the fade
				// ends without a stop.
				if (mIsInitialized) {
					mFadeOutVolume -= .01f;
					CarTunesApp.log(LogLevel.VERBOSE,
								"DecoderManagerNative.FADEOUT: mFadeOutVolume="
									+ mFadeOutVolume);

					if (mFadeOutVolume > 0.0f) {
						if (mIsDucking) {
							mMediaPlayer.setVolume(mFadeOutVolume
									* DUCKED_VOLUME_RATIO, mFadeOutVolume
									* DUCKED_VOLUME_RATIO);
						} else {
							mMediaPlayer.setVolume(mFadeOutVolume,
									mFadeOutVolume);
						}
						mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT,
								mFadeOutInterval);
					} else {
						mMediaPlaybackEngine.getController().stop();
					}
				}
				break;

			case FADEOUTPREV:
				if (mPrevMediaPlayer != null) {
					// Shares mFadeOutVolume with FADEOUT, so a sleep fade and a crossfade fade-out
					// cannot run together cleanly; FADEOUT releases the previous player first.
					mFadeOutVolume -= .01f;
					CarTunesApp.log(LogLevel.VERBOSE,
								"DecoderManagerNative: FADEOUTPREV mFadeOutVolume="
									+ mFadeOutVolume);
					if (mFadeOutVolume > 0.0f) {
						if (mIsDucking) {
							mPrevMediaPlayer.setVolume(mFadeOutVolume
									* DUCKED_VOLUME_RATIO, mFadeOutVolume
									* DUCKED_VOLUME_RATIO);
						} else {
							mPrevMediaPlayer.setVolume(mFadeOutVolume,
									mFadeOutVolume);
						}
						mMediaPlayerHandler.sendEmptyMessageDelayed(
								FADEOUTPREV, mFadeOutInterval);
					} else {
						releasePrevMediaPlayer();
						mFadeOutVolume = 0.0f;
					}
				}
				break;

			case SERVER_DIED:
				mMediaPlaybackEngine.getController().handleMediaServerDied();
				break;

			case TRACKTRANSITION:
				// With more than 30 s left, the message is re-armed instead of transitioning.
				if (timeRemaining() > 30 * 1000) {
					scheduleTrackTransition();
				} else {
					// Without a next track no hand-off is made, and the current track plays out to
					// its completion.
					if (mMediaPlaybackEngine.getShuffleMode().hasNextTrack()) {

						CarTunesApp.log(LogLevel.VERBOSE,
								"DecoderManagerNative: TRACKTRANSITION triggered");
						// create new MediaPlayer and stick at end of current
						// playback
						releasePrevMediaPlayer();
						// The current player becomes the previous one and keeps playing; the fresh
						// player stays uninitialized until a data source is prepared on it.
						mPrevMediaPlayer = mMediaPlayer;
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setWakeMode(mContext,
								PowerManager.PARTIAL_WAKE_LOCK);
						mMediaPlayer.setAudioSessionId(mAudioSessionId);
						applyVolume();
						mIsInitialized = false;

						if (null != mCrossfadePlugin
								&& CrossfadePlugin.TransitionType.Crossfade == mCrossfadePlugin
										.getTransitionType()) {
							int prevFade = mCrossfadePlugin.getFadeOutDuration();
							// if we need fading, start it up here before
							// decoder is ready
							if (prevFade > 0) { // fade out the previous player
								// For example, a 3000 ms fade-out steps down every 30 ms from full
								// volume.
								mFadeOutInterval = prevFade / 100;
								mFadeOutVolume = 1.0f;
								mMediaPlayerHandler.sendEmptyMessageDelayed(
										FADEOUTPREV, mFadeOutInterval);
							} else {
								// stop play now
								mPrevMediaPlayer.reset();
								mPrevMediaPlayer.release();
								mPrevMediaPlayer = null;
							}

						}

						mMediaPlaybackEngine.getController().handleTrackEnded();
					}
				}
				break;

			case RELEASE_WAKELOCK:
				// Posted right after the 30 s timed acquire in the completion listener, so the
				// lock is held at least until handleTrackEnded has returned and this message is
				// handled.
				mWakeLock.release();
				break;

			default:
				break;
			}
		}
	};

}
