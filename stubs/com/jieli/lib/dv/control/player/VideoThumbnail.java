/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

import static standin.Background.closeQuietly;
import static standin.Background.startDaemon;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.model.PictureInfo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Receives the video covers the device sends over TCP, each as its video's path (UTF), time in ms
 * (long), length (int) and JPEG bytes, until the device closes the connection. Listeners are
 * called on the main thread.
 */
public class VideoThumbnail {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Socket mSocket;
    private volatile OnFrameListener mFrameListener;
    private volatile OnCompletedListener mCompletedListener;

    /** Connects (waiting up to a few seconds) and reads in the background; false when it cannot connect. */
    public boolean create(int port, String ip) {
        final Socket socket = new Socket();
        Thread connect = startDaemon(() -> {
            try {
                socket.connect(new InetSocketAddress(ip, port), 3000);
            } catch (IOException ignored) {
            }
        }, "VideoThumbnail-connect");
        try {
            connect.join(4000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!socket.isConnected()) {
            closeQuietly(socket);
            return false;
        }
        mSocket = socket;
        startDaemon(() -> read(socket), "VideoThumbnail");
        return true;
    }

    private void read(Socket socket) {
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            while (true) {
                String path;
                try {
                    path = input.readUTF();
                } catch (EOFException end) {
                    break;
                }
                long time = input.readLong();
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                final PictureInfo info = new PictureInfo(path, time);
                mMainHandler.post(() -> {
                    if (mFrameListener != null) mFrameListener.onFrame(frame, info);
                });
            }
        } catch (IOException e) {
            // A close() from this side ends the list without a completion.
            if (socket.isClosed()) return;
        }
        mMainHandler.post(() -> {
            if (mCompletedListener != null) mCompletedListener.onCompleted();
        });
    }

    public void setOnFrameListener(OnFrameListener listener) {
        mFrameListener = listener;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        mCompletedListener = listener;
    }

    public void close() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) closeQuietly(socket);
    }
}
