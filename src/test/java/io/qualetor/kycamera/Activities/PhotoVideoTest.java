/*
 * Opens camera pages with device data placed in CommonUtil, feeds them frames as the device would,
 * and checks the JPEG and MP4 files they write under SmartOtoscope/<folder> in the page's external
 * files directory. Setup registers an H.264 encoder on Robolectric's MediaCodec that copies each
 * input buffer to its output and records each configuration. So a video's length counts its
 * frames, and the last recorded format gives the encoder's width and height. Photos are checked by
 * their JPEG signature and decoded bounds. recordVideo switches to video mode, records until two
 * frames are written and stops. open stores each page's controller so closePage can destroy it.
 */
package io.qualetor.kycamera.Activities;

import static io.qualetor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Views.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Photos and videos taken on the camera pages land as JPEG and MP4 files of the pages' sizes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoVideoTest {
    /** The formats the host's H.264 encoder was configured with. */
    private final List<MediaFormat> encoderFormats = new ArrayList<>();
    /**
     * Set by open; closePage needs it, so each test must open a page.
     */
    private ActivityController<? extends BaseActivity> controller;

    @Before
    public void setUp() {
        // The host's H.264 encoder (Robolectric resets it after each test): it hands each input
        // frame on as the encoded sample.
        int bufferSize = 640 * 640 * 3 / 2;
        // Buffers of 640*640*3/2 = 614400 bytes hold one YUV 4:2:0 frame at the largest side
        // recorded, 640; a 480 frame needs 345600.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies all remaining input bytes, so each encoded sample is exactly one
                        // raw frame.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // The last entry belongs to the latest recording; recordVideo reads it.
                        encoderFormats.add(format);
                    }
                }));
        // Each text key maps to its own name, so a toast shows the key, e.g. photoSaveSuccess.
        HashMap texts = new HashMap();
        for (String key : new String[]{"photo", "video", "gallery", "photoC", "videoC", "galleryC", "photoSaveSuccess",
                "photoSaveFaild", "videoSaveSuccess", "videoSaveFaild", "deviceDisconnect", "noImage", "mainCamera", "sideCamera"}) {
            texts.put(key, key);
        }
        // Sound is switched on here, unlike in the Flutter tests.
        texts.put("soundSwitch", true);
        CommonUtil.getInstance().multiTextMap = texts;
        CommonUtil.getInstance().mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void closePage() {
        // Pages register with the camera managers (singletons) and run timers: close them.
        controller.pause().stop().destroy();
    }

    @Test
    public void otoscopePagePhotoCompareAndVideo() throws Exception {
        // As the app's start-up does: the device client exists before the page opens its stream.
        TDCameraManager.getInstance().context = RuntimeEnvironment.getApplication();
        TDCameraManager.getInstance().initCamera();
        TDOtoscopeActivity page = open(TDOtoscopeActivity.class, "SA200", "SA200 Ear");
        // A 1280x720 frame, sent as JPEG bytes as the otoscope sends it.
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Runnable device = () -> page.onReceiveImageData(jpeg.toByteArray());
        device.run();

        takePhoto(page);
        Thread.sleep(5);
        device.run();
        takePhoto(page);
        // The folder is the devicePath without its space: "SA200 Ear" gives SA200Ear.
        File[] photos = files(page, "SA200Ear", ".jpg");
        assertEquals(2, photos.length);
        // Photos are cropped square to the shorter side: 1280x720 becomes 720x720.
        assertJpeg(720, 720, photos[0]);

        device.run();
        // Compare opens the browser on the photos taken so far, at the last one: 2/2.
        page.findViewById(R.id.compareBtn).performClick();
        assertEquals(View.VISIBLE, page.imageBrowser.getVisibility());
        assertEquals("2/2", ((TextView) page.imageBrowser.findViewById(R.id.yc_image_browser_title_tv)).getText().toString());
        // A photo taken in compare mode joins the browser, which then shows only the new list's pages.
        Thread.sleep(5);
        takePhoto(page);
        // Lets the browser's posted update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("3/3", ((TextView) page.imageBrowser.findViewById(R.id.yc_image_browser_title_tv)).getText().toString());
        assertEquals(2, ((ViewGroup) page.imageBrowser.findViewById(R.id.yc_image_browser_view_pager)).getChildCount());

        // The otoscope records 640 by 640 frames.
        recordVideo(page, device, "SA200Ear", 640);
    }

    @Test
    public void xrhRoundModelPhotoAndVideo() throws Exception {
        XRHCameraActivity page = open(XRHCameraActivity.class, "SA39A", "SA39A 1");
        // XRH frames arrive as 640x480 bitmaps.
        Runnable device = () -> page.receiveImageData(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 30);
        device.run();
        // The recorder's frame is made from the frame just received, when asked.
        assertEquals(480, ((Bitmap) page.next()).getWidth());

        takePhoto(page);
        File[] photos = files(page, "SA39A1", ".jpg");
        assertEquals(1, photos.length);
        // Cropped to the shorter side: 640x480 becomes 480x480.
        assertJpeg(480, 480, photos[0]);
        page.findViewById(R.id.compareBtn).performClick();
        assertEquals(View.VISIBLE, page.imageBrowser.getVisibility());
        assertEquals(1, ((ViewPager) page.imageBrowser.findViewById(R.id.yc_image_browser_view_pager)).getAdapter().getCount());

        // The recorder's side is the frame's shorter side, 480.
        recordVideo(page, device, "SA39A1", 480);
        // Ten minutes into a recording, the file ends and a new one starts a second later.
        page.findViewById(R.id.videoBtn).performClick();
        page.recTime = 600;
        page.second = -1;
        page.setTime();
        Thread.sleep(5);
        // Advancing the looper by a second lets the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three videos: the one from recordVideo, the one ended at ten minutes, and the one
        // started after it.
        assertEquals(3, files(page, "SA39A1", ".mp4").length);
    }

    @Test
    public void xrhLandscapeFrameIsShownTurned() throws Exception {
        XRHCameraActivity page = open(XRHCameraActivity.class, "WF200", "WF200");
        // Rotate is switched on before the frame arrives.
        page.mRotaBtn.performClick();
        page.receiveImageData(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 0);
        // Robolectric's graphics draw nothing to look at, so the view's frame is read.
        Field shown = SurfaceView.class.getDeclaredField("mBitmap");
        shown.setAccessible(true);
        // The view's private frame field is read directly.
        Bitmap frame = (Bitmap) shown.get(page.rectSurfaceView);
        assertEquals(480, frame.getWidth());
        // The 640x480 frame is shown turned a quarter: 480 wide, 640 high.
        assertEquals(640, frame.getHeight());
    }

    @Test
    public void pageFileHelpers() throws Exception {
        // The base page alone is enough for its file helpers.
        BaseActivity page = open(BaseActivity.class, "SA39A", "SA39A_1");
        File dir = page.getExternalFilesDir(null);
        File video = new File(dir, "VID_001.AVI");
        assertTrue(video.createNewFile());

        assertTrue(page.fileIsExists(video.getPath()));
        // fileIsExists is true for a directory too, while deleteAVIFile refuses one and returns
        // false.
        assertTrue(page.fileIsExists(dir.getPath()));
        assertFalse(page.deleteAVIFile(dir.getPath()));
        assertTrue(page.deleteAVIFile(video.getPath()));
        assertFalse(page.fileIsExists(video.getPath()));
        // Deleting a file that is gone returns false.
        assertFalse(page.deleteAVIFile(video.getPath()));

        // An empty path sends no scan broadcast, so only the real file's Uri is scanned.
        page.scanFile(page, "");
        page.scanFile(page, video.getPath());
        List<Uri> scanned = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scanned.add(intent.getData());
            }
        }
        assertEquals(List.of(Uri.fromFile(video)), scanned);
    }

    private <T extends BaseActivity> T open(Class<T> pageClass, String model, String devicePath) {
        HashMap deviceInfo = new HashMap();
        deviceInfo.put("deviceDes", "Model: " + model);
        deviceInfo.put("devicePath", devicePath);
        deviceInfo.put("mediaType", 1);
        // deviceInfo is set before the page is built, then the controller is kept for closePage.
        CommonUtil.getInstance().deviceInfo = deviceInfo;
        ActivityController<T> page = Robolectric.buildActivity(pageClass).setup();
        controller = page;
        return page.get();
    }

    private static void takePhoto(BaseActivity page) {
        page.findViewById(R.id.takePhotoBtn).performClick();
        // The toast text is the key itself, as texts map keys to themselves.
        assertEquals("photoSaveSuccess", ShadowToast.getTextOfLatestToast());
    }

    /** Video mode through the bar, record while the device sends frames until two are in the file, stop. */
    private void recordVideo(BaseActivity page, Runnable device, String folder, int side) {
        // No video yet in that folder, so the count after starting shows the new one.
        assertEquals(0, files(page, folder, ".mp4").length);
        ((ViewGroup) page.bottomBtnGroup).getChildAt(2).performClick();
        View videoBtn = page.findViewById(R.id.videoBtn);
        assertEquals(View.VISIBLE, videoBtn.getVisibility());
        videoBtn.performClick();
        // The file exists as soon as recording starts, before any frame.
        File[] videos = files(page, folder, ".mp4");
        assertEquals(1, videos.length);
        // Each sample is one frame of the recorder's size (YUV 4:2:0) as the host encoder gave it back.
        long frameBytes = side * side * 3 / 2;
        // Two frames at 640 are 2*614400 bytes; at 480, 2*345600; each pass sends the device a new
        // frame.
        assertTrue(waitFor(() -> {
            device.run();
            return videos[0].length() >= 2 * frameBytes;
        }, 20000));
        videoBtn.performClick();
        assertTrue(waitFor(() -> "videoSaveSuccess".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Stopping adds no partial frame.
        assertEquals(0, videos[0].length() % frameBytes);
        MediaFormat format = encoderFormats.get(encoderFormats.size() - 1);
        // The encoder was configured square, at the recorder's side.
        assertEquals(side, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(side, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    private static File[] files(BaseActivity page, String folder, String extension) {
        File[] files = new File(page.getExternalFilesDir(null), "SmartOtoscope/" + folder)
                .listFiles((dir, name) -> name.endsWith(extension));
        // listFiles gives null when the folder does not exist; an empty array lets callers count
        // zero.
        return files == null ? new File[0] : files;
    }

    private static void assertJpeg(int width, int height, File jpeg) throws Exception {
        byte[] data = Files.readAllBytes(jpeg.toPath());
        // A JPEG file starts with the bytes FF D8, its start-of-image marker.
        assertTrue(data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }
}
