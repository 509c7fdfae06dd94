/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control;

import android.content.Context;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.util.List;

/** The command link to the device. SKELETON: to be written. */
public class DeviceClient {
    public DeviceClient(Context context, int type) {
    }

    public void create(String ip, int port) {
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
    }

    public void registerNotifyListener(OnNotifyListener listener) {
    }

    public void tryToAccessDevice(String version, SendResponse response) {
    }

    public void tryToKeepAlive(SendResponse response) {
    }

    public void tryToOpenRTStream(int camera, int format, int width, int height, int fps, SendResponse response) {
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
    }

    public void tryToRequestMediaFiles(int type, SendResponse response) {
    }

    public void tryToDeleteFile(List files, SendResponse response) {
    }

    public void tryToRequestVideoCover(List files, SendResponse response) {
    }

    public String getAddress() {
        return null;
    }

    public void close() {
    }

    public void release() {
    }
}
