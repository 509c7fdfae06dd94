package io.qualetor.kycamera.Utils.socket;

import static io.qualetor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.device.XRHCameraDevice;

/** The UDP link as the Flutter side and the demo join it, the stand-in camera answering. */
@RunWith(RobolectricTestRunner.class)
public class UDPManagerTest {
    /**
     * Set only once a test starts a camera, so stop() checks for null when a test fails before
     * that point.
     */
    private XRHCameraDevice camera;

    @Before
    public void fresh() {
        XRHTestCamera.resetManager();
    }

    @After
    public void stop() {
        if (camera != null) {
            camera.stop();
        }
        XRHTestCamera.resetManager();
    }

    @Test
    public void sa39wIsMatchingFollowsTheCamera() throws Exception {
        BinaryMessenger messenger = Robolectric.buildActivity(io.qualetor.app.smartotoscope.MainActivity.class)
                .setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        List<Object> replies = new ArrayList<>();
        // Answers, error codes and nulls for unimplemented methods all land in replies in call
        // order, so the last entry is always the latest answer.
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object reply) {
                replies.add(reply);
            }

            public void error(String code, String message, Object details) {
                replies.add(code);
            }

            public void notImplemented() {
                replies.add(null);
            }
        };
        messenger.dartInvoke("flutter_native", "sa39wIsMatching", null, result);
        // Reading the reply right away relies on dartInvoke answering before it returns. No camera
        // is running yet at this point.
        assertEquals("disconnect", replies.get(0));

        camera = XRHTestCamera.start("SA39W");
        assertTrue(waitFor(() -> {
            // The test asks again on every poll because each answer only reflects the state at
            // that moment. It passes once the latest reply reads "connect", within 5 seconds.
            messenger.dartInvoke("flutter_native", "sa39wIsMatching", null, result);
            return "connect".equals(replies.get(replies.size() - 1));
        }, 5000));
    }

    @Test
    public void demoClearsTheLightValueWhenAWF80DGoes() throws Exception {
        io.qualetor.kycamera.MainActivity demo = Robolectric.buildActivity(io.qualetor.kycamera.MainActivity.class)
                .setup().get();
        SharedPreferences preferences = demo.getSharedPreferences("lightValue", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before the camera connects.
        preferences.edit().putInt("lightValue", 40).commit();
        camera = XRHTestCamera.start("WF80D");
        assertTrue(waitFor(() -> UDPManager.getInstance(demo).is9WConnect, 5000));
        // Connecting alone must leave the stored value in place; only the camera going away should
        // clear it.
        assertTrue(preferences.contains("lightValue"));
        camera.stop();
        // Allows 8 seconds, longer than the connect wait, for the app to notice the stopped
        // camera.
        assertTrue(waitFor(() -> !preferences.contains("lightValue"), 8000));
    }
}
