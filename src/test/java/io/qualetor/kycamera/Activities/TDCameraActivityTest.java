/*
 * Runs TDCameraActivity under Robolectric against a local TD500 device, opened only after the
 * manager reports the TD500 as connected. The player draws nothing here, so delivered frames are
 * counted from the activity's log lines tagged "TDCameraActivity" that start with
 * "onReceiveImageData". One test follows the stream through a camera switch and then a disconnect.
 * The other presses the photo, video, mirror and rotate controls and checks toasts and view
 * transforms. Teardown destroys the page if it is still alive, stops the device and releases
 * ClientManager, in that order.
 */
package io.qualetor.kycamera.Activities;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.TDUtils.ClientManager;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Utils.TDUtils.TDTestSupport;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.device.TDCameraDevice;

/** The TD camera page, opened by an explicit Intent as a caller of the module would, with a TD500 on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TDCameraActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TDCameraDevice camera;
    private ActivityController<TDCameraActivity> controller;
    private TDCameraActivity page;

    @Before
    public void open() throws Exception {
        // resetSingletons hands back the fresh manager, so the page opens on the connection made
        // here rather than on one left by an earlier test.
        TDCameraManager manager = TDTestSupport.resetSingletons();
        camera = TDTestSupport.startCamera(tmp.getRoot(), "500", false);
        manager.initCamera();
        assertTrue(tick(() -> manager.isTD500Connect, 5000));
        // Loads the same TD500 page data that PageControlsTest uses.
        PageControlsTest.mockData("TD500");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDCameraActivity.class);
        controller = Robolectric.buildActivity(TDCameraActivity.class, intent).setup();
        page = controller.get();
    }

    @After
    public void close() {
        // The disconnect test can end the page itself, so the controller is only driven through
        // destroy when the page is not destroyed yet.
        if (!page.isDestroyed()) controller.pause().stop().destroy();
        camera.stop();
        ClientManager.release();
    }

    private long frames() {
        // The count covers every matching log line since the test began, so callers compare it
        // against an earlier value rather than reset it.
        return ShadowLog.getLogsForTag("TDCameraActivity").stream().filter(log -> log.msg.startsWith("onReceiveImageData")).count();
    }

    @Test
    public void playsTheTcpStreamReopensOnCameraChangeAndClosesOnDisconnect() throws Exception {
        // The player's source: the local SDP server describing the device's stream.
        try (Socket socket = new Socket("127.0.0.1", 6789); InputStream in = socket.getInputStream()) {
            // The server sends the whole description and closes the connection, so readAllBytes
            // ends; "v=0" is the version line that opens every SDP description.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("v=0"));
        }
        assertTrue(waitFor(() -> frames() >= 2, 5000));
        assertTrue(ShadowLog.getLogsForTag("TDCameraActivity").stream().noneMatch(log -> log.msg.startsWith("Error")));

        camera.switchCamera();
        // The switch shows first as the player being torn down and logged as "deinit Player".
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("TDCameraActivity").stream().anyMatch(log -> log.msg.equals("deinit Player")), 3000));
        // The count is taken after the teardown, so needing more than before + 1 means at least
        // two frames came from the reopened player.
        long before = frames();
        assertTrue(waitFor(() -> frames() > before + 1, 5000));

        camera.stop();
        // Once the device stops, the page must finish by itself and leave the "Disconnected" toast
        // as the latest one.
        assertTrue(tick(page::isFinishing, 8000));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoVideoMirrorAndRotate() {
        // The player draws nothing here, so there is no frame to save.
        page.takePhotoBtn.performClick();
        assertEquals("Photo not saved", ShadowToast.getTextOfLatestToast());
        // The third bottom button is pressed before recording, and the record button is pressed
        // twice.
        page.bottomBtnGroup.getChildAt(2).performClick();
        page.recordVideoBtn.performClick();
        page.recordVideoBtn.performClick();
        // The video failure toast arrives later than the click, hence the wait, unlike the photo
        // toast that is checked at once.
        assertTrue(waitFor(() -> "Video not saved".equals(ShadowToast.getTextOfLatestToast()), 5000));

        page.mMirrorBtn.performClick();
        assertEquals(R.drawable.ic_symmetry_mirror, shadowOf(page.mMirrorBtn.getDrawable()).getCreatedFromResId());
        // Mirroring shows as a horizontal flip: scaleX becomes -1.
        assertEquals(-1f, page.ijkVideoView.getScaleX(), 0f);
        page.mRotaBtn.performClick();
        assertEquals(90f, page.ijkVideoView.getRotation(), 0f);
        // After a 90 degree turn the view's width is set to the screen height, so the turned view
        // still spans the screen.
        assertEquals(page.mScreenHeight, ((FrameLayout.LayoutParams) page.ijkVideoView.getLayoutParams()).width);
    }
}
