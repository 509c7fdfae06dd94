/*
 * Stand-in (stubs/) for the XRH Wi-Fi camera device (SA39x / WF200 / WF80D), which is hardware:
 * it answers from its state. It speaks the protocol of UDPManager on device.ip, UDP port 8000:
 * each text command ("verb" asks, "verb value" sets) is answered with the status as "key=value"
 * lines; while the preview is on it sends the JPEG files of its frame folder, looping, 5 a second.
 * Written from this project's callers.
 */
package standin.device;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class XRHCameraDevice {
    public static final int PORT = 8000;
    private static final int PIECE = 60000;

    private final String mModel;
    private final List<String> mResolutions;
    private volatile String mResolution;
    private final int mCameraCount;
    private volatile int mCamera;
    private volatile int mBattery;
    private final int mDegree;
    private volatile int mLight;
    private final File mFrameFolder;
    private DatagramSocket mSocket;
    // The addresses that turned the preview on; frames go to each.
    private final Set<SocketAddress> mPreviewTo = new CopyOnWriteArraySet<>();

    public XRHCameraDevice(String model, List<String> resolutions, String resolution, int cameraCount,
                           int camera, int battery, int degree, int light, File frameFolder) {
        mModel = model;
        mResolutions = resolutions;
        mResolution = resolution;
        mCameraCount = cameraCount;
        mCamera = camera;
        mBattery = battery;
        mDegree = degree;
        mLight = light;
        mFrameFolder = frameFolder;
    }

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(System.getProperty("device.ip", "192.168.1.1"));
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, PORT));
        mSocket = socket;
        new Thread(() -> serve(socket), "XRHCameraDevice").start();
        new Thread(() -> sendFrames(socket), "XRHCameraDevice frames").start();
    }

    /** Goes silent and frees the port at once. */
    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        mPreviewTo.clear();
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public String getResolution() {
        return mResolution;
    }

    public int getCamera() {
        return mCamera;
    }

    public int getLight() {
        return mLight;
    }

    private void serve(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String[] command = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).trim().split(" ", 2);
                String value = command.length > 1 ? command[1] : null;
                if (value != null) {
                    apply(command[0], value, packet.getSocketAddress());
                }
                byte[] status = status(command[0]).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(status, status.length, packet.getSocketAddress()));
            }
        } catch (IOException | RuntimeException e) {
            // Closed by stop().
        }
    }

    private void apply(String verb, String value, SocketAddress from) {
        switch (verb) {
            case "preview":
                if (value.equals("1")) {
                    mPreviewTo.add(from);
                } else {
                    mPreviewTo.remove(from);
                }
                break;
            case "resolution":
                if (mResolutions.contains(value)) {
                    mResolution = value;
                }
                break;
            case "camera":
                int camera = Integer.parseInt(value);
                if (camera >= 0 && camera < mCameraCount) {
                    mCamera = camera;
                }
                break;
            case "light":
                mLight = Integer.parseInt(value);
                break;
        }
    }

    private String status(String reply) {
        return "reply=" + reply + "\nmodel=" + mModel + "\nbattery=" + mBattery
                + "\nresolution=" + mResolution + "\nresolutions=" + String.join(",", mResolutions)
                + "\ncamera=" + mCamera + "\ncameras=" + mCameraCount + "\nlight=" + mLight;
    }

    /** Sends the folder's JPEG files in name order, looping, each in pieces of up to 60000 bytes. */
    private void sendFrames(DatagramSocket socket) {
        int frameId = 0;
        try {
            while (!socket.isClosed()) {
                File[] files = mFrameFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
                if (!mPreviewTo.isEmpty() && files != null && files.length > 0) {
                    Arrays.sort(files);
                    byte[] jpeg = Files.readAllBytes(files[frameId % files.length].toPath());
                    int count = (jpeg.length + PIECE - 1) / PIECE;
                    for (int i = 0; i < count; i++) {
                        int length = Math.min(PIECE, jpeg.length - i * PIECE);
                        byte[] data = new byte[6 + length];
                        data[0] = 'J';
                        data[1] = (byte) frameId;
                        data[2] = (byte) i;
                        data[3] = (byte) count;
                        data[4] = (byte) (mDegree >> 8);
                        data[5] = (byte) mDegree;
                        System.arraycopy(jpeg, i * PIECE, data, 6, length);
                        for (SocketAddress to : mPreviewTo) {
                            socket.send(new DatagramPacket(data, data.length, to));
                        }
                    }
                    frameId++;
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // Closed by stop().
        }
    }
}
