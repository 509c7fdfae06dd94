/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

/** Gets one video cover frame (a JPEG) with the video it belongs to. */
public interface OnFrameListener {
    void onFrame(byte[] frame, PictureInfo pictureInfo);
}
