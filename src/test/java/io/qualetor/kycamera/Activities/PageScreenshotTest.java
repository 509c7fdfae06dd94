package io.qualetor.kycamera.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Each camera page with a live frame, saved as target/screenshots/<page>.png for a person to look at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageScreenshotTest {
    private static final int CANAL = Color.rgb(150, 60, 50);
    private static final int DRUM = Color.rgb(230, 200, 160);

    /** A camera frame: an ear canal with the drum in the middle. */
    private static Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(CANAL);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(DRUM);
        canvas.drawCircle(320, 240, 150, paint);
        return frame;
    }

    /** Saves the page's window and checks that the frame's middle is the screen's middle. */
    private static void shoot(Activity page, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = page.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        assertTrue(out.length() > 0);
        int middle = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Math.abs(Color.red(middle) - Color.red(DRUM)) < 16
                && Math.abs(Color.green(middle) - Color.green(DRUM)) < 16
                && Math.abs(Color.blue(middle) - Color.blue(DRUM)) < 16);
    }

    @Test
    public void xrhPage() throws IOException {
        PageControlsTest.mockData("SA39A");
        try (ActivityController<XRHCameraActivity> controller =
                     Robolectric.buildActivity(XRHCameraActivity.class).setup()) {
            controller.get().receiveImageData(frame(), 0);
            shoot(controller.get(), "xrh_camera");
        }
    }

    @Test
    public void otoscopePage() throws IOException {
        PageControlsTest.mockData("SA200");
        // As the app's start-up does before any page opens.
        TDCameraManager.getInstance().context = RuntimeEnvironment.getApplication();
        TDCameraManager.getInstance().initCamera();
        try (ActivityController<TDOtoscopeActivity> controller =
                     Robolectric.buildActivity(TDOtoscopeActivity.class).setup()) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            controller.get().onReceiveImageData(jpeg.toByteArray());
            shoot(controller.get(), "sa200_otoscope");
        }
    }
}
