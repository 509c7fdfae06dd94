/*
 * One callback that delivers a fetched file list as a raw, untyped List.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import java.util.List;

public interface TDGetSDFilesCallback {
    void onGetFilesList(List files);
}
