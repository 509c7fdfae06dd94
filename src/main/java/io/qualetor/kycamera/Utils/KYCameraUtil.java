package io.qualetor.kycamera.Utils;

/** SKELETON: to be written. */
public class KYCameraUtil {
    private static KYCameraUtil instance;

    public static KYCameraUtil getInstance() {
        if (instance == null) {
            instance = new KYCameraUtil();
        }
        return instance;
    }
}
