/*
 * Sets up shared singletons with this activity as their context, fills device-info and UI-text
 * maps into CommonUtil, and starts a 500 ms timer that shows TDCameraManager's isSA200Connect flag
 * in a text view. The handlers that take a View either pass the same deviceInfo map to
 * CommonUtil's connect methods or ask TDSdCardManager for SD-card file lists and downloads, and
 * only log the callback results. As a CameraListener it clears a stored light value when a WF80D
 * disconnects and records connection state for six other device types. onCreate must fill
 * deviceInfo before any connect handler runs, and showTimer must exist before startShowTimer
 * schedules on it.
 */
package io.qualetor.kycamera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yilushi.mjpegsdk.StreamClient;

import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.LogUtil;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Utils.TDUtils.TDDownloadSDFilesCallback;
import io.qualetor.kycamera.Utils.TDUtils.TDGetSDFilesCallback;
import io.qualetor.kycamera.Utils.TDUtils.TDSdCardManager;
import io.qualetor.kycamera.Utils.socket.CameraListener;
import io.qualetor.kycamera.Utils.socket.UDPManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements CameraListener {
    private Handler mHandler = new Handler();
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private HashMap deviceInfo;
    /**
     * Maps UI label keys to display text; soundSwitch is the one Boolean entry.
     */
    private HashMap multiTextMap;
    private TextView mTextView;
    private StreamClient mStreamClient;

    private static final String TAG = "MainActivity";

    /**
     * Runs ShowTimerTask on the Timer's own background thread; showTimerTask is the task currently
     * scheduled on it.
     */
    private Timer showTimer;
    private ShowTimerTask showTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTextView = findViewById(R.id.connect_info_textView);
        CommonUtil.getInstance().mContext = this;

        // Must come before startShowTimer, which calls schedule on showTimer without a null check.
        showTimer = new Timer();
        this.startShowTimer();

        TDCameraManager.getInstance().context = MainActivity.this;

        TDSdCardManager.getInstance().initClient(MainActivity.this);
        UDPManager.getInstance(MainActivity.this);

        // Runs in onCreate, so deviceInfo is filled before any connect handler can read it.
        makeMockData();
        LogUtil.getInstance().mContext = this;
    }

    /**
     * Builds both maps, then publishes them to CommonUtil as its last step, so the connect calls
     * read the values set here.
     */
    private void makeMockData(){
        // Example of adding data
        deviceInfo = new HashMap();
        deviceInfo.put("connected", "2");
        deviceInfo.put("deviceDes", "Model: SA39A");
        deviceInfo.put("deviceIP", "192.168.1.1");
        deviceInfo.put("deviceName", "Example Wifi device");
        deviceInfo.put("devicePath", "工业内窥镜_20240402110517");
        deviceInfo.put("devicePort", "8000");
        deviceInfo.put("deviceType", "3");
        deviceInfo.put("deviceUrl", "http://192.168.1.1:8080/?action=stream");
        deviceInfo.put("imagePath", "");
        deviceInfo.put("selected", "1");
        deviceInfo.put("wifiName", "WiFi20000000000");
        deviceInfo.put("wifiSignal", "strong");
        // Stored as the Integer 1, unlike the other entries, which are strings.
        deviceInfo.put("mediaType", 1);

        Log.d(TAG, "connectToCamera: jump to camera");

        multiTextMap = new HashMap();
        multiTextMap.put("photo", "拍照");
        multiTextMap.put("video", "录像");
        multiTextMap.put("gallery", "相册");
        multiTextMap.put("videoSaveSuccess", "视频保存成功");
        multiTextMap.put("videoSaveFaild", "视频保存失败");
        multiTextMap.put("photoSaveSuccess", "图片保存成功");
        multiTextMap.put("photoSaveFaild", "图片保存失败");
        multiTextMap.put("deviceDisconnect", "您的设备已断开连接");
        multiTextMap.put("deviceLowPowerTips", "您的设备电量低，请及时充电");
        multiTextMap.put("zoomMax", "已放大到最大");
        multiTextMap.put("zoomMin", "已缩小到最小");
        multiTextMap.put("resolutionSetSuccess", "分辨率设置成功");
        multiTextMap.put("resolutionSetFaild", "分辨设置失败");
        multiTextMap.put("openAlbumPermissionTips", "请在系统设置中打开相册访问权限");
        multiTextMap.put("goToSet", "去设置");
        multiTextMap.put("photoC", "拍照");
        multiTextMap.put("videoC", "录像");
        multiTextMap.put("galleryC", "相册");
        multiTextMap.put("noImage", "暂无图片");
        multiTextMap.put("mainCamera", "主镜头");
        multiTextMap.put("sideCamera", "侧镜头");
        multiTextMap.put("soundSwitch", true);

        CommonUtil.getInstance().multiTextMap = multiTextMap;
        CommonUtil.getInstance().deviceInfo = deviceInfo;
    }

    /**
     * Requests the SD-card file list with argument 1; the returned list is only written to the
     * log.
     */
    public void connectToTD500Camera(View view) {
        TDSdCardManager.getInstance().getSDCardFiles(1, new TDGetSDFilesCallback() {
            @Override
            public void onGetFilesList(List data) {
                Log.d(TAG, "onGetFilesList: " + data);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling Timer's thread, which would otherwise keep the closed activity.
        showTimer.cancel();
    }

    /**
     * Hands over the same deviceInfo map that CommonUtil already holds.
     */
    public void connectToXRHCamera(View view) {
        CommonUtil.getInstance().connectToXRHCameraWithDeviceInfo(this, deviceInfo);
    }

    public void connectToKYCamera(View view) {
        Log.d(TAG, "connectToKYCamera: ");
        List<String> stringList = new ArrayList<>();
        // Host comes from the device.ip system property and falls back to the default given here
        // when it is unset; port 8080 and the file path stay fixed.
        stringList.add("http://" + System.getProperty("device.ip", "192.168.1.1") + ":8080/storage/sd1/C/DCIM/VID_003.AVI");
        // The callback receives a result map, and it is only logged.
        TDSdCardManager.getInstance().downloadSDFiles(stringList, true, new TDDownloadSDFilesCallback() {
            @Override
            public void onDownloadResult(Map data) {
                Log.d(TAG, "文件下载信息: " + data);
            }
        });
    }

    public void connectToTDOtoscope(View view) {
        CommonUtil.getInstance().connectToTDOtoscopeWithDeviceInfo(this, deviceInfo);
    }

    /**
     * Required by CameraListener; these callbacks do nothing, so camera, battery, resolution and
     * image events are ignored.
     */
    @Override
    public void cameraChanged(int currentCameraId) {

    }

    @Override
    public void receiveBatteryData(int level) {

    }

    @Override
    public void resolutionChanged(String currentResolution) {

    }

    @Override
    public void receiveImageData(Bitmap bitmap, int degree) {

    }
    /**
     * Written only by connectStateChanged, and only for the six device types it lists.
     */
    private boolean isConnected;

    @Override
    public void connectStateChanged(boolean status, String deviceType) {
        // Calls equals on deviceType, so a null deviceType throws a NullPointerException here.
        if (deviceType.equals("WF80D") && !status) {
            // The contains check skips the write when the key is absent; commit writes
            // synchronously before returning.
            SharedPreferences sharedPreferences = this.getSharedPreferences("lightValue", MODE_PRIVATE);
            if (sharedPreferences.contains("lightValue")) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.remove("lightValue");
                edit.commit();
            }
        }

        // Other device types leave isConnected unchanged.
        if (deviceType.equals("SA39W") || deviceType.equals("SA39E") || deviceType.equals("SA39A") || deviceType.equals("SA39S") || deviceType.equals("WF200") || deviceType.equals("SA39B")) {
            isConnected = status;
        }
    }

    // Polls the TD camera connection state and shows it in the text view
    private class ShowTimerTask extends TimerTask {

        /**
         * Reads the flag on the Timer thread into a final local, then posts the text change with
         * runOnUiThread, because views may only be changed on the main thread.
         */
        @Override
        public void run() {
            final boolean isSA200Connect = TDCameraManager.getInstance().isSA200Connect;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSA200Connect) {
                        mTextView.setText("已连接");
                    } else {
                        mTextView.setText("已断开");
                    }
                }
            });
        }
    }
    /**
     * Cancels any earlier task first so two polls never stack; a TimerTask cannot be scheduled
     * twice, so each call makes a new one. A delay of 0 and a period of 500 ms mean the first
     * update comes at once and then about two per second.
     */
    private void startShowTimer(){
        if (showTimer != null){
            if (showTimerTask != null){
                showTimerTask.cancel();
            }
        }
        this.showTimerTask = new ShowTimerTask();
        showTimer.schedule(showTimerTask, 0, 500);
    }
}
