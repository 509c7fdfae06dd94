package io.qualetor.kycamera.Utils.mediaRecorder;

/** SKELETON: to be written. */
public class PPMediaRecorder {
    public void configRecorder(int width, int height) {
    }

    public void initRecorder(String path, BitmapProvider provider) {
    }

    public void startRecord() {
    }

    public void stopRecord() {
    }
}
