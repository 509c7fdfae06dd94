/*
 * Every public request only queues a text command in mOutbox. A single daemon link thread (run)
 * sends the queue and the hellos, notices silence and receives one datagram at a time, handing
 * frame pieces to onFramePiece and status text to onStatus. Those parse on the link thread and
 * post results to the main thread through notifyListeners or answerCallBacks. List requests park
 * their callback until the matching reply arrives.
 */
package io.qualetor.kycamera.Utils.socket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The link with an SA39x / WF200 / WF80D camera over UDP, at the device.ip system property, port
 * 8000. One datagram each way:
 * - to the camera, a text command: "verb" asks, "verb value" sets. Verbs: hello, preview (1/0),
 *   resolution, resolutions, camera, cameras, light.
 * - from the camera, its status as "key=value" lines (reply, model, battery, resolution,
 *   resolutions, camera, cameras, light) answering each command; or, while the preview is on, a
 *   frame piece: 'J', frame id, piece index, piece count, degree (2 bytes), then JPEG bytes.
 * A hello goes out every second; a camera silent for 3 s counts as gone.
 * Callbacks run on the main thread.
 */
public class UDPManager {
    private static final int PORT = 8000;
    private static final int SILENCE_MS = 3000;
    private static UDPManager instance;

    /**
     * Set on each model change, SA39S giving is9SConnect and any other model is9WConnect; both are
     * cleared when the camera goes silent.
     */
    public volatile boolean is9WConnect;
    public volatile boolean is9SConnect;

    /**
     * Copy-on-write because getInstance may add from any thread while the main thread iterates the
     * list.
     */
    private final List<CameraListener> mListeners = new CopyOnWriteArrayList<>();
    // Touched on the main thread only.
    private final List<ResolutionCallBack> mResolutionCallBacks = new ArrayList<>();
    private final List<CameraListCallBack> mCameraListCallBacks = new ArrayList<>();
    /**
     * Any thread may queue commands; only the link thread takes them and sends, so the socket is
     * used from one thread.
     */
    private final ConcurrentLinkedQueue<String> mOutbox = new ConcurrentLinkedQueue<>();
    /**
     * Remembered so a camera that appears or comes back is sent preview 1 again.
     */
    private volatile boolean mPreview;
    private DatagramSocket mSocket;

    // Owned by the link thread.
    private String mModel;
    private long mLastHeard;
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private int mFrameId;
    /**
     * -1 means no frame is being joined; pieces are ignored until one with index 0 arrives.
     */
    private int mNextPiece = -1;

    public static synchronized UDPManager getInstance(Context context) {
        if (instance == null) {
            instance = new UDPManager();
        }
        if (context instanceof CameraListener && !instance.mListeners.contains(context)) {
            instance.mListeners.add((CameraListener) context);
        }
        return instance;
    }

    private UDPManager() {
        try {
            mSocket = new DatagramSocket();
            // The timeout makes receive give up every 100 ms, so the loop keeps sending hellos and
            // commands and checking silence while the camera is quiet.
            mSocket.setSoTimeout(100);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Thread thread = new Thread(this::run, "UDPManager");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the link and forgets the manager, so the next getInstance starts a new one (tests). */
    static synchronized void release() {
        // Closing makes the pending receive or send throw, which ends the loop in run.
        if (instance != null && instance.mSocket != null) {
            instance.mSocket.close();
        }
        instance = null;
    }

    public void removeListener(CameraListener listener) {
        mListeners.remove(listener);
    }

    public void startPreview() {
        mPreview = true;
        mOutbox.add("preview 1");
    }

    public void stopPreview() {
        mPreview = false;
        mOutbox.add("preview 0");
    }

    public void getCurrentResolution() {
        mOutbox.add("resolution");
    }

    /**
     * Every callback waiting when the next resolutions reply is handled gets that same list.
     */
    public void getResolutionList(ResolutionCallBack callBack) {
        mResolutionCallBacks.add(callBack);
        mOutbox.add("resolutions");
    }

    public void getDeviceCameraList(CameraListCallBack callBack) {
        mCameraListCallBacks.add(callBack);
        mOutbox.add("cameras");
    }

    public void getCurrentCamera() {
        mOutbox.add("camera");
    }

    public void setResolution(String resolution) {
        mOutbox.add("resolution " + resolution);
    }

    public void changeCameraWithId(int cameraId) {
        mOutbox.add("camera " + cameraId);
    }

    public void setLightIntensity(int value) {
        mOutbox.add("light " + value);
    }

    private void run() {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        long lastHello = 0;
        try {
            InetAddress device = InetAddress.getByName(System.getProperty("device.ip", "192.168.1.1"));
            while (!mSocket.isClosed()) {
                long now = System.currentTimeMillis();
                if (now - lastHello >= 1000) {
                    mOutbox.add("hello");
                    lastHello = now;
                }
                for (String command; (command = mOutbox.poll()) != null; ) {
                    byte[] data = command.getBytes(StandardCharsets.UTF_8);
                    mSocket.send(new DatagramPacket(data, data.length, device, PORT));
                }
                // A non-null mModel means a camera is connected; e.g. last heard at 10000 ms, at
                // 13001 ms the gap of 3001 exceeds 3000 and it counts as gone.
                if (mModel != null && now - mLastHeard > SILENCE_MS) {
                    // Copied because the callback runs later on the main thread, after mModel is
                    // cleared.
                    String model = mModel;
                    mModel = null;
                    is9WConnect = false;
                    is9SConnect = false;
                    notifyListeners(l -> l.connectStateChanged(false, model));
                }
                try {
                    // receive shrinks the packet length to the last datagram, so it is reset to
                    // the full buffer before each call.
                    packet.setLength(buf.length);
                    mSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                mLastHeard = System.currentTimeMillis();
                if (buf[0] == 'J') {
                    onFramePiece(buf, packet.getLength());
                } else {
                    onStatus(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The socket was closed (release) or the network is gone: the link ends.
        }
    }

    private void onStatus(String text) {
        Map<String, String> status = new HashMap<>();
        for (String line : text.split("\n")) {
            int i = line.indexOf('=');
            // i > 0 skips lines without '=' or with an empty key; the value keeps any later '='.
            if (i > 0) {
                status.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        String model = status.get("model");
        if (model == null) {
            // A status without a model is ignored entirely, battery and reply included.
            return;
        }
        // Only a new or changed model notifies a connect; repeated status from the same camera
        // does not.
        if (!model.equals(mModel)) {
            mModel = model;
            is9SConnect = model.equals("SA39S");
            is9WConnect = !is9SConnect;
            notifyListeners(l -> l.connectStateChanged(true, model));
            if (mPreview) {
                mOutbox.add("preview 1");
            }
        }
        int battery = Integer.parseInt(status.get("battery"));
        notifyListeners(l -> l.receiveBatteryData(battery));
        // String.valueOf turns a missing reply into "null", which matches no case, so such a
        // status only reports the battery.
        switch (String.valueOf(status.get("reply"))) {
            case "resolution":
                notifyListeners(l -> l.resolutionChanged(status.get("resolution")));
                break;
            case "camera":
                int camera = Integer.parseInt(status.get("camera"));
                notifyListeners(l -> l.cameraChanged(camera));
                break;
            case "resolutions":
                List<String> resolutions = Arrays.asList(status.get("resolutions").split(","));
                answerCallBacks(mResolutionCallBacks, c -> c.resolutionList(resolutions));
                break;
            case "cameras":
                int cameraNum = Integer.parseInt(status.get("cameras"));
                answerCallBacks(mCameraListCallBacks, c -> c.cameraList(cameraNum));
                break;
        }
    }

    /** Joins the pieces of one frame in order; a frame with a piece missing is dropped. */
    private void onFramePiece(byte[] data, int length) {
        int id = data[1] & 0xff;
        int index = data[2] & 0xff;
        int count = data[3] & 0xff;
        // Signed big-endian 16 bits: bytes 0x00 0x5A give 90, and 0xFF 0xA6 give -90.
        int degree = (short) ((data[4] << 8) | (data[5] & 0xff));
        // Index 0 starts a new frame and drops any partial one.
        if (index == 0) {
            mFrame.reset();
            mFrameId = id;
            mNextPiece = 0;
        }
        // A piece from another frame or out of order sets -1, so the rest of this frame is
        // ignored.
        if (id != mFrameId || index != mNextPiece) {
            mNextPiece = -1;
            return;
        }
        mFrame.write(data, 6, length - 6);
        mNextPiece++;
        // E.g. with count 3, pieces 0, 1 and 2 bring mNextPiece to 3 and the JPEG is decoded here
        // on the link thread; bytes that don't decode are dropped.
        if (mNextPiece == count) {
            byte[] jpeg = mFrame.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap != null) {
                notifyListeners(l -> l.receiveImageData(bitmap, degree));
            }
        }
    }

    private void notifyListeners(Consumer<CameraListener> call) {
        post(() -> {
            // The list is read when the post runs, so a listener removed before then is skipped.
            for (CameraListener listener : mListeners) {
                call.accept(listener);
            }
        });
    }

    /** Answers each callback waiting in callBacks once, on the main thread. */
    private <T> void answerCallBacks(List<T> callBacks, Consumer<T> call) {
        post(() -> {
            // Copied then cleared first, so a callback added while answering waits for the next
            // reply.
            List<T> waiting = new ArrayList<>(callBacks);
            callBacks.clear();
            for (T callBack : waiting) {
                call.accept(callBack);
            }
        });
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface ResolutionCallBack {
        void resolutionList(List<String> resolutionList);
    }

    public interface CameraListCallBack {
        void cameraList(int cameraNum);
    }
}
