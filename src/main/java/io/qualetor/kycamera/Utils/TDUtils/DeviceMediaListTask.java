/*
 * Fetches a text result from the device over HTTP, using a background thread, and hands it to a
 * callback. getInstance creates and starts the single worker thread. requestMediaFiles posts a
 * message that carries the path and the callback, and handleMessage runs on that thread and calls
 * tryToDownload. tryToDownload builds the URL from the shared DeviceClient's address on port 8080,
 * then lets HttpManager run the request asynchronously. quit drops pending messages and clears the
 * singleton, so the next getInstance starts a fresh thread.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DeviceMediaListTask extends HandlerThread implements Handler.Callback {
    private static int MSG_REQUEST_DEVICE_MEDIA_LIST = 1;
    private static final String FILE_PATH = "file_path";
    private static final int DEFAULT_HTTP_PORT = 8080; // 默认HTTP端口

    private String tag = this.getClass().getSimpleName();
    private Handler mWorkerHandler;
    private static DeviceMediaListTask instance;
    private static final String DEV_WORKSPACE_REAR = "/DCIM/2";
    private Context mContext;

    /**
     * start must come before getLooper, because getLooper waits until the started thread has
     * prepared its looper.
     */
    private DeviceMediaListTask() {
        super("DeviceMediaListTask");
        start();
        mWorkerHandler = new Handler(getLooper(), this);
    }

    public static DeviceMediaListTask getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceMediaListTask.class) {
                if (instance == null) {
                    instance = new DeviceMediaListTask();
                    // The context is stored only when the instance is created. Later calls with a
                    // different context keep the first one.
                    instance.mContext = context;
                }
            }
        }
        return instance;
    }

    @Override
    public boolean quit() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacksAndMessages(null);
        }
        // After quit, requestMediaFiles on this old object only logs and returns.
        mWorkerHandler = null;
        instance = null;
        return super.quit();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // Messages with any other what are ignored.
        if (msg.what == MSG_REQUEST_DEVICE_MEDIA_LIST) {
            if (null == bundle) {
                Log.e(tag, "Bundle data is null");
                return false;
            }
            String filePath = bundle.getString(FILE_PATH, "");
            // msg.obj is cast to OnResultCallback, so callers must put only such a callback, or
            // null, there.
            tryToDownload(filePath, (OnResultCallback) msg.obj);
        }
        return false;
    }

    public int getCameraType(String filePath) {
        // A null or empty path gives 0. For example, "/DCIM/2/a.mov" gives 1 and "/DCIM/1/a.mov"
        // gives 0.
        if (!TextUtils.isEmpty(filePath) && filePath.contains(DEV_WORKSPACE_REAR)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 格式化Url地址
     *
     * @param ipAddress IP地址
     * @param port      端口号
     * @param path      地址
     * @return Url
     */
    public static String formatUrl(String ipAddress, int port, String path) {
        String url = null;
        if (!TextUtils.isEmpty(ipAddress) && port > 0) {
            url = "http://" + ipAddress + ":" + port + "/";
            if (!TextUtils.isEmpty(path)) {
                url += path;
            }
        }
        return url;
    }

    private void tryToDownload(String filePath, OnResultCallback callback) {
        if (TextUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onFailure("path is empty");
            }
            return;
        }
        // Type 0 only matters if no client exists yet; otherwise the existing client's address is
        // used.
        String ipAddress = ClientManager.getClient(mContext, 0).getAddress();
        // If formatUrl returns null, downloadFile returns without calling either callback.
        String url = formatUrl(ipAddress, DEFAULT_HTTP_PORT, filePath);
        HttpManager.downloadFile(url, new Callback() {
            // These callbacks run on an OkHttp thread, not on this worker thread.
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A code other than 200 reports "Media list is empty". A 200 with an empty body
                // reports "Fail to download:200", and a null body reports nothing.
                if (response.code() == 200 /*请求成功 */) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        byte[] bytes = body.bytes();
                        // The bytes are decoded with the platform default charset.
                        String result = new String(bytes);
                        if (!TextUtils.isEmpty(result)) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure("Fail to download:" + response.code());
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("Media list is empty");
                    }
                }
                // The response is closed on every path through onResponse.
                response.close();
            }
        });
    }

    public void requestMediaFiles(String filePath, OnResultCallback callback) {
        if (null == mWorkerHandler) {
            Log.e(tag, "requestMediaFiles: mWorkerHandler is null");
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_REQUEST_DEVICE_MEDIA_LIST;
        message.obj = callback;
        Bundle bundle = new Bundle();
        bundle.putString(FILE_PATH, filePath);
        message.setData(bundle);
        // Each request waits 200 ms, and requests queued on the same looper run one at a time in
        // order.
        mWorkerHandler.sendMessageDelayed(message, 200);
    }

    public interface OnResultCallback {
        void onSuccess(String mediaList);

        void onFailure(String err);
    }
}
