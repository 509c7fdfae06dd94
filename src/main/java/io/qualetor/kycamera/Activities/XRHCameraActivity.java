/*
 * Shows live frames from a networked camera, reached through the UDPManager singleton, and lets
 * the user mirror, rotate, compare against saved images, take photos and record video. The model
 * string in deviceInfo under "deviceDes" picks a per-model setup in onCreate, and the same
 * comparison is repeated in most methods. receiveImageData stores each incoming frame in mBitmap,
 * along with its size and, for unlisted models, its degree; saveImage and the recorder's next()
 * callback later read those fields. onResume and onPause start and stop the preview, and takeVideo
 * toggles recording on and off, driven by the button, by onStop, by finish and by the periodic
 * setTime restart.
 */
package io.qualetor.kycamera.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;
import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.BitmapTools;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.YCImageManager;
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;
import io.qualetor.kycamera.Utils.socket.CameraListener;
import io.qualetor.kycamera.Utils.socket.UDPManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XRHCameraActivity extends BaseActivity implements CameraListener, BitmapProvider, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = XRHCameraActivity.class.getSimpleName();

    /**
     * Default frame size until the first frame arrives; receiveImageData overwrites both on every
     * frame, and later code reads them to size the recorder and to pick the crop in saveImage and
     * next.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    /**
     * 电池电量
     */
    private int currentBatteryValue;
    /**
     * 是否在录像
     */
    private boolean isRecording;
    /**
     * 是否对比模式
     */
    private boolean isCompareModel;
    /**
     * 是否横屏
     */
    private boolean isLandScape;
    /**
     * 是否镜像
     */
    private boolean isMirror;
    /**
     * 录像保存路径
     */
    private String videoPath;
    /**
     * 当前视频尺寸和名称
     */
    private String currentCameraName;
    /**
     * 传递过来需要处理的位图
     */
    private Bitmap mBitmap;
    /**
     * Last processed frame that next() built for models outside the three listed ones.
     */
    private Bitmap otoscopeBitmap;
    /**
     * Rotation reported with the last frame; it is stored only in the fallback branch of
     * receiveImageData and feeds the BitmapTools calls in saveImage and next.
     */
    private int mDegree;
    private UDPManager udpManager;
    /**
     * A new recorder is created each time recording starts in takeVideo; stopping uses whichever
     * instance started last.
     */
    private PPMediaRecorder ppMediaRecorder;
    private Context mContext;
    /**
     * Spinner shown while a resolution or camera switch is pending; resolutionChanged and
     * cameraChanged dismiss it.
     */
    private KProgressHUD mHUD;
    /**
     * Assigned only in the light-control branch of onCreate, which is also the only place the seek
     * bar listener that reads it is registered.
     */
    private SharedPreferences mPreferences;
    /**
     * Holds the resolution names that popMenu gets from the device; they are copied again on each
     * popMenu call.
     */
    private List<String> mResolutionList = new ArrayList<>();
    /**
     * Camera names indexed by camera id: position 0 is the main camera and 1 is the side camera.
     */
    private List<String> mCameraList = new ArrayList<>();
    /**
     * Rotated copy of the frame, used only for display; if rotation throws, the previous copy is
     * shown again.
     */
    private Bitmap viewBitmap;

    // PopWindow
    private ListView listView;
    /**
     * Rebuilt on every popMenu call and set to null after an item is picked.
     */
    private PopupWindow popupWindow;
    private LinearLayout itemLayout;
    private LinearLayout popupLayout;
    private String[] title = {"1920X1080", "1280X720", "640X480"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once and reused for every resolution or camera switch.
        mHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Camera changing . . .");
        mContext = this;
        currentBatteryValue = 0;
        isRecording = false;
        isMirror = false;
        isCompareModel = false;
        udpManager = UDPManager.getInstance(this);
        //显示分辨率信息
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200")) {
            udpManager.getCurrentResolution();
            batteryView.setVisibility(View.GONE);
            // The reply wraps its view change in runOnUiThread; the settings entry appears only
            // when more than one resolution is offered.
            udpManager.getResolutionList(new UDPManager.ResolutionCallBack() {
                @Override
                public void resolutionList(List<String> resolutionList) {
                    XRHCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resolutionList.size() > 1) {
                                settingTv.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
            // Landscape is on from the start, so receiveImageData rotates every displayed frame by
            // 90.
            isLandScape = true;
            mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change_active));
            resizeMirrorButton();
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_symmetry));
        } else if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S")) {
            isLandScape = true;
            mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change_active));
            resizeMirrorButton();
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_symmetry));
        } else if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
            // With more than one camera, fills the name list, asks for the current camera and
            // shows the switch entry; a single camera leaves it hidden.
            udpManager.getDeviceCameraList(new UDPManager.CameraListCallBack() {
                @Override
                public void cameraList(int cameraNum) {
                    if (cameraNum > 1) {
                        initCameraListWithCameraNum(cameraNum);
                        udpManager.getCurrentCamera();
                        settingTv.setVisibility(View.VISIBLE);
                    }
                }
            });
            mPreferences = getSharedPreferences("lightValue", MODE_PRIVATE);
            // 101 is the fallback when nothing is stored, and it maps to progress 100, so a first
            // launch starts at 100 while a stored 40 restores 40.
            int lightValue = mPreferences.getInt("lightValue", 101);
            if (lightValue == 101) {
                mLightControlSeekBar.setProgress(100);
            } else {
                mLightControlSeekBar.setProgress(lightValue);
            }
            resizeMirrorButton();
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_symmetry));
            mLightControlSeekBar.setVisibility(View.VISIBLE);
            // Registered after setProgress, so restoring the stored value does not call
            // onProgressChanged and sends no light command.
            mLightControlSeekBar.setOnSeekBarChangeListener(this);
        } else {
            // Any other model gets the compare button, a preloaded gallery list and portrait
            // display.
            mCompareBtn.setVisibility(View.VISIBLE);
            imageUris = YCImageManager.getImagesWithPath(this, getGalleryName());
            isLandScape = false;
        }
    }

    /**
     * Gives the mirror button a fixed 100 by 50 pixel size, because the listed models swap in a
     * different icon.
     */
    private void resizeMirrorButton() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mMirrorBtn.getLayoutParams();
        param.width = 100;
        param.height = 50;
        mMirrorBtn.setLayoutParams(param);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview runs only while the page is in the foreground; onPause stops it again.
        udpManager.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        udpManager.stopPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends an active recording through the takeVideo toggle, so the file is finalized when the
        // page leaves the screen.
        if (isRecording) {
            takeVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this page from the shared manager so callbacks stop once the page is gone.
        udpManager.removeListener(this);
    }

    /**
     * 初始化WF80D摄像头列表
     */
    private void initCameraListWithCameraNum(int cameraNum) {
        // Clears first, so repeated calls do not duplicate names; only a count of 2 fills the
        // list, and any other count leaves it empty.
        if (mCameraList.size() > 0) {
            mCameraList.clear();
        }
        if (cameraNum == 2) {
            mCameraList.add(multiTextMap.get("mainCamera").toString());
            mCameraList.add(multiTextMap.get("sideCamera").toString());
        }
    }

    @Override
    public void receiveImageData(Bitmap bitmap, int degree) {
        // The size is taken from every frame, so a resolution change on the device reaches
        // recording and saving without extra calls.
        videoHeight = bitmap.getHeight();
        videoWidth = bitmap.getWidth();
        // For the three listed models the rotation is applied to a bitmap copy, while other models
        // pass the angle to xrhSurfaceView instead.
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
            if (isMirror) {
                // mBitmap keeps the mirrored but unrotated frame, so saved photos and recorded
                // video never carry the 90 degree display rotation.
                Bitmap flipBitmap = horizontalMirrorBitmap(bitmap);
                mBitmap = flipBitmap;
                if (isLandScape) {
                    try {
                        viewBitmap = CommonUtil.adjustPhotoRotation(flipBitmap, 90);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rectSurfaceView.SetBitmap(viewBitmap);
                } else {
                    rectSurfaceView.SetBitmap(flipBitmap);
                }
            } else {
                mBitmap = bitmap;
                if (isLandScape) {
                    try {
                        viewBitmap = CommonUtil.adjustPhotoRotation(bitmap, 90);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rectSurfaceView.SetBitmap(viewBitmap);
                } else {
                    rectSurfaceView.SetBitmap(bitmap);
                }
            }
        } else {
            // Kept so saveImage and next can apply the same rotation to stored frames.
            mDegree = degree;
            if (isMirror) {
                Bitmap flipBitmap = horizontalMirrorBitmap(bitmap);
                mBitmap = flipBitmap;
                if (isLandScape) {
                    // Mirroring reverses the sense of rotation: with degree 30 in landscape, a
                    // mirrored frame turns 120 and an unmirrored one turns 60.
                    xrhSurfaceView.setRotate(degree + 90);
                } else {
                    xrhSurfaceView.setRotate(degree);
                }
                xrhSurfaceView.SetBitmap(flipBitmap);
            } else {
                mBitmap = bitmap;
                if (isLandScape) {
                    xrhSurfaceView.setRotate(-degree + 90);
                } else {
                    xrhSurfaceView.setRotate(-degree);
                }
                xrhSurfaceView.SetBitmap(bitmap);
            }
        }

    }

    @Override
    public void popMenu(View view) {
        super.popMenu(view);
        popupLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_view, null);
        listView = popupLayout.findViewById(R.id.lv_dialog);
        popupWindow = new PopupWindow(popupLayout, 300, 400);
        popupWindow.setFocusable(true);
        // 不设置下面这行代码没有点击外部收回效果
        popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200")) {
            udpManager.getResolutionList(new UDPManager.ResolutionCallBack() {
                @Override
                public void resolutionList(List<String> resolutions) {
                    // Refilled from each reply, so the list always matches what the device
                    // reported most recently.
                    mResolutionList.clear();
                    for (int i = 0; i < resolutions.size(); i++) {
                        mResolutionList.add(resolutions.get(i));
                    }
                    listView.setAdapter(new ArrayAdapter(XRHCameraActivity.this.mContext, R.layout.list_item_view, mResolutionList));
                    //listView点击事件
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Picking the active entry only closes the popup; otherwise the
                            // spinner stays up until resolutionChanged dismisses it.
                            if (!currentCameraName.equals(mResolutionList.get(position))) {
                                mHUD.show();
                                udpManager.setResolution(mResolutionList.get(position));
                            }
                            popupWindow.dismiss();
                            // Dropped so the next popMenu call builds a new window.
                            popupWindow = null;
                        }
                    });

                    XRHCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown on the UI thread, 30 pixels below the anchor view that was
                            // tapped.
                            popupWindow.showAsDropDown(view, 0, 30);
                        }
                    });
                }
            });
        } else {
            // Models other than the resolution-switching one list cameras instead of resolutions.
            udpManager.getDeviceCameraList(new UDPManager.CameraListCallBack() {
                @Override
                public void cameraList(int cameraNum) {
                    initCameraListWithCameraNum(cameraNum);
                    listView.setAdapter(new ArrayAdapter(XRHCameraActivity.this.mContext, R.layout.list_item_view, mCameraList));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (!currentCameraName.equals(mCameraList.get(position))) {
                                mHUD.show();
                                // indexOf returns the tapped position when names are distinct, and
                                // it serves as the camera id that cameraChanged maps back to a
                                // name.
                                udpManager.changeCameraWithId(mCameraList.indexOf(mCameraList.get(position)));
                            }
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    });
                    XRHCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            popupWindow.showAsDropDown(view, 0, 30);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void receiveBatteryData(int batteryData) {
        //如果当前设备是WF200 不显示电池电量
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200")) {
            return;
        }
        if (currentBatteryValue != batteryData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (batteryView.getVisibility() != View.VISIBLE) {
                        batteryView.setVisibility(View.VISIBLE);
                    }
                    if (batteryData <= 100 && batteryData >= 76) {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_4));
                    } else if (batteryData < 76 && batteryData >= 52) {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_3));
                    } else if (batteryData < 52 && batteryData >= 28) {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_2));
                    } else if (batteryData < 28 && batteryData >= 10) {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_1));
                    } else if (batteryData < 0) {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_charging));
                    } else {
                        batteryView.setImageDrawable(getDrawable(R.drawable.ic_battery_warming));
                    }
                }
            });
            // Set at once, before the posted runnable runs, so repeated equal values arriving
            // meanwhile are skipped.
            currentBatteryValue = batteryData;
        }
    }

    @Override
    public void connectStateChanged(boolean connect, String deviceName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On disconnect, shows a toast and closes the page; the finish override also stops
                // any recording in progress.
                if (!connect) {
                    XRHCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XRHCameraActivity.this.mContext, multiTextMap.get("deviceDisconnect").toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            }
        });
    }

    @Override
    public void resolutionChanged(String currentResolution) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHUD.isShowing()) {
                    mHUD.dismiss();
                }
                // Stored so the popup can tell whether a picked resolution is already active.
                currentCameraName = currentResolution;
                settingTv.setText(currentResolution);
            }
        });
    }

    @Override
    public void cameraChanged(int currentCameraId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHUD.isShowing()) {
                    mHUD.dismiss();
                }
                // The id is used directly as an index into mCameraList, so the list must be filled
                // before this callback arrives.
                currentCameraName = mCameraList.get(currentCameraId);
                settingTv.setText(mCameraList.get(currentCameraId));
            }
        });
    }

    /**
     * 水平镜像翻转
     */
    Bitmap horizontalMirrorBitmap(Bitmap original) {
        // Scaling x by -1 flips the image; createBitmap returns a new bitmap of the same size,
        // filtered because the last argument is true.
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1); // 镜像水平翻转
        return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
    }

    /**
     * 旋转
     */
    Bitmap rotaBitmap(Bitmap original) {
        // Turns the frame -90 degrees when mirrored and 90 otherwise, so width and height swap in
        // the result.
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        if (isMirror) {
            matrix.postRotate(-90);
        } else {
            matrix.postRotate(90);
        }
        return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
    }

    /**
     * 切换对比模式
     *
     * @param isCompareModel
     */
    @Override
    public void changeCompareModel(boolean isCompareModel) {
        // Reloads the gallery first; with no images it resets the button icon, shows a toast and
        // leaves the current mode unchanged.
        super.changeCompareModel(isCompareModel);
        imageUris = YCImageManager.getImagesWithPath(this, getGalleryName());
        if (imageUris.size() <= 0) {
            mCompareBtn.setImageDrawable(getDrawable(R.drawable.ic_compare));
            Toast.makeText(mContext, "No image", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isCompareModel) {
            switchToCompareModel();
        } else {
            switchToNormalModel();
        }
    }

    /**
     * 切换对比模式
     */
    private void switchToCompareModel() {
        // Picks a square side of the smaller of the width and half the height: on 1080 by 1920
        // that is 960, and on 1080 by 2340 it is 1080.
        isCompareModel = true;
        Log.d(TAG, "switchToCompareModel: " + mScreenHeight);
        RelativeLayout.LayoutParams lp1;
        RelativeLayout.LayoutParams lp2;
        if (mScreenHeight / 2 > mScreenWidth) {
            lp1 = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
            lp2 = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
        } else {
            lp1 = new RelativeLayout.LayoutParams(mScreenHeight / 2, mScreenHeight / 2);
            lp2 = new RelativeLayout.LayoutParams(mScreenHeight / 2, mScreenHeight / 2);
        }
        // Saved images go at the top and the live view at the bottom, each centered horizontally.
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageBrowser.setLayoutParams(lp1);
        if (isLandScape) {
            imageBrowser.setRotation(90);
        }
        imageBrowser.setVisibility(View.VISIBLE);
        imageBrowser.setDataSource(imageUris);
        // Opens on the last image in the list.
        imageBrowser.setCurrentIndex(imageUris.size() - 1);
        xrhSurfaceView.setLayoutParams(lp2);
        // In compare mode, tapping the live view shows or hides the controls.
        xrhSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrHiddenUI();
            }
        });
    }

    /**
     * 切换普通模式
     */
    private void switchToNormalModel() {
        // Restores a full-screen live view and removes the tap handler that compare mode added.
        isCompareModel = false;
        imageBrowser.setVisibility(View.GONE);
        xrhSurfaceView.setOnClickListener(null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
        xrhSurfaceView.setLayoutParams(params);
    }


    /**
     * Folder name is devicePath with all spaces removed, the same name that takeVideo and
     * saveImage use when building paths.
     */
    private String getGalleryName() {
        String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
        deviceName = deviceName.replaceAll(" ", "");
        return deviceName;
    }

    /**
     * Toggles the controls; when they come back, the bottom group stays hidden during recording
     * and only the button for the current photo or video mode is shown.
     */
    private void showOrHiddenUI() {
        isHiddenUI = !isHiddenUI;
        if (isHiddenUI) {
            mHeaderView.setVisibility(View.INVISIBLE);
            bottomBtnGroup.setVisibility(View.INVISIBLE);
            takePhotoBtn.setVisibility(View.INVISIBLE);
            recordVideoBtn.setVisibility(View.INVISIBLE);
            mMirrorBtn.setVisibility(View.INVISIBLE);
            mCompareBtn.setVisibility(View.INVISIBLE);
        } else {
            mHeaderView.setVisibility(View.VISIBLE);
            if (!isRecording) {
                bottomBtnGroup.setVisibility(View.VISIBLE);
            }
            if (isPhotoModel) {
                takePhotoBtn.setVisibility(View.VISIBLE);
            } else {
                recordVideoBtn.setVisibility(View.VISIBLE);
            }
            mMirrorBtn.setVisibility(View.VISIBLE);
            mCompareBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拍照
     */
    @Override
    public void takePhoto() {
        // Saves the current frame; in compare mode the browser reloads after 200 ms so it can list
        // the new file.
        super.takePhoto();
        boolean isSaved = saveImage();
        if (isSaved) {
            Toast.makeText(mContext, multiTextMap.get("photoSaveSuccess").toString(), Toast.LENGTH_SHORT).show();
            if (!isCompareModel) {
                return;
            }
            // Handler created on the calling thread's looper, which is the UI thread when the
            // button triggers this.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageUris = YCImageManager.getImagesWithPath(mContext, getGalleryName());
                    Log.d(TAG, "run: " + imageUris.size());
                    imageBrowser.reloadData(imageUris);
                }
            }, 200);
        } else {
            Toast.makeText(mContext, multiTextMap.get("photoSaveFaild").toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 录像
     */
    @Override
    public void takeVideo() {
        // Stops or starts recording depending on isRecording, then flips the flag at the end, so
        // both branches read the old value.
        super.takeVideo();
        if (isRecording) {
            ppMediaRecorder.stopRecord();
            // The settings entry comes back after recording, because it is hidden while a
            // recording is running.
            if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
                settingTv.setVisibility(View.VISIBLE);
            }
        } else {
            if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
                // Hidden during recording, so the resolution or camera cannot be switched in the
                // middle of a file.
                settingTv.setVisibility(View.INVISIBLE);
            }
            String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            String galleryName = deviceName.replaceAll(" ", "") + "/";
            //获取存储目录
            String DCIMPath;
            // From Android Q on, files go under the app's external files folder; on older versions
            // they go under the public DCIM folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DCIMPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartOtoscope/" + galleryName;
            } else {
                DCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + galleryName;
            }
            File destDir = new File(DCIMPath);
            //判断指定文件夹是否存在，没有则新建
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Colons in the time text become underscores before it is used as the file name.
            CharSequence timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
            Log.d(TAG, "timeFormLong: " + timeFormLong);
            String videoName = timeFormLong + ".mp4";
            String videoFilePath = destDir.getAbsolutePath() + "/" + videoName;
            File videoFile = new File(videoFilePath);
            if (!videoFile.exists()) {
                try {
                    videoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            videoPath = videoFilePath;
            ppMediaRecorder = new PPMediaRecorder();
            // The first two models record at the last frame size, the light model at a fixed 1280
            // by 960 that matches the crop in next, and other models at 1080 square when frames
            // are 720 high, or 480 square otherwise.
            if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S")) {
                ppMediaRecorder.configRecorder(videoWidth, videoHeight);
            } else if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
                ppMediaRecorder.configRecorder(1280, 960);
            } else {
                if (videoHeight == 720) {
                    ppMediaRecorder.configRecorder(1080, 1080);
                } else {
                    ppMediaRecorder.configRecorder(480, 480);
                }
            }
            // The recorder gets this page as its BitmapProvider and pulls each frame from next().
            ppMediaRecorder.initRecorder(videoFilePath, this);
            ppMediaRecorder.startRecord();
        }
        isRecording = !isRecording;
    }


    /**
     * This posts to the main looper so the restart runs on the UI thread 1000 ms after the stop.
     * Because takeVideo toggles isRecording, this call begins a new recording only because the
     * call before it ended the old one. A page closed in that second starts none.
     */
    private void restartRecord() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    takeVideo();
                }
            }
        }, 1000);
    }

    @Override
    public void setTime() {
        super.setTime();
        if (recTime > 10 * 60) {
            takeVideo();
            restartRecord();
        }
    }

    @Override
    public void finish() {
        // Calls to finish also finalize an active recording, so the disconnect path does not lose
        // the file.
        super.finish();
        if (isRecording) {
            takeVideo();
        }
    }


    @Override
    public void back() {
        super.back();
    }

    /**
     * 是否镜像
     *
     * @param isSelected
     */
    @Override
    public void changeIsMirror(boolean isSelected) {
        // Updates the flag that the next frame uses; the icon swap applies only to the three
        // listed models.
        super.changeIsMirror(isMirror);
        isMirror = isSelected;
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
            if (!isMirror) {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_symmetry));
            } else {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_symmetry_mirror));
            }
        }
    }

    /**
     * 横竖屏切换
     *
     * @param isLandScape
     */
    @Override
    public void changeOrientation(boolean isLandScape) {
        // Rotates the image browser at once; the live view picks up the new orientation with the
        // next frame.
        super.changeOrientation(this.isLandScape);
        this.isLandScape = isLandScape;
        if (isLandScape) {
            imageBrowser.setRotation(90);
        } else {
            imageBrowser.setRotation(0);
        }
    }


    /**
     * Builds the same folder that takeVideo uses, writes the current frame as a timestamped JPEG
     * and asks for a media scan; any exception inside the try makes it return false.
     */
    private boolean saveImage() {
        CharSequence timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
        Log.d(TAG, "timeFormLong: " + timeFormLong);
        String imageName = timeFormLong + ".jpg";
        String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
        String galleryName = deviceName.replaceAll(" ", "");
        String DCIMPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DCIMPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartOtoscope/" + galleryName;
        } else {
            DCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + galleryName;
        }
        File destDir = new File(DCIMPath);
        fileIsExists(destDir.getAbsolutePath());
        String imagePath = destDir.getAbsolutePath() + "/" + imageName;
        Log.d(TAG, "imagePath: " + imagePath);
        try {
            //判断指定文件夹是否存在，没有则新建
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            boolean success = CommonUtil.createFileInfSdcard(imagePath);
            if (success) {
                Bitmap tempBitmap;
                if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S")) {
                    // Frames 480 high are saved as they are; any other height goes through
                    // crop1920_1080Bitmap. With no frame yet, mBitmap is null and this check
                    // throws inside the try, so the save returns false.
                    if (mBitmap.getHeight() == 480) {
                        tempBitmap = mBitmap;
                    } else {
                        tempBitmap = BitmapTools.getInstance().crop1920_1080Bitmap(mBitmap);
                        Log.d(TAG, "saveImage: ");
                    }
                } else if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
                    tempBitmap = BitmapTools.getInstance().crop1280_960Bitmap(mBitmap);
                } else {
                    if (videoHeight == 720) {
                        tempBitmap = BitmapTools.getInstance().getSA39SFinalBitmap(mBitmap, mDegree, isMirror);
                    } else {
                        tempBitmap = BitmapTools.getInstance().getFinalPhotoBitmap(mBitmap, mDegree, isMirror);
                    }
                }
                success = CommonUtil.bytesToImageBitmap(tempBitmap, imagePath);
                // The scan runs only after the file was created, whatever the write returned.
                CommonUtil.scanFile(this, imagePath, deviceName);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Object next() {
        Bitmap tempBitmap = null;
        if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF200") || CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: SA39S")) {
            tempBitmap = mBitmap;
        } else if (CommonUtil.getInstance().deviceInfo.get("deviceDes").toString().equals("Model: WF80D")) {
            tempBitmap = BitmapTools.getInstance().crop1280_960Bitmap(mBitmap);
        } else {
            if (videoHeight == 720) {
                // For unlisted models the stored degree and mirror flag are applied here, since
                // those models rotate only in the view.
                otoscopeBitmap = BitmapTools.getInstance().getSA39SVideoBitmap(mBitmap, mDegree, isMirror);
            } else {
                otoscopeBitmap = BitmapTools.getInstance().getFinalVideoBitmap(mBitmap, mDegree, isMirror);
            }
            tempBitmap = otoscopeBitmap;
        }
        return tempBitmap;
    }

    @Override
    public void videoSaved(boolean isSuccess) {
        // Shows the result toast on the UI thread, and on success asks for a media scan of the
        // path takeVideo stored.
        if (isSuccess) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(XRHCameraActivity.this.mContext, multiTextMap.get("videoSaveSuccess").toString(), Toast.LENGTH_SHORT).show();
                }
            });
            String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            CommonUtil.scanFile(this.mContext, videoPath, deviceName);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(XRHCameraActivity.this.mContext, multiTextMap.get("videoSaveFaild").toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "---onProgressChanged: " + progress);
        // Sends the intensity on every change, including each step of a drag; the value is stored
        // only in onStopTrackingTouch.
        this.udpManager.setLightIntensity(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the final position so onCreate can restore it; commit writes synchronously before
        // it returns.
        int progress = seekBar.getProgress();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("lightValue", progress);
        editor.commit();
    }
}
