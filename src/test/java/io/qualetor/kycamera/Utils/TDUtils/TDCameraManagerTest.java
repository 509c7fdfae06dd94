/*
 * Tests TDCameraManager against a local SA200 device speaking UDP. setUp resets the singletons,
 * registers a Recorder that logs listener calls as strings, starts the device, connects and waits
 * for isSA200Connect. Command results arrive through callbacks into a synchronized list because
 * they come from other threads. The tests cover a mirror command answered with 1 or with -1 after
 * closeConnect, a file list request that shows up as a notify topic, the heartbeat reconnecting
 * after the device returns, and onNotify handling fed with hand-built NotifyInfo objects.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import static io.qualetor.TestSupport.waitFor;
import static io.qualetor.kycamera.Utils.TDUtils.TDTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.TDCameraDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TDCameraManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TDCameraDevice camera;
    private TDCameraManager manager;
    private final TDTestSupport.Recorder recorder = new TDTestSupport.Recorder();
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        manager = TDTestSupport.resetSingletons();
        // Registered before connecting so "connect true" is the first recorded call, which the
        // heartbeat and notify tests count on.
        TDCameraManager.registerListener(recorder);
        camera = TDTestSupport.startCamera(tmp.getRoot(), "SA200UDP", false);
        manager.initCamera();
        assertTrue(tick(() -> manager.isSA200Connect, 5000));
        // This UDP model leaves the manager in net mode 2.
        assertEquals(2, manager.mNetMode);
    }

    @After
    public void tearDown() {
        camera.stop();
        ClientManager.release();
    }

    @Test
    public void switchMirrorFollowsTheDevice() {
        manager.switchMirror(true, results::add);
        // The mirror change must reach both the listener and the command's callback, which gets 1.
        assertTrue(waitFor(() -> recorder.calls.contains("mirror true") && results.contains(1), 3000));
        assertTrue(manager.isMirror);
    }

    @Test
    public void closeConnectStopsCommands() {
        TDCameraManager.closeConnect();
        manager.switchMirror(true, results::add);
        assertTrue(waitFor(() -> !results.isEmpty(), 3000));
        // After closeConnect the command still answers, with exactly -1, and the mirror flag stays
        // unchanged.
        assertEquals(List.of(-1), results);
        assertFalse(manager.isMirror);
    }

    @Test
    public void getSDCardFilesAsksTheDevice() {
        // Passing null and 0 is expected to return the client already created during setUp, so its
        // notify listener sees the device's reply.
        ClientManager.getClient(null, 0).registerNotifyListener(info -> results.add(info.getTopic()));
        manager.getSDCardFiles(1, results::add);
        assertTrue(waitFor(() -> results.contains("BEHIND_MEDIA_FILES_LIST") && results.contains(1), 3000));
    }

    @Test
    public void heartbeatNoticesTheCameraGoneAndReconnects() throws Exception {
        camera.stop();
        assertTrue(tick(() -> recorder.calls.contains("connect false"), 5000));
        assertFalse(manager.isSA200Connect);
        camera.start();
        assertTrue(tick(() -> manager.isSA200Connect, 5000));
        // The exact list also proves no call is repeated: one connect, one loss, one reconnect.
        assertEquals(List.of("connect true", "connect false", "connect true"), recorder.calls);
    }

    /**
     * Builds a notify with a single parameter and hands it straight to the manager, without the
     * device.
     */
    private void notify(String topic, int errorType, String key, String value) {
        NotifyInfo info = new NotifyInfo();
        info.setTopic(topic);
        info.setErrorType(errorType);
        info.setParams(Map.of(key, value));
        manager.onNotify(info);
    }

    @Test
    public void notifyRules() {
        notify("MACHINE_TYPE", 0, "machine_type", "500");
        assertTrue(manager.isTD500Connect);
        // Machine type flags are exclusive: reporting "600" sets the NST600 flag and clears the
        // TD500 one.
        notify("MACHINE_TYPE", 0, "machine_type", "600");
        assertTrue(manager.isNST600Connect);
        assertFalse(manager.isTD500Connect);
        notify("MACHINE_TYPE", 0, "machine_type", "700UDP");
        assertTrue(manager.isNST700Connect);
        // The mirror notify carries error type 1, and the assertions below show it neither sets
        // isMirror nor records a mirror call.
        notify("MIRROR", 1, "mirror", "2");
        notify("PAUSE", 0, "pause", "1");
        notify("SET", 0, "set", "1");
        notify("CHANGE_UVC_RES", 0, "x", "");
        assertFalse(manager.isMirror);
        // MACHINE_TYPE notifies add no recorded calls, and CHANGE_UVC_RES is recorded as "camera
        // changed".
        assertEquals(List.of("connect true", "pause 1", "set 1", "camera changed"), recorder.calls);
    }
}
