package io.qualetor.kycamera.Utils.TDUtils;

/** SKELETON: to be written. */
public class SDPServer {
    public SDPServer(int port, int format) {
    }

    public void setFrameRate(int frameRate) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setRtpVideoPort(int port) {
    }

    public void setRtpAudioPort(int port) {
    }

    public void start() {
    }

    public void stopRunning() {
    }
}
