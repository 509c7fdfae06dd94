package io.qualetor.kycamera.Utils.TDUtils;

import com.jieli.lib.dv.control.player.RealtimeStream;

/** SKELETON: to be written. */
public class LiveStreamManager {
    public static RealtimeStream getInstance(int type) {
        return null;
    }

    public static void release() {
    }
}
