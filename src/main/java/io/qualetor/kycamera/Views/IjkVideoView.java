package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** SKELETON: to be written. */
public class IjkVideoView extends FrameLayout {
    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectRatio) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
    }

    public void setRealtime(boolean realtime) {
    }

    public void setVideoURI(Uri uri) {
    }

    public void start() {
    }

    public void stopPlayback() {
    }

    public void release(boolean clearTargetState) {
    }

    public Bitmap getBitmap(int width, int height) {
        return null;
    }
}
