/*
 * Plays a live camera stream through an ijkplayer view and saves photos and MP4 recordings from
 * it. onCreate starts the player on a loopback TCP address and asks TDCameraManager to open a TCP
 * or UDP stream, chosen by its net mode. onCameraChanged tears the player down and repeats that
 * setup, and onDestroy unregisters, closes the stream and releases the player. Each
 * onReceiveImageData call copies the current view frame into mBitmap, which both saveImage and
 * next read. takeVideo toggles recording on isRecording, and onStop, finish and the recTime check
 * in setTime all stop or cycle a recording through it.
 */
package io.qualetor.kycamera.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager;
import io.qualetor.kycamera.Utils.mediaRecorder.BitmapProvider;
import io.qualetor.kycamera.Utils.mediaRecorder.PPMediaRecorder;
import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class TDCameraActivity extends BaseActivity implements TDCameraListener, BitmapProvider {
    private static final String TAG = "TDCameraActivity";
    /**
     * Set by changeOrientation; selects the rotated branches of setBitmap.
     */
    private boolean isLandScape;
    private boolean isMirror;
    /**
     * A new recorder is built at each recording start, and stopRecord is called on it when that
     * recording ends.
     */
    private PPMediaRecorder ppMediaRecorder;
    /**
     * True between a takeVideo call that starts a recording and the next call that stops it.
     */
    private boolean isRecording;
    /**
     * Latest 1280x720 frame grabbed from the video view; null until the first onReceiveImageData
     * call.
     */
    private Bitmap mBitmap;
    private Bitmap finalBitmap;
    /**
     * Path of the last recording started, used by videoSaved for the media scan.
     */
    private String videoPath;
    private Context mContext;
    /**
     * Busy flags set while adjustPhotoRotation, horizontalMirrorBitmap and rotaAndMirrorBitmap
     * run, so setBitmap drops a frame rather than start a second transform of the same kind.
     */
    private boolean isRota = false;
    private boolean isFlip = false;
    private boolean isRF = false;
    /**
     * Records whether native_profileBegin was called, so deinitPlayer calls native_profileEnd only
     * after a matching begin.
     */
    private boolean isIJKPlayerOpen = false;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        mContext = this;
        isLandScape = false;
        isMirror = false;
        isRecording = false;
        mMirrorBtn.setImageDrawable(this.getDrawable(R.drawable.ic_symmetry));
        // Layout params are in pixels, so the mirror button gets a fixed 70 by 50 pixel size
        // whatever the screen density.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMirrorBtn.getLayoutParams();
        layoutParams.height = 50;
        layoutParams.width = 70;
        mMirrorBtn.setLayoutParams(layoutParams);

        // Registered before the stream is opened, so connection and frame callbacks from the
        // opening stream reach this activity; onDestroy unregisters it.
        TDCameraManager.registerListener(this);
        ijkVideoView.setAspectRatio(0);
        ijkVideoView.setOnPreparedListener(onPreparedListener);
        ijkVideoView.setOnErrorListener(mOnErrorListener);
        // The player reads the stream from this loopback port; onCameraChanged reuses the same
        // address.
        initPlayer("tcp://127.0.0.1:6789");

        // Net mode 1 selects TCP; any other value falls back to UDP.
        if(TDCameraManager.getInstance().mNetMode == 1){
            TDCameraManager.getInstance().openTCPStream();
        }else{
            TDCameraManager.getInstance().openUDPStream();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // takeVideo toggles, so with isRecording true this call stops and ends the current
        // recording.
        if(isRecording){
            takeVideo();
        }
    }

    @Override
    public void finish() {
        // finish runs first, then any active recording is stopped, so leaving through finish, as a
        // disconnect does, still ends the file.
        super.finish();
        if(isRecording){
            takeVideo();
        }
    }

    @Override
    public void onCameraChanged(){
        // The old player is released before the stream is reopened, unlike onCreate, which starts
        // the player first; the new player then connects to the same address.
        deinitPlayer();
        if(TDCameraManager.getInstance().mNetMode == 1){
            TDCameraManager.getInstance().openTCPStream();
        }else{
            TDCameraManager.getInstance().openUDPStream();
        }
        initPlayer("tcp://127.0.0.1:6789");
    }




    @Override
    public void onMirrorChanged(boolean isMirror) {

    }

    @Override
    public void onConnectStatusChanged(boolean isConnect) {
        // On disconnect the activity closes, and the finish override stops any recording in
        // progress.
        if(!isConnect){
            Toast.makeText(mContext,multiTextMap.get("deviceDisconnect").toString(),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onReceiveImageData(byte[] imageData) {
        // The byte data is ignored; the frame is read back from the rendered view at 1280x720, the
        // size the recorder is configured with in takeVideo.
        mBitmap = ijkVideoView.getBitmap(1280,720);
        Log.d(TAG, "onReceiveImageData: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering first keeps stream callbacks from reaching the activity while the stream
        // and player are shut down.
        TDCameraManager.unRegisterListener(this);
        TDCameraManager.getInstance().closeStream();
        deinitPlayer();
    }


    private void initPlayer(String url){
        // A null view or empty URL only logs an error; the player is not started and
        // isIJKPlayerOpen stays false.
        if(ijkVideoView != null && !TextUtils.isEmpty(url)){
            Log.i(TAG,"Init Player. url=" + url);
            Uri mUri = Uri.parse(url);
            // loadLibrariesOnce loads the native libraries only on its first call, so repeated
            // calls from onCameraChanged do not reload them.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
            ijkVideoView.setRealtime(true);
            ijkVideoView.setVideoURI(mUri);
            ijkVideoView.start();
        }else{
            Log.e(TAG,"init player failed");
        }
    }


    private void deinitPlayer(){
        Log.w(TAG,"deinit Player");
        if (ijkVideoView != null){
            ijkVideoView.stopPlayback();
            ijkVideoView.release(true);
        }
        // If the player was never started or was already torn down, the flag is false and
        // native_profileEnd is skipped.
        if(isIJKPlayerOpen){
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }

    @Override
    public void videoSaved(boolean isSuccess) {
        if(isSuccess){
            // The callback may come from another thread, so toasts and the media scan are posted
            // to the UI thread. videoPath is the path of the most recent recording start.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
                    Toast.makeText(mContext,multiTextMap.get("videoSaveSuccess").toString(),Toast.LENGTH_SHORT).show();
                    CommonUtil.scanFile(mContext,videoPath,devicePath);
                }
            });

        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,multiTextMap.get("videoSaveFaild").toString(),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void needPauseStream(int state) {

    }

    @Override
    public void deviceSettingStateChanged(int state) {

    }

    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener(){
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {

        }
    };

    private final IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int iFrameworkErr, int iImplErr) {
            // Returning true reports the error as handled by this listener; nothing here restarts
            // playback.
            Log.e(TAG,"Error: framework_err=" + iFrameworkErr + ",impl_err=" + iImplErr);
            return true;
        }
    };

    @Override
    public void back() {
        super.back();
    }

    @Override
    public void changeOrientation(boolean bIsLandScape) {
        super.changeOrientation(bIsLandScape);
        isLandScape = bIsLandScape;
        changeVideoView(bIsLandScape);
    }

    private void changeVideoView(boolean bIsLandScape) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ijkVideoView.getLayoutParams();
        if(bIsLandScape){
            // In landscape the view is turned 90 degrees and given swapped sizes: on a 1080x2340
            // screen it is laid out 2340 wide by 1080 tall, which after rotation about its centre
            // covers the 1080x2340 screen.
            ijkVideoView.setRotation(90f);
            layoutParams.width = mScreenHeight;
            layoutParams.height = mScreenWidth;
            layoutParams.gravity = Gravity.CENTER;
            ijkVideoView.setLayoutParams(layoutParams);
        }else {
            layoutParams.width = mScreenWidth;
            layoutParams.height = mScreenHeight;
            layoutParams.gravity = Gravity.CENTER;
            ijkVideoView.setLayoutParams(layoutParams);
            ijkVideoView.setRotation(0f);
        }
    }

    @Override
    public void changeIsMirror(boolean bIsMirror) {
        if(bIsMirror){
            mMirrorBtn.setImageDrawable(this.getDrawable(R.drawable.ic_symmetry_mirror));
        }else {
            mMirrorBtn.setImageDrawable(this.getDrawable(R.drawable.ic_symmetry));
        }
        isMirror = bIsMirror;
        if(bIsMirror){
            // A negative X scale mirrors the displayed image about the view's vertical centre
            // line; isMirror is the flag setBitmap checks.
            ijkVideoView.setScaleX(-1);
        }else {
            ijkVideoView.setScaleX(1);

        }
    }

    @Override
    public void takePhoto() {
        super.takePhoto();
        // saveImage writes the current mBitmap on the calling thread before the toast is shown.
        if(saveImage()){
            Toast.makeText(mContext,multiTextMap.get("photoSaveSuccess").toString(),Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(mContext,multiTextMap.get("photoSaveFaild").toString(),Toast.LENGTH_SHORT).show();
        }
    }

    private boolean saveImage() {
        String timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis());
        // Colons from the timestamp are replaced, so a part such as 12:30:05 becomes 12_30_05 in
        // the file name.
        timeFormLong = timeFormLong.replace(":","_");
        Log.d(TAG, "timeFormLong: "+ timeFormLong);
        String fileName = timeFormLong + ".jpg";
        String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
        // Spaces are dropped from the device name before it becomes a folder name, so "Cam 01"
        // gives the folder "Cam01".
        String removeSpaceDevicePath = devicePath.replaceAll(" ", "");

        String parentPath ;
        // From Android 10 the app-specific external files directory is used; older versions write
        // under the public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parentPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartEndoscope/" + removeSpaceDevicePath;
        } else {
            parentPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "SmartEndoscope/" + removeSpaceDevicePath;
        }
        File parent = new File(parentPath);
        fileIsExists(parent.getAbsolutePath());
        String imagePath = parent.getAbsolutePath()+ "/"+ fileName;
        Log.d(TAG, "imagePath: "+imagePath);
        try {
                // mkdirs creates any missing parents; its return value is not checked, so an
                // existing folder does not stop the save.
                parent.mkdirs();
            boolean isSuccess = CommonUtil.createFileInfSdcard(imagePath);
            // The bitmap is written only if the empty file was created; the media scan runs once
            // the file exists, and the result returned is that of the write.
            if(isSuccess){
                isSuccess = CommonUtil.bytesToImageBitmap(mBitmap,imagePath);
                // scanDir
                CommonUtil.scanFile(mContext,imagePath,devicePath);
            }
            return isSuccess;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void takeVideo() {
        super.takeVideo();

        // While recording, this branch only stops the current recorder; a fresh one is built on
        // the next start.
        if(isRecording){
            ppMediaRecorder.stopRecord();
        }else{

            String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
            String removeSpaceDevicePath = devicePath.replaceAll(" ", "");
            String parentPath;
            // Same directory rule as saveImage, so photos and videos of one device land in the
            // same folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                parentPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "SmartEndoscope/" + removeSpaceDevicePath;
            } else {
                parentPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + File.separator + "SmartEndoscope/" + removeSpaceDevicePath;
            }
            File parent = new File(parentPath);
            parent.mkdirs();

            String timeFormLong = CommonUtil.getMsecTimeFromLong(System.currentTimeMillis());
            timeFormLong = timeFormLong.replace(":","_");
            Log.d(TAG, "timeFormLong: "+ timeFormLong);
            String fileName = timeFormLong + ".mp4";
            String videoFilePath = parent.getAbsolutePath() + "/" + fileName;
            File file = new File(videoFilePath);
            // A failure to pre-create the file is only logged; the recorder is still started with
            // this path.
            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            videoPath = videoFilePath;
            ppMediaRecorder = new PPMediaRecorder();
            // The recorder size matches the 1280x720 frames grabbed in onReceiveImageData; the
            // activity passes itself as the second argument, and next returns mBitmap as the
            // BitmapProvider.
            ppMediaRecorder.configRecorder(1280,720);
            ppMediaRecorder.initRecorder(videoFilePath, this);
            ppMediaRecorder.startRecord();
        }
        // Flipped after either branch, so each call alternates between starting and stopping.
        isRecording = !isRecording;
    }

    private void restartRecord(){
        // The Handler is bound to the calling thread's looper; after one second takeVideo runs
        // again and, since the previous call stopped the recording, starts a new file.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                takeVideo();
            }
        }, 1000);
    }



    @Override
    public void setTime() {
        super.setTime();
        // Once recTime passes 600, the current recording is stopped and a new one is started a
        // second later, splitting a long recording into separate files.
        if(recTime > 600){
            takeVideo();
            restartRecord();
        }
    }


    private void setBitmap(){
        // Each call runs on a new thread, reads the shared CommonUtil bitmap and hands a
        // transformed copy to rectSurfaceView: mirrored landscape rotates and mirrors, mirrored
        // portrait mirrors, unmirrored landscape rotates by 90, and unmirrored portrait sends
        // nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isMirror){
                    if(isLandScape){

                        // If a transform of this kind is still running on another thread, this
                        // frame is dropped.
                        if(isRF) return;
                        Bitmap mirrInvertImage = rotaAndMirrorBitmap(CommonUtil.getInstance().bitmap);
                        rectSurfaceView.SetBitmap(mirrInvertImage);
                    }else {
                        if(isFlip) return;
                        Bitmap mirrInvertImage = horizontalMirrorBitmap(CommonUtil.getInstance().bitmap);
                        rectSurfaceView.SetBitmap(mirrInvertImage);
                    }
                }else {
                    if(isLandScape){
                        if(isRota) return;
                        Bitmap rotaImage = adjustPhotoRotation(CommonUtil.getInstance().bitmap,90);
                        rectSurfaceView.SetBitmap(rotaImage);
                    }
                }
            }
        }).start();

    }


    Bitmap horizontalMirrorBitmap(Bitmap src) {
            isFlip = true;
            // The result keeps the source size, so a 1280x720 source stays 1280x720; the busy flag
            // is cleared only after the copy exists.
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1); //镜像水平翻转
            Bitmap convertBmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            isFlip = false;
            return convertBmp;
    }

    Bitmap rotaAndMirrorBitmap(Bitmap src) {
            isRF = true;
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix matrix = new Matrix();
            // Rotating by -90 and then mirroring; createBitmap moves the transformed bounds back
            // to the origin, so a 1280x720 source gives a 720x1280 result.
            matrix.postRotate(-90);
            matrix.postScale(-1, 1); //镜像水平翻转
            Bitmap convertBmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            isRF = false;
            return convertBmp;
    }

    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree)
    {
        isRota = true;
        Matrix matrix = new Matrix();
        // The image is rotated about its centre, then shifted so its original top-left corner
        // lands at (targetX, targetY); any angle other than 90 uses (height, width) as that
        // target.
        matrix.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        float targetX, targetY;
        if (orientationDegree == 90) {
            targetX = bm.getHeight();
            targetY = 0;
        } else {
            targetX = bm.getHeight();
            targetY = bm.getWidth();
        }

        final float[] values = new float[9];
        matrix.getValues(values);

        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];

        // For a 1280x720 source at 90 degrees, rotating about (640,360) gives a translation of
        // (1000,-280); shifting by (720-1000, 0+280) moves the origin to (720,0), so the image
        // fills x 0 to 720 and y 0 to 1280.
        matrix.postTranslate(targetX - x1, targetY - y1);

        // The canvas swaps width and height, the size needed for a quarter turn.
        Bitmap canvasBitmap = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bm, matrix, paint);
        isRota = false;
        return canvasBitmap;
    }


    @Override
    public Object next() {
        // Returns the most recently grabbed frame, or null before any frame arrives;
        // onReceiveImageData may replace the field at any time.
        return mBitmap;
    }
}
