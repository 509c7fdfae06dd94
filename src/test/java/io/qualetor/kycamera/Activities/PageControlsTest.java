/*
 * Presses XRHCameraActivity's header and bottom-bar controls and checks titles, visibility, icons,
 * broadcasts and the record clock. mockData fills CommonUtil's shared deviceInfo and multiTextMap
 * before each page is built; the titles asserted are values from that map, such as Take photo for
 * photoC. The bar's children are gallery, photo and video at indices 0 to 2. Each page is closed
 * after its test.
 */
package io.qualetor.kycamera.Activities;

import static io.qualetor.TestSupport.assertTimerEndsWithActivity;
import static io.qualetor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The XRH page's controls, pressed as a user would, read where the user sees them. */
@RunWith(RobolectricTestRunner.class)
public class PageControlsTest {
    private ActivityController<XRHCameraActivity> controller;
    private XRHCameraActivity page;

    /** The demo's data (MainActivity.makeMockData), texts in English. */
    static void mockData(String model) {
        HashMap info = new HashMap();
        info.put("deviceDes", "Model: " + model);
        info.put("devicePath", "Example " + model);
        info.put("mediaType", 1);
        HashMap texts = new HashMap();
        // Keys and their texts alternate, so the loop steps by two: "photo" maps to "Photo", and
        // so on.
        String[] pairs = {"photo", "Photo", "video", "Video", "gallery", "Gallery", "photoC", "Take photo",
                "videoC", "Record video", "galleryC", "Album", "photoSaveSuccess", "Photo saved", "photoSaveFaild", "Photo not saved", "videoSaveSuccess", "Video saved",
                "videoSaveFaild", "Video not saved", "deviceDisconnect", "Disconnected"};
        for (int i = 0; i < pairs.length; i += 2) {
            texts.put(pairs[i], pairs[i + 1]);
        }
        texts.put("soundSwitch", false);
        // CommonUtil keeps a context of its own; the application serves here, as no MainActivity
        // runs.
        CommonUtil.getInstance().mContext = RuntimeEnvironment.getApplication();
        CommonUtil.getInstance().deviceInfo = info;
        CommonUtil.getInstance().multiTextMap = texts;
    }

    @Before
    public void open() {
        mockData("SA39A");
        // setup creates, starts and resumes the page, so its views and timer exist.
        controller = Robolectric.buildActivity(XRHCameraActivity.class).setup();
        page = controller.get();
    }

    @After
    public void close() {
        // close takes the page through the rest of its lifecycle to destroyed, ending its timer.
        controller.close();
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.headerView_title)).getText().toString();
    }

    private void pressBar(int index) {
        // Index 0 is gallery, 1 photo, 2 video.
        page.bottomBtnGroup.getChildAt(index).performClick();
    }

    private List<String> broadcasts() {
        // The actions of all broadcasts sent from the application so far, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private int iconOf(ImageView view) {
        // Icons are compared by the resource the drawable was loaded from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void barSwitchesModeAndGalleryCloses() {
        assertEquals("Take photo", title());
        pressBar(2);
        assertEquals("Record video", title());
        assertEquals(View.GONE, page.takePhotoBtn.getVisibility());
        assertEquals(View.VISIBLE, page.recordVideoBtn.getVisibility());
        TextView photo = (TextView) page.bottomBtnGroup.getChildAt(1);
        TextView video = (TextView) page.bottomBtnGroup.getChildAt(2);
        // The selected mode's button shows a different text color.
        assertNotEquals(photo.getCurrentTextColor(), video.getCurrentTextColor());
        pressBar(1);
        assertEquals("Take photo", title());
        assertEquals(View.VISIBLE, page.takePhotoBtn.getVisibility());
        assertEquals(View.GONE, page.recordVideoBtn.getVisibility());

        // Gallery finishes the page and sends both the gallery and the back broadcast.
        pressBar(0);
        assertTrue(page.isFinishing());
        assertTrue(broadcasts().contains("com.smartCamera.click.gallery"));
        assertTrue(broadcasts().contains("com.smartCamera.click.back"));
    }

    @Test
    public void headerBackClosesWithBackBroadcast() {
        assertFalse(page.isFinishing());
        page.findViewById(R.id.headerView_back).performClick();
        assertTrue(page.isFinishing());
        // The header's back sends the back broadcast alone.
        assertEquals(List.of("com.smartCamera.click.back"), broadcasts());
    }

    @Test
    public void mirrorAndRotateChangeTheirIcons() {
        assertEquals(R.drawable.ic_left, iconOf(page.mMirrorBtn));
        page.mMirrorBtn.performClick();
        assertEquals(R.drawable.ic_right, iconOf(page.mMirrorBtn));
        page.mMirrorBtn.performClick();
        assertEquals(R.drawable.ic_left, iconOf(page.mMirrorBtn));

        assertEquals(R.drawable.ic_change, iconOf(page.mRotaBtn));
        page.mRotaBtn.performClick();
        assertEquals(R.drawable.ic_change_active, iconOf(page.mRotaBtn));
        // Rotate also turns the image browser by 90 degrees.
        assertEquals(90f, page.imageBrowser.getRotation(), 0f);
    }

    @Test
    public void recordClockCounts() {
        pressBar(2);
        // Recording shows the clock and hides the bar.
        page.recordVideoBtn.performClick();
        assertEquals(View.VISIBLE, page.mRecordTimeView.getVisibility());
        assertEquals(View.GONE, page.bottomBtnGroup.getVisibility());
        TextView time = (TextView) page.mRecordTimeView.getChildAt(1);
        View dot = page.mRecordTimeView.getChildAt(0);
        assertEquals("00:00", time.getText().toString());

        // The page's timer ticks every 500 ms: the dot blinks, and a new second counts one.
        assertTrue(waitFor(() -> dot.getVisibility() == View.VISIBLE, 3000));
        assertTrue(waitFor(() -> dot.getVisibility() != View.VISIBLE, 3000));
        // Moves the main looper's clock on by a second, so the next tick finds a new second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> time.getText().toString().equals("00:01"), 3000));

        // Stopping resets the clock to 00:00 and brings the bar back.
        page.recordVideoBtn.performClick();
        assertEquals("00:00", time.getText().toString());
        assertEquals(View.GONE, page.mRecordTimeView.getVisibility());
        assertEquals(View.VISIBLE, page.bottomBtnGroup.getVisibility());

        // The clock's thread ends with its page.
        assertTimerEndsWithActivity(XRHCameraActivity.class);
    }
}
