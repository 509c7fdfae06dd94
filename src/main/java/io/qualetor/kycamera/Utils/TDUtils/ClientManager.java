/*
 * Keeps one DeviceClient for the whole process. getClient builds it on first use and returns the
 * same object afterwards, and release frees it so that the next getClient builds a new one.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.content.Context;
import android.util.Log;

import com.jieli.lib.dv.control.DeviceClient;

public class ClientManager {
    private static DeviceClient instance;

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return 设备客户端
     */
    public static DeviceClient getClient(Context context, int type) {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    // The type is read only when the client is built. Later calls with another
                    // type still get the existing client until release runs.
                    if (type == 0)
                        instance = new DeviceClient(context, 0);
                    else {
                        instance = new DeviceClient(context, 1);
                        Log.d("TAG", "getClient: Udp 客户端重新创建");
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 释放
     */
    public static void release() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
