/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.connect.listener;

/** Told the link state: 0 once connected, another state when connecting fails or the link drops. */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
