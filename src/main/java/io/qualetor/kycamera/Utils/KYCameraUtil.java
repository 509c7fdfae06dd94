package io.qualetor.kycamera.Utils;

/** The camera module's singleton; the Flutter side only creates it at start-up. */
public class KYCameraUtil {
    private static KYCameraUtil instance;

    public static KYCameraUtil getInstance() {
        if (instance == null) {
            instance = new KYCameraUtil();
        }
        return instance;
    }
}
