/*
 * One callback that delivers a download result as a raw, untyped Map.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import java.util.Map;

public interface TDDownloadSDFilesCallback {
    void onDownloadResult(Map map);
}
