/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

/** Gets the frames of a live stream. */
public interface IPlayerListener {
    void onStateChanged(int state);

    void onError(int code, String message);

    void onVideo(int subType, int frameType, byte[] data, long timestamp, long seq);

    void onAudio(int subType, int frameType, byte[] data, long timestamp, long seq);
}
