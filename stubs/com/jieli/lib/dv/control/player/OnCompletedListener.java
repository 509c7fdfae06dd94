/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

/** Told when the device has sent its last cover frame. */
public interface OnCompletedListener {
    void onCompleted();
}
