/*
 * Tests TDOtoscopeActivity on an SA200 UDP device that is connected before the page opens, with
 * CommonUtil's device info and texts filled by hand. Frames are captured by replacing the page's
 * SurfaceView field with a subclass that records each bitmap. The device's mirror state and its
 * setting button are also checked against the mirror button's icon, transparency and clickability.
 * Teardown destroys the page if needed, stops the device and releases ClientManager.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import io.qualetor.kycamera.Activities.TDOtoscopeActivity;
import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Views.SurfaceView;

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

import standin.device.TDCameraDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SA200 otoscope page's TD side, with an SA200 camera on 127.0.0.1 streaming over UDP. */
@RunWith(RobolectricTestRunner.class)
public class TDOtoscopePageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TDCameraDevice camera;
    private ActivityController<TDOtoscopeActivity> controller;
    private TDOtoscopeActivity page;

    @Before
    public void setUp() throws Exception {
        TDCameraManager manager = TDTestSupport.resetSingletons();
        camera = TDTestSupport.startCamera(tmp.getRoot(), "SA200UDP", false);
        manager.initCamera();
        assertTrue(tick(() -> manager.isSA200Connect, 5000));
        CommonUtil.getInstance().mContext = RuntimeEnvironment.getApplication();
        // Map.of gives fixed maps, so they are copied into HashMaps before being stored in the
        // shared fields.
        CommonUtil.getInstance().deviceInfo = new HashMap(Map.of("deviceDes", "Model: SA200", "devicePath", "Otoscope 1", "mediaType", 1));
        CommonUtil.getInstance().multiTextMap = new HashMap(Map.of("photo", "Photo", "video", "Video", "gallery", "Gallery",
                "photoC", "Photo", "videoC", "Video", "deviceDisconnect", "Disconnected"));
        controller = Robolectric.buildActivity(TDOtoscopeActivity.class).setup();
        page = controller.get();
    }

    @After
    public void tearDown() {
        if (!page.isDestroyed()) controller.pause().stop().destroy();
        camera.stop();
        ClientManager.release();
    }

    @Test
    public void framesReachTheViewAndThePageClosesWhenTheyStop() {
        List<Bitmap> shown = Collections.synchronizedList(new ArrayList<>());
        // Swapping the field after setup means only frames delivered from now on are recorded.
        page.xrhSurfaceView = new SurfaceView(page, null) {
            @Override
            public void SetBitmap(Bitmap bitmap) {
                shown.add(bitmap);
            }
        };
        assertTrue(waitFor(() -> shown.size() >= 2, 5000));
        // Frames from this device are 64 pixels wide.
        assertEquals(64, shown.get(0).getWidth());
        long stopped = System.currentTimeMillis();
        camera.stop();
        assertTrue(waitFor(page::isFinishing, 9000));
        // The page waits at least 4 seconds after frames stop before it finishes.
        assertTrue(System.currentTimeMillis() - stopped >= 4000);
    }

    @Test
    public void mirrorAndSettingFromTheDevice() {
        TDCameraManager.getInstance().switchMirror(true, null);
        // A mirror command sent through the manager must show on the page as the ic_right icon,
        // and switching it back shows ic_left.
        assertTrue(waitFor(() -> shadowOf(page.mMirrorBtn.getDrawable()).getCreatedFromResId() == R.drawable.ic_right, 3000));
        TDCameraManager.getInstance().switchMirror(false, null);
        assertTrue(waitFor(() -> shadowOf(page.mMirrorBtn.getDrawable()).getCreatedFromResId() == R.drawable.ic_left, 3000));
        page.mRotaBtn.performClick();
        // The rotate button turns the image view by 90 degrees.
        assertEquals(90f, page.imageBrowser.getRotation(), 0f);
        camera.pressSetting("1");
        // Pressing the device's setting with "1" must dim the mirror button to half transparency
        // and make it unclickable.
        assertTrue(waitFor(() -> page.mMirrorBtn.getAlpha() == 0.5f, 3000));
        assertFalse(page.mMirrorBtn.isClickable());
    }
}
