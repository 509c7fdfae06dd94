/*
 * Tests TDSdCardManager and HttpManager against either a local TD500 device or an HTTP server
 * started by the test on a free local port. The server echoes each request's method, Content-Type
 * and body, but holds every answer until the answer latch opens, which lets a second download be
 * requested while the first is in flight. Results from every callback go into one synchronized
 * list that each test checks in order. The server is stopped and the client released after each
 * test, and the device is stopped only if a test started one.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.sun.net.httpserver.HttpServer;

import io.qualetor.kycamera.Utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.TDCameraDevice;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** TDSdCardManager and the HTTP calls under it, against the camera or a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class TDSdCardManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * One count, so a single countDown frees every request waiting now and any later one.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private TDCameraDevice camera;
    private HttpServer server;
    private String base;
    private TDSdCardManager sdCard;

    @Before
    public void setUp() throws Exception {
        TDTestSupport.resetSingletons();
        // Device info is set before the manager is created and given its client.
        CommonUtil.getInstance().deviceInfo = new HashMap<>(Map.of("devicePath", "Otoscope 1"));
        sdCard = TDSdCardManager.getInstance();
        sdCard.initClient(app);
        // Answers (once answer opens) with the request's method, type and body; /IMG_404.JPG with 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request with no Content-Type header echoes it as "null".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            boolean missing = exchange.getRequestURI().getPath().equals("/IMG_404.JPG");
            // A 404 is sent with length -1, meaning no body; any other path gets the echoed body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            exchange.getResponseBody().write(missing ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (camera != null) camera.stop();
        ClientManager.release();
    }

    @Test
    public void emptyCardOrMissingListAnswersAndFreesTheNextRequest() throws Exception {
        camera = TDTestSupport.startCamera(tmp.getRoot(), "500", false);
        TDCameraManager.getInstance().initCamera();
        assertTrue(tick(() -> TDCameraManager.getInstance().isTD500Connect, 5000));
        // The device answers type "0": nothing is fetched and an empty list is reported, each time.
        sdCard.getSDCardFiles(0, results::add);
        // The second request only succeeds if the first one freed the manager, which is why both
        // answers are awaited.
        assertTrue(tick(() -> results.size() == 1, 5000));
        sdCard.getSDCardFiles(0, results::add);
        assertTrue(tick(() -> results.size() == 2, 5000));
        assertEquals(List.of(List.of(), List.of()), results);

        // A list the device names but does not serve reports no list.
        NotifyInfo list = new NotifyInfo();
        list.setTopic("BEHIND_MEDIA_FILES_LIST");
        list.setParams(Map.of("type", "1", "path", "missing.json"));
        sdCard.onNotify(list);
        assertTrue(tick(() -> results.size() == 3, 5000));
        // The callback from the last request receives null rather than an empty list.
        assertNull(results.get(2));
    }

    @Test
    public void downloadQueue() {
        TDTestSupport.gallery();
        // The callback gets a map from URL to progress; only the final values 100 and -2 are
        // recorded, and each at most once.
        sdCard.downloadSDFiles(List.of(base + "IMG_001.JPG"), false, map -> {
            for (Object url : map.keySet()) {
                String result = url.toString().replace(base, "") + " " + map.get(url);
                if (((int) map.get(url) == 100 || (int) map.get(url) == -2) && !results.contains(result)) results.add(result);
            }
        });
        // Asked while the first runs: queued, and reported through the first request's callback.
        sdCard.downloadSDFiles(List.of(base + "IMG_404.JPG"), false, map -> results.add("second callback"));
        // Both requests are queued before the server may answer.
        answer.countDown();
        assertTrue(waitFor(() -> results.size() >= 2, 5000));
        // The first file finishes with 100, and the 404 file is reported with -2 through the first
        // request's callback.
        assertEquals(List.of("IMG_001.JPG 100", "IMG_404.JPG -2"), results);
    }

    @Test
    public void publicHelpers() throws Exception {
        File avi = tmp.newFile("VID_009.AVI");
        Files.write(avi.toPath(), new byte[10]);
        // A file of the same name already in DCIM/Oto must be gone after the values are built.
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Oto/VID_009.AVI");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Example: the 10-byte VID_009.AVI in folder "Oto" gives MIME type video/AVI, display name
        // VID_009, relative path DCIM/Oto and size 10.
        ContentValues values = TDSdCardManager.getVideoContentValues(app, avi, 1234L, "Oto");
        assertEquals("video/AVI", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals("VID_009", values.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("DCIM/Oto", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals(10L, (long) values.getAsLong(MediaStore.Video.Media.SIZE));
        assertFalse(old.exists());
        // Deleting succeeds once, then fails for the same path, and fails for a directory.
        assertTrue(sdCard.deleteAVIFile(avi.getPath()));
        assertFalse(avi.exists());
        assertFalse(sdCard.deleteAVIFile(avi.getPath()));
        assertFalse(sdCard.deleteAVIFile(tmp.getRoot().getPath()));
    }

    @Test
    public void httpManagerDownloadsAndUploads() throws Exception {
        // Opened first, so every answer here comes back at once.
        answer.countDown();
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes());
        Callback callback = new Callback() {
            public void onFailure(Call call, IOException e) { results.add("failure"); }

            public void onResponse(Call call, Response response) throws IOException { results.add(response.body().string()); }
        };
        HttpManager.downloadFile(base + "list", callback);
        assertTrue(waitFor(() -> results.size() == 1, 5000));
        HttpManager.uploadFile(base + "photo.jpg", photo.getPath(), callback);
        assertTrue(waitFor(() -> results.size() == 2, 5000));
        // The GET sends no content type and an empty body; the POST sends the file as image/jpeg.
        assertEquals(List.of("GET null ", "POST image/jpeg jpeg"), results);
        // A URL that names no file type gives no MIME type: nothing is sent.
        HttpManager.uploadFile(base + "upload", photo.getPath(), callback);
    }

    @Test
    public void deviceMediaListTaskFetchesTheList() throws Exception {
        camera = TDTestSupport.startCamera(tmp.getRoot(), "500", true);
        ClientManager.getClient(app, 0).create("127.0.0.1", 3333);
        DeviceMediaListTask.getInstance(app).requestMediaFiles("file_list.json", new DeviceMediaListTask.OnResultCallback() {
            public void onSuccess(String json) { results.add(json); }

            public void onFailure(String err) { results.add("failure " + err); }
        });
        assertTrue(tick(() -> !results.isEmpty(), 5000));
        // The JSON escapes each '/' in the path as "\/", and the entry for VID_003.AVI must be
        // present.
        assertTrue(results.get(0).toString().contains("\"f\":\"storage\\/sd1\\/C\\/DCIM\\/VID_003.AVI\""));
    }
}
