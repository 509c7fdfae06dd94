/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.model;

/** The video a cover frame belongs to: its path on the device and its time in milliseconds. */
public class PictureInfo {
    private final String path;
    private final long time;

    public PictureInfo(String path, long time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }
}
