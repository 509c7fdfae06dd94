/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

/** A live stream from the device. SKELETON: to be written. */
public class RealtimeStream {
    public RealtimeStream(int type) {
    }

    public boolean create(int port, String ip) {
        return false;
    }

    public void configure(int videoPort, int audioPort) {
    }

    public void registerStreamListener(IPlayerListener listener) {
    }

    public void unregisterStreamListener(IPlayerListener listener) {
    }

    public void close() {
    }
}
