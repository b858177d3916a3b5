/*
 * Plays tracks through CustomDecoder instances, keeping a current decoder and an outgoing one so
 * one track can crossfade into the next or join it gaplessly. Progress callbacks from the current
 * decoder cache position and duration and decide when to call transition(). transition() moves the
 * current decoder into the outgoing slot, may schedule its fade-out, and then tells the playback
 * controller the track ended. Every volume ramp (fade-in, sleep fade-out, outgoing fade-out) runs
 * as delayed messages on one Handler and moves the volume by 0.01 per tick.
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

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public class DecoderManagerCustom extends DecoderManagerAbstract
{
  /**
   * Current decoder. After a transition it holds the former outgoing decoder, which is already
   * stopped and often null, until setDataSourceHelper replaces it; mIsInitialized guards that gap.
   */
  CustomDecoder mMediaPlayer;
  /**
   * Cached position in ms: -1 before any source, 0 right after a transition, and otherwise the
   * last value from onProgress or seek.
   */
  int mProgress = -1;
  int mDuration = -1;
  /**
   * Outgoing decoder kept alive during a crossfade. It is cleared when it completes, fades to
   * zero, or on stop, pause or a sleep fade.
   */
  CustomDecoder mPrevMediaPlayer;
  CrossfadePlugin.TransitionType mTransitionType;
  /**
   * Offset in ms before the end at which a crossfade starts; copied from the plugin by
   * onCrossfadeUpdated.
   */
  long mCrossfadeStart;

  public DecoderManagerCustom(Context context, MediaPlaybackEngine engine)
  {
    super(context, engine);
  }

  @Override
  public void destroy()
  {
    // Pending fade ticks are removed first so no handler message touches a decoder after it is
    // stopped.
    mMediaPlayerHandler.removeCallbacksAndMessages(null);
    stop();
    stopVolumeDuck();
    stopCountingPlayTime();

    if (mMediaPlayer != null)
    {
      mMediaPlayer.stop();
    }

    if (mPrevMediaPlayer != null)
    {
      mPrevMediaPlayer.stop();
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public int initAudioSessionId(int sessionId)
  {
    if (sessionId > 0)
    {
      mAudioSessionId = sessionId;
    } else
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mAudioSessionId = audioManager.generateAudioSessionId();
      } else
      {
        // Before Lollipop there is no generateAudioSessionId, so a temporary MediaPlayer's session
        // id is borrowed.
        MediaPlayer mp = new MediaPlayer();
        mAudioSessionId = mp.getAudioSessionId();
        mp.release(); // don't need this anymore
      }
    }
    CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCustom.initAudioSessionId(id=%d)", mAudioSessionId);
    return mAudioSessionId;
  }

  CustomDecoder.DecoderListener mDecoderListener = new CustomDecoder.DecoderListener()
  {

    @Override
    public void onInitialized(long duration)
    {
      mDuration = (int) duration;
      CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onInitialized(duration=%d)", duration);
      TrackInfo info = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
      if (info != null)
      {
        info.setPlayerDuration(duration);
        MediaPlaybackEventManager.send(PlayState.MediaPlaybackNotification.META_CHANGED);
      }
    }

    @Override
    public void onProgress(long position, long duration)
    {
      // A crossfade needs a track longer than 10 s, a next track, and no sleep fade. Example:
      // duration 200000, mCrossfadeStart 8000, position 192001 gives 200001 > 200000, so it fires.
      // Progress and duration are zeroed so position() reads 0 until the new decoder reports.
      if (duration > 10000 && mTransitionType == CrossfadePlugin.TransitionType.Crossfade && (position + mCrossfadeStart) > duration && mMediaPlaybackEngine.getShuffleMode().hasNextTrack() && !mIsSleeping)
      {
        mProgress = 0;
        mDuration = 0;

        // do transition
        transition();
      } else if (position >= duration - 150 && mTransitionType == CrossfadePlugin.TransitionType.Gapless && !mIsSleeping)
      {
        // Gapless hands off within 150 ms of the end. Example: duration 180000 triggers at
        // position 179850.
        mProgress = 0;
        mDuration = 0;
        transition();
      } else
      {
        mProgress = (int) position;
        mDuration = (int) duration;
      }
    }

    @Override
    public void onStatusChanged(PlayState.PlayStatus status)
    {
      CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onStatusChanged(status=%s)", status.toString());
      // Completion covers the cases onProgress skipped, such as a short track, no next track under
      // crossfade, or another transition type. Once onProgress has transitioned, this decoder
      // carries mPrevPlayerEvents, so it cannot transition twice.
      if (status == PlayState.PlayStatus.Completed && !mIsSleeping)
      {
        transition();
      }
    }
  };

  /**
   * The outgoing decoder only frees its slot on completion, so its end never starts another
   * transition.
   */
  CustomDecoder.DecoderListener mPrevPlayerEvents = new CustomDecoder.DecoderListener()
  {
    @Override
    public void onStatusChanged(PlayState.PlayStatus status)
    {
      CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onStatusChanged(status=%s)", status.toString());
      if (status == PlayState.PlayStatus.Completed)
      {
        mPrevMediaPlayer = null;
      }
    }
  };

  @Override
  void setDataSourceHelper(Uri uri, String path)
  {
    if (mMediaPlayer != null)
    {
      mMediaPlayer.stop();
    }
    if (path != null)
    {
      mMediaPlayer = new CustomDecoder(path);
    } else
    {
      mMediaPlayer = new CustomDecoder(mContext, uri);
    }
    mMediaPlayer.setListener(mDecoderListener);
    mMediaPlayer.setAudioSessionId(mAudioSessionId);
    // Resets the progress and play-time counters for the new source.
    mIsInitialized = true;
    mProgress = 0;
    mTotalPlayTime = 0;
  }

  @Override
  public void start()
  {
    // Only the sleep fade is dropped: an outgoing track's fade-out and a fade-in go on.
    mMediaPlayerHandler.removeMessages(FADEOUT);

    mIsSleeping = false;
    if (!mWakeLock.isHeld())
    {
      mWakeLock.acquire();
    }

    if (mIsInitialized)
    {
      mMediaPlayer.play();
    }

    // The fade-in applies only while an outgoing decoder is still playing under crossfade, so the
    // new track rises as the old one falls. Otherwise playback starts at full volume.
    int fadeIn = -1;
    if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying() && mCrossfadePlugin != null && CrossfadePlugin.TransitionType.Crossfade == mCrossfadePlugin.getTransitionType())
    {
      fadeIn = mCrossfadePlugin.getFadeInDuration();
    }
    if (fadeIn > 0)
    {
      doFadeIn(0.01f, fadeIn);
    } else
    {
      setVolume(1f);
    }
    mLastPlayStart = System.currentTimeMillis();
  }

  @Override
  public void stop()
  {
    // All pending messages are dropped, including FADEOUTPREV, so the outgoing decoder has to be
    // stopped directly here.
    mMediaPlayerHandler.removeCallbacksAndMessages(null);

    if (mIsInitialized)
    {
      mMediaPlayer.stop();
    }

    if (mPrevMediaPlayer != null)
    {
      mPrevMediaPlayer.stop();
      mPrevMediaPlayer = null;
    }

    if (mWakeLock.isHeld())
    {
      mWakeLock.release();
    }
    stopCountingPlayTime();
  }

  @Override
  public void pause()
  {
    // Unlike start, every fade is cancelled. The outgoing decoder is stopped, not paused, so
    // resuming plays only the current track.
    mMediaPlayerHandler.removeCallbacksAndMessages(null);
    mIsSleeping = false;
    if (mIsInitialized)
    {
      mMediaPlayer.pause();
    }
    if (mPrevMediaPlayer != null)
    {
      mPrevMediaPlayer.stop();
      mPrevMediaPlayer = null;
    }
    if (mWakeLock.isHeld())
    {
      mWakeLock.release();
    }
    stopVolumeDuck();
    stopCountingPlayTime();
  }

  @Override
  public int duration()
  {
    return mDuration;
  }

  @Override
  public int position()
  {
    return mProgress;
  }

  @Override
  public void finishSeeking()
  {
  }

  @Override
  public int seek(int whereto)
  {
    // Seeking to the cached position does nothing and returns it without a volume dip.
    if (whereto != mProgress)
    {
      if (mMediaPlayer != null)
      {
        mMediaPlayer.seek(whereto);
      }
      mProgress = whereto;

      if (mMediaPlaybackEngine.getPlayState().isPlaying())
      {
        // Dips to 0.1 and ramps back up. Over 120 ms the interval is 120/100 = 1 ms per step, and
        // the first step comes after 80 ms.
        doFadeIn(.1f, 120, 80);
      } else
      {
        setVolume(1f);
      }

      return mProgress;
    }

    return whereto;
  }

  @Override
  void applyVolume()
  {
    if (mIsInitialized)
    {
      if (mIsDucking)
      {
        // Ducking scales the saved volume instead of replacing it, so undoing the duck restores
        // the level.
        mMediaPlayer.setVolume(mSavedVolume * DUCKED_VOLUME_RATIO);
      } else
      {
        mMediaPlayer.setVolume(mSavedVolume);
      }
    }
  }

  @Override
  public void startAndFadeIn()
  {
    // With a 10 ms interval, the FADEIN handler finds playback stopped, restarts the ramp from 0
    // over 10*100 = 1000 ms, and asks the controller to play.
    mFadeInInterval = 10;
    mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
  }

  private void doFadeIn(float startVolume, long duration)
  {
    doFadeIn(startVolume, duration, 0);
  }

  private void doFadeIn(float startVolume, long duration, long firstDelay)
  {
    mFadeInVolume = startVolume;
    // Each tick adds 0.01, so 100 ticks span the duration. Example: 3000 ms gives 30 ms steps.
    mFadeInInterval = duration / 100;
    setVolume(mFadeInVolume);

    if (firstDelay <= 0)
    {
      firstDelay = mFadeInInterval;
    }
    // Drops any running ramp so two FADEIN chains never step the volume together.
    mMediaPlayerHandler.removeMessages(FADEIN);
    mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, firstDelay);
  }

  @Override
  public void sleep()
  {
    // With 100 ms ticks from 1.0 down by 0.01, the fade takes about 10 s before the controller
    // stops playback. mIsSleeping blocks transitions meanwhile.
    mIsSleeping = true;
    mFadeOutVolume = 1.0f;
    mFadeOutInterval = 100;
    mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT, mFadeOutInterval);
  }

  @Override
  public void onCrossfadeUpdated()
  {
    // Transition type and start offset are cached for onProgress. If the plugin is null, the
    // previous values are kept.
    mCrossfadePlugin = mContext.getPluginManager().getCrossfade();
    if (mCrossfadePlugin != null)
    {
      mTransitionType = mCrossfadePlugin.getTransitionType();
      mCrossfadeStart = mCrossfadePlugin.getCrossfadeStart();
    }
  }

  private void transition()
  {
    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.transition()");
    if (mPrevMediaPlayer != null)
    {
      mPrevMediaPlayer.stop();
    }

    // Swaps the slots: the current decoder becomes the outgoing one and is given
    // mPrevPlayerEvents. The stopped former outgoing decoder takes the current slot, marked
    // uninitialized.
    CustomDecoder tmpPlayer = mPrevMediaPlayer;
    mPrevMediaPlayer = mMediaPlayer;
    mPrevMediaPlayer.setListener(mPrevPlayerEvents);
    mMediaPlayer = tmpPlayer;
    mIsInitialized = false;
    // Outside crossfade, the outgoing decoder plays to its end and leaves its slot on completion,
    // or is cleared by stop or pause.
    if (mCrossfadePlugin != null && CrossfadePlugin.TransitionType.Crossfade == mCrossfadePlugin.getTransitionType())
    {
      int fadeOut = mCrossfadePlugin.getFadeOutDuration();
      if (fadeOut > 0)
      {
        // Example: a 5000 ms fade-out gives 50 ms ticks.
        mFadeOutInterval = fadeOut / 100;
        mFadeOutVolume = 1.0f;
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
      } else
      {
        mPrevMediaPlayer.stop();
        mPrevMediaPlayer = null;
      }
    }
    // The controller is notified only after the swap, so a new data source set during the call
    // lands in the freed current slot.
    mMediaPlaybackEngine.getController().handleTrackEnded();
  }

  Handler mMediaPlayerHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case FADEIN:
        {
          // A FADEIN that arrives while playback is stopped restarts the ramp from 0 and starts
          // playback, rather than stepping the volume.
          if (!mMediaPlaybackEngine.getPlayState().isPlaying())
          {
            doFadeIn(0f, mFadeInInterval * 100);
            mMediaPlaybackEngine.getController().play();
            break;
          }
          CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEIN: mFadeInVolume=" + mFadeInVolume);
          mFadeInVolume += 0.01f;

          if (mFadeInVolume < 1.0f)
          {
            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
          } else
          {
            mFadeInVolume = 1.0f;
          }

          setVolume(mFadeInVolume);
          break;
        }

        case FADEOUT:
        {
          // A sleep fade first drops any outgoing decoder, so only the current track fades.
          if (mPrevMediaPlayer != null)
          {
            mPrevMediaPlayer.stop();
            mPrevMediaPlayer = null;
          }

          // With no initialized current decoder, the sleep fade ends without rescheduling.
          if (!mIsInitialized)
          {
            break;
          }

          mFadeOutVolume -= 0.01f;
          CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEOUT: mFadeOutVolume=" + mFadeOutVolume);
          if (mFadeOutVolume > 0f)
          {
            if (mIsDucking)
            {
              mMediaPlayer.setVolume(mFadeOutVolume * DUCKED_VOLUME_RATIO);
            } else
            {
              mMediaPlayer.setVolume(mFadeOutVolume);
            }
            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT, mFadeOutInterval);
          } else
          {
            mMediaPlaybackEngine.getController().stop();
          }
          break;
        }

        case FADEOUTPREV:
        {
          if (mPrevMediaPlayer != null)
          {
            // FADEOUTPREV and FADEOUT share mFadeOutVolume, and each starting fade resets it to
            // 1.0.
            mFadeOutVolume -= 0.01f;
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEOUTPREV: mFadeOutVolume=" + mFadeOutVolume);

            if (mFadeOutVolume > 0f)
            {
              if (mIsDucking)
              {
                mPrevMediaPlayer.setVolume(mFadeOutVolume * DUCKED_VOLUME_RATIO);
              } else
              {
                mPrevMediaPlayer.setVolume(mFadeOutVolume);
              }
              mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
            } else
            {
              mPrevMediaPlayer.stop();
              mPrevMediaPlayer = null;
              mFadeOutVolume = 0.0f;
            }
          }
          break;
        }
      }
    }
  };
}
