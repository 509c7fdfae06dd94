/*
 * Stand-in (stubs/) for the TD500 / NTS / SA200 camera device that the app reaches through the
 * device SDK; it speaks the SDK stand-in's wire format and answers from its own state.
 */
package standin.device;

import static standin.Background.closeQuietly;
import static standin.Background.startDaemon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A TD/SA200 camera on the address in the system property device.ip: commands on TCP 3333 (one
 * JSON object a line), its live JPEG frames on TCP 2229 (4-byte length + bytes) or UDP 2225 (one
 * datagram a frame, to whoever sent it a datagram), video covers on TCP 2226 and its SD card over
 * HTTP on 8080. Its SD card is a folder; the files' paths under it are their paths on the device.
 */
public class TDCameraDevice {
    private static final String FILE_LIST_PATH = "file_list.json";
    private static final int FRAME_INTERVAL_MS = 200;

    private final String mModel;
    private final File mSdCard;
    private final List<byte[]> mFrames = new ArrayList<>();
    private final InetAddress mAddress;
    private final List<AutoCloseable> mServers = new CopyOnWriteArrayList<>();
    private final List<Socket> mCommandClients = new CopyOnWriteArrayList<>();
    private final List<Socket> mStreamClients = new CopyOnWriteArrayList<>();
    private final List<Cover> mCovers = new ArrayList<>();
    private volatile DatagramSocket mUdpSocket;
    private volatile SocketAddress mUdpClient;
    private volatile Thread mStreamThread;
    private volatile boolean mStreaming;
    private volatile String mMirror = "0";
    private volatile String mSetting = "0";
    private volatile String mPause = "0";

    /**
     * @param model     what MACHINE_TYPE names it: "SA200UDP", "500", "600", ...
     * @param sdCard    the folder that is its SD card
     * @param frameDir  a folder of JPEG frames (sorted by name) that its live stream loops over
     */
    public TDCameraDevice(String model, File sdCard, File frameDir) throws IOException {
        mModel = model;
        mSdCard = sdCard;
        mAddress = InetAddress.getByName(System.getProperty("device.ip", "192.168.1.1"));
        File[] frames = frameDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".jpg"));
        if (frames != null) {
            Arrays.sort(frames);
            for (File frame : frames) mFrames.add(Files.readAllBytes(frame.toPath()));
        }
    }

    public synchronized void start() throws IOException {
        serve(3333, this::command);
        serve(2229, mStreamClients::add);
        serve(2226, this::sendCovers);
        serve(8080, this::http);
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(mAddress, 2225));
        mUdpSocket = udp;
        mServers.add(udp);
        startDaemon(() -> {
            byte[] buffer = new byte[16];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    // The latest sender gets the UDP stream.
                    mUdpClient = packet.getSocketAddress();
                }
            } catch (IOException ignored) {
            }
        }, "TDCameraDevice-udp");
        // Set before it runs: the loop goes on while it is the current stream thread.
        mStreamThread = new Thread(this::stream, "TDCameraDevice-stream");
        mStreamThread.setDaemon(true);
        mStreamThread.start();
    }

    /** Goes away at once: every port is closed and every link dropped. */
    public synchronized void stop() {
        mStreamThread = null;
        mStreaming = false;
        mUdpClient = null;
        for (AutoCloseable server : mServers) closeQuietly(server);
        for (Socket socket : mCommandClients) closeQuietly(socket);
        for (Socket socket : mStreamClients) closeQuietly(socket);
        mServers.clear();
        mCommandClients.clear();
        mStreamClients.clear();
    }

    /** Its setting button: tells the app the setting state (SET, param "set"). */
    public void pressSetting(String state) {
        mSetting = state;
        notifyAll("SET", params("set", mSetting));
    }

    /** Its pause button: tells the app the pause state (PAUSE, param "pause"). */
    public void pressPause(String state) {
        mPause = state;
        notifyAll("PAUSE", params("pause", mPause));
    }

    /** Its camera switch: tells the app the stream changed (CHANGE_UVC_RES). */
    public void switchCamera() {
        notifyAll("CHANGE_UVC_RES", new JSONObject());
    }

    private void serve(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(mAddress, port));
        mServers.add(server);
        startDaemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    startDaemon(() -> handler.accept(socket), "TDCameraDevice-" + port);
                }
            } catch (IOException ignored) {
            }
        }, "TDCameraDevice-" + port);
    }

    private void command(Socket socket) {
        mCommandClients.add(socket);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject command = new JSONObject(line);
                JSONObject params = command.optJSONObject("params");
                handle(socket, command.optString("topic"), params == null ? new JSONObject() : params);
            }
        } catch (IOException | JSONException ignored) {
        }
        mCommandClients.remove(socket);
        closeQuietly(socket);
    }

    private void handle(Socket client, String topic, JSONObject params) throws JSONException {
        switch (topic) {
            case "APP_ACCESS":
                send(client, topic, 0, new JSONObject());
                send(client, "MACHINE_TYPE", 0, params("machine_type", mModel));
                break;
            case "CTP_KEEP_ALIVE":
                send(client, topic, 0, new JSONObject());
                break;
            case "MIRROR":
                mMirror = params.optString("mirror", mMirror);
                notifyAll(topic, params("mirror", mMirror));
                break;
            case "FORWARD_MEDIA_FILES_LIST":
            case "BEHIND_MEDIA_FILES_LIST":
                JSONObject list = params("path", FILE_LIST_PATH);
                list.put("type", mediaFiles().isEmpty() ? "0" : "1");
                send(client, topic, 0, list);
                break;
            case "FILES_DELETE":
                JSONArray deletes = params.getJSONArray("path");
                for (int i = 0; i < deletes.length(); i++) {
                    String path = deletes.getString(i);
                    boolean deleted = new File(mSdCard, path).delete();
                    send(client, topic, deleted ? 0 : 1, params("path", path));
                }
                break;
            case "MULTI_COVER_FIGURE":
                JSONArray videos = params.getJSONArray("path");
                List<Cover> covers = new ArrayList<>();
                for (int i = 0; i < videos.length(); i++) {
                    Cover cover = makeCover(videos.getString(i));
                    if (cover != null) covers.add(cover);
                }
                synchronized (mCovers) {
                    mCovers.clear();
                    mCovers.addAll(covers);
                }
                // The covers are ready: the app now fetches them on 2226.
                send(client, topic, 0, params("status", "0"));
                break;
            case "OPEN_RT_STREAM":
                mStreaming = true;
                break;
            default:
                break;
        }
    }

    private static JSONObject params(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
        return object;
    }

    private void notifyAll(String topic, JSONObject params) {
        for (Socket client : mCommandClients) send(client, topic, 0, params);
    }

    private void send(Socket client, String topic, int errorType, JSONObject params) {
        try {
            JSONObject message = new JSONObject().put("topic", topic).put("errorType", errorType).put("params", params);
            OutputStream output = client.getOutputStream();
            synchronized (client) {
                output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (IOException | JSONException ignored) {
        }
    }

    /** Sends the frames in a loop to the stream clients once the app opened the stream. */
    private void stream() {
        int next = 0;
        while (Thread.currentThread() == mStreamThread) {
            if (mStreaming && !mFrames.isEmpty()) {
                byte[] frame = mFrames.get(next++ % mFrames.size());
                byte[] packet = ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array();
                for (Socket socket : mStreamClients) {
                    try {
                        socket.getOutputStream().write(packet);
                    } catch (IOException e) {
                        mStreamClients.remove(socket);
                        closeQuietly(socket);
                    }
                }
                SocketAddress udpClient = mUdpClient;
                if (udpClient != null) {
                    try {
                        mUdpSocket.send(new DatagramPacket(frame, frame.length, udpClient));
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The photos and videos on the SD card, as their paths under it. */
    private List<String> mediaFiles() {
        try (Stream<Path> files = Files.walk(mSdCard.toPath())) {
            return files.filter(Files::isRegularFile)
                    .map(path -> mSdCard.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                    .filter(path -> path.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|avi|mov|mp4)"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static long fileTime(File file) {
        return file.lastModified() / 1000 * 1000;
    }

    private String fileList() throws JSONException {
        JSONArray list = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        for (String path : mediaFiles()) {
            long time = fileTime(new File(mSdCard, path));
            list.put(new JSONObject().put("f", path).put("t", format.format(new Date(time))));
        }
        return new JSONObject().put("file_list", list).toString();
    }

    /** The video's first frame as a JPEG, through ffmpeg; null when it has none. */
    private Cover makeCover(String path) {
        File video = new File(mSdCard, path);
        File jpeg = null;
        try {
            jpeg = File.createTempFile("cover", ".jpg");
            Process process = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", video.getPath(),
                    "-frames:v", "1", "-f", "image2", jpeg.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            if (process.waitFor() != 0 || jpeg.length() == 0) return null;
            return new Cover(path, fileTime(video), Files.readAllBytes(jpeg.toPath()));
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            if (jpeg != null) jpeg.delete();
        }
    }

    /** Sends the covers made for the last request: path, time, length, JPEG; then closes. */
    private void sendCovers(Socket socket) {
        List<Cover> covers;
        synchronized (mCovers) {
            covers = new ArrayList<>(mCovers);
            mCovers.clear();
        }
        try (DataOutputStream output = new DataOutputStream(socket.getOutputStream())) {
            for (Cover cover : covers) {
                output.writeUTF(cover.path);
                output.writeLong(cover.time);
                output.writeInt(cover.jpeg.length);
                output.write(cover.jpeg);
            }
        } catch (IOException ignored) {
        }
        closeQuietly(socket);
    }

    /** GET of the file list or of a file on the SD card, with Content-Length; one request a connection. */
    private void http(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = reader.readLine().split(" ");
            String header;
            do {
                header = reader.readLine();
            } while (header != null && !header.isEmpty());
            String path = URI.create(request[1]).getPath().substring(1);
            OutputStream output = socket.getOutputStream();
            File file = new File(mSdCard, path);
            if (path.equals(FILE_LIST_PATH)) {
                byte[] body = fileList().getBytes(StandardCharsets.UTF_8);
                output.write(head("200 OK", body.length, "application/json"));
                output.write(body);
            } else if (file.isFile()) {
                output.write(head("200 OK", file.length(), "application/octet-stream"));
                Files.copy(file.toPath(), output);
            } else {
                output.write(head("404 Not Found", 0, "text/plain"));
            }
            output.flush();
        } catch (IOException | JSONException | RuntimeException ignored) {
        }
        closeQuietly(socket);
    }

    private static byte[] head(String status, long length, String type) {
        return ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static final class Cover {
        final String path;
        final long time;
        final byte[] jpeg;

        Cover(String path, long time, byte[] jpeg) {
            this.path = path;
            this.time = time;
            this.jpeg = jpeg;
        }
    }
}
