/*
 * Decodes a media file on a background thread with MediaExtractor and MediaCodec and renders the
 * frames to the surface of a SurfaceHolder. play starts a video-type worker the first time or when
 * the previous one has died, and otherwise hands the live worker the new source. The worker
 * decodes in a loop, paces frames against the wall clock and starts over from the beginning at end
 * of stream. stopPlay and destroy only signal the worker to exit; it releases its decoder and
 * extractor itself. The remaining controls do nothing, and the getters report fixed values.
 */
package com.dormetix.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dormetix.media.i.IMediaPlayer;
import com.dormetix.utils.UnityLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class JXMediaCodec implements IMediaPlayer {
    private SurfaceHolder surfaceHolder;

    /**
     * Worker that owns the extractor, the decoder and, for the audio type, an AudioTrack. update
     * and each pass of the decode loop both hold this thread object's monitor, so a source swap
     * happens between passes or during a pacing wait, never in the middle of a read.
     */
    private static final class PlayerVideoThread extends Thread {
        private MediaExtractor mExtractor;
        private MediaCodec mDecoder;
        private Surface mSurface;
        private AudioTrack mAudioTrack;

        private String mUri;
        /**
         * Wall-clock time taken as presentation time zero. It is reset when a source opens, when
         * run begins, and after each end-of-stream flush.
         */
        private long mStartMs = 0;
        /**
         * Checked by run before each pass, so the worker stops only after the pass in progress
         * finishes.
         */
        private boolean mbExit = false;

        public final static int TYPE_VIDEO = 0;
        public final static int TYPE_AUDIO = 1;
        private int mType = TYPE_VIDEO;

        private CountDownLatch eosCountDown = null;

        /**
         * The type decides which kind of track update selects; play only ever creates the video
         * type.
         */
        public PlayerVideoThread(int type) {
            this.mType = type;
        }

        /**
         * Must be called before update for the video type, because the decoder is configured with
         * whatever surface is set at that moment.
         */
        public void updateSurface(Surface surface) {
            this.mSurface = surface;
        }

        public void exit() {
            synchronized (this) {
                mbExit = true;
            }
        }

        /**
         * Swaps in an extractor for uri, then selects each track of the worker's type and creates
         * a started decoder for it, all under the monitor so the decode loop never sees a
         * half-built source.
         */
        public void update(String uri) {
            synchronized (this) {
                mUri = uri;
                if (mExtractor != null) {
                    mExtractor.release();
                    mExtractor = null;
                }

                mExtractor = new MediaExtractor();

                try {
                    // If opening fails, the track loop and the clock reset are skipped and
                    // mDecoder keeps its previous value, which on a new worker is null.
                    mExtractor.setDataSource(uri);

                    for (int trackIdx = 0; trackIdx < mExtractor.getTrackCount(); trackIdx++) {
                        MediaFormat format = mExtractor.getTrackFormat(trackIdx);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        UnityLog.logi("get track count " + mExtractor.getTrackCount() + " [PlayerThread update]");

                        if (mType == TYPE_VIDEO && mime.startsWith("video/")) {
                            mExtractor.selectTrack(trackIdx);
                            // Each video source gets a decoder for its own format; the previous
                            // source's decoder is released first.
                            if (mDecoder != null) {
                                mDecoder.release();
                            }
                            try {
                                mDecoder = MediaCodec.createDecoderByType(mime);
                                // Passing mSurface makes a released buffer with render set to true
                                // draw straight to that surface.
                                mDecoder.configure(format, mSurface, null, 0);
                                mDecoder.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (mType == TYPE_AUDIO && mime.startsWith("audio/")) {
                            mExtractor.selectTrack(trackIdx);
                            try {
                                mDecoder = MediaCodec.createDecoderByType(mime);
                                mDecoder.configure(format, null, null, 0);
                                mDecoder.start();

                                // The track's sample rate sizes the AudioTrack, which is opened as
                                // stereo 16-bit PCM in streaming mode with the smallest buffer the
                                // platform reports for those settings, e.g.
                                // getMinBufferSize(44100, stereo, 16-bit) for a 44100 Hz track.
                                int sampleRateInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                                int encodeFormat = AudioFormat.ENCODING_PCM_16BIT;
                                int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encodeFormat);
                                mAudioTrack = new AudioTrack(
                                        AudioManager.STREAM_MUSIC
                                        , sampleRateInHz
                                        , channelConfig
                                        , encodeFormat
                                        , bufferSize
                                        , AudioTrack.MODE_STREAM);
                                mAudioTrack.play();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The clock restarts so that the new source's first frames, with presentation
                    // times near 0, are due at once.
                    mStartMs = System.currentTimeMillis();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // Each dequeue waits at most 10 ms (10000 µs), so a pass holds the monitor only
            // briefly and exit or update is noticed soon.
            final long kTimeOutUs = 10000;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // If update failed to create a decoder the thread releases the extractor and exits at
            // once.
            if (mDecoder != null && mExtractor != null) {
                mStartMs = System.currentTimeMillis();

                while (!mbExit) {
                    synchronized (this) {
                        // Feed step: one compressed sample per pass, stamped with the extractor's
                        // presentation time for that sample.
                        int inputBufIndex = mDecoder.dequeueInputBuffer(kTimeOutUs);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = mDecoder.getInputBuffer(inputBufIndex);
                            int sampleSize = mExtractor.readSampleData(dstBuf, 0);
                            if (sampleSize >= 0) {
                                mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                                mExtractor.advance();
                            } else {
                                // An empty sample marks end of input; the stream is fed again
                                // from 0 once its last frame is out and the decoder is flushed.
                                mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                // rewind to loop from the start
                                mExtractor.seekTo(0, 0);
                                // The continue skips draining on this pass; the remaining output,
                                // including the end-of-stream buffer, is taken on later passes.
                                continue;
                            }
                        }

                        // Negative results, such as a timeout or a format change, are ignored, and
                        // the loop simply tries again next pass.
                        int outputBufIndex = mDecoder.dequeueOutputBuffer(info, kTimeOutUs);
                        if (outputBufIndex >= 0) {
                            if (mType == TYPE_VIDEO) {
                                // Pacing: a frame at presentationTimeUs 2,000,000 waits until 2000
                                // ms have passed since mStartMs, checking every 10 ms.
                                // The wait gives up the monitor, so play, stop and destroy
                                // go on; a new source ends the wait and drops this frame.
                                MediaExtractor extractor = mExtractor;
                                long frameTime = info.presentationTimeUs / 1000;
                                long videoTime = System.currentTimeMillis();
                                videoTime = videoTime - mStartMs;
                                while (frameTime > videoTime && extractor == mExtractor) {
                                    UnityLog.logi("sleep 10 [PlayerThread run]");
                                    try {
                                        wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                    videoTime = System.currentTimeMillis();
                                    videoTime = videoTime - mStartMs;
                                }
                                if (extractor == mExtractor) {
                                    mDecoder.releaseOutputBuffer(outputBufIndex, true /* render to surface */);
                                }
                            } else {
                                ByteBuffer buffer = mDecoder.getOutputBuffer(outputBufIndex);
                            }
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // the last frame is out: take the rewound input, restart the clock
                                mDecoder.flush();
                                mStartMs = System.currentTimeMillis();
                            }
                        }
                    }
                }

                // Cleanup runs on the worker after the loop ends, so the decoder is stopped and
                // released by the thread that used it.
                mDecoder.stop();
                mDecoder.release();
                mExtractor.release();
            } else if (mExtractor != null) {
                mExtractor.release();
            }
        }
    }

    /**
     * At most one worker is referenced at a time; stopPlay clears it and play replaces a dead one.
     */
    private PlayerVideoThread playerThread = null;

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
        UnityLog.logi("start [destroy]");
        // destroy does not wait for the worker to finish; it returns as soon as the exit flag is
        // set.
        stopPlay(false);
        UnityLog.logi("end [destroy]");
    }

    @Override
    public void play(String mediaUrl) {
        // A worker that ended because its source could not be opened is replaced.
        if (playerThread == null || !playerThread.isAlive()) {
            playerThread = new PlayerVideoThread(PlayerVideoThread.TYPE_VIDEO);
            // updateSurface must have supplied a holder before the first play. The surface is set
            // before update so that the decoder is configured with it.
            playerThread.updateSurface(surfaceHolder.getSurface());
            playerThread.update(mediaUrl);
            playerThread.start();
        } else {
            // A live worker keeps its surface, and only the source changes. update blocks until
            // the worker's current pass releases the monitor.
            playerThread.update(mediaUrl);
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stopPlay(boolean repaint) {
        // Only repaint false stops anything; true leaves the worker running. exit just sets a
        // flag, so decoding goes on briefly after this returns.
        if (!repaint) {
            if (playerThread != null) {
                playerThread.exit();
                playerThread = null;
            }
        }
    }

    @Override
    public void setVolumn(float left, float right) {
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public void setRepeat(boolean repeat) {
    }

    @Override
    public void seekPosition(long ms) {
    }

    /**
     * These getters return fixed values: position and duration are always 0 and the state is
     * always NONE, whatever the worker is doing.
     */
    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getState() {
        return NONE;
    }

    @Override
    public void updateSurface(SurfaceHolder surfaceHolder) {
        // Only the first non-null holder is kept; later holders, including null, are ignored, and
        // a live worker keeps the surface it was given.
        if (this.surfaceHolder == null) {
            this.surfaceHolder = surfaceHolder;
        }
        UnityLog.logi("update surface end [ImiMediaCodec updateSurface]");
    }
}
