package io.qualetor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.device.TDCameraDevice;
import standin.device.XRHCameraDevice;

/**
 * What the two starts share: running a start class under Robolectric (the host Android), the
 * stand-in cameras named on the command line, and screenshots of the pages that open.
 */
final class Starts {
    private static final String SEPARATOR = "\u001f";
    private static final List<Object> cameras = new ArrayList<>();

    private Starts() {
    }

    /** Runs the start class's one @Test under Robolectric with these arguments, then exits. */
    static void run(Class<?> start, String[] args) {
        // Robolectric's sandbox loads its own copy of the class: the arguments go by a property.
        System.setProperty("start.args", String.join(SEPARATOR, args));
        // Screenshots need Robolectric's native graphics, which only some machines have.
        String os = System.getProperty("os.name").startsWith("Linux") ? "linux/" : "mac/";
        String nativeLibrary = "native/" + os + System.getProperty("os.arch").replace("amd64", "x86_64")
                + (os.equals("linux/") ? "/librobolectric-nativeruntime.so" : "/librobolectric-nativeruntime.dylib");
        if (Starts.class.getClassLoader().getResource(nativeLibrary) != null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(start);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's gallery: Robolectric has no media provider, so what the app copies into the
     * MediaStore goes to target/start/gallery.
     */
    static void gallery(Context context) {
        File folder = new File("target/start/gallery");
        folder.mkdirs();
        for (Uri media : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            for (int id = 1; id <= 50; id++) {
                File file = new File(folder, media.getPathSegments().get(1) + "-" + id);
                shadowOf(context.getContentResolver()).registerOutputStreamSupplier(Uri.withAppendedPath(media, "" + id), () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /** The command line after the camera options, which start the stand-in cameras. */
    static List<String> startCameras() throws IOException {
        String all = System.getProperty("start.args", "");
        List<String> args = new ArrayList<>(all.isEmpty() ? List.of() : Arrays.asList(all.split(SEPARATOR, -1)));
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String option = args.remove(0);
            if (option.equals("--td")) {
                // model, SD card folder (copied, the app may delete from it), frame folder
                String model = args.remove(0);
                File sdCard = copy(Paths.get(args.remove(0)), Paths.get("target", "start", "sd"));
                TDCameraDevice camera = new TDCameraDevice(model, sdCard, new File(args.remove(0)));
                camera.start();
                cameras.add(camera);
                System.out.println("TD camera " + model + " on " + System.getProperty("device.ip") + ", SD card " + sdCard);
            } else if (option.equals("--xrh")) {
                // model, frame folder
                String model = args.remove(0);
                XRHCameraDevice camera = new XRHCameraDevice(model, Arrays.asList("1920X1080", "1280X720"), "1280X720",
                        2, 0, 80, 0, 100, new File(args.remove(0)));
                camera.start();
                cameras.add(camera);
                System.out.println("XRH camera " + model + " on " + System.getProperty("device.ip") + ":" + XRHCameraDevice.PORT);
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        return args;
    }

    /**
     * Runs the main looper in step with real time (the heartbeat and the pages' timers go by it)
     * until the condition holds or the time is up.
     */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void stopCameras() {
        for (Object camera : cameras) {
            if (camera instanceof TDCameraDevice) {
                ((TDCameraDevice) camera).stop();
            } else {
                ((XRHCameraDevice) camera).stop();
            }
        }
    }

    private static File copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to.toFile();
    }

    /** Creates the page that an activity started, lets it show a frame, and saves a screenshot. */
    static ActivityController<? extends Activity> openStartedPage(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).setup();
        waitFor(() -> false, 2000);
        System.out.println("page opened: " + page.getSimpleName() + ", screenshot " + screenshot(controller.get()));
        return controller;
    }

    /** The window drawn into target/screenshots/<page>.png. */
    static String screenshot(Activity activity) throws IOException {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return "not taken (no native graphics for this machine)";
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out.getPath();
    }

    /** The user leaves the page with its back button. */
    static void closePage(ActivityController<? extends Activity> page) {
        page.get().findViewById(io.qualetor.kycamera.R.id.headerView_back).performClick();
        page.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
