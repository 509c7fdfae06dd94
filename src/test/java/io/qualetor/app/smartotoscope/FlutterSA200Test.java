package io.qualetor.app.smartotoscope;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.DCIM;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDUtils.ClientManager;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Utils.TDUtils.TDTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.device.TDCameraDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SA200 calls on flutter_native, made as Dart makes them, with an SA200 camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FlutterSA200Test {
    /**
     * Media URLs in replies are full addresses under the camera's HTTP folder.
     */
    private static final String BASE = "http://127.0.0.1:8080/" + DCIM;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TDCameraDevice camera;
    private MainActivity activity;
    private BinaryMessenger dart;
    /**
     * Synchronized, since answers may be added from threads other than the test's.
     */
    private final List<Object> replies = Collections.synchronizedList(new ArrayList<>());
    private final MethodChannel.Result result = new MethodChannel.Result() {
        public void success(Object reply) { replies.add(reply); }

        public void error(String code, String message, Object details) { replies.add("error " + code); }

        public void notImplemented() { replies.add("notImplemented"); }
    };

    @Before
    public void setUp() throws Exception {
        TDTestSupport.resetSingletons();
        CommonUtil.getInstance().deviceInfo = new HashMap<>(Map.of("devicePath", "Otoscope 1"));
    }

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
        ClientManager.release();
    }

    private void launch(boolean withCamera) throws Exception {
        if (withCamera) camera = TDTestSupport.startCamera(tmp.getRoot(), "SA200UDP", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (withCamera) assertTrue(tick(() -> TDCameraManager.getInstance().isSA200Connect, 8000));
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Object call(String method, Object arguments) {
        replies.clear();
        dart.dartInvoke("flutter_native", method, arguments, result);
        // The method name is the failure message when no reply comes within 10 s.
        assertTrue(method, tick(() -> !replies.isEmpty(), 10000));
        return replies.get(0);
    }

    @Test
    public void sa200IsMatching() throws Exception {
        launch(false);
        assertEquals("disconnect", call("sa200IsMatching", null));
        // The camera starts after the activity, and the connection is still found.
        camera = TDTestSupport.startCamera(tmp.getRoot(), "SA200UDP", false);
        assertTrue(tick(() -> TDCameraManager.getInstance().isSA200Connect, 8000));
        assertEquals("connect", call("sa200IsMatching", null));
    }

    @Test
    public void getMedias() throws Exception {
        launch(true);
        // Photos come back as plain URLs, videos as maps holding the URL and a cTime.
        List medias = (List) call("SA200-getMedias", null);
        String cTime = TDTestSupport.videoTime(tmp.getRoot());
        assertEquals(List.of(BASE + "IMG_001.JPG", Map.of("fileUrl", BASE + "VID_003.AVI", "cTime", cTime)), medias);
        // Each video gets a thumbnail named after its cTime and file name, e.g. cTime_VID_003.jpg.
        assertTrue(new File(activity.getExternalFilesDir(null), "VideoThumbs/" + cTime + "_VID_003.jpg").length() > 0);
    }

    @Test
    public void deleteMedias() throws Exception {
        launch(true);
        // Success answers an empty string, and the files go from the camera's sd folder.
        assertEquals("", call("SA200-deleteMedias", new ArrayList<>(List.of(BASE + "IMG_001.JPG", BASE + "VID_003.AVI"))));
        assertFalse(new File(tmp.getRoot(), "sd/" + DCIM + "IMG_001.JPG").exists());
        assertFalse(new File(tmp.getRoot(), "sd/" + DCIM + "VID_003.AVI").exists());
    }

    @Test
    public void downloadMediasAsMp4() throws Exception {
        launch(true);
        TDTestSupport.gallery();
        List<Object> progress = Collections.synchronizedList(new ArrayList<>());
        // Each progress event maps a URL to its progress; only the video's entry is kept.
        dart.dartListen("native_flutter", null, new EventChannel.EventSink() {
            public void success(Object event) { progress.add(((Map) event).get(BASE + "VID_003.AVI")); }

            public void error(String code, String message, Object details) { }

            public void endOfStream() { }
        });
        dart.dartInvoke("flutter_native", "SA200-downloadMedias",
                new HashMap<>(Map.of("urls", new ArrayList<>(List.of(BASE + "VID_003.AVI")), "needToMp4", true)), result);
        // Waits in real time for the event reporting 100, the end of the download.
        assertTrue(waitFor(() -> progress.contains(100), 15000));
    }
}
