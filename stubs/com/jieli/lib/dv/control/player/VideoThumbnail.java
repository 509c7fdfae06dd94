/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

/** Receives the video covers the device sends. SKELETON: to be written. */
public class VideoThumbnail {
    public boolean create(int port, String ip) {
        return false;
    }

    public void setOnFrameListener(OnFrameListener listener) {
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
    }

    public void close() {
    }
}
