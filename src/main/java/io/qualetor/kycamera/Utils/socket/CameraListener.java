package io.qualetor.kycamera.Utils.socket;

import android.graphics.Bitmap;

/**
 * Callbacks of UDPManager for the SA39x / WF200 / WF80D cameras. They arrive on the main thread.
 */
public interface CameraListener {
    /** A camera of the given model appeared (true) or went silent (false). */
    void connectStateChanged(boolean isConnect, String model);

    void cameraChanged(int currentCameraId);

    void resolutionChanged(String currentResolution);

    /** One live frame, with the degree the camera reports. */
    void receiveImageData(Bitmap bitmap, int degree);

    void receiveBatteryData(int level);
}
