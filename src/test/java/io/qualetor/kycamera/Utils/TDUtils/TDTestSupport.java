package io.qualetor.kycamera.Utils.TDUtils;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.qualetor.TestSupport;
import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import org.robolectric.RuntimeEnvironment;

import standin.device.TDCameraDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Shared by the TD tests: the stand-in camera, fresh singletons, a moving clock, a gallery. */
public final class TDTestSupport {
    public static final String DCIM = "storage/sd1/C/DCIM/";

    /** A started camera; its SD card holds DCIM/IMG_001.JPG and DCIM/VID_003.AVI when withFiles. */
    public static TDCameraDevice startCamera(File dir, String model, boolean withFiles) throws Exception {
        File frames = new File(dir, "frames");
        File dcim = new File(dir, "sd/" + DCIM);
        frames.mkdirs();
        dcim.mkdirs();
        ffmpeg("-frames:v 2 " + frames + "/f%d.jpg");
        if (withFiles) {
            ffmpeg("-t 1 -c:v mjpeg " + dcim + "/VID_003.AVI");
            Files.copy(new File(frames, "f1.jpg").toPath(), new File(dcim, "IMG_001.JPG").toPath());
        }
        TDCameraDevice camera = new TDCameraDevice(model, new File(dir, "sd"), frames);
        camera.start();
        return camera;
    }

    /** The time the device lists for the camera's VID_003.AVI, as yyyyMMddHHmmss. */
    public static String videoTime(File dir) {
        long time = new File(dir, "sd/" + DCIM + "VID_003.AVI").lastModified();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    private static void ffmpeg(String output) throws Exception {
        String command = "ffmpeg -v error -f lavfi -i testsrc=size=64x48:rate=5 " + output;
        if (new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor() != 0) throw new IllegalStateException(command);
    }

    /** Drops the TD singletons, then makes a new TDCameraManager (its heartbeat starts now). */
    public static TDCameraManager resetSingletons() throws Exception {
        ClientManager.release();
        LiveStreamManager.release();
        Field task = DeviceMediaListTask.class.getDeclaredField("instance");
        task.setAccessible(true);
        if (task.get(null) != null) ((DeviceMediaListTask) task.get(null)).quit();
        for (Class<?> type : new Class<?>[] {TDCameraManager.class, TDSdCardManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        TDCameraManager manager = TDCameraManager.getInstance();
        manager.context = RuntimeEnvironment.getApplication();
        return manager;
    }

    /** Like TestSupport.waitFor, but the fake clock moves 250 ms after each poll of up to 100 ms. */
    public static boolean tick(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!TestSupport.waitFor(condition, 100)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return true;
    }

    /** Keeps what the code copies into the MediaStore as its first photo or first video, by URI. */
    public static Map<String, ByteArrayOutputStream> gallery() {
        Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
        for (Uri base : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            String uri = base + "/1";
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                    Uri.parse(uri), () -> files.computeIfAbsent(uri, key -> new ByteArrayOutputStream()));
        }
        return files;
    }

    /** Notes each TDCameraListener call as text, e.g. "mirror true". */
    public static class Recorder implements TDCameraListener {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void onCameraChanged() { calls.add("camera changed"); }

        public void onMirrorChanged(boolean isMirror) { calls.add("mirror " + isMirror); }

        public void onConnectStatusChanged(boolean isConnect) { calls.add("connect " + isConnect); }

        public void onReceiveImageData(byte[] imageData) { }

        public void needPauseStream(int state) { calls.add("pause " + state); }

        public void deviceSettingStateChanged(int state) { calls.add("set " + state); }
    }
}
