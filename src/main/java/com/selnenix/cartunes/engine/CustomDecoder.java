/*
 * Plays one audio source by pulling samples with MediaExtractor, decoding them with MediaCodec on
 * a worker thread and writing the PCM to a streaming AudioTrack. The caller's thread and the
 * worker share mDecoderState, mSeekTo and the media objects: play(), pause(), stop() and seek()
 * only change these fields and wake the worker, which acts on them at the top of its loop. The
 * worker calls prepare(), starts the codec, then loops feeding input and draining output until the
 * state leaves Playing or Paused, and always calls release() when it ends. Listener callbacks go
 * through mHandler, which reads the current fields when each message is handled.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.selnenix.cartunes.CarTunesApp;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CustomDecoder {
    /**
     * Each dequeue waits up to 3 ms, so an idle pass of the loop costs about 6 ms.
     */
    private static final int DEQUEUE_TIMEOUT_MICROS = 3000;
    /**
     * The AudioTrack buffer is four times the platform minimum for the format.
     */
    private static final int BUFFER_MULTIPLICATION_FACTOR = 4;
    /**
     * The synchronous loop gives up once more than 15 output dequeues in a row return
     * INFO_TRY_AGAIN_LATER, that is, on the 16th pass with no decoded buffer.
     */
    private static final int TIMEOUTS_UNTIL_FAIL = 15;

    /**
     * Codes for mHandler; the worker posts them and the handler turns them into listener calls.
     */
    private static final int MESSAGE_INITIALIZED = 100;
    private static final int MESSAGE_ERROR = 200;
    private static final int MESSAGE_PROGRESS = 300;
    private static final int MESSAGE_STATE_CHANGED = 400;

    Context mContext;
    Uri mSourceUri;
    String mSourcePath;
    /**
     * Written by both the caller's thread and the worker; Stopped or Completed ends the worker
     * loop.
     */
    PlayState.PlayStatus mDecoderState = PlayState.PlayStatus.Stopped;
    AudioTrack mAudioTrack;
    MediaCodec mMediaCodec;
    MediaExtractor mMediaExtractor;
    MediaFormat mMediaFormat;
    String mMimeType;
    /**
     * Milliseconds; stays 0 when the track format has no duration.
     */
    int mDuration;
    int mProgress;
    float mVolume;
    boolean mInputEOS;
    /**
     * Passed unchanged to the AudioTrack constructor in prepare(), so it must be set before play()
     * starts a worker.
     */
    int mAudioSessionId = -1;
    /**
     * Pending seek target in milliseconds; -1 means none. Cleared by processInputBuffer once
     * applied.
     */
    int mSeekTo = -1;

    DecoderListener mListener;
    Thread mWorker;

    /**
     * Only the URI is stored, and prepare() prefers it over a path.
     */
    public CustomDecoder(Context context, Uri mediaUri) {
        mContext = context;
        mSourceUri = mediaUri;
    }

    public CustomDecoder(String mediaUrl) {
        mSourcePath = mediaUrl;
    }

    public void setListener(DecoderListener events) {
        mListener = events;
    }

    /**
     * The codec is stopped before the track and extractor it reads from are freed. Each field is
     * nulled, so a second call does nothing.
     */
    private void release() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    public void setVolume(float volume) {
        // Kept so that prepare() can apply it to a track created later.
        mVolume = volume;
        if (mAudioTrack != null) {
            mAudioTrack.setStereoVolume(volume, volume);
        }
    }

    public void setAudioSessionId(int sessionId) {
        mAudioSessionId = sessionId;
    }

    public boolean isPlaying() {
        return mDecoderState == PlayState.PlayStatus.Playing;
    }

    public boolean isPaused() {
        return mDecoderState == PlayState.PlayStatus.Paused;
    }

    /**
     * From Paused this resumes the existing worker; from Stopped or Completed it starts a new one;
     * while Playing it does nothing.
     */
    public void play() {
        if (isPaused()) {
            mDecoderState = PlayState.PlayStatus.Playing;
            if (isAsynchronousMode() && mMediaCodec != null) {
                mMediaCodec.start();
            } else {
                // Wakes the worker out of syncWait().
                syncNotify();
            }
        } else if (!isPlaying()) {
            // A worker still leaving after stop() releases the codec, track and extractor that
            // the new one shares, so it is let finish first.
            if (mWorker != null) {
                try {
                    mWorker.join();
                } catch (InterruptedException ex) {}
            }
            mDecoderState = PlayState.PlayStatus.Playing;
            if (isAsynchronousMode()) {
                mWorker = new Thread(mAsynchronousRunnable);
            } else {
                mWorker = new Thread(mSynchronousRunnable);
            }
            mWorker.start();
        }
    }

    /**
     * The synchronous worker notices this at the top of its next pass and blocks in syncWait().
     */
    public void pause() {
        mDecoderState = PlayState.PlayStatus.Paused;
        if (isAsynchronousMode() && mMediaCodec != null) {
            mMediaCodec.flush();
        }
    }

    /**
     * Does not wait for the worker; play() joins it before starting another.
     */
    public void stop() {
        if (isPlaying() || isPaused()) {
            mDecoderState = PlayState.PlayStatus.Stopped;
            syncNotify();
        }
    }

    public void seek(int ms) {
        // Applied only when the worker next fills an input buffer, so a seek made while paused
        // waits for resume.
        mSeekTo = ms;
    }

    public synchronized void syncNotify() {
        // Only the worker waits on this monitor, so a single notify() reaches it.
        notify();
    }

    /**
     * Interruption is swallowed, so callers loop and recheck the state after any wakeup. In
     * synchronous mode the pause is checked again under the lock, so a play() or stop() that lands
     * between the caller's check and the wait is not missed.
     */
    public synchronized void syncWait() {
        try {
            if (isAsynchronousMode() || isPaused()) {
                wait();
            }
        } catch (InterruptedException ex) {}
    }

    private boolean isAsynchronousMode() {
        // Because this is false, play() always starts mSynchronousRunnable and pause() never
        // flushes the codec.
        return false;
    }

    /**
     * Only track 0 is used, and its format must hold sample rate and channel count; a missing key
     * throws, and the worker's catch reports an error. A duration of 215,000,000 µs gives
     * mDuration 215000.
     */
    private void prepare() throws IOException {
        // Extract metadata from source file.
        // setDataSource() may receive a String path or a URI.
        mMediaExtractor = new MediaExtractor();
        if (mSourceUri != null) {
            mMediaExtractor.setDataSource(mContext, mSourceUri, null);
        } else {
            mMediaExtractor.setDataSource(mSourcePath);
        }

        // Find out sample rate and mime type.
        mMediaExtractor.selectTrack(0);
        mMediaFormat = mMediaExtractor.getTrackFormat(0);
        int sampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mMimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);
        if (mMediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            // Get Duration in milliseconds.
            mDuration = (int) (mMediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
        } else {
            mDuration = 0;
        }
        mProgress = 0;

        // Create audio track.
        int channelConfig;
        // Any channel count other than 1 is played as stereo.
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // If the minimum were 14144 bytes, the track would get 56576.
        int bufferSize = minBufferSize * BUFFER_MULTIPLICATION_FACTOR;
        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM,
                mAudioSessionId);
        mAudioTrack.setStereoVolume(mVolume, mVolume);
        // The initialized message is sent only if a listener is set at this point.
        if (mListener != null) {
            mHandler.sendEmptyMessage(MESSAGE_INITIALIZED);
        }
    }

    Runnable mSynchronousRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                prepare();
                mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
                mMediaCodec.configure(mMediaFormat, null, null, 0);
                mMediaCodec.start();
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Reset for each worker, since a new run starts from the beginning of the source.
                mInputEOS = false;

                int timeouts = 0;
                while (isPlaying() || isPaused()) {
                    // The continue rechecks the state after waking, so a stop() while paused ends
                    // the loop.
                    if (isPaused()) {
                        syncWait();
                        continue;
                    }
                    // A pending seek restarts the timeout count, so the gap before output resumes
                    // is not counted as a failure.
                    if (mSeekTo >= 0) {
                        timeouts = 0;
                    }
                    int inputBufferId;
                    // Fills every input buffer the codec has ready; stops once none frees up
                    // within the timeout or end of stream has been queued, after which no more
                    // input is taken.
                    do {
                        inputBufferId = mMediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_MICROS);
                        if (inputBufferId >= 0){
                            processInputBuffer(inputBuffers[inputBufferId], inputBufferId);
                        }
                    } while (!mInputEOS && inputBufferId >= 0);

                    int outputBufferId;
                    // Drains all ready output; any negative code, including a buffer change, ends
                    // this pass.
                    do {
                        outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_MICROS);
                        if (outputBufferId >= 0) {
                            timeouts = 0;
                            ByteBuffer outputBuffer = outputBuffers[outputBufferId];
                            processOutputBuffer(outputBuffer, outputBufferId, bufferInfo);
                        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Output buffers changed.
                            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "CustomDecoder.processOutputBuffer(SKIPPED, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)");
                            // Indexes returned from now on refer to the new array, so the old one
                            // must not be used.
                            outputBuffers = mMediaCodec.getOutputBuffers();
                        } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Counts only passes that got no output; a decoded buffer resets the
                            // count.
                            ++timeouts;
                        } else {
                            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "CustomDecoder.processOutputBuffer(SKIPPED, outputBufferId=%d)", outputBufferId);
                        }
                    } while (outputBufferId >= 0);

                    if (timeouts > TIMEOUTS_UNTIL_FAIL) {
                        // Setting Stopped makes the while condition fail, so the worker leaves and
                        // releases everything.
                        mDecoderState = PlayState.PlayStatus.Stopped;
                        mHandler.sendEmptyMessage(MESSAGE_ERROR);
                    }
                }
            } catch (Exception e) {
                // Any exception, including from prepare() or codec creation, is reported and ends
                // playback as Stopped; finally then frees whatever was created.
                CarTunesApp.sendException(e);
                mDecoderState = PlayState.PlayStatus.Stopped;
                mHandler.sendEmptyMessage(MESSAGE_ERROR);
            } finally {
                release();
            }
        }
    };

    /**
     * Started only when isAsynchronousMode() returns true; the codec's callbacks do the decoding
     * and this thread just waits until the state leaves Playing or Paused.
     */
    Runnable mAsynchronousRunnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                prepare();
                mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
                mMediaCodec.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
                        // Buffers offered while not playing are left unqueued.
                        if (isPlaying()) {
                            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                            processInputBuffer(inputBuffer, inputBufferId);
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info) {
                        if (isPlaying()) {
                            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferId);
                            processOutputBuffer(outputBuffer, outputBufferId, info);
                        }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        mMediaFormat = format;
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        CarTunesApp.sendException(e);
                        mDecoderState = PlayState.PlayStatus.Stopped;
                        mHandler.sendEmptyMessage(MESSAGE_ERROR);
                    }
                });
                mMediaCodec.configure(mMediaFormat, null, null, 0);
                mMediaCodec.start();
                while (isPlaying() || isPaused()) {
                    syncWait();
                }
            } catch (Exception e) {
                CarTunesApp.sendException(e);
                mDecoderState = PlayState.PlayStatus.Stopped;
                mHandler.sendEmptyMessage(MESSAGE_ERROR);
            } finally {
                release();
            }
        }
    };

    private void processInputBuffer(ByteBuffer inputBuffer, int inputBufferId) {
        MediaExtractor extractor = mMediaExtractor;
        // The seek is consumed before reading, so it is applied once. A seek(30000) moves the
        // extractor to the sync sample nearest 30,000,000 µs.
        if (mSeekTo >= 0) {
            extractor.seekTo(mSeekTo * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mSeekTo = -1;
            extractor.advance();
        }
        // A negative size means the extractor has no more samples; an empty buffer flagged end of
        // stream is queued instead so the codec can flush its last output.
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        if (sampleSize >= 0) {
            // Sample time is in µs, so 12,345,678 gives progress 12345 ms.
            mProgress = (int) (extractor.getSampleTime() / 1000);
            mMediaCodec.queueInputBuffer(inputBufferId,
                    0,
                    sampleSize,
                    extractor.getSampleTime(),
                    0);
            extractor.advance();
        } else {
            mInputEOS = true;
            mProgress = mDuration;
            mMediaCodec.queueInputBuffer(inputBufferId,
                    0,
                    0,
                    extractor.getSampleTime(),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // Progress is posted for every input buffer, including the end-of-stream one.
        mHandler.sendEmptyMessage(MESSAGE_PROGRESS);
    }

    private void processOutputBuffer(ByteBuffer outputBuffer, int outputBufferId, MediaCodec.BufferInfo bufferInfo) {
        // Empty buffers, such as an end-of-stream marker, write nothing but are still released
        // below.
        if (bufferInfo.size > 0) {
            byte[] chunk = new byte[bufferInfo.size];
            outputBuffer.get(chunk);
            outputBuffer.clear();
            // The track is started on the first non-empty chunk, so it only plays once data is
            // ready.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
            mAudioTrack.write(chunk, 0, chunk.length);
        }
        // Every dequeued buffer must go back to the codec or its output queue stalls; false
        // because there is no surface to render to.
        mMediaCodec.releaseOutputBuffer(outputBufferId, false);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Completed makes the worker loop exit and release.
            mDecoderState = PlayState.PlayStatus.Completed;
            mHandler.sendEmptyMessage(MESSAGE_STATE_CHANGED);
        }
    }

    /**
     * Methods are empty by default so a listener overrides only the ones it needs.
     */
    public static class DecoderListener {
        public void onInitialized(long duration) {}
        public void onProgress(long progress, long duration) {}
        public void onStatusChanged(PlayState.PlayStatus newStatus) {}
    }

    /**
     * Created in a field initializer, so it runs on the looper of the thread that constructed the
     * decoder, and listener calls happen there rather than on the worker. Values are read when a
     * message is handled, so a progress report may be newer than when it was sent.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mListener == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_INITIALIZED:
                    mListener.onInitialized(mDuration);
                    break;
                case MESSAGE_ERROR:
                    // Reports mDecoderState as it is at handling time, normally Stopped.
                    mListener.onStatusChanged(mDecoderState);
                    break;
                case MESSAGE_PROGRESS:
                    mListener.onProgress(mProgress, mDuration);
                    break;
                case MESSAGE_STATE_CHANGED:
                    mListener.onStatusChanged(mDecoderState);
                    break;
            }
        }
    };
}
