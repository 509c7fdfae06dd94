/*
 * Preloads the shutter and record-start and record-stop sounds once in the constructor; each play
 * method then plays one of them through the same MediaActionSound.
 */
package io.qualetor.kycamera.Utils;

import android.content.Context;
import android.media.MediaActionSound;

/** The camera sounds of the pages: shutter, record start and record stop. */
public class Media {
    private final MediaActionSound mSound = new MediaActionSound();

    public Media(Context context) {
        // Loading here keeps play from loading the sound itself on first use, which would delay
        // it.
        mSound.load(MediaActionSound.SHUTTER_CLICK);
        mSound.load(MediaActionSound.START_VIDEO_RECORDING);
        mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    public void playShutter() {
        mSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    public void playVideoStart() {
        mSound.play(MediaActionSound.START_VIDEO_RECORDING);
    }

    public void playVideoStop() {
        mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
    }
}
