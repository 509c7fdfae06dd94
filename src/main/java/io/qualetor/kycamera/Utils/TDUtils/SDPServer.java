/*
 * Setters fill in the ports and rates first; start binds a loopback port, and a daemon thread
 * builds the SDP text once and sends it to each player that connects. stopRunning closes the
 * socket, which ends that thread.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves the session description (SDP) of the device's RTP video and audio streams on a local TCP
 * port: each player that connects gets the text, then the connection closes.
 */
public class SDPServer {
    private static final String TAG = "SDPServer";
    private final int mPort;
    private final int mFormat;
    private int mFrameRate = 30;
    private int mSampleRate = 8000;
    private int mRtpVideoPort;
    private int mRtpAudioPort;
    private ServerSocket mServerSocket;

    public SDPServer(int port, int format) {
        mPort = port;
        mFormat = format;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setRtpVideoPort(int port) {
        mRtpVideoPort = port;
    }

    public void setRtpAudioPort(int port) {
        mRtpAudioPort = port;
    }

    /** Binds the port now and answers players on a background thread. */
    public void start() {
        try {
            ServerSocket serverSocket = new ServerSocket();
            // Lets start bind the port again soon after an earlier server on it was closed.
            serverSocket.setReuseAddress(true);
            // Loopback only, so just apps on this phone can connect.
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
            mServerSocket = serverSocket;
            Thread thread = new Thread(() -> serve(serverSocket), TAG);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            // On a bind failure no thread starts and mServerSocket keeps its old value.
            Log.e(TAG, "start: " + e.getMessage());
        }
    }

    private void serve(ServerSocket serverSocket) {
        // Built once when the thread starts, so setters called after start may not show in the
        // served text.
        byte[] sdp = describe().getBytes(StandardCharsets.US_ASCII);
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                OutputStream output = socket.getOutputStream();
                output.write(sdp);
                output.flush();
            } catch (IOException e) {
                // The close in stopRunning makes accept throw and the loop ends; any other I/O
                // error only drops that one player.
                if (serverSocket.isClosed()) return;
            }
        }
    }

    /** Format 1 is H.264 video; any other format is JPEG video. Audio is 16-bit PCM, one channel. */
    private String describe() {
        // H.264 uses the dynamic payload type 96 and so needs an rtpmap line; 26 is the static
        // JPEG payload type, which needs none.
        String video = mFormat == 1
                ? "m=video " + mRtpVideoPort + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                : "m=video " + mRtpVideoPort + " RTP/AVP 26\r\n";
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=Live\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + video
                + "a=framerate:" + mFrameRate + "\r\n"
                + "m=audio " + mRtpAudioPort + " RTP/AVP 97\r\n"
                + "a=rtpmap:97 L16/" + mSampleRate + "/1\r\n";
    }

    public void stopRunning() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {
            }
            // Nulled so a second stopRunning does nothing.
            mServerSocket = null;
        }
    }
}
