/*
 * Stand-in (stubs/) for ijkplayer, which no registry serves. A player is a renderer and is not
 * rebuilt: this plain stand-in decodes and draws nothing. Written from this project's callers.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The player. prepareAsync reads the session description from a tcp://host:port source on a
 * background thread and reports prepared when it starts with "v=0", else an error.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int TIMEOUT_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private Surface mSurface;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private volatile boolean mReleased;

    /** There are no native libraries to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    /** The surface to draw into, or null for none; this stand-in keeps it and draws nothing. */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String session = readSession();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) {
                            return;
                        }
                        if (session != null && session.startsWith("v=0")) {
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        } else if (mOnErrorListener != null) {
                            mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }
        }, "ijk-prepare").start();
    }

    /** Listeners are no longer called once released. */
    public void release() {
        mReleased = true;
    }

    /**
     * The text the source sends until it closes, or null when it cannot be read. A source that
     * refuses is tried again until the timeout, as the page starts its player before its server.
     */
    private String readSession() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!mReleased) {
            try {
                return readSessionOnce();
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) {
                    return null;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private String readSessionOnce() throws Exception {
        try (Socket socket = new Socket()) {
            URI uri = new URI(mPath);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            return text.toString(StandardCharsets.UTF_8.name());
        }
    }
}
