/*
 * Drives MainActivity as Dart would: each test sends a method call on a Flutter channel through
 * the engine's binary messenger and reads the answer caught in a Reply. The setup builds the
 * activity through its start-up, forgets activities launched during it, and takes the messenger
 * from its engine. The call helper then idles the main looper so answers posted there land before
 * the assertions. Some calls are answered only later, when a camera page closes or a network
 * callback fires, so tests keep the Reply and check its answer count after driving that event.
 * Dart's own side is played with setDartHandler, for the texts the activity asks Dart for before
 * it opens a page.
 */
package io.qualetor.app.smartotoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.example.smartcamera.MultiLanguagePlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.kycamera.Activities.TDOtoscopeActivity;
import io.qualetor.kycamera.Activities.XRHCameraActivity;
import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.QCrashHandler;
import io.qualetor.kycamera.Utils.TDUtils.ClientManager;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** The Flutter side: Dart's channel calls to MainActivity, played through the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMainActivityTest {
    /**
     * A fresh activity for each test, built by start.
     */
    private MainActivity activity;
    /**
     * dartInvoke on this messenger plays a call arriving from Dart; setDartHandler answers calls
     * the activity makes to Dart.
     */
    private BinaryMessenger dart;

    /** What Dart gets back from one call. */
    static class Reply implements MethodChannel.Result {
        /**
         * The last success value; it stays null when the call fails.
         */
        Object value;
        /**
         * Only the error code is kept: the message and details are dropped, and notImplemented is
         * recorded as its own code.
         */
        String error;
        /**
         * Counts answers of every kind, so 0 shows a call still pending and 2 would show a result
         * answered twice.
         */
        int answers;

        public void success(Object result) {
            value = result;
            answers++;
        }

        public void error(String code, String message, Object details) {
            error = code;
            answers++;
        }

        public void notImplemented() {
            error = "notImplemented";
            answers++;
        }
    }

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so its channels and start-up
        // work exist before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started during start-up, so a test's getNextStartedActivity returns
        // only the page that test's own call opened.
        shadowOf(activity).clearNextStartedActivities();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The reply object receives whatever the activity answers, now or later.
        dart.dartInvoke(channel, method, arguments, reply);
        // Answers the activity posts to the main looper arrive only when it runs; a later answer
        // still lands in the same Reply.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * The texts Dart would answer on multi_language_channel: each key maps to its own name, so
     * toasts and titles show the key, and soundSwitch is false.
     */
    static HashMap<String, Object> texts() {
        HashMap<String, Object> texts = new HashMap<>();
        for (String key : new String[]{"photo", "video", "gallery", "photoC", "videoC", "galleryC",
                "photoSaveSuccess", "photoSaveFaild", "videoSaveSuccess", "videoSaveFaild", "deviceDisconnect",
                "noImage", "mainCamera", "sideCamera"}) {
            texts.put(key, key);
        }
        texts.put("soundSwitch", false);
        return texts;
    }

    /**
     * The arguments of a push call; the model is carried after "Model: " in deviceDes.
     */
    static HashMap<String, Object> device(String model) {
        HashMap<String, Object> device = new HashMap<>();
        device.put("deviceDes", "Model: " + model);
        device.put("devicePath", "Test device");
        device.put("mediaType", 1);
        return device;
    }

    private void dartAnswersTexts() {
        // Every call the activity makes on multi_language_channel is answered at once with
        // texts().
        dart.setDartHandler("multi_language_channel", (call, result) -> result.success(texts()));
    }

    @Test
    public void startUpSetsUpChannelsCameraClientAndCrashHandler() {
        // Start-up installs QCrashHandler as the process-wide default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof QCrashHandler);
        // Client slot 0 exists after start-up and points at the local address.
        assertEquals("127.0.0.1", ClientManager.getClient(activity, 0).getAddress());
        assertEquals(activity, CommonUtil.getInstance().mContext);
        // Every part of the app that asks for the plugin gets the one whose channel start-up set.
        assertNotNull(new MultiLanguagePlugin().getInstance().getMultiLanguageChannel());
        // The same method is answered on both flutter_native and CHECK_VIDEO_CONNECT; with no
        // camera running it reports disconnect.
        assertEquals("disconnect", call("flutter_native", "sa200IsMatching", null).value);
        assertEquals("disconnect", call("CHECK_VIDEO_CONNECT", "sa200IsMatching", null).value);
        // native_flutter takes a listener, which the download tests use for progress events.
        assertTrue(dart.dartListen("native_flutter", null, null));
    }

    @Test
    public void pushToSA39WOpensTheXRHPageAndAnswersCloseAfterBack() {
        dartAnswersTexts();
        // The push must find the texts answer installed first, or no page opens.
        Reply reply = call("flutter_native", "pushToSA39W", device("SA39A"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(XRHCameraActivity.class.getName(), page.getComponent().getClassName());

        // The page is built from the intent the push started, as the system would build it.
        ActivityController<XRHCameraActivity> xrh = Robolectric.buildActivity(XRHCameraActivity.class, page).setup();
        // The push stored its arguments in CommonUtil's shared deviceInfo.
        assertEquals("Model: SA39A", CommonUtil.getInstance().deviceInfo.get("deviceDes"));
        // The push's result stays pending while the page is open.
        assertEquals(0, reply.answers);
        xrh.get().findViewById(R.id.headerView_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("close", reply.value);
        // The page runs a timer until destroyed.
        xrh.pause().stop().destroy();
    }

    @Test
    public void pushToSA200OpensTheOtoscopePageAndAnswersDisplayMediaAfterGallery() {
        dartAnswersTexts();
        Reply reply = call("CHECK_VIDEO_CONNECT", "pushToSA200", device("SA200"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(TDOtoscopeActivity.class.getName(), page.getComponent().getClassName());

        ActivityController<TDOtoscopeActivity> otoscope = Robolectric.buildActivity(TDOtoscopeActivity.class, page).setup();
        ((ViewGroup) otoscope.get().findViewById(R.id.bottom_button_group)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("display media", reply.value);
        assertEquals(1, reply.answers);
        // Its timers run until the page is destroyed.
        otoscope.pause().stop().destroy();
    }

    @Test
    public void pushResultsFollowTheLatestPushAndNeedTheTexts() {
        // Without the texts from Dart no page opens and the call stays unanswered.
        dart.setDartHandler("multi_language_channel", (call, result) -> result.error("1", "no texts", null));
        // The texts request fails, so the push stops before starting a page.
        Reply unanswered = call("flutter_native", "pushToSA39W", device("SA39A"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second push replaces the result still pending from the first.
        dartAnswersTexts();
        Reply first = call("flutter_native", "pushToSA39W", device("SA39A"));
        // The second push, on the other channel, takes over the pending result; the first is never
        // answered.
        Reply second = call("CHECK_VIDEO_CONNECT", "pushToSA39W", device("SA39A"));
        // The back broadcast answers the latest push with close, and the gallery broadcast after
        // it finds nothing left to answer, so second.answers stays 1.
        activity.sendBroadcast(new Intent("com.smartCamera.click.back"));
        activity.sendBroadcast(new Intent("com.smartCamera.click.gallery"));
        shadowOf(Looper.getMainLooper()).idle();
        // The call made without texts stays unanswered even after both broadcasts.
        assertEquals(0, unanswered.answers);
        assertEquals(0, first.answers);
        assertEquals("close", second.value);
        assertEquals(1, second.answers);
    }

    /**
     * The arguments of connectWifi: network name, password and access point.
     */
    static HashMap<String, Object> wifi() {
        HashMap<String, Object> wifi = new HashMap<>();
        wifi.put("name", "Camera");
        wifi.put("password", "12345678");
        wifi.put("bssid", "02:00:00:00:00:01");
        return wifi;
    }

    @Test
    public void connectWifiAnswersTrueWhenTheNetworkComesAndError700WhenNot() {
        HashMap<String, Object> wifi = wifi();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

        Reply connected = call("flutter_native", "connectWifi", wifi);
        // The call registered a network callback with ConnectivityManager; the test fires it as
        // the system would.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The result waits for the callback and answers true only once the network is available.
        assertEquals(true, connected.value);

        wifi.put("password", "");
        Reply failed = call("flutter_native", "connectWifi", wifi);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("700", failed.error);
        // The second request's failure does not answer the first call again.
        assertEquals(1, connected.answers);

        // A suggestion the system does not take answers at once.
        WifiManager wifiManager = activity.getSystemService(WifiManager.class);
        // When the system rejects the suggestion, the call fails with 700 without waiting for a
        // callback.
        shadowOf(wifiManager).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_NOT_ALLOWED);
        assertEquals("700", call("flutter_native", "connectWifi", wifi).error);
    }

    @Test
    public void connectWifiBeforeQAddsTheNetworkAndAnswers() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the API level to P so the code takes its older path, which adds a
        // WifiConfiguration; finally restores the level for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(true, call("flutter_native", "connectWifi", wifi()).value);
            WifiConfiguration added = activity.getSystemService(WifiManager.class).getConfiguredNetworks().get(0);
            // The SSID is stored in double quotes, the form WifiConfiguration uses for a plain
            // network name.
            assertEquals("\"Camera\"", added.SSID);
            assertEquals("02:00:00:00:00:01", added.BSSID);

            // When adding the network fails, the call answers error 700.
            shadowOf(activity.getSystemService(WifiManager.class)).setAddNetworkFailure();
            assertEquals("700", call("flutter_native", "connectWifi", wifi()).error);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void storagePermissionRequestAsksThenAnswersTrueOnceGranted() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Not yet granted: the call answers false and asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(false, call("flutter_native", "storage-permission-request", null).value);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 is the one the activity's own request uses.
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, call("flutter_native", "storage-permission-request", null).value);
    }

    @Test
    public void storagePermissionDenialLeadsToAnotherRequestOrSettings() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The camera and location answers of onCreate's request change nothing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denied once: the dialog asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        activity.onRequestPermissionsResult(1, new String[]{storage}, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied for good: the dialog sends the user to the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        activity.onRequestPermissionsResult(1, new String[]{storage}, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Going to settings grants nothing by itself, so the call still answers false.
        assertEquals(false, call("flutter_native", "storage-permission-request", null).value);
    }
}
