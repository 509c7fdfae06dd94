package io.qualetor.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.app.smartotoscope.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the Flutter app's native side (MainActivity) under Robolectric and plays Dart's part: it
 * answers native's call for texts, sends the channel calls given on the command line one after the
 * other, and prints each reply and each native_flutter event.
 * <p>
 * Arguments: [--td MODEL SD_FOLDER FRAME_FOLDER] [--xrh MODEL FRAME_FOLDER] then CHANNEL METHOD JSON ...
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlutterAppStart {
    private volatile long lastNews;
    private String lastLine;

    public static void main(String[] args) {
        Starts.run(FlutterAppStart.class, args);
    }

    @Test
    public void run() throws Exception {
        List<String> calls = Starts.startCameras();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Starts.gallery(activity);
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.setDartHandler("multi_language_channel", (call, result) -> result.success(texts()));
        dart.dartListen("native_flutter", null, new EventChannel.EventSink() {
            public void success(Object event) {
                news("event " + event);
            }

            public void error(String code, String message, Object details) {
                news("event error " + code + " " + message);
            }

            public void endOfStream() {
            }
        });
        Starts.waitFor(() -> false, 3000);
        for (int i = 0; i + 2 < calls.size(); i += 3) {
            call(activity, dart, calls.get(i), calls.get(i + 1), calls.get(i + 2));
        }
        Starts.stopCameras();
    }

    private void call(MainActivity activity, BinaryMessenger dart, String channel, String method, String json) throws Exception {
        System.out.println("> " + channel + " " + method + " " + json);
        String[] reply = new String[1];
        dart.dartInvoke(channel, method, fromJson(new JSONArray("[" + json + "]").get(0)), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = "reply " + result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "reply error " + code + " " + message;
            }

            public void notImplemented() {
                reply[0] = "reply notImplemented";
            }
        });
        // A page that the call opens is shown, then left with its back button as a user would.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<?> page = Starts.openStartedPage(activity);
        if (page != null) {
            Starts.closePage(page);
        }
        // Waits for the reply, or until no event came for five seconds.
        lastNews = System.currentTimeMillis();
        Starts.waitFor(() -> reply[0] != null || System.currentTimeMillis() - lastNews > 5000, 120000);
        System.out.println(reply[0] != null ? reply[0] : "(no reply)");
    }

    /** Prints an event; repeated ones (the download's progress) are shown once. */
    private void news(String line) {
        lastNews = System.currentTimeMillis();
        if (!line.equals(lastLine)) {
            lastLine = line;
            System.out.println(line);
        }
    }

    /** JSON as Flutter's codec hands it over: maps, lists, strings, numbers, booleans, null. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (String key : (Iterable<String>) object::keys) {
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The texts the Dart app hands to the camera pages. */
    static Map<String, Object> texts() {
        Map<String, Object> texts = new HashMap<>();
        String[] pairs = {"photo", "Photo", "video", "Video", "gallery", "Gallery", "photoC", "Photo", "videoC", "Video",
                "galleryC", "Gallery", "photoSaveSuccess", "Photo saved", "photoSaveFaild", "Photo not saved",
                "videoSaveSuccess", "Video saved", "videoSaveFaild", "Video not saved", "deviceDisconnect",
                "Device disconnected", "noImage", "No image", "mainCamera", "Main camera", "sideCamera", "Side camera"};
        for (int i = 0; i < pairs.length; i += 2) {
            texts.put(pairs[i], pairs[i + 1]);
        }
        texts.put("soundSwitch", true);
        return texts;
    }
}
