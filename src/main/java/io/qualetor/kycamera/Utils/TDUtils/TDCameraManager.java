/*
 * Keeps one shared control connection to a camera device and runs its live video stream, handing
 * device events and frames to registered listeners. getInstance creates the singleton and starts a
 * heartbeat on the main looper; after more than three ticks with no keep-alive reply, it marks the
 * device disconnected and, unless previewing, rebuilds the client through initCamera. When the
 * client reports state 0, onStateChanged subscribes to notifications and requests access. onNotify
 * then sets the connection flags, model type and network mode, and forwards mirror, pause, setting
 * and camera-change events. openTCPStream and openUDPStream restart a local SDP server and open a
 * stream whose RTP ports match it. context must be set before initCamera is called.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.player.IPlayerListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import io.qualetor.kycamera.Utils.socket.TDCameraListener;

import java.util.ArrayList;

public class TDCameraManager implements OnConnectStateListener, SendResponse, OnNotifyListener {
    private static final String TAG = "TDCameraManager";
    private static TDCameraManager instance;
    public Context context;
    static int CTP_TCP_PORT = 3333;
    static String DEFAULT_DEV_IP = System.getProperty("device.ip", "192.168.1.1");
    private DeviceClient deviceClient;
    private SDPServer mSdpServer;
    private RealtimeStream realtimeStream;
    /**
     * Bound to the main looper, so the heartbeat and its reconnect calls run on the main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts heartbeat ticks since the last CTP_KEEP_ALIVE notification; onNotify resets it, and
     * so does each reconnect check.
     */
    private int lostConnectCount = 0;
    private int connectStatus = -1;
    private boolean isCTPConnect = false;
    public boolean isTD500Connect = false;
    public boolean isNST600Connect = false;
    public boolean isNST700Connect = false;
    public boolean isNST800Connect = false;
    public boolean isAN600Connect = false;
    public boolean isSA200Connect = false;
    /**
     * 1 by default; becomes 2 when MACHINE_TYPE reports a type containing "UDP", and goes back to
     * 1 in deviceDisconnect.
     */
    public int mNetMode = 1;
    private boolean isServerRunning = false;
    private String deviceType = "TD500";
    /**
     * Only read in this class: while true, the heartbeat does not rebuild the client even when the
     * link is down.
     */
    public boolean isTDPreviewing = false;

    /**
     * Follows the device's MIRROR notifications ("2" means true); switchMirror does not set it
     * directly.
     */
    public boolean isMirror;

    private ArrayList<TDCameraListener> listeners;

    public static TDCameraManager getInstance() {
        if (null == instance) {
            synchronized (TDCameraManager.class) {
                if (null == instance) {
                    instance = new TDCameraManager();
                    // A zero delay makes the first tick run on the next main-loop pass, and from
                    // then on the heartbeat reposts itself every second.
                    instance.mHandler.postDelayed(instance.heartbeat, 0);
                    instance.listeners = new ArrayList<>();
                    instance.isMirror = false;
                }
            }
        }
        return instance;
    }

    /**
     * Takes the client from ClientManager slot 0 and connects it to DEFAULT_DEV_IP on port 3333.
     * Connection progress comes back through onStateChanged, which starts the access handshake.
     */
    public void initCamera() {
        Log.d(TAG, "初始化摄像头，创建CTP连接");
        deviceClient = ClientManager.getClient(context, 0);
        deviceClient.create(DEFAULT_DEV_IP, CTP_TCP_PORT);
        deviceClient.registerConnectStateListener(this);
    }

    //注册回调
    public static void registerListener(TDCameraListener listener) {
        // Works through the static instance, so getInstance must be called first; adding the same
        // listener twice makes it receive every callback twice.
        instance.listeners.add(listener);
    }

    //注销回调
    public static void unRegisterListener(TDCameraListener listener) {
        instance.listeners.remove(listener);
    }

    //关闭通信连接
    public static void closeConnect() {
        // Connection flags are left as they are; the heartbeat sees the keep-alive replies stop
        // and, unless previewing, reconnects.
        instance.deviceClient.close();
    }

    //开启TCP
    public void openTCPStream() {
        // The old stream is closed and the SDP server restarted before the new stream is
        // configured, so the server's RTP video port 6666 and audio port 1234 match the stream's.
        // The TCP variant uses LiveStreamManager slot 0 and port 2229.
        Log.d(TAG, "开启TCP实时流");
        if (realtimeStream != null) closeStream();
        // closeStream already stops the server, so this check only matters when a server is
        // running with no stream.
        if (isServerRunning) stopSdpServer();
        startSdpServerSample();
        realtimeStream = LiveStreamManager.getInstance(0);
        realtimeStream.create(2229, DEFAULT_DEV_IP);
        realtimeStream.configure(6666, 1234);
        realtimeStream.registerStreamListener(instance.streamListener);
        // Asks the device for a 1280x720 stream at 30 fps; a response code other than 1 means the
        // request was not sent.
        deviceClient.tryToOpenRTStream(1, 1, 1280, 720, 30, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Log.e(TAG, "tryToOpenRTStream:Send failed!!!");
                }
            }
        });
    }

    //开启UDP
    public void openUDPStream() {
        Log.d(TAG, "开启UDP实时流");
        if (realtimeStream != null) closeStream();
        if (isServerRunning) stopSdpServer();
        startSdpServerSample();
        // Same sequence as the TCP variant, but with LiveStreamManager slot 1 and port 2225.
        realtimeStream = LiveStreamManager.getInstance(1);
        realtimeStream.create(2225, DEFAULT_DEV_IP);
        realtimeStream.configure(6666, 1234);
        realtimeStream.registerStreamListener(streamListener);
        deviceClient.tryToOpenRTStream(1, 1, 1280, 720, 30, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Log.e(TAG, "tryToOpenRTStream:Send failed!!!");
                }
            }
        });
    }

    //切换镜像
    public void switchMirror(boolean isMirror, SendResponse response) {
        // Sends a PUT on the MIRROR topic, with "2" for mirrored and "0" for normal; the field
        // isMirror changes only when the device's MIRROR notification arrives.
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("MIRROR");
        cmd.setOperation("PUT");
        if (isMirror) cmd.setParams("mirror", "2");
        else cmd.setParams("mirror", "0");
        deviceClient.tryToPut(cmd, response);
    }

    /**
     * Of the stream's callbacks, only video is used: each frame's byte array is passed to every
     * registered listener in the order they were registered.
     */
    private IPlayerListener streamListener = new IPlayerListener() {
        @Override
        public void onStateChanged(int state) {
            Log.d(TAG, "onStateChanged: ----------->"+state);
        }

        @Override
        public void onError(int code, String message) {

        }

        @Override
        public void onVideo(int subType, int frameType, byte[] data, long timestamp, long seq) {
            if (listeners == null) return;
            for (TDCameraListener listener : listeners) {
                listener.onReceiveImageData(data);
            }
        }

        @Override
        public void onAudio(int subType, int frameType, byte[] data, long timestamp, long seq) {

        }
    };

    //关闭实时流
    public void closeStream() {
        // A stream must already exist. The SDP server is stopped first, then the stream is closed
        // and unhooked, and the LiveStreamManager instance is released.
        Log.d(TAG, "关闭实时流");
        stopSdpServer();
        realtimeStream.close();
        realtimeStream.unregisterStreamListener(instance.streamListener);
        LiveStreamManager.release();
    }

    //获取SDCard的文件列表
    public void getSDCardFiles(int mediaType, SendResponse listener) {
        // The listener receives only the send result code of the request.
        deviceClient.tryToRequestMediaFiles(mediaType, listener);
    }

    //心跳检测与断线重连
    Runnable heartbeat = new Runnable() {

        @Override
        public void run() {
            // Example: with no replies, ticks 1 to 3 pass, and on tick 4 the count reaches 4,
            // which triggers the disconnect and reconnect handling.
            lostConnectCount++;
            if (lostConnectCount > 3) {
                if (isCTPConnect) {
                    Log.d(TAG, "run: CTP连接已断开");
                    deviceDisconnect();
                    if (listeners == null) return;
                    for (TDCameraListener listener : listeners) {
                        listener.onConnectStatusChanged(false);
                    }
                }
                // Right after a disconnect on the same tick, isCTPConnect is already false, so the
                // reconnect starts at once unless a preview is running.
                if (!isCTPConnect && !isTDPreviewing) {
                    if (deviceClient != null) deviceClient.close();
                    initCamera();
                }
                // The reset makes the next check wait another four silent ticks, so reconnect
                // attempts come about every four seconds.
                lostConnectCount = 0;
            }
            // Reposting keeps the one-second loop going; nothing in this class removes the
            // callback.
            mHandler.postDelayed(this, 1000);
            if (deviceClient != null) {
                // The result code is ignored; the device's CTP_KEEP_ALIVE notification is what
                // resets lostConnectCount.
                deviceClient.tryToKeepAlive(new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                    }
                });
            }
        }

    };

    private void deviceDisconnect() {
        // All connection and model flags are cleared, but deviceType and isMirror keep their last
        // values.
        isCTPConnect = false;
        isTD500Connect = false;
        isNST600Connect = false;
        isNST700Connect = false;
        isNST800Connect = false;
        isAN600Connect = false;
        isSA200Connect = false;
        mNetMode = 1;
    }

    //连接状态改变
    @Override
    public void onStateChanged(Integer state) {
        // Only state 0 starts the handshake. The notify listener is registered before access is
        // requested, so the APP_ACCESS reply is delivered.
        if (state == 0) {
            Log.d(TAG, "onStateChanged: 请求和设备连接");
            //请求设备连接
            deviceClient.registerNotifyListener(this);
            deviceClient.tryToAccessDevice("1", this);
        }
    }

    @Override
    public void onResponse(Integer code) {
        // Shared send result for the access request; 1 means the request was sent.
        if (code != 1) {
            Log.d(TAG, "Send failed!!!");
        }
    }

    @Override
    public void onNotify(NotifyInfo notifyInfo) {

        // Notifications are dispatched by topic, and only those with errorType 0 are handled; any
        // other topic or error is ignored.
        if (null == notifyInfo) {
            return;
        }

        if (notifyInfo.getTopic().equals("APP_ACCESS") && notifyInfo.getErrorType() == 0) {
            // A successful access marks the device as TD500 until a MACHINE_TYPE notification
            // names another model.
            isCTPConnect = true;
            isTD500Connect = true;
            if (listeners == null) return;
            for (TDCameraListener cameraListener : listeners) {
                cameraListener.onConnectStatusChanged(true);
            }
        } else if (notifyInfo.getTopic().equals("MIRROR") && notifyInfo.getErrorType() == 0) {
            String mirrorState = (String) notifyInfo.getParams().get("mirror");
            if (mirrorState.equals("2")) {
                isMirror = true;
            } else {
                isMirror = false;
            }
            if (listeners == null) return;
            for (TDCameraListener cameraListener : listeners) {
                cameraListener.onMirrorChanged(isMirror);
            }
            Log.d(TAG, "当前的镜像状态是" + mirrorState);
        } else if (notifyInfo.getTopic().equals("PAUSE") && notifyInfo.getErrorType() == 0) {
            // The "pause" parameter is parsed to an int and passed on unchanged.
            int state = Integer.parseInt((String) notifyInfo.getParams().get("pause"));
            if (listeners == null) return;
            for (TDCameraListener cameraListener : listeners) {
                cameraListener.needPauseStream(state);
            }
            Log.d(TAG, "当前的Pause状态是" + state);
        } else if (notifyInfo.getTopic().equals("SET") && notifyInfo.getErrorType() == 0) {
            int modelState = Integer.parseInt((String) notifyInfo.getParams().get("set"));
            if (listeners == null) return;
            for (TDCameraListener cameraListener : listeners) {
                cameraListener.deviceSettingStateChanged(modelState);
            }

            Log.d(TAG, "当前的Setting状态是" + modelState);
        } else if ((notifyInfo.getTopic().equals("BEHIND_MEDIA_FILES_LIST") || notifyInfo.getTopic().equals("FORWARD_MEDIA_FILES_LIST")) && notifyInfo.getErrorType() == 0) {

            if (null == notifyInfo.getParams()) {
                Log.d(TAG, ": params is null");
                return;
            }
            String type = (String) notifyInfo.getParams().get("type");
            //设备无文件
            if ("0".equals(type)) {
                Log.d(TAG, "Not found any device's files");
                return;
            }
            // The path from the notification is passed to DeviceMediaListTask to fetch the file
            // list; failures are only logged.
            final String path = (String) notifyInfo.getParams().get("path");
            DeviceMediaListTask.getInstance(context)
                    .requestMediaFiles(path, new DeviceMediaListTask.OnResultCallback() {
                        @Override
                        public void onFailure(String msg) {
                            Log.e(TAG, "Fail: " + msg);
                        }

                        @Override
                        public void onSuccess(String json) {
                            if (!TextUtils.isEmpty(json)) {
                            }
                        }
                    });

        } else if (notifyInfo.getTopic().equals("MACHINE_TYPE") && notifyInfo.getErrorType() == 0) {
            String type = (String) notifyInfo.getParams().get("machine_type");
            // Example: "700UDP" sets mNetMode to 2, deviceType to "NTS700" and isNST700Connect to
            // true, and clears isTD500Connect. Of these types, only SA200UDP sets isCTPConnect; an
            // unknown type changes only the network mode.
            if (type.contains("UDP")) mNetMode = 2;
            if (type.equals("600") || type.equals("600UDP")) {
                deviceType = "NTS600";
                isNST600Connect = true;
                isTD500Connect = false;
            } else if (type.equals("700") || type.equals("700UDP")) {
                deviceType = "NTS700";
                isNST700Connect = true;
                isTD500Connect = false;
            } else if (type.equals("800") || type.equals("800UDP")) {
                deviceType = "NTS800";
                isNST800Connect = true;
                isTD500Connect = false;
            } else if (type.equals("500") || type.equals("500UDP")) {
                deviceType = "TD500";
                isTD500Connect = true;
            } else if (type.equals("AN600") || type.equals("AN600UDP")) {
                deviceType = "AN600";
                isAN600Connect = true;
                isTD500Connect = false;
            } else if (type.equals("SA200UDP")) {
                Log.d(TAG, "SA200 连接成功");
                deviceType = "SA200";
                isCTPConnect = true;
                isSA200Connect = true;
                isTD500Connect = false;
            }
        } else if (notifyInfo.getTopic().equals("CTP_KEEP_ALIVE") && notifyInfo.getErrorType() == 0) {
            // Receiving this reply is what stops the heartbeat from declaring the link lost.
            lostConnectCount = 0;
            Log.d(TAG, "onNotify: 收到心跳包回复");
        } else if (notifyInfo.getTopic().equals("CHANGE_UVC_RES") && notifyInfo.getErrorType() == 0) {
            if (listeners == null) return;
            for (TDCameraListener listener : listeners) {
                listener.onCameraChanged();
            }
        }
    }

    //配置Server
    private void startSdpServerSample() {
        // Does nothing if a server already exists. Otherwise it starts one on port 6789 with
        // format 1, 30 fps and an 8000 Hz sample rate, using the same RTP ports that the stream is
        // configured with.
        Log.d(TAG, "onNotify: +++++开启服务");
        if (null == mSdpServer) {
            mSdpServer = new SDPServer(6789, 1);
            mSdpServer.setFrameRate(30);
            mSdpServer.setSampleRate(8000);
            Log.i(TAG, "format 1" + ", frameRate=" + 30 + ", sampleRate=" + 8000);
            mSdpServer.setRtpVideoPort(6666);
            mSdpServer.setRtpAudioPort(1234);
            mSdpServer.start();
            isServerRunning = true;
        }
    }

    private void startSdpServer(NotifyInfo notifyInfo, String fileName) {
        // Builds the server from the notification's params, and each missing or non-numeric value
        // falls back to a default: fps "25" gives 25, while "abc" or an empty value gives 30.
        // Unlike startSdpServerSample, it leaves isServerRunning unchanged.
        if (null == notifyInfo.getParams()) {
            Log.e(TAG, "cachePlaybackVideoParam is null");
            return;
        }
        String format = (String) notifyInfo.getParams().get("format");
        String fps = (String) notifyInfo.getParams().get("fps");
        String rate = (String) notifyInfo.getParams().get("rate");
        String w = (String) notifyInfo.getParams().get("w");
        String h = (String) notifyInfo.getParams().get("h");
        Integer width = 0;
        Integer height = 0;
        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w))
            width = Integer.parseInt(w);
        if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h))
            height = Integer.parseInt(h);
        int sampleRate = TextUtils.isEmpty(rate) || !TextUtils.isDigitsOnly(rate) ? 8000 : Integer.parseInt(rate);
        int frameRate = TextUtils.isEmpty(fps) || !TextUtils.isDigitsOnly(fps) ? 30 : Integer.parseInt(fps);
        int formatInt = TextUtils.isEmpty(format) || !TextUtils.isDigitsOnly(format) ? 1 : Integer.parseInt(format);
        if (null == mSdpServer) {
            mSdpServer = new SDPServer(6789, formatInt);
            mSdpServer.setFrameRate(frameRate);
            mSdpServer.setSampleRate(sampleRate);
            Log.i(TAG, "format " + formatInt + ", frameRate=" + frameRate + ", sampleRate=" + sampleRate);
            mSdpServer.setRtpVideoPort(6666);
            mSdpServer.setRtpAudioPort(1234);
            mSdpServer.start();
        }
    }

    //关闭服务
    private void stopSdpServer() {
        // Safe to call when no server exists; clearing the reference lets the next start create a
        // new one.
        Log.d(TAG, "onNotify: +++++关闭服务");
        if (mSdpServer != null) {
            mSdpServer.stopRunning();
            mSdpServer = null;
            isServerRunning = false;
        }
    }
}
