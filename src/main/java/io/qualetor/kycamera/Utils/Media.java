package io.qualetor.kycamera.Utils;

import android.content.Context;

/** SKELETON: to be written. */
public class Media {
    public Media(Context context) {
    }

    public void playShutter() {
    }

    public void playVideoStart() {
    }

    public void playVideoStop() {
    }
}
