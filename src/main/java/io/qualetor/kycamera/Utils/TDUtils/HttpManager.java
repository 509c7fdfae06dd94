/*
 * Static helpers over OkHttp. Each call builds a new client and enqueues the request, so results
 * reach the given Callback asynchronously. downloadFile sends a GET to the url. uploadFile POSTs
 * an existing file, with the body typed from the url's extension.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpManager {
    public static void downloadFile(String url, Callback callback) {
        // The request is dropped here and the callback is never called.
        if (TextUtils.isEmpty(url)) {
            Log.e("downloadFile", "url is null");
            return;
        }
        Request request = new Request.Builder().get().url(url).build();
        // The write timeout is 20 seconds, and OkHttp retries when the connection fails.
        new OkHttpClient.Builder().writeTimeout(20, TimeUnit.SECONDS) // 设置写的超时时间
                .retryOnConnectionFailure(true) // 设置出现错误是否进行重连
                .build().newCall(request).enqueue(callback);
    }
    /**
     * An empty url or path, a path that is not an existing file, or a url whose extension gives no
     * MIME type, returns without calling the callback.
     */
    public static void uploadFile(String url, String filePath,Callback callback) {
        if (TextUtils.isEmpty(url)||TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        if (file!=null&&file.exists()&&file.isFile()) {
            // The MIME type comes from the url, not from the file path, so a url ending in ".jpg"
            // types the body as image/jpeg.
            String fileType = getMimeType(url);
            if (!TextUtils.isEmpty(fileType)) {
                RequestBody requestBody = RequestBody.create(MediaType.parse(fileType), file);

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody) // 将文件写入请求的RequestBody中
                        .build();
                // The client settings are the same as in downloadFile.
                new OkHttpClient().newBuilder().writeTimeout(20, TimeUnit.SECONDS) // 设置写的超时时间
                        .retryOnConnectionFailure(true) // 设置出现错误是否进行重连
                        .build().newCall(request).enqueue(callback);
            }
        }

    }
    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            return  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }
}
