package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** Player view: a TextureView that shows the stream the player opens for the given URI. */
public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private IjkMediaPlayer mMediaPlayer;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        // Not opaque: until the player shows a frame, what lies beneath shows through.
        mTextureView.setOpaque(false);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The texture fills the view; there is no other aspect mode to choose. */
    public void setAspectRatio(int aspectRatio) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /** The player reads the live source as it comes; there is no buffering to set. */
    public void setRealtime(boolean realtime) {
    }

    /** Makes a new player for uri, releasing the one before. */
    public void setVideoURI(Uri uri) {
        release(true);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setDataSource(uri.toString());
        bindSurface();
    }

    /** Opens the source; the listeners hear the outcome on the main thread. */
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    public void stopPlayback() {
        release(true);
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /** The frame shown, or null while there is none. */
    public Bitmap getBitmap(int width, int height) {
        return mTextureView.getBitmap(width, height);
    }

    /** The player draws into the texture once both exist. */
    private void bindSurface() {
        if (mMediaPlayer != null && mSurfaceTexture != null) {
            mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        bindSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
