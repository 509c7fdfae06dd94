/*
 * One no-argument callback for reporting the result of deleting device SD card files.
 */
package io.qualetor.kycamera.Utils.TDUtils;

public interface TDDeleteSDFilesCallback {
    void onDeleteResult();
}
