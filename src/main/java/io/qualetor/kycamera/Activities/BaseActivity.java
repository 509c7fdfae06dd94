/*
 * Base screen for the camera pages. It inflates one shared layout, finds its preview views and
 * controls, and routes header and bottom clicks into overridable hooks, which are empty here,
 * passing the already-flipped mirror, landscape or compare state. Photo and video presses go
 * through a storage permission check below Android Q before calling takePhoto or takeVideo. The
 * default takeVideo toggles recording and shows a label that a java.util.Timer task advances every
 * 500 ms by posting message 19 to a main-thread Handler. Labels, sound settings and device
 * settings are read from CommonUtil's singleton maps, which must hold every key used here.
 */
package io.qualetor.kycamera.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.Media;
import io.qualetor.kycamera.Views.ButtonGroup;
import io.qualetor.kycamera.Views.IjkVideoView;
import io.qualetor.kycamera.Views.MjpegView;
import io.qualetor.kycamera.Views.RecordTimeView;
import io.qualetor.kycamera.Views.RectSurfaceView;
import io.qualetor.kycamera.Views.RoundSurfaceView;
import io.qualetor.kycamera.Views.SurfaceView;
import io.qualetor.kycamera.Views.XRHHeaderView;
import io.qualetor.kycamera.Views.YCImageBrowser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the click listener for every control set up in initViews; onClick tells them apart
 * by view id.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "BaseActivity";

    // 设备描述
    String deviceDes = CommonUtil.getInstance().deviceInfo.get("deviceDes").toString();

    // header view
    public XRHHeaderView mHeaderView;
    // surface view
    public RoundSurfaceView mSurfaceView;
    /**
     * All preview views are looked up in initViews, but nothing here chooses which one is shown or
     * fed.
     */
    public MjpegView mKYSurfaceView;
    public SurfaceView xrhSurfaceView;
    public RectSurfaceView rectSurfaceView;
    public IjkVideoView ijkVideoView;
    /**
     * bottom view
     */
    // button & record
    public ButtonGroup bottomBtnGroup;
    public ImageView takePhotoBtn;
    public ImageView recordVideoBtn;
    public RecordTimeView mRecordTimeView;
    public ImageView mMirrorBtn;
    public ImageView mRotaBtn;
    public ImageView mCompareBtn;
    // image browser
    public YCImageBrowser imageBrowser;

    // 文件保存
    private boolean canSaveFile;                    // 判断是否有读取写入权限
    public List<Uri> imageUris;

    // Screen
    public int mScreenHeight;
    /**
     * Both screen sizes are copied once in onCreate from CommonUtil, not measured here.
     */
    public int mScreenWidth;

    // Time
    private Timer showTimer;
    /**
     * The currently scheduled repeating task, or null. startShowTimer cancels any old one before
     * replacing it, and clearTime cancels it and sets it to null.
     */
    private ShowTimerTask showTimerTask;
    /**
     * Seconds counted in the current recording: initTime sets it to 0 and setTime adds one per
     * wall-clock second change.
     */
    public int recTime;
    /**
     * Last wall-clock second that setTime saw. Ticks come twice a second, so only a changed second
     * adds to recTime.
     */
    public int second;

    // IsX
    public boolean isVideoRecording;
    private boolean isMirror;
    private boolean isLandScape;
    private boolean isActive;
    private boolean isCharging;
    /**
     * True when the photo button is showing. It is set from mediaType in initViews and later by
     * the bottom button group.
     */
    public boolean isPhotoModel;
    public boolean isHiddenUI;
    private boolean isCompare;

    // Activity
    private Context mContext;

    // 播放音乐
    private Media media;

    // Dialog
    private AlertDialog mDialog;
    /**
     * Two separate dialogs. mDialog sends the user to the app's settings page, and alertDialog
     * asks for the permission again.
     */
    private AlertDialog alertDialog;

    public ImageView batteryView;
    public TextView settingTv;
    public ImageView mCameraSwitchBtn;
    public LinearLayout mCameraTemperatureLL;
    public TextView mCameraTemperatureTV;
    public SeekBar mLightControlSeekBar;

    // multiTextMap
    public HashMap multiTextMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before initViews, which takes header titles from this map. Permission
        // dialogs and the sound switch read it too, and "soundSwitch" is cast to Boolean, so it
        // must hold a Boolean.
        multiTextMap = CommonUtil.getInstance().multiTextMap;

        // Set before initViews, because findViewById finds nothing until the layout is inflated.
        setContentView(R.layout.activity_base);

        // init variables
        isMirror = false;
        isLandScape = false;
        isVideoRecording = false;
        isHiddenUI = false;

        mScreenHeight = CommonUtil.getInstance().getScreenHeight();
        mScreenWidth = CommonUtil.getInstance().getScreenWidth();
        // Plays the shutter and record start/stop sounds when "soundSwitch" is on.
        media = new Media(this);
        // One Timer serves the whole activity until onDestroy cancels it. Each recording schedules
        // a new ShowTimerTask on it.
        showTimer = new Timer();

        // keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;

        // Runs last, after the layout and the mode maps are ready.
        initViews();
    }

    // ----------------------------------------------
    // ----------------------------------------------
    // Override 系统回调与活动

    @Override
    protected void onDestroy() {
        // The timer thread is stopped here rather than in finish, so it also stops when the system
        // destroys the page.
        super.onDestroy();
        // Ends the Timer's thread, which would otherwise keep the closed page.
        showTimer.cancel();
    }

    @Override
    public void finish() {
        // Each way of leaving calls finish, whether the hardware back key, the header back button
        // or the gallery button, so each one sends this back broadcast.
        super.finish();
        Intent intent = new Intent("com.smartCamera.click.back");
        sendBroadcast(intent);
        // Applied after finish so the exit animation uses the open animation and no enter
        // animation.
        overridePendingTransition(R.anim.activity_open_anim, 0);
        isActive = false;
    }

    /**
     * 处理界面按钮点击
     * @param view 点击的view
     */
    @Override
    public void onClick(View view) {
        // Dispatch by view id; ids with no matching branch are ignored.
        int id = view.getId();
        if (id == R.id.headerView_back) {
            // finish runs before the back hook, so a subclass's back() runs on a page that is
            // already finishing.
            finish();
            back();
        }
        // 拍照
        else if (id == R.id.takePhotoBtn) {
            takePhotoClicked();
        }
        // 开始录像
        else if (id == R.id.videoBtn) {
            takeVideoClicked();
        }
        // 镜像 Mirror
        else if (id == R.id.mirrorBtn) {
            // The flag flips before the icon and the hook, so changeIsMirror receives the new
            // value: off shows ic_left, on shows ic_right.
            isMirror = !isMirror;
            if (!isMirror) {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_left));
            }
            else {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
            }
            changeIsMirror(isMirror);
        }
        else if (id == R.id.rotaBtn) {
            // This click arrives through the header's rotate listener set in initViews, yet the
            // icon changed is mRotaBtn, found in the activity layout.
            isLandScape = !isLandScape;
            if (isLandScape) {
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change_active));
            }
            else{
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change));
            }
            changeOrientation(isLandScape);
        }
        else if (id == R.id.compareBtn) {
            // Same flip-then-notify order as mirror; the first press turns compare mode on, since
            // the field starts false.
            isCompare = !isCompare;
            if (isCompare) {
                mCompareBtn.setImageDrawable(getDrawable(R.drawable.ic_compare_active));
            }
            else {
                mCompareBtn.setImageDrawable(getDrawable(R.drawable.ic_compare));
            }
            changeCompareModel(isCompare);
        }
        else if (id == R.id.camera_switch_btn) {
            // Only delegates; the base class keeps no camera state for this button.
            switchCamera();
        }
    }

    // ----------------------------------------------
    // ----------------------------------------------
    // Override 供子类调用，或者需要子类实现的回调

    /**
     * 弹出菜单，由子类实现
     */
    public void popMenu(View view) {

    }

    /**
     * 点击返回按钮
     */
    public void back() {

    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {

    }

    /**
     * 拍照
     * 派生类的takePhoto无需调用super
     */
    public void takePhoto() {

    }

    /**
     * 是否镜像
     */
    public void changeIsMirror(boolean isMirror) {

    }

    /**
     * 是否旋转
     */
    public void changeOrientation(boolean isLandScape) {

    }

    /**
     * 返回键抬起时关闭页面
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the key-up of BACK is consumed. This path calls finish but not the back() hook,
        // unlike the header back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { //按返回键
            finish();
            return true;  //已处理
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 改变对比模式
     * @param isCompare
     */
    public void changeCompareModel(boolean isCompare) {

    }

    // ----------------------------------------------
    // ----------------------------------------------
    // 内部业务

    private void initViews() {

        // Every id must exist in activity_base, because the listener calls below would throw on a
        // null view.
        mSurfaceView =  findViewById(R.id.yc_SurfaceView);
        mKYSurfaceView = findViewById(R.id.ky_surfaceView);
        xrhSurfaceView = findViewById(R.id.xrh_surfaceView);
        rectSurfaceView = findViewById(R.id.rect_surfaceView);
        ijkVideoView = findViewById(R.id.ijk_video_view);

        takePhotoBtn = findViewById(R.id.takePhotoBtn);
        recordVideoBtn = findViewById(R.id.videoBtn);
        bottomBtnGroup = findViewById(R.id.bottom_button_group);

        mHeaderView = findViewById(R.id.xrh_top_header_view);
        mRecordTimeView = findViewById(R.id.bottom_record_time_view);
        mRotaBtn = findViewById(R.id.rotaBtn);
        mMirrorBtn = findViewById(R.id.mirrorBtn);
        mCompareBtn = findViewById(R.id.compareBtn);
        imageBrowser = findViewById(R.id.yc_image_browser);

        // view
        batteryView = findViewById(R.id.battery_view);
        settingTv = findViewById(R.id.xrh_resolution_setting_tv);
        mCameraSwitchBtn = findViewById(R.id.camera_switch_btn);
        mCameraTemperatureLL = findViewById(R.id.camera_t_ll);
        mCameraTemperatureTV = findViewById(R.id.camera_t_tv);
        mLightControlSeekBar = findViewById(R.id.camera_light_seekBar);

        // callback
        mMirrorBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
        recordVideoBtn.setOnClickListener(this);
        // The header view takes this activity as its delegate for back and rotate; onClick matches
        // them by the ids headerView_back and rotaBtn.
        mHeaderView.setBackBtnClickListener(this);
        mHeaderView.setRotaButtonClickListener(this);
        mCompareBtn.setOnClickListener(this);
        mCameraSwitchBtn.setOnClickListener(this);

        // 根据媒体类型选择拍照或录像模式
        if (CommonUtil.getInstance().deviceInfo.get("mediaType").equals(2)) {
            isPhotoModel = false;
            takePhotoBtn.setVisibility(View.GONE);
            recordVideoBtn.setVisibility(View.VISIBLE);

            mHeaderView.setHeaderTitle(multiTextMap.get("videoC").toString());
        } else {
            isPhotoModel = true;
            takePhotoBtn.setVisibility(View.VISIBLE);
            recordVideoBtn.setVisibility(View.GONE);

            mHeaderView.setHeaderTitle(multiTextMap.get("photoC").toString());
        }

        initButtonGroupClickCallBack();
    }

    private void initButtonGroupClickCallBack() {
        // Index 0 sets the gallery title, broadcasts, then finishes, which also sends the back
        // broadcast. Indices 1 and 2 switch the visible capture button and isPhotoModel. Any other
        // index does nothing.
        bottomBtnGroup.setButtonGroupClickCallBack(new ButtonGroup.ButtonClickCallBack() {
            @Override
            public void clickButtonWithIndex(int index) {
                switch (index) {
                    case 0: {
                        mHeaderView.setHeaderTitle(multiTextMap.get("galleryC").toString());
                        sendBroadcastWithName("com.smartCamera.click.gallery");
                        finish();
                    }
                    break;
                    case 1: { // 照片
                        mHeaderView.setHeaderTitle(multiTextMap.get("photoC").toString());
                        takePhotoBtn.setVisibility(View.VISIBLE);
                        recordVideoBtn.setVisibility(View.GONE);
                        isPhotoModel = true;
                    }
                    break;
                    case 2: { // 视频
                        mHeaderView.setHeaderTitle(multiTextMap.get("videoC").toString());
                        takePhotoBtn.setVisibility(View.GONE);
                        recordVideoBtn.setVisibility(View.VISIBLE);
                        isPhotoModel = false;
                    }
                    break;
                }
            }
        });
    }


    /**
     * 点击照相按钮后要做的事情
     */
    private void takePhotoClicked() {
        // sdk29权限保护策略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, no runtime storage check is made here; the sound plays just
            // before the hook is called.
            if ((Boolean) multiTextMap.get("soundSwitch")) {
                media.playShutter();
            }
            takePhoto();
        } else {
            // When the permission is already granted, checkPermission sets canSaveFile at once.
            // Otherwise it only starts an asynchronous request, canSaveFile keeps its old value,
            // and this press captures nothing.
            checkPermission();
            if (canSaveFile) {
                if ((Boolean) multiTextMap.get("soundSwitch")) {
                    media.playShutter();
                }
                takePhoto();
            } else {
                checkPermission();
            }
        }
    }

    /**
     * 点击录像按钮后要做的事情
     */
    private void takeVideoClicked() {
        // Same permission gate as takePhotoClicked, without a sound; the sound is left to
        // recordVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeVideo();
        } else {
            checkPermission();
            if (canSaveFile) {
                takeVideo();
            } else {
                checkPermission();
            }
        }
    }

    /**
     * 录像触发，子类复写无需调用super
     */
    public void takeVideo() {
        // A subclass that overrides this without calling super skips the timer, button and label
        // handling in recordVideo.
        recordVideo();
    }

    /**
     * 录制视频
     */
    private void recordVideo(){
        // 开始录制
        isVideoRecording = !isVideoRecording;
        // The flag flipped just above decides the branch, so the first press starts recording and
        // the next one stops it.
        if (isVideoRecording) {
            if ((Boolean) multiTextMap.get("soundSwitch")) {
                media.playVideoStart();
            }
            // Must run before startShowTimer, so the first tick compares against the start second,
            // not a stale one.
            initTime();                                                             // 计时器清0
            recordVideoBtn.setImageDrawable(getDrawable(R.drawable.ic_stop_record));   // 停止录制图片
            bottomBtnGroup.setVisibility(View.GONE);                                 // 隐藏底部按钮组
            mRecordTimeView.setVisibility(View.VISIBLE);                              // 显示底部计时器
            startShowTimer();
        }
        // 结束录制
        else {
            if ((Boolean) multiTextMap.get("soundSwitch")) {
                media.playVideoStop();
            }
            // The flag is only set true here; clearing it is left to other code.
            CommonUtil.getInstance().isSavingVideo = true;
            // Cancels the tick task. It assumes the start branch scheduled one earlier.
            clearTime();
            recordVideoBtn.setImageDrawable(getDrawable(R.drawable.ic_start_record));  // 换个图
            bottomBtnGroup.setVisibility(View.VISIBLE);                              // 显示底部按钮组
            mRecordTimeView.setTimeViewText("00:00");                                   // 置空
            mRecordTimeView.setVisibility(View.GONE);
        }
    }


    /**
     * Sends an implicit broadcast that carries only the action string, with no extras.
     */
    private void sendBroadcastWithName(String name){
        Intent intent = new Intent(name);
        sendBroadcast(intent);
    }

    /**
     * 删除指定路径的文件
     */
    public boolean deleteAVIFile(String url) {
        // Returns false when the path is missing, is a directory, or File.delete fails. It is true
        // only when a regular file was removed.
        boolean flag = false;
        File file = new File(url);
        // 路径存在且为文件则进行删除
        if (file.exists() && file.isFile()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 视频和图片录制完成后通知媒体库刷新
     */
    public void scanFile(Context context, String filePath) {
        // An empty path is skipped; a null path throws on length().
        if (filePath.length() == 0) return;
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }

    /**
     * 查看文件是否存在
     */
    public boolean fileIsExists(String url){
        // Any exception, such as a null path in the File constructor, counts as not existing. A
        // directory at the path counts as existing.
        try{
            File file = new File(url);
            if(!file.exists()){
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult; the same code is reused
     * when the dialog asks again.
     */
    private void checkPermission(){
        // 检查权限
        int checkPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 获取当前手机权限状态
        // PERMISSION_GRANTED=0, PERMISSION_DENIED=-1
        if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            canSaveFile = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled here; other codes just reach super.
        if (requestCode == 1) {
            int permissionCount = permissions.length;
            // canSaveFile ends up with the result of the last entry. Only one permission is ever
            // requested under code 1, so that is its result.
            for (int i = 0; i < permissionCount; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    canSaveFile = true;
                } else {
                    canSaveFile = false;
                    // No rationale to show after a denial means the system will not ask again, so
                    // the dialog sends the user to settings. Otherwise the dialog explains and
                    // requests again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(multiTextMap.get("tips").toString())
                                .setMessage(multiTextMap.get("appNeedPermissionTips").toString())
                                .setPositiveButton(multiTextMap.get("toAllow").toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // NOT_NOTICE makes onActivityResult check the permission
                                        // again on return.
                                        startActivityForResult(intent, NOT_NOTICE);
                                    }
                                });
                        // Not cancelable by an outside touch, so the only way out is the button
                        // that opens settings.
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(multiTextMap.get("tips").toString())
                                .setMessage(multiTextMap.get("appNeedPermissionTips").toString())
                                .setPositiveButton(multiTextMap.get("toAllow").toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (alertDialog != null && alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                        ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    }
                                });
                        // Not cancelable by an outside touch, so the only way out is the button
                        // that sends a new request with code 1.
                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NOT_NOTICE) {
            // On return from settings this sets canSaveFile if the permission was granted there,
            // or starts another request if not.
            checkPermission();
        }
    }

    // ----------------------------------------------
    // ----------------------------------------------
    // 录像时间

    private static final int PERMISSION_GRANTED = 0;
    /**
     * Distinct from the permission request code 1, so a settings return is never taken for a
     * permission result.
     */
    private static final int NOT_NOTICE = 2;

    /**
     * Runs on the Timer's own thread, so it only posts message 19, and the main thread updates the
     * views.
     */
    private class ShowTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(19);
            Log.d(TAG, "run: 修改时间");
        }
    }

    /**
     * Built during field initialisation on the thread that creates the activity, so handleMessage
     * runs there and may touch views.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Only message 19 does work; any other what value is still reported as handled.
            switch (message.what) {
                case 19:

                    setTime();
                    // Called on every 500 ms tick, not once per second, so the dot's visibility
                    // changes twice as often as the time label.
                    mRecordTimeView.setDotViewVisibility();

                    break;
            }
            return true;
        }
    });

    public void setTime() {
        // Reads the wall clock; only the seconds field is used to spot when a new second begins.
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int sc = t.second;

        // For example, recTime 75 gives m = 1 and s = 15, and the label reads "01:15". Hours are
        // not part of the label.
        if (second != sc) {
            // Each tick that sees a different second adds exactly one, however far the clock
            // moved. For example, a tick delayed from second 10 to 12 still adds only one.
            second = sc;
            recTime++;
            // For recTime 3725, 3725 % 3600 = 125, so m = 2 and s = 5, and the label reads
            // "02:05".
            int m = recTime % 3600 / 60;
            int s = recTime % 60;
            mRecordTimeView.setTimeViewText(String.format("%02d", m) + ":" + String.format("%02d", s));
        }
    }

    /**
     * Seeds second with the current wall second, so the first count happens at the next second
     * change rather than at once.
     */
    private void initTime() {
        recTime = 0;
        Time t = new Time();
        t.setToNow();
        this.second = t.second;
    }

    /**
     * Resets second so the next initTime starts from a fresh value; the task must exist, since
     * cancel is called on it.
     */
    private void clearTime() {
        second = 0;
        showTimerTask.cancel();
        showTimerTask = null;
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each recording gets a new instance on
     * the shared showTimer.
     */
    private void startShowTimer() {
        if (showTimer != null) {
            if (showTimerTask != null) {
                showTimerTask.cancel();
            }
        }
        showTimerTask = new ShowTimerTask();
        // The first tick comes 500 ms after the start and then every 500 ms, twice a second, so no
        // whole-second change is missed.
        showTimer.schedule(showTimerTask, 500, 500);
    }
}
