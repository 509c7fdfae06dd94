/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

import static standin.Background.closeQuietly;
import static standin.Background.startDaemon;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live stream from the device. Type 0 reads frames over TCP, each a 4-byte length and the JPEG
 * bytes; type 1 first sends the device one datagram, then reads one JPEG frame a datagram. Each
 * frame goes to the listeners' onVideo on the main thread.
 */
public class RealtimeStream {
    private final int mType;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<IPlayerListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile Closeable mSocket;
    private int mVideoPort;
    private int mAudioPort;

    public RealtimeStream(int type) {
        mType = type;
    }

    /** Starts receiving in the background; false when the socket cannot be made. */
    public boolean create(int port, String ip) {
        close();
        try {
            if (mType == 0) {
                final Socket socket = new Socket();
                mSocket = socket;
                startDaemon(() -> readTcp(socket, ip, port), "RealtimeStream");
            } else {
                final DatagramSocket socket = new DatagramSocket();
                mSocket = socket;
                startDaemon(() -> readUdp(socket, ip, port), "RealtimeStream");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void readTcp(Socket socket, String ip, int port) {
        try {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                deliver(socket, frame);
            }
        } catch (IOException ignored) {
        }
    }

    private void readUdp(DatagramSocket socket, String ip, int port) {
        try {
            byte[] hello = {1};
            socket.send(new DatagramPacket(hello, hello.length, new InetSocketAddress(ip, port)));
            byte[] buffer = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] frame = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, frame, 0, frame.length);
                deliver(socket, frame);
            }
        } catch (IOException ignored) {
        }
    }

    private void deliver(Closeable socket, byte[] frame) {
        final long timestamp = System.currentTimeMillis();
        mMainHandler.post(() -> {
            // Frames still queued when the stream closed are dropped.
            if (mSocket != socket) return;
            for (IPlayerListener listener : mListeners) {
                listener.onVideo(0, 0, frame, timestamp, 0);
            }
        });
    }

    public void configure(int videoPort, int audioPort) {
        mVideoPort = videoPort;
        mAudioPort = audioPort;
    }

    public void registerStreamListener(IPlayerListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterStreamListener(IPlayerListener listener) {
        mListeners.remove(listener);
    }

    public void close() {
        Closeable socket = mSocket;
        mSocket = null;
        if (socket != null) closeQuietly(socket);
    }
}
