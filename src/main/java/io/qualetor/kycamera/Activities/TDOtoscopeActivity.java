/*
 * Runs a live otoscope preview from a networked camera, decoding each received frame, applying
 * rotation and optional mirroring, and drawing it on a surface view. Each decoded frame is kept in
 * mBitmap, which serves as the source for photo saving and, through the BitmapProvider callback,
 * for the frames of the video recorder. A one-second timer counts ticks without frames and closes
 * the screen when frames stop arriving, while each new frame resets that count. A compare mode
 * splits the screen between a browser of saved gallery images and the live view. Saved photos and
 * video frames get a left-ear or right-ear mark drawn centered on their bottom edge.
 */
package io.qualetor.kycamera.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jieli.lib.dv.control.connect.response.SendResponse;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.BitmapTools;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Utils.YCImageManager;
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;
import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the camera manager's listener for frames and device events, and handed to
 * PPMediaRecorder as the frame source while a recording runs.
 */
public class TDOtoscopeActivity extends BaseActivity implements TDCameraListener, BitmapProvider {
    private static final String TAG = "TDOtoscopeActivity";
    private boolean isMirror;
    private Context mContext;
    private boolean isCompareModel;
    private boolean isLandScape;
    private boolean isRecording;
    private int currentAngle;
    private String videoPath;
    //============ -----【断流检测】

    private Timer lostImageTimer;
    /**
     * Ticks once per second, adding one to lostImageCount until it reaches 5.
     */
    private LostImageTimerTask lostImageTimerTask;
    /**
     * Number of timer ticks since the last received frame; onReceiveImageData sets it back to 0.
     */
    private int lostImageCount = 0;
    private boolean isDeviceSetting = false;

    /**
     * Most recent frame after optional mirroring; saveImage and next() both read it, so a capture
     * before the first frame arrives has no source bitmap.
     */
    private Bitmap mBitmap;
    /**
     * Selects the watermark drawable; it is kept as the inverse of the device mirror state.
     */
    private boolean isLeftEar = false;
    private PPMediaRecorder ppMediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        TDCameraManager.registerListener(this);
        isCompareModel = false;
        isLandScape = false;
        isRecording = false;
        TDCameraManager.getInstance().isTDPreviewing = true;
        currentAngle = 0;

        //============ -----【断流检测】
        lostImageTimer = new Timer();
        // The timer object must exist before startLostImageTimer schedules on it. The stream is
        // opened only after the views are set up, so frames never arrive before initViews has run.
        startLostImageTimer();
        //============ -----【断流检测】
        initViews();
        // Net mode 1 picks the TCP stream and any other value picks UDP; onCameraChanged repeats
        // the same choice.
        if (TDCameraManager.getInstance().mNetMode == 1) {
            TDCameraManager.getInstance().openTCPStream();
        } else {
            TDCameraManager.getInstance().openUDPStream();
        }
    }

    private void initViews() {
        mCompareBtn.setVisibility(View.VISIBLE);
        mCompareBtn.setOnClickListener(this);
        if (TDCameraManager.getInstance().isMirror) {
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
        }
        // Starts the ear mark in step with the device state: not mirrored means left ear.
        isLeftEar = !TDCameraManager.getInstance().isMirror;
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends an active recording when the screen leaves view. Because takeVideo flips
        // isRecording, a recording already stopped by finish is not stopped again here.
        if (isRecording) {
            takeVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //============ -----【断流检测】
        if (lostImageTimerTask != null) lostImageTimerTask.cancel();
        lostImageTimerTask = null;
        if (lostImageTimer != null) lostImageTimer.cancel();
        lostImageTimer = null;
        //============ -----【断流检测】

        TDCameraManager.unRegisterListener(this);
        TDCameraManager.getInstance().closeStream();
        TDCameraManager.getInstance().isTDPreviewing = false;
    }


    @Override
    public void finish() {
        super.finish();
        if (isRecording) {
            takeVideo();
        }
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
    public void changeCompareModel(boolean isCompare) {
        super.changeCompareModel(isCompare);
        // Re-reads the device's gallery folder before switching. With no images, the compare icon
        // is reset and the mode stays as it was.
        imageUris = YCImageManager.getImagesWithPath(TDOtoscopeActivity.this, getGalleryName());
        if (imageUris.size() <= 0) {
            mCompareBtn.setImageDrawable(getDrawable(R.drawable.ic_compare));
            Toast.makeText(mContext, "No image", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isCompare) {
            switchToCompareModel();
        } else {
            switchToNormalModel();
        }
    }

    private void switchToCompareModel() {
        isCompareModel = true;
        Log.d(TAG, "switchToCompareModel: " + mScreenHeight);
        RelativeLayout.LayoutParams imageLayoutParams1, imageLayoutParams2;

        // The two panes are squares whose side is the smaller of the screen width and half the
        // screen height. For example, 1080x2400 gives a half-height of 1200, so the side is 1080;
        // 1080x1920 gives 960.
        if (mScreenHeight / 2 > mScreenWidth) {
            imageLayoutParams1 = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
            imageLayoutParams2 = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
        } else {
            imageLayoutParams1 = new RelativeLayout.LayoutParams(mScreenHeight / 2, mScreenHeight / 2);
            imageLayoutParams2 = new RelativeLayout.LayoutParams(mScreenHeight / 2, mScreenHeight / 2);
        }
        imageLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageLayoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);

        imageLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        imageBrowser.setLayoutParams(imageLayoutParams1);
        // Uses the same angle as the live view, so the saved image and the live frame turn
        // together.
        imageBrowser.setRotation(currentAngle);
        imageBrowser.setVisibility(View.VISIBLE);
        imageBrowser.setDataSource(imageUris);
        // Opens the browser on the last entry of the gallery list.
        imageBrowser.setCurrentIndex(imageUris.size() - 1);
        xrhSurfaceView.setLayoutParams(imageLayoutParams2);
        // In compare mode, tapping the live pane toggles the controls; switchToNormalModel removes
        // this listener again.
        xrhSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHiddenUI();
            }
        });
    }

    private void switchToNormalModel() {
        isCompareModel = false;
        imageBrowser.setVisibility(View.GONE);
        xrhSurfaceView.setOnClickListener(null);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
        xrhSurfaceView.setLayoutParams(imageLayoutParams);
    }

    private String getGalleryName() {
        // Device path with every space removed; saveImage and takeVideo build the same folder
        // name, so the browser lists the files they write.
        return CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
    }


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
            // The bottom button group stays hidden during a recording even when the rest of the
            // controls return.
            if (!isRecording) {
                bottomBtnGroup.setVisibility(View.VISIBLE);
            }
            // Only the capture button for the current mode is shown again.
            if (isPhotoModel) {
                takePhotoBtn.setVisibility(View.VISIBLE);
            } else {
                recordVideoBtn.setVisibility(View.VISIBLE);
            }
            mMirrorBtn.setVisibility(View.VISIBLE);
            mCompareBtn.setVisibility(View.VISIBLE);
        }
    }

    //TDCameraListener
    @Override
    public void onCameraChanged() {
        // Reopens the stream whenever the camera changes, choosing TCP or UDP as onCreate does.
        if (TDCameraManager.getInstance().mNetMode == 1) {
            TDCameraManager.getInstance().openTCPStream();
        } else {
            TDCameraManager.getInstance().openUDPStream();
        }
    }

    @Override
    public void onMirrorChanged(boolean isMirror) {
        if (isMirror) {
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
        } else {
            mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_left));
        }
        // Mirrored means right ear, so the watermark follows the device setting.
        isLeftEar = !isMirror;
    }

    @Override
    public void needPauseStream(int millis) {
    }

    @Override
    public void deviceSettingStateChanged(int state) {
        // State 1 disables the mirror button and dims it to half opacity; any other state restores
        // it.
        if (state == 1) {
            mMirrorBtn.setClickable(false);
            mMirrorBtn.setAlpha(0.5f);
        } else {
            mMirrorBtn.setClickable(true);
            mMirrorBtn.setAlpha(1.0f);
        }
    }

    @Override
    public void onConnectStatusChanged(boolean isConnect) {
        // A disconnect closes the screen only if no frame has arrived for at least 5 timer ticks.
        if (!isConnect && lostImageCount >= 5) {
            Toast.makeText(mContext, multiTextMap.get("deviceDisconnect").toString(), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onReceiveImageData(byte[] imageData) {
        // Any frame proves the stream is alive, so the lost-frame count restarts from zero.
        lostImageCount = 0;
        ijkVideoView.getBitmap(1280, 720);
        Bitmap currentBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        // Rotation is set on every frame, so a change made by changeOrientation takes effect with
        // the next frame.
        xrhSurfaceView.setRotate(currentAngle);

        if (isMirror) {
            // 镜像图片
            mBitmap = horizontalMirrorBitmap(currentBitmap);
            xrhSurfaceView.SetBitmap(mBitmap);
        } else {
            mBitmap = currentBitmap;
            xrhSurfaceView.SetBitmap(currentBitmap);
        }
    }

    // 镜像处理
    Bitmap horizontalMirrorBitmap(Bitmap sourceBitmap) {
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        Matrix matrix = new Matrix();
        // Scaling x by -1 flips the image horizontally; createBitmap shifts the result back into
        // place, so the output keeps the source width and height.
        matrix.postScale(-1f, 1f);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, w, h, matrix, true);
    }


    @Override
    public void back() {
        super.back();
    }

    @Override
    public void changeOrientation(boolean isLandScape) {
        // Cycles the angle 0, 90, 180, 270 and back to 0 on each call; the isLandScape argument is
        // not used.
        if (currentAngle < 270) {
            currentAngle += 90;
        } else {
            currentAngle = 0;
        }
        mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change));
        imageBrowser.setRotation(currentAngle);
    }

    @Override
    public void changeIsMirror(boolean isMirror) {
        // The new mirror state is the opposite of the manager's current one, regardless of the
        // argument. The icon and ear mark change only when the device answers with code 1.
        if (TDCameraManager.getInstance().isMirror) {
            TDCameraManager.getInstance().switchMirror(false, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code == 1) {
                        mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_left));
                        isLeftEar = true;
                    }
                }
            });
        } else {
            TDCameraManager.getInstance().switchMirror(true, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code == 1) {
                        mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
                        isLeftEar = false;
                    }
                }
            });
        }
    }

    @Override
    public void takePhoto() {
        super.takePhoto();
        // In compare mode, a successful save re-queries the gallery 200 ms later and reloads the
        // browser with that list.
        if (saveImage()) {
            Toast.makeText(mContext, multiTextMap.get("photoSaveSuccess").toString(), Toast.LENGTH_SHORT).show();
            if (isCompareModel) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageUris = YCImageManager.getImagesWithPath(mContext, getGalleryName());
                        Log.d(TAG, "run: " + imageUris.size());
                        imageBrowser.reloadData(imageUris);
                    }
                }, 200);
            }
        } else {
            Toast.makeText(mContext, multiTextMap.get("photoSaveFaild").toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void takeVideo() {
        super.takeVideo();
        // Acts as a toggle: when recording it stops the recorder, otherwise it creates a file and
        // starts a new recorder, and it flips isRecording in both cases.
        if (isRecording) {
            ppMediaRecorder.stopRecord();
            Log.e(TAG, "录像结束");
        } else {
            Log.e(TAG, "录像开始");
            String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            String videoDirPath;
            // From Android Q on, videos go under the app's external files directory; on older
            // versions they go under the public DCIM directory. Both use a SmartOtoscope subfolder
            // named after the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoDirPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartOtoscope/" + deviceName.replaceAll(" ", "");
            } else {
                videoDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + deviceName.replaceAll(" ", "");
            }

            File videoDir = new File(videoDirPath);
            videoDir.mkdirs();
            String timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis());
            // Colons in the timestamp are replaced with underscores for the file name.
            timeFormLong = timeFormLong.replace(":", "_");
            Log.d(TAG, "timeFormLong: " + timeFormLong);
            String fileName = timeFormLong + ".mp4";

            String videoFilePath = videoDir.getAbsolutePath() + "/" + fileName;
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
            // Frames are set to 640x640, and this activity is passed as the provider, so the
            // recorder pulls each frame from next().
            ppMediaRecorder.configRecorder(640, 640);
            ppMediaRecorder.initRecorder(videoFilePath, this);
            ppMediaRecorder.startRecord();
        }
        isRecording = !isRecording;
    }

    private boolean saveImage() {
        String timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
        Log.d(TAG, "timeFormLong: " + timeFormLong);
        String fileName = timeFormLong + ".jpg";
        String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
        String fileDir = deviceName.replaceAll(" ", "");
        String path;
        // Uses the same storage rule and folder as takeVideo, so photos and videos of one device
        // share a folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartOtoscope/" + fileDir;
        } else {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + fileDir;
        }
        File fileDirs = new File(path);
        fileIsExists(fileDirs.getAbsolutePath());
        String filePath = fileDirs.getAbsolutePath() + "/" + fileName;
        Log.d(TAG, "imagePath: " + filePath);
        try {
            fileDirs.mkdirs();
            // When the file cannot be created, nothing is drawn and false is returned. Any
            // exception during the save also ends in false.
            boolean isSuccess = CommonUtil.createFileInfSdcard(filePath);
            if (isSuccess) {
                // The latest frame is processed by BitmapTools, then given the ear mark before
                // writing; the scan then registers the file with the media store under the device
                // name.
                Bitmap bitmap = BitmapTools.getInstance().getSA200FinalPhotoBitmap(mBitmap);
                bitmap = drawWatermarkBitmap(bitmap);
                isSuccess = CommonUtil.bytesToImageBitmap(bitmap, filePath);
                CommonUtil.scanFile(TDOtoscopeActivity.this, filePath, deviceName);
            }
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void restartRecord() {

        // Starts a new recording one second after the previous one was stopped, on the main
        // looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TDOtoscopeActivity.this.takeVideo();
            }
        }, 1000);
    }

    @Override
    public void setTime() {
        super.setTime();
        // Once recTime passes 600, the running recording is stopped and a new one is scheduled,
        // splitting a long session into separate files.
        if (recTime > 600) {
            takeVideo();
            Log.e(TAG, "录像达到结束时长");
            restartRecord();
        }
    }

    @Override
    public Object next() {
        // Called by the recorder for each video frame; it builds a new bitmap from whichever frame
        // is latest at that moment, then adds the ear mark.
        Bitmap bitmap = BitmapTools.getInstance().getSA200FinalVideoBitmap(mBitmap);
        bitmap = drawWatermarkBitmap(bitmap);
        return bitmap;
    }

    @Override
    public void videoSaved(boolean isSuccess) {
        // The toasts are posted through runOnUiThread instead of assuming the callback's thread.
        // Only a successful save is scanned into the media store, using the path chosen when
        // recording started.
        if (isSuccess) {
            Log.e(TAG, "视频录制完成");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, multiTextMap.get("videoSaveSuccess").toString(), Toast.LENGTH_SHORT).show();
                }
            });
            String deviceName = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            CommonUtil.scanFile(mContext, videoPath, deviceName);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, multiTextMap.get("videoSaveFaild").toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private class LostImageTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "run: lostImageCount===" + lostImageCount);
            // The first five ticks only count up. From the sixth tick with no frame onward, each
            // tick posts a toast and a finish to the UI thread, about five seconds after frames
            // stop.
            if (lostImageCount < 5) {
                lostImageCount++;
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, multiTextMap.get("deviceDisconnect").toString(), Toast.LENGTH_SHORT).show();
                    TDOtoscopeActivity.this.finish();
                }
            });
        }
    }

    private void startLostImageTimer() {
        // Cancels any earlier task before scheduling a new one, so only one task keeps counting;
        // the first tick runs immediately.
        if (null != lostImageTimer) {
            if (null != lostImageTimerTask) {
                lostImageTimerTask.cancel();
            }
        }
        lostImageTimerTask = new LostImageTimerTask();
        lostImageTimer.schedule(lostImageTimerTask, 0, 1000);
    }

    private Bitmap drawWatermarkBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The result has the source's size and config; the source is drawn first and the mark is
        // painted over it.
        Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
        int logoW = width / 8;//Logo宽度
        int resId = isLeftEar ? R.drawable.left_ear_mark : R.drawable.right_ear_mark;
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);

        // The mark is one eighth of the image width, and its height keeps the drawable's aspect
        // ratio. For example, on a 1280x720 image with a 200x100 drawable, the mark is 160x80.
        int logoH = (int) (Objects.requireNonNull(drawable).getIntrinsicHeight() * (logoW * 1f / drawable.getIntrinsicWidth()));
        Bitmap logo = Bitmap.createBitmap(logoW, logoH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        //canvas的范围也是根据这个view去展示的；
        //Drawable自身的宽和高在这里无效的，需要在canvas里定义一个范围，这样才可以展示自定义mWaterMarkDrawalbe的大小。
        drawable.setBounds(0, 0, logoW, logoH);
        drawable.draw(canvas);

        //需要绘制到画布上的区域
        Rect srcRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
        // Centers the mark horizontally at the bottom edge. For 1280x720 with a 160x80 mark, the
        // box is left 560, top 640, right 720, bottom 720.
        Rect dstRect = new Rect((width - logo.getWidth()) / 2, height - logo.getHeight(), ((width + logo.getWidth()) / 2), height);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(bitmap, 0, 0, null);
        resultCanvas.drawBitmap(logo, srcRect, dstRect, null);

        return result;
    }
}
