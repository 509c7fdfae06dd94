package io.qualetor.kycamera.Utils.socket;

import android.content.Context;

import java.util.List;

/** SKELETON: to be written. */
public class UDPManager {
    public boolean is9WConnect;
    public boolean is9SConnect;

    public static UDPManager getInstance(Context context) {
        return null;
    }

    public void removeListener(CameraListener listener) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void getCurrentResolution() {
    }

    public void getResolutionList(ResolutionCallBack callBack) {
    }

    public void getDeviceCameraList(CameraListCallBack callBack) {
    }

    public void getCurrentCamera() {
    }

    public void setResolution(String resolution) {
    }

    public void changeCameraWithId(int cameraId) {
    }

    public void setLightIntensity(int value) {
    }

    public interface ResolutionCallBack {
        void resolutionList(List<String> resolutionList);
    }

    public interface CameraListCallBack {
        void cameraList(int cameraNum);
    }
}
