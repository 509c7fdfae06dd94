/*
 * Opens XRHCameraActivity against an XRHCameraDevice of a given model, with CommonUtil's context,
 * device info and text map filled by hand before the page is built. Each text value equals its
 * key, so assertions compare labels and toasts with key names such as "mainCamera" or
 * "deviceDisconnect". Each test then waits for one effect, either on the page or on the device:
 * frame degree and bitmap read by reflection, the setting popup for WF200 resolution and WF80D
 * camera choice, the light slider, battery icon bands, and the page closing when the device goes
 * quiet. The manager is reset both before the device starts and after it stops, so no test sees
 * another's state.
 */
package io.qualetor.kycamera.Activities;

import static io.qualetor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.socket.XRHTestCamera;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.device.XRHCameraDevice;

/** The XRH page with the stand-in camera answering over UDP. */
@RunWith(RobolectricTestRunner.class)
public class XRHCameraPageTest {
    private XRHCameraDevice camera;
    private XRHCameraActivity page;

    /** Starts the camera and opens the page with the demo's data (makeMockData); each text is its key. */
    private void open(String model) throws Exception {
        // Reset before the device starts so the new page does not pick up the manager of a
        // previous test.
        XRHTestCamera.resetManager();
        camera = XRHTestCamera.start(model);
        HashMap info = new HashMap();
        info.put("deviceDes", "Model: " + model);
        info.put("devicePath", "Example " + model);
        info.put("mediaType", 1);
        HashMap texts = new HashMap();
        // Every listed key maps to itself, so whatever text the page shows is the key it looked
        // up.
        for (String key : "photo video gallery photoC videoC galleryC deviceDisconnect mainCamera sideCamera".split(" ")) {
            texts.put(key, key);
        }
        // soundSwitch is the one entry holding a Boolean rather than a text.
        texts.put("soundSwitch", false);
        // These shared fields are set before setup runs the activity's creation, which happens on
        // the next line.
        CommonUtil.getInstance().mContext = RuntimeEnvironment.getApplication();
        CommonUtil.getInstance().deviceInfo = info;
        CommonUtil.getInstance().multiTextMap = texts;
        page = Robolectric.buildActivity(XRHCameraActivity.class).setup().get();
    }

    @After
    public void stop() {
        camera.stop();
        XRHTestCamera.resetManager();
    }

    /** A frame has no other trace the page shows under Robolectric's graphics, so its fields are read. */
    private Object field(String name) {
        try {
            // getDeclaredField only finds fields declared on XRHCameraActivity itself, and
            // setAccessible lets the test read private ones.
            Field field = XRHCameraActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(page);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails rather than having
            // to declare a checked exception.
            throw new AssertionError(e);
        }
    }

    private PopupWindow popup() {
        // Returns the most recent popup shown in the application, or null before any has been
        // shown.
        return shadowOf(page.getApplication()).getLatestPopupWindow();
    }

    /** Opens the setting menu, checks its entries and picks the one at position. */
    private void pick(String first, String second, int position) {
        page.settingTv.performClick();
        // The menu may open after the click returns, so the wait checks for a popup that exists
        // and is showing.
        assertTrue(waitFor(() -> popup() != null && popup().isShowing(), 5000));
        PopupWindow window = popup();
        ListView list = window.getContentView().findViewById(R.id.lv_dialog);
        ListAdapter adapter = list.getAdapter();
        // Exactly two entries, in the given order, are required before one is clicked.
        assertEquals(2, adapter.getCount());
        assertEquals(first, adapter.getItem(0));
        assertEquals(second, adapter.getItem(1));
        // The position is passed as both the item position and its id.
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    @Test
    public void framesReachThePageWithTheirDegree() throws Exception {
        open("SA39A");
        // mDegree is unboxed from the reflected field; the wait passes once the device's reported
        // degree of 30 has reached the page.
        assertTrue(waitFor(() -> (int) field("mDegree") == 30, 5000));
        assertEquals(400, ((Bitmap) field("mBitmap")).getWidth());
    }

    @Test
    public void wf200ResolutionMenuSwitchesResolution() throws Exception {
        open("WF200");
        // The label starts at 1280X720, which is the second menu entry.
        assertTrue(waitFor(() -> page.settingTv.getVisibility() == View.VISIBLE
                && page.settingTv.getText().toString().equals("1280X720"), 5000));
        // Position 0 picks 1920X1080, and the device must report that resolution afterwards.
        pick("1920X1080", "1280X720", 0);
        assertTrue(waitFor(() -> page.settingTv.getText().toString().equals("1920X1080"), 5000));
        assertEquals("1920X1080", camera.getResolution());
    }

    @Test
    public void wf80dCameraMenuAndLight() throws Exception {
        open("WF80D");
        assertTrue(waitFor(() -> page.settingTv.getVisibility() == View.VISIBLE
                && page.settingTv.getText().toString().equals("mainCamera"), 5000));
        // Position 1 picks sideCamera, which the device records as camera index 1.
        pick("mainCamera", "sideCamera", 1);
        assertTrue(waitFor(() -> page.settingTv.getText().toString().equals("sideCamera"), 5000));
        assertEquals(1, camera.getCamera());

        // Setting the progress from code must still reach the device, which reports a light level
        // of 40.
        page.mLightControlSeekBar.setProgress(40);
        assertTrue(waitFor(() -> camera.getLight() == 40, 5000));
    }

    @Test
    public void batteryReportsShowTheirBand() throws Exception {
        open("SA39W");
        // Each pair is a battery level the device reports and the icon expected for it; for
        // example 60 must show ic_battery_3 and -1 must show the charging icon.
        int[][] bands = {{100, R.drawable.ic_battery_4}, {60, R.drawable.ic_battery_3}, {30, R.drawable.ic_battery_2},
                {10, R.drawable.ic_battery_1}, {5, R.drawable.ic_battery_warming}, {-1, R.drawable.ic_charging}};
        for (int[] band : bands) {
            camera.setBattery(band[0]);
            // The level is in the message so a failure names the band that broke.
            assertTrue("battery " + band[0], waitFor(() -> page.batteryView.getVisibility() == View.VISIBLE
                    && shadowOf(page.batteryView.getDrawable()).getCreatedFromResId() == band[1], 5000));
        }
    }

    @Test
    public void silentCameraClosesThePage() throws Exception {
        open("SA39W");
        // A visible battery icon shows the device has already talked to the page before it is
        // stopped.
        assertTrue(waitFor(() -> page.batteryView.getVisibility() == View.VISIBLE, 5000));
        camera.stop();
        assertTrue(waitFor(page::isFinishing, 8000));
        assertEquals("deviceDisconnect", ShadowToast.getTextOfLatestToast());
    }
}
