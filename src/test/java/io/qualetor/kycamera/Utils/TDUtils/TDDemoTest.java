/*
 * Runs the module's demo MainActivity against a local SA200 UDP device and presses its buttons by
 * their visible text. The tests cover the connection label switching between its two texts, the
 * TD500 button caching a video thumbnail, the KY button saving an AVI from the device as an MP4 in
 * the gallery, and the XRH and otoscope buttons starting their pages. Teardown stops the device
 * and releases ClientManager.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.qualetor.TestSupport;
import io.qualetor.kycamera.Activities.TDOtoscopeActivity;
import io.qualetor.kycamera.Activities.XRHCameraActivity;
import io.qualetor.kycamera.MainActivity;
import io.qualetor.kycamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.device.TDCameraDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/** The module's demo page with an SA200 camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TDDemoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TDCameraDevice camera;
    private MainActivity demo;

    @Before
    public void setUp() throws Exception {
        TDTestSupport.resetSingletons();
        camera = TDTestSupport.startCamera(tmp.getRoot(), "SA200UDP", true);
        demo = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        camera.stop();
        ClientManager.release();
    }

    private void press(String text) {
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case,
        // so requiring exactly one match keeps a label like "TD500" from pressing the wrong
        // button.
        demo.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
    }

    @Test
    public void connectionLabel() {
        TextView label = demo.findViewById(R.id.connect_info_textView);
        // The label must show the first text once the device connects and the second once it has
        // stopped.
        assertTrue(tick(() -> label.getText().toString().equals("已连接"), 8000));
        camera.stop();
        assertTrue(tick(() -> label.getText().toString().equals("已断开"), 8000));

        // The label's polling thread ends with its activity.
        TestSupport.assertTimerEndsWithActivity(MainActivity.class);
    }

    @Test
    public void td500ButtonListsTheCardAndCachesCovers() {
        assertTrue(tick(() -> TDCameraManager.getInstance().isSA200Connect, 8000));
        press("TD500");
        // The thumbnail is named by the device's video time plus "_VID_003.jpg" and sits under
        // VideoThumbs in the app's external files directory.
        File thumb = new File(demo.getExternalFilesDir(null), "VideoThumbs/" + TDTestSupport.videoTime(tmp.getRoot()) + "_VID_003.jpg");
        assertTrue(tick(() -> thumb.length() > 0, 8000));
    }

    @Test
    public void kyButtonDownloadsTheAviAsMp4() {
        // Captures every gallery write by content URI, so the saved video's bytes can be read
        // back.
        Map<String, ByteArrayOutputStream> gallery = TDTestSupport.gallery();
        press("KY");
        // More than 8 bytes means at least the 8-byte header of the first MP4 box was written.
        assertTrue(waitFor(() -> gallery.size() == 1 && gallery.values().iterator().next().size() > 8, 15000));
        byte[] mp4 = gallery.get("content://media/external/video/media/1").toByteArray();
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, "ftyp".
        assertEquals("ftyp", new String(mp4, 4, 4));
    }

    @Test
    public void xrhAndOtoscopeButtonsOpenTheirPagesWithTheDemoData() {
        press("XRH");
        Intent xrh = shadowOf(demo).getNextStartedActivity();
        assertEquals(XRHCameraActivity.class.getName(), xrh.getComponent().getClassName());
        // The started intent is built into a real page to check the demo's data reached it, here
        // through the header title's fixed text.
        ActivityController<XRHCameraActivity> page = Robolectric.buildActivity(XRHCameraActivity.class, xrh).setup();
        assertEquals("拍照", ((TextView) page.get().findViewById(R.id.headerView_title)).getText().toString());
        // This page is torn down before the next button is pressed.
        page.pause().stop().destroy();
        press("TD otoscope");
        assertEquals(TDOtoscopeActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }
}
