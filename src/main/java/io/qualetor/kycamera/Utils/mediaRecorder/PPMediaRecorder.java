package io.qualetor.kycamera.Utils.mediaRecorder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records the frames of a BitmapProvider into an H.264 MP4: a background thread pulls next() at
 * FRAME_RATE, encodes each frame with MediaCodec and muxes it with MediaMuxer; on stop it finishes
 * the file and reports videoSaved.
 */
public class PPMediaRecorder {
    private static final String TAG = "PPMediaRecorder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 20;
    private static final long TIMEOUT_US = 10000;

    private int mWidth;
    private int mHeight;
    private String mPath;
    private BitmapProvider mProvider;
    private volatile boolean isRecording;
    private MediaMuxer mMuxer;
    private int mTrack = -1;

    public void configRecorder(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void initRecorder(String path, BitmapProvider provider) {
        mPath = path;
        mProvider = provider;
    }

    public void startRecord() {
        isRecording = true;
        new Thread(this::record, TAG).start();
    }

    /** Returns at once; the thread finishes the file and then calls videoSaved. */
    public void stopRecord() {
        isRecording = false;
    }

    private void record() {
        MediaCodec codec = null;
        int frames = 0;
        boolean saved = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            long start = System.nanoTime();
            long timeUs = 0;
            for (long tick = 1; isRecording; tick++) {
                Bitmap frame = nextFrame();
                timeUs = (System.nanoTime() - start) / 1000;
                if (frame != null && queue(codec, toNV12(frame), timeUs, 0)) {
                    frames++;
                }
                drain(codec, false);
                // Wait for the next tick of the frame clock.
                long waitMs = tick * 1000 / FRAME_RATE - (System.nanoTime() - start) / 1000000;
                if (waitMs > 0) {
                    Thread.sleep(waitMs);
                }
            }
            while (!queue(codec, new byte[0], timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                drain(codec, false);
            }
            drain(codec, true);
            saved = frames > 0 && mTrack >= 0;
        } catch (Exception e) {
            Log.e(TAG, "record: " + mPath, e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (mMuxer != null) {
                try {
                    if (mTrack >= 0) {
                        mMuxer.stop();
                    }
                    mMuxer.release();
                } catch (Exception e) {
                    Log.e(TAG, "record: muxer not finished", e);
                    saved = false;
                }
            }
        }
        mProvider.videoSaved(saved);
    }

    /** The provider's frame at the recorder's size, or null to skip this turn. */
    private Bitmap nextFrame() {
        Object frame;
        try {
            frame = mProvider.next();
        } catch (RuntimeException e) {
            // A page's next() may fail before its first frame arrives: skip the turn.
            return null;
        }
        if (!(frame instanceof Bitmap)) {
            return null;
        }
        Bitmap bitmap = (Bitmap) frame;
        if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
        return bitmap;
    }

    /** Queues the data as one input; false when the encoder has no free input buffer. */
    private boolean queue(MediaCodec codec, byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
        return true;
    }

    /** Moves the encoded output into the muxer; at the end until the end of stream. */
    private void drain(MediaCodec codec, boolean toEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, toEnd ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(codec.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                // The codec config (SPS/PPS) travels in the track format, not as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && mTrack >= 0) {
                    mMuxer.writeSampleData(mTrack, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !toEnd) {
                return;
            }
        }
    }

    /** ARGB to NV12 (YUV 4:2:0, Y plane then interleaved U and V), BT.601. */
    private byte[] toNV12(Bitmap bitmap) {
        int[] argb = new int[mWidth * mHeight];
        bitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
        byte[] yuv = new byte[mWidth * mHeight * 3 / 2];
        int uv = mWidth * mHeight;
        for (int j = 0; j < mHeight; j++) {
            for (int i = 0; i < mWidth; i++) {
                int c = argb[j * mWidth + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[j * mWidth + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
