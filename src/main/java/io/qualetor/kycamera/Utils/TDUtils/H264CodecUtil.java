package io.qualetor.kycamera.Utils.TDUtils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes single H.264 frames of the fixed width x height into JPEG bytes delivered to the
 * listener.
 */
public class H264CodecUtil {
    private static final String TAG = "H264CodecUtil";
    private int mCount;
    private int width = 864;
    private int height = 480;
    private MediaCodec mediaCodec;
    private ByteBuffer[]inputBuffers;
    private MediaCodecInfo codecInfo = null;
    private H264CodecListener mListener;

    public void setOnCodecListener(H264CodecListener listener){
        this.mListener = listener;
    }

    /**
     * The codec is configured without a surface, so decoded frames come back as byte buffers that
     * onFrame can copy.
     */
    public void initMediaCodec() {

        try {
            getMediaCodecList();
            Log.d(TAG, "onGetNetVideoData: ");
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height
            );
            mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);

            mediaCodec.configure(mediaFormat, null, null, 0);
            mediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "创建解码失败");
            // Without a decoder there is nothing to feed: the listener hears of it.
            if (mListener != null) {
                mListener.onCodecError();
            }
            return;
        }
        // The input buffer array is fetched once and indexed by the slot that dequeueInputBuffer
        // returns.
        inputBuffers = mediaCodec.getInputBuffers();

    }

    /**
     * Each call queues one input and tries once for one output, waiting up to 10 ms for each.
     * Output that isn't ready stays in the codec and is returned by a later call, so each call
     * yields at most one image. Without a decoder (none made, or released) it does nothing.
     */
    public void onFrame(byte[] buf,int offset,int length) {
        if (mediaCodec == null) {
            return;
        }
        Log.d(TAG, "++++++onFrame: 解码开始");
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inIndex = mediaCodec.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            ByteBuffer byteBuffer = inputBuffers[inIndex];
            byteBuffer.clear();
            byteBuffer.put(buf);
            // The timestamp only has to increase; it advances by 20 per frame.
            mediaCodec.queueInputBuffer(inIndex,0,length,mCount * 20,0);
            mCount++;
            int outIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
            Log.e(TAG, "解码输出outIndex " + outIndex);
            if (outIndex >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outIndex);
                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);
                int dataLen = outputBuffer.remaining();
                byte[] videoData = new byte[dataLen];
                outputBuffer.get(videoData);
                // The conversion needs at least width*height*3/2 bytes. At 864x480 that is 414720
                // Y bytes plus 207360 chroma bytes, 622080 in total.
                byte[] nv21Data = new byte[dataLen];

                // This assumes the decoder writes NV12 at exactly width x height.
                convertNV12toNV21(videoData, nv21Data, width, height);
                Log.d(TAG, "+++++NV21Data: 解码完成");
                compressNV21ToJpeg(nv21Data);
                // The buffer is returned only after its data has been copied, so the codec can
                // reuse it.
                mediaCodec.releaseOutputBuffer(outIndex,false);
            }else {
                Log.e(TAG,"没有解码成功");
            }
        }else {
            Log.i(TAG,"inIndex < 0");
        }

    }

    /**
     * Stops and frees the decoder when its owner is done with it; initMediaCodec makes a new one.
     */
    public void releaseMediaCodec() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    private void compressNV21ToJpeg(byte[] nv21Data) {
        // The whole frame is compressed at quality 100.
        YuvImage image = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0,0,width,height),100,stream);
        byte[] data = stream.toByteArray();
        if (mListener!=null){
            mListener.onCodecComplete(data);
        }
    }

    public interface H264CodecListener {
        void onCodecComplete(byte[] data);
        void onCodecError();
    }


    /**
     * I420(YYYYYYYY UU VV =>YUV420P)
     * YYYYYYYYUUVV    -->  YUV420P, YUV420SP
     * @param i420Data
     * I420 数据
     * @param nv21
     * NV21 数据
     * @param width
     * 帧宽
     * @param height
     * 帧高
     */
    public static void convertI420ToNV21(byte[] i420Data, byte[] nv21, int width, int height) {
        // Example with a 4x2 frame: len=8, U is read at 8..9 and V at 10..11, and output bytes
        // 8..11 are V0 U0 V1 U1.
        int i;
        int len = width * height;
        // y
        System.arraycopy(i420Data, 0, nv21, 0, len);
        // vu
        for (i = 0; i < (len / 4); i++) {
            nv21[len + i * 2] = i420Data[len + (len / 4) + i];
            // v
            nv21[len + i * 2 + 1] = i420Data[len + i];
            // u
        }
    }


    /**
     * YYYYYYYY VV UU => NV21
     * @param data YV12 数据
     * @param nv21 返回 NV21 数据
     * @param width 帧宽
     * @param height 帧高
     */
    public static void convertYV12toNV21(byte[] data, byte[] nv21, int width, int height) {
        // YV12 stores V before U. With len=8, V is read at 8..9 and U at 10..11.
        int i;
        int len = width * height;
        System.arraycopy(data, 0, nv21, 0, len);   // y
        for (i = 0; i < (len / 4); i++) {
            nv21[len + i * 2] = (data[len + i]);            // v
            nv21[len + i * 2 + 1] = (data[len + len / 4 + i]);  // u
        }
    }

    /**
     * NV12 = YYYYYYYY UV = > YUV420SP
     *
     * @param nv12 NV12 数据
     * @param nv21 返回 NV21 数据
     * @param width 帧宽
     * @param height 帧高
     */
    public static void convertNV12toNV21(byte[] nv12, byte[] nv21, int width, int height) {
        // Copies Y and then swaps each interleaved chroma pair. At 864x480 that is 103680 pairs
        // starting at index 414720.
        int i;
        int len = width * height;
        System.arraycopy(nv12, 0, nv21, 0, len);   // y
        for ( i = 0; i < (len/4); i++) {
            nv21[len + i * 2 +1] = nv12[len + i * 2];  // u
            nv21[len + i * 2 ] = nv12[len + i * 2 + 1];        // v
        }
    }


    public void getMediaCodecList(){
        //获取所有的编解码器数量
        int mediaCodecCount = MediaCodecList.getCodecCount();
        //查找第一个支持 video/avc 的编码器
        for (int index = 0; index < mediaCodecCount&& codecInfo == null; ++index) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(index);
            if (info.isEncoder()) {
                Log.i(TAG, "========这是一个编码器==========");
                String[] types = info.getSupportedTypes();
                boolean isFound = false;
                for (int i = 0; i < types.length && !isFound; ++i) {
                    if (types[i].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        isFound = true;
                    }
                }
                if (isFound) {
                    codecInfo = info;
                }
            }else {
                Log.i(TAG, "========这是一个解码器==========");
            }
        }
        Log.d(TAG, codecInfo.getName() + "对应"+"video/avc");

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        Log.i(TAG, "=============capabilities.colorFormats.length================="+capabilities.colorFormats.length);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int format = capabilities.colorFormats[i];
            Log.i(TAG, "============formatformat=============="+format);
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    Log.i("COLOR_FormatYUVTag", "=======COLOR_FormatYUV420PackedSemiPlanar");
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    Log.i("COLOR_FormatYUVTag", "=======COLOR_TI_FormatYUV420PackedSemiPlanar");
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    Log.i("COLOR_FormatYUVTag", "=========COLOR_FormatYUV420Planar");
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    Log.i("COLOR_FormatYUVTag", "=======COLOR_FormatYUV420SemiPlanar");
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    Log.i("COLOR_FormatYUVTag", "========COLOR_FormatYUV420PackedPlanar");
                    break;
                default:
                    break;
            }
        }
    }

}
