/*
 * Stand-in (stubs/) for the camera vendor's device SDK, which no registry serves; written from this
 * project's callers, not from the vendor's code.
 */
package com.jieli.lib.dv.control.connect.response;

/** Answer to one command: 1 once it was sent, another code when it could not be. */
public interface SendResponse {
    void onResponse(Integer code);
}
