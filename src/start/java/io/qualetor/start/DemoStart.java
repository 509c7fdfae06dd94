package io.qualetor.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.qualetor.kycamera.Activities.TDCameraActivity;
import io.qualetor.kycamera.MainActivity;
import io.qualetor.kycamera.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the camera module's demo (io.qualetor.kycamera.MainActivity) under Robolectric, presses
 * the buttons named on the command line, and prints the connection label and what comes back.
 * <p>
 * Arguments: [--td MODEL SD_FOLDER FRAME_FOLDER] [--xrh MODEL FRAME_FOLDER] then button texts
 * ("TD500", "XRH", "KY", "TD otoscope"), or "TDCameraActivity" to open the TD camera page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoStart {
    private int logsShown;
    private String lastLog;
    private volatile long lastNews;

    public static void main(String[] args) {
        Starts.run(DemoStart.class, args);
    }

    @Test
    public void run() throws Exception {
        List<String> buttons = Starts.startCameras();
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        Starts.gallery(demo);
        TextView label = demo.findViewById(R.id.connect_info_textView);
        // The demo's heartbeat finds a TD camera within about four seconds.
        Starts.waitFor(() -> false, 6000);
        System.out.println("label: " + label.getText());
        for (String text : buttons) {
            if (text.equals("TDCameraActivity")) {
                // Nothing in the module opens this page: a caller of the module does, by an explicit Intent.
                System.out.println("> open TDCameraActivity");
                demo.startActivity(new Intent(demo, TDCameraActivity.class));
            } else {
                System.out.println("> press " + text);
                button(demo, text).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<?> page = Starts.openStartedPage(demo);
            if (page != null) {
                Starts.closePage(page);
            }
            // What the demo logs of the answers, until nothing new came for five seconds.
            lastNews = System.currentTimeMillis();
            Starts.waitFor(() -> printNewLogs() && System.currentTimeMillis() - lastNews > 5000, 120000);
        }
        System.out.println("label: " + label.getText());
        Starts.stopCameras();
    }

    private boolean printNewLogs() {
        List<ShadowLog.LogItem> logs = new ArrayList<>(ShadowLog.getLogsForTag("MainActivity"));
        for (; logsShown < logs.size(); logsShown++) {
            lastNews = System.currentTimeMillis();
            // Repeated answers (the download's progress) are shown once.
            if (!logs.get(logsShown).msg.equals(lastLog)) {
                lastLog = logs.get(logsShown).msg;
                System.out.println(lastLog);
            }
        }
        return true;
    }

    private static View button(MainActivity demo, String text) {
        ArrayList<View> found = new ArrayList<>();
        demo.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }
}
