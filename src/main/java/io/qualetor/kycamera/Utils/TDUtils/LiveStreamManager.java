package io.qualetor.kycamera.Utils.TDUtils;

import com.jieli.lib.dv.control.player.RealtimeStream;

/** Holds the one live stream of the SDK: type 0 over TCP, type 1 over UDP. */
public class LiveStreamManager {
    private static RealtimeStream instance;
    private static int instanceType;

    /** Returns the held stream when it has this type, else replaces it with a new one. */
    public static synchronized RealtimeStream getInstance(int type) {
        if (instance == null || instanceType != type) {
            instance = new RealtimeStream(type);
            instanceType = type;
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }
}
