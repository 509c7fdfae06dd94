package io.qualetor.kycamera.Utils.socket;

/**
 * Callbacks of TDCameraManager for the TD500 / NTS / SA200 cameras.
 */
public interface TDCameraListener {
    void onCameraChanged();

    void onMirrorChanged(boolean isMirror);

    void onConnectStatusChanged(boolean isConnect);

    /** One frame of the live stream as the device sent it. */
    void onReceiveImageData(byte[] imageData);

    void needPauseStream(int state);

    void deviceSettingStateChanged(int state);
}
