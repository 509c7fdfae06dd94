/*
 * Drives H264CodecUtil through Robolectric's MediaCodec shadows and checks CommonUtil's file
 * helpers. The codec test registers an AVC encoder entry and a decoder that copies input to
 * output, feeds frames through onFrame and counts what reaches the listener, before and after
 * release. The CommonUtil test checks time-based file names, file creation, saving a bitmap to a
 * path and rotating a bitmap.
 */
package io.qualetor.kycamera.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import io.qualetor.kycamera.Utils.TDUtils.H264CodecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void h264CodecUtilDecodesFramesForItsListener() {
        // The host's codecs: an AVC encoder in the codec list, and an AVC decoder that passes the data on.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 864, 480))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // A YUV420 frame takes 1.5 bytes per pixel: 864 * 480 = 414720 pixels, times 3 / 2 gives
        // 622080 bytes, used for both input and output buffers.
        int size = 864 * 480 * 3 / 2;
        // The shadow decoder copies each input buffer to its output unchanged, so every decoded
        // image is the frame that was fed in.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        List<byte[]> images = new ArrayList<>();
        H264CodecUtil codecUtil = new H264CodecUtil();
        codecUtil.setOnCodecListener(new H264CodecUtil.H264CodecListener() {
            @Override
            public void onCodecComplete(byte[] data) {
                images.add(data);
            }

            @Override
            public void onCodecError() {
            }
        });
        codecUtil.initMediaCodec();
        byte[] frame = new byte[size];
        // The first call only learns the output format; the second frame's call returns an image.
        codecUtil.onFrame(frame, 0, size);
        codecUtil.onFrame(frame, 0, size);
        // Two frames in, one image out.
        assertEquals(1, images.size());
        // Once released, the decoder takes no more frames.
        codecUtil.releaseMediaCodec();
        codecUtil.onFrame(frame, 0, size);
        // The count stays at one after release.
        assertEquals(1, images.size());
    }

    @Test
    public void commonUtilFileRules() throws Exception {
        // File names: the time with ':' turned to '_', sorting in time order.
        String name = CommonUtil.getMsecTimeFromLong(1712027117999L).replace(":", "_");
        // The name must hold no ':', '/' or space, so it can be used as a single path segment.
        assertFalse(name, name.contains(":") || name.contains("/") || name.contains(" "));
        // The earlier instant must sort first, so file names sort in time order.
        assertTrue(name.compareTo(CommonUtil.getMsecTimeFromLong(1712027118000L).replace(":", "_")) < 0);

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String path = new File(dir, name + ".jpg").getPath();
        assertTrue(CommonUtil.createFileInfSdcard(path));
        // Creating a file that already exists still reports success.
        assertTrue(CommonUtil.createFileInfSdcard(path));
        // A path whose parent directory does not exist fails rather than creating the directory.
        assertFalse(CommonUtil.createFileInfSdcard(new File(dir, "missing/" + name + ".jpg").getPath()));

        // A null bitmap is refused with false.
        assertFalse(CommonUtil.bytesToImageBitmap(null, path));
        Bitmap frame = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        assertTrue(CommonUtil.bytesToImageBitmap(frame, path));
        assertTrue(new File(path).length() > 0);

        // Turning the 8x4 bitmap by 90 degrees swaps its sides to 4x8.
        Bitmap turned = CommonUtil.adjustPhotoRotation(frame, 90);
        assertEquals(4, turned.getWidth());
        assertEquals(8, turned.getHeight());
    }
}
