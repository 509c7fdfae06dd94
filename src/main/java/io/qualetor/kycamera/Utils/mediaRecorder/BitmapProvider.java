package io.qualetor.kycamera.Utils.mediaRecorder;

/**
 * The frame source of PPMediaRecorder.
 */
public interface BitmapProvider {
    /** The frame to record now (a Bitmap), or null to skip this turn. */
    Object next();

    /** Told once the file is finished (true) or could not be written (false). */
    void videoSaved(boolean isSuccess);
}
