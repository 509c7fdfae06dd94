/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control;

import static standin.Background.closeQuietly;
import static standin.Background.startDaemon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The command link to the device: one JSON object a line over TCP, both ways. Commands are
 * {"topic", "op", "params"}; device messages are {"topic", "errorType", "params"}. All callbacks
 * run on the main thread.
 */
public class DeviceClient {
    /** Connect states: 0 connected, 1 could not connect, 2 the link dropped. */
    private static final int STATE_CONNECTED = 0;
    private static final int STATE_CONNECT_FAILED = 1;
    private static final int STATE_DISCONNECTED = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnConnectStateListener> mConnectListeners = new CopyOnWriteArrayList<>();
    private final List<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DeviceClient-send");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String mAddress;
    private volatile Socket mSocket;
    private volatile OutputStream mOutput;

    public DeviceClient(Context context, int type) {
    }

    public void create(String ip, int port) {
        close();
        mAddress = ip;
        final Socket socket = new Socket();
        mSocket = socket;
        startDaemon(() -> run(socket, ip, port), "DeviceClient");
    }

    private void run(Socket socket, String ip, int port) {
        try {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            synchronized (this) {
                // A close() or a newer create() has let this socket go.
                if (mSocket != socket) throw new IOException("closed");
                mOutput = socket.getOutputStream();
            }
        } catch (IOException e) {
            // A close() during the connect reports nothing.
            if (!socket.isClosed()) postState(STATE_CONNECT_FAILED);
            closeQuietly(socket);
            return;
        }
        postState(STATE_CONNECTED);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                final NotifyInfo info = parse(line);
                if (info != null) {
                    mMainHandler.post(() -> {
                        for (OnNotifyListener listener : mNotifyListeners) listener.onNotify(info);
                    });
                }
            }
        } catch (IOException ignored) {
        }
        if (!socket.isClosed()) {
            closeQuietly(socket);
            postState(STATE_DISCONNECTED);
        }
    }

    private static NotifyInfo parse(String line) {
        try {
            JSONObject object = new JSONObject(line);
            NotifyInfo info = new NotifyInfo();
            info.setTopic(object.optString("topic"));
            info.setErrorType(object.optInt("errorType"));
            Map<String, String> params = new HashMap<>();
            JSONObject json = object.optJSONObject("params");
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            }
            info.setParams(params);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    private void postState(int state) {
        mMainHandler.post(() -> {
            for (OnConnectStateListener listener : mConnectListeners) listener.onStateChanged(state);
        });
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (!mConnectListeners.contains(listener)) mConnectListeners.add(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (!mNotifyListeners.contains(listener)) mNotifyListeners.add(listener);
    }

    public void tryToAccessDevice(String version, SendResponse response) {
        send("APP_ACCESS", "PUT", params("ver", version), response);
    }

    public void tryToKeepAlive(SendResponse response) {
        send("CTP_KEEP_ALIVE", "PUT", new JSONObject(), response);
    }

    public void tryToOpenRTStream(int camera, int format, int width, int height, int fps, SendResponse response) {
        JSONObject params = params("camera", String.valueOf(camera));
        put(params, "format", String.valueOf(format));
        put(params, "w", String.valueOf(width));
        put(params, "h", String.valueOf(height));
        put(params, "fps", String.valueOf(fps));
        send("OPEN_RT_STREAM", "PUT", params, response);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getTopic(), cmd.getOperation(), new JSONObject(cmd.getParams()), response);
    }

    /** Type 0 asks for the front camera's list, 1 for the rear camera's. */
    public void tryToRequestMediaFiles(int type, SendResponse response) {
        send(type == 0 ? "FORWARD_MEDIA_FILES_LIST" : "BEHIND_MEDIA_FILES_LIST", "GET", new JSONObject(), response);
    }

    public void tryToDeleteFile(List files, SendResponse response) {
        send("FILES_DELETE", "PUT", params("path", new JSONArray(files)), response);
    }

    public void tryToRequestVideoCover(List files, SendResponse response) {
        send("MULTI_COVER_FIGURE", "PUT", params("path", new JSONArray(files)), response);
    }

    private static JSONObject params(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /** Sends one command line on the sender thread; the response gets 1 once it went out, else -1. */
    private void send(String topic, String op, JSONObject params, SendResponse response) {
        JSONObject command = params("topic", topic);
        put(command, "op", op);
        put(command, "params", params);
        final byte[] line = (command + "\n").getBytes(StandardCharsets.UTF_8);
        mSender.execute(() -> {
            int code = -1;
            OutputStream output = mOutput;
            if (output != null) {
                try {
                    output.write(line);
                    output.flush();
                    code = 1;
                } catch (IOException ignored) {
                }
            }
            final int result = code;
            if (response != null) mMainHandler.post(() -> response.onResponse(result));
        });
    }

    public String getAddress() {
        return mAddress;
    }

    /** Closes the link; the listeners stay for a later create(). */
    public synchronized void close() {
        mOutput = null;
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) closeQuietly(socket);
    }

    public void release() {
        close();
        mConnectListeners.clear();
        mNotifyListeners.clear();
    }
}
