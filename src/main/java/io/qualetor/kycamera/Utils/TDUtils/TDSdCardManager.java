/*
 * Lists the media files on a connected camera's SD card, deletes files there, and downloads them
 * to the phone, optionally converting AVI videos to MP4 with FFmpeg and adding results to the
 * media store. One lazily created instance holds all state, and initClient must run first because
 * it sets the context and device client that every request uses. Requests only send commands; the
 * device answers later through onNotify, which fetches and parses the list on a single-thread
 * executor, asks for missing video covers and saves their frames as thumbnails before returning
 * the list. Downloads form a queue whose head is fetched over HTTP, post-processed, then removed
 * by handleDownloadSuccess or handleDownloadFailed, which start the next item.
 */
package io.qualetor.kycamera.Utils.TDUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnCompletedListener;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import io.qualetor.kycamera.Utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnNotifyListener so the device's later replies (list ready, file deleted, covers
 * ready) all arrive in onNotify; the public request methods only send commands and store
 * callbacks.
 */
public class TDSdCardManager implements OnNotifyListener {

    /**
     * Shared instance; the static media-store helpers reach back into it for the context and the
     * download queue.
     */
    private static TDSdCardManager instance;

    private static final String TAG = "TDSdCardManager";

    /**
     * Keys of the per-video maps used both in the download queue and in the file list returned to
     * callers.
     */
    private static final String FILE_URL = "fileUrl";
    private static final String NEED_TRANSCODE = "needTranscode";
    /**
     * Single-letter keys of the device's JSON list; parseJSon reads the file_list array and, per
     * entry, the path (f) and create time (t).
     */
    private static final String TXT_FILE_LIST = "file_list";
    private static final String TXT_TYPE = "y";
    private static final String TXT_PATH = "f";
    private static final String TXT_SIZE = "s";
    private static final String TXT_CREATE_TIME = "t";
    private static final String TXT_FILE_END_TIME = "e";
    private static final String TXT_WIDTH = "w";
    private static final String TXT_HEIGHT = "h";
    private static final String TXT_DURATION = "d";
    private static final String TXT_RATE = "p";
    private static final String TXT_CAMERA_TYPE = "c";

    /**
     * Both are set by initClient and used by nearly every method, so they must be set before any
     * request.
     */
    private Context mContext;
    private DeviceClient mDeviceClient;

    /**
     * Each new request overwrites the stored callback, so replies always go to the most recent
     * caller of that kind.
     */
    private TDGetSDFilesCallback mGetSDCardFilesCallback;
    private TDDeleteSDFilesCallback mDeleteSDCardFilesCallback;
    private TDDownloadSDFilesCallback mDownloadSDCardFilesCallback;
    private VideoThumbnail mVideoThumbnail;
    /**
     * Device-side paths still waiting for a FILES_DELETE notification; when it becomes empty the
     * delete callback fires.
     */
    private List mDeleteFilesList;
    /**
     * Download queue whose element 0 is the file in progress; an entry is a plain URL string for
     * other files or a map with fileUrl and needTranscode for videos.
     */
    private List mDownloadFilesList;
    /**
     * Thumbnail file names for the latest listing; after covers arrive, every other file in the
     * thumbnail folder is deleted.
     */
    private List    videoThumbList;
    /**
     * URL to progress for the whole batch: 0 queued, 0 to 99 running, 99 while finishing or
     * converting, 100 done, -2 failed; the full map is passed on every progress call.
     */
    private Map mFilesDownloadResult;
    /**
     * Set from the queue head in downloadSDFiles; the map is updated only when the head is a video
     * entry, so after a plain file it still holds the last video's map.
     */
    private Map     currentDownloadMap;
    private String  currentDownloadUrl;
    /**
     * File list held back while covers are fetched, then delivered when the thumbnail stream
     * completes.
     */
    private List sdCardFiles;
    // Runs the deletes and the list parsing, one after the other, on one thread for all calls.
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Creates the instance on first call with its thumbnail player, queue and result map; context
     * and client stay null until initClient.
     */
    public static TDSdCardManager getInstance() {
        if (instance == null) {
            synchronized (TDSdCardManager.class) {
                if (instance == null) {
                    instance = new TDSdCardManager();
                    instance.mVideoThumbnail = new VideoThumbnail();
                    instance.mDownloadFilesList = new ArrayList();
                    instance.mFilesDownloadResult = new HashMap();
                }
            }
        }
        return instance;
    }

    /**
     * Gets the device client from ClientManager and registers this object for its notifications,
     * which drive listing, delete and cover handling.
     */
    public void initClient(Context context) {
        mContext = context;
        mDeviceClient = ClientManager.getClient(context, 0);
        mDeviceClient.registerNotifyListener(this);
    }

    /**
     * Blocks overlapping listings; it is cleared wherever a list or null is delivered: send
     * failure, empty card, parse result or cover completion.
     */
    private Boolean isGettingFiles = false;

    /**
     * Sends the list request and returns; the list arrives later via onNotify. While a listing is
     * running the call is dropped and its callback is never called.
     */
    public void getSDCardFiles(int type, TDGetSDFilesCallback getSDCardFilesCallback) {

        if(isGettingFiles){
            Log.d(TAG, "getSDCardFiles: 列表获取中。 。 。");
            return;
        }
        mGetSDCardFilesCallback = getSDCardFilesCallback;
        mDeviceClient.tryToRequestMediaFiles(type, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // Any send code other than 1 is treated as failure and reported as a null list.
                if (code != 1) {
                    mGetSDCardFilesCallback.onGetFilesList(null);
                    isGettingFiles = false;
                }
            }
        });
        isGettingFiles = true;
    }

    /**
     * Starts a fresh pending list each call, then converts URLs and sends the delete command on
     * the shared executor, so it runs after any parse already queued.
     */
    public void deleteSDCardFiles(List<String> deleteFiles, TDDeleteSDFilesCallback deleteSDCardFilesCallback) {
        mDeleteFilesList = new ArrayList();
        mDeleteSDCardFilesCallback = deleteSDCardFilesCallback;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deleteSDFiles(deleteFiles);
            }
        });

    }

    /**
     * If a batch is running, new items join its queue and result map and the running chain picks
     * them up, keeping the earlier callback; otherwise both are reset and the first download
     * starts. Example on an empty queue: [a.AVI, b.JPG] gives queue [{fileUrl: a.AVI,
     * needTranscode}, "b.JPG"] and results {a.AVI: 0, b.JPG: 0}.
     */
    public void downloadSDFiles(List<String> downloadFiles, Boolean needTranscode,TDDownloadSDFilesCallback downloadSDCardFilesCallback) {
        Integer defaultProgress = 0;
        if (mDownloadFilesList.size() > 0) {
            for (String url : downloadFiles) {
                if (instance.isVideo(url)) {
                    Map map = new HashMap();
                    map.put(FILE_URL, url);
                    map.put(NEED_TRANSCODE, needTranscode);
                    mDownloadFilesList.add(map);
                }
                else {
                    mDownloadFilesList.add(url);
                }
                mFilesDownloadResult.put(url,defaultProgress);
            }
        } else {
            mFilesDownloadResult = new HashMap();
            mDownloadFilesList = new ArrayList();
            for (String url : downloadFiles) {
                if (instance.isVideo(url)) {
                    Map map = new HashMap();
                    map.put(FILE_URL, url);
                    map.put(NEED_TRANSCODE, needTranscode);
                    mDownloadFilesList.add(map);
                }
                else {
                    mDownloadFilesList.add(url);
                }
                mFilesDownloadResult.put(url,defaultProgress);
            }

            mDownloadSDCardFilesCallback = downloadSDCardFilesCallback;
            // Starts only the queue head; later items follow through handleDownloadSuccess or
            // handleDownloadFailed.
            downloadSDFiles();
        }
    }

    /**
     * Moves parsing off the caller's thread onto the single-thread executor, so parses and deletes
     * run one at a time in submission order.
     */
    private void tryToParseJSon(final String mediaList) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                parseJSon(mediaList);
            }
        });
    }

    /**
     * Turns the device JSON into the file list: each entry's URL is base URL plus its path, videos
     * become maps with fileUrl and cTime, other files stay plain URL strings. Empty or non-JSON
     * input reports null, clears the guard, then throws on the executor thread.
     */
    private synchronized void parseJSon(final String mediaList) {
        if (TextUtils.isEmpty(mediaList)) {
            mGetSDCardFilesCallback.onGetFilesList(null);
            isGettingFiles = false;
            throw new NullPointerException("JSon data is null");
        }
        JSONObject object = null;
        try {
            object = new JSONObject(mediaList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object == null) {
            mGetSDCardFilesCallback.onGetFilesList(null);
            isGettingFiles = false;
            throw new IllegalArgumentException("The data object maybe not JSON:" + mediaList);
        }
        // Scans the keys for file_list; if its value is not an array the exception is swallowed,
        // array stays null and a null list is reported.
        Iterator<?> keys = object.keys();
        JSONArray array = null;
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.equals(TXT_FILE_LIST)) {
                try {
                    array = object.getJSONArray(TXT_FILE_LIST);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (array == null) {
            mGetSDCardFilesCallback.onGetFilesList(null);
            isGettingFiles = false;
            return;
        }
        List filesList = new ArrayList();
        List videoList = new ArrayList();
        videoThumbList = new ArrayList();
        Boolean needCover = false;
        // A malformed entry is skipped by the catch below; the others are still listed.
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = array.getJSONObject(i);
                String oriUrl = jsonObject.optString(TXT_PATH);
                String cTime = jsonObject.optString(TXT_CREATE_TIME);
                String url = getBaseUrl() + oriUrl;
                // Example: path "x/CLIP.AVI" with t "123" yields thumbnail name "123_CLIP.jpg";
                // onFrame must build the same name from the frame's yyyyMMddHHmmss time, or the
                // cached thumbnail is never found and is pruned.
                if(instance.isVideo(oriUrl)) {
                    Map map = new HashMap();
                    map.put(FILE_URL, url);
                    map.put("cTime", cTime);
                    videoThumbList.add(instance.getVideoThumbName(instance.getVideoFileName(oriUrl), cTime));
                    filesList.add(map);
                    Boolean exists = instance.isFileCache( instance.getVideoThumbName(instance.getVideoFileName(oriUrl), cTime));
                    // Only videos without a cached thumbnail are asked for covers.
                    if(!exists){
                        videoList.add(oriUrl);
                        needCover = true;
                    }
                }else{
                    filesList.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When any cover is missing the list is parked in sdCardFiles and delivered later by
        // onCompletedListener; otherwise it goes out now.
        if(needCover){
            getVideoCovers(videoList);
            sdCardFiles = filesList;
        }else{
            mGetSDCardFilesCallback.onGetFilesList(filesList);
            isGettingFiles = false;
        }
    }

    private void deleteSDFiles(List deleteFiles) {
        for (Object path : deleteFiles) {
            String url = path.toString();
            String oriPath = url.replace(getBaseUrl(), "");
            mDeleteFilesList.add(oriPath);
        }
        // The send result is only logged; completion is counted from FILES_DELETE notifications in
        // onNotify.
        mDeviceClient.tryToDeleteFile(mDeleteFilesList, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                Log.d(TAG, "删除文件指令发送结果: " + code);
            }
        });
    }

    /**
     * Processes the queue head without removing it; the success and failure handlers remove it
     * later. A file already present in the final DCIM folder counts as done at once, which pops it
     * and moves to the next.
     */
    private void downloadSDFiles() {
        Object object = mDownloadFilesList.get(0);
        if(object instanceof Map){
            currentDownloadMap = (Map) object;
            currentDownloadUrl = ((Map) object).get(FILE_URL).toString();
        }else{
            currentDownloadUrl = (String) object;
        }
        // Captured in a local so the background task keeps this URL even if currentDownloadUrl
        // changes.
        String fileUrl = currentDownloadUrl;
        Boolean exists = instance.isDownloadFileExist(fileUrl);
        if(exists){
            handleDownloadSuccess();
        }else{
            // A separate executor per file, shut down after the stream copy, so downloads do not
            // share the parsing executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // HttpURLConnection returns -1 when the reply has no length.
                    int fileLength = connection.getContentLength();
                    InputStream input = connection.getInputStream();


                    // The local name is the last segment of the URL path, e.g. ".../CLIP.AVI"
                    // gives "CLIP.AVI".
                    String fileName = url.getFile().substring(url.getFile().lastIndexOf(File.separator) + 1);
                    String toDirectory = null;
                    // On Android Q and later every file lands in app storage first and is copied
                    // into the media store afterwards; below Q, videos to convert go to app
                    // storage (FFmpeg writes the DCIM copy) and all others go straight to the DCIM
                    // folder for this device.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        toDirectory = getMediaPath();
                    } else {
                        // Spaces are removed from the device folder name here and in the other
                        // DCIM paths, so isDownloadFileExist looks in the same place.
                        String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
                        if(instance.isVideo(currentDownloadUrl)){
                            Boolean needTranscode = (Boolean) currentDownloadMap.get(NEED_TRANSCODE);
                            if(needTranscode){
                                toDirectory = getMediaPath();
                            }else {
                                toDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + devicePath;
                            }
                        }else {
                            toDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + devicePath;
                        }
                    }
                    File directory = new File(toDirectory);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File file = new File(directory, fileName);
                    Log.i("Path", directory.getPath() + File.separator + fileName);
                    // An older local copy with the same name is replaced.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();

                    FileOutputStream output = new FileOutputStream(file);

                    byte[] data = new byte[8192];
                    long total = 0;
                    int count;
                    int progress;
                    // Example: length 1000 and one 1000-byte read give total 1000 and progress
                    // 1000*100/1000 = 100, reported as 99; the product is computed in long.
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // A reply without a length (-1) or with 0 shows 0 until the file is done.
                        progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                        output.write(data, 0, count);

                        // 100 is held back as 99 because the file still needs conversion or
                        // media-store registration; handleDownloadSuccess writes 100.
                        if(progress == 100){
                            mFilesDownloadResult.put(currentDownloadUrl,99);
                        }else{
                            mFilesDownloadResult.put(currentDownloadUrl,progress);
                        }
                        mDownloadSDCardFilesCallback.onDownloadResult(mFilesDownloadResult);
                    }

                    output.close();
                    input.close();
                    connection.disconnect();
                    executor.shutdown();
                    String filePath = file.getAbsolutePath();
                    // After the copy, success is signalled by one of three paths: copyFileAfterQ
                    // once the media-store copy ends, the FFmpeg callback after conversion, or a
                    // direct handleDownloadSuccess below Q.
                    if (instance.isVideo(filePath)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            if ((Boolean) currentDownloadMap.get(NEED_TRANSCODE)) {
                                instance.aviToMp4(file.getAbsolutePath());
                            } else {
                                instance.copySdcardFile(file.getAbsolutePath(), fileName);
                            }

                        } else { // Android Q以下版本，j加一条数据库记录，同时通知媒体库刷新
                            if ((Boolean) currentDownloadMap.get(NEED_TRANSCODE)) {
                                instance.aviToMp4(file.getAbsolutePath());
                            } else {
                                // Success is reported, and the next download started, before the
                                // scan broadcast is sent.
                                instance.handleDownloadSuccess();
                                scanFile(file.getAbsolutePath(), "");
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            instance.copySdcardFile(file.getAbsolutePath(), fileName);
                        } else { // Android Q以下版本，j加一条数据库记录，同时通知媒体库刷新
                            instance.handleDownloadSuccess();
                            scanFile(file.getAbsolutePath(), "");
                        }
                    }

                    Log.d("Downloaded File Path: ", file.getAbsolutePath());

                } catch (IOException | RuntimeException e) {
                    instance.handleDownloadFailed();
                    Log.e("Error: ", e.getMessage());
                }
            });
        }
    }

    /**
     * Removes the head, marks it 100, reports the whole map and starts the next item; when
     * consecutive items already exist this recurses on the same thread.
     */
    private void handleDownloadSuccess(){
        mDownloadFilesList.remove(0);
        mFilesDownloadResult.put(currentDownloadUrl,100);
        mDownloadSDCardFilesCallback.onDownloadResult(mFilesDownloadResult);
        if (mDownloadFilesList.size() > 0) {
            downloadSDFiles();
        }
    }
    /**
     * Same as success but marks the head -2.
     */
    private void handleDownloadFailed(){
        mDownloadFilesList.remove(0);
        mFilesDownloadResult.put(currentDownloadUrl,-2);
        mDownloadSDCardFilesCallback.onDownloadResult(mFilesDownloadResult);
        if (mDownloadFilesList.size() > 0) {
            downloadSDFiles();
        }
    }

    /**
     * Asks the device for covers of the given device paths; the send reply is ignored and
     * readiness arrives as a MULTI_COVER_FIGURE notification.
     */
    private void getVideoCovers(List path) {
        mDeviceClient.tryToRequestVideoCover(path, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
            }
        });
    }

    /**
     * Opens the thumbnail stream to the device address on port 2226, retrying once after close if
     * the first create returns false, then attaches the frame and completion listeners.
     */
    private void createConnection() {
        String address = mDeviceClient.getAddress();
        if (!mVideoThumbnail.create(2226, address)) {
            mVideoThumbnail.close();
            mVideoThumbnail.create(2226, address);
        }
        mVideoThumbnail.setOnFrameListener(onFrameReceivedListener);
        mVideoThumbnail.setOnCompletedListener(onCompletedListener);
    }

    /**
     * Each frame is decoded and saved under a name built from its path and time in yyyyMMddHHmmss
     * form, matching the names parseJSon checks.
     */
    private final OnFrameListener onFrameReceivedListener = new OnFrameListener() {
        @Override
        public void onFrame(byte[] frame, PictureInfo pictureInfo) {
            Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            String nowDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(pictureInfo.getTime()));
            String thumbName = instance.getVideoThumbName(instance.getVideoFileName(pictureInfo.getPath()), nowDate);
            instance.saveImage(thumbName, bmp);
            Log.d(TAG, "+++++++++++++++++++++++++++onFrame: "+thumbName);
        }
    };

    /**
     * Writes the bitmap into the thumbnail folder; returns false when the file cannot be created
     * or any exception occurs.
     */
    private boolean saveImage(String fileName,Bitmap bmp){
        String path = getVideoThumbPath();
        File appDir = new File(path);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String thumbPath = appDir.getAbsolutePath() + "/" + fileName;
        Log.d(TAG, "imagePath: "+thumbPath);

        try {
            boolean createFileOk = CommonUtil.createFileInfSdcard(thumbPath);
            if (createFileOk) {
                return CommonUtil.bytesToImageBitmap(bmp, thumbPath);
            }
            return createFileOk;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * End of the cover stream: closes the player, delivers the held list, clears the listing guard
     * and prunes thumbnails not in this listing.
     */
    private final OnCompletedListener onCompletedListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            if (mVideoThumbnail != null) {
                mVideoThumbnail.close();
            }
            mGetSDCardFilesCallback.onGetFilesList(sdCardFiles);
            isGettingFiles = false;
            deleteVideoThumb(videoThumbList);
        }
    };

    /**
     * Deletes every file in the thumbnail folder whose name is not in the given list; a missing
     * folder, or a null listFiles result, deletes nothing.
     */
    private void deleteVideoThumb(List files) {
        // 缩略图文件夹路径
        String folderRelativePath = getVideoThumbPath();

        // 获取文件夹对象
        File folder = new File(folderRelativePath);

        // 检查文件夹是否存在
        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }

        // 获取文件夹中的所有文件
        File[] folderFiles = folder.listFiles();
        // 删除不在列表中的文件
        if (folderFiles != null) {
            for (File file : folderFiles) {

                if (!files.contains(file.getName())) {
                    if (file.delete()) {
                        System.out.println("已删除文件: " + file.getAbsolutePath());
                    } else {
                        System.out.println("无法删除文件: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Converts an AVI with FFmpeg (mpeg4 video at 2000k). Output on Q and later is the same path
     * with "AVI" replaced by "MP4", e.g. ".../CLIP.AVI" to ".../CLIP.MP4"; below Q it is the DCIM
     * device folder with the MP4 name.
     */
    private void aviToMp4(String filePath) {

        String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        String copyPath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyPath = filePath.replace("AVI", "MP4");
        } else {

            copyPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope/" + devicePath;
            File folder = new File(copyPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(filePath.replace("AVI", "MP4"));
            copyPath = copyPath + "/" + file.getName();
        }
        File aviFile = new File(filePath);
        // A missing source is only logged; FFmpeg then fails and the failure branch runs.
        if(!aviFile.exists()){
            Log.d(TAG, "+++saveVideo: AVI视频不存在");
        }
        Log.d(TAG, "+++视频" + aviFile.getName() + "开始转码");

        StringBuilder cmd = new StringBuilder();
        // The command is one space-joined string that FFmpegKit splits into arguments, so a space
        // inside either path would split it.
        cmd.append("-i").append(" ").append(filePath).append(" ").append("-vcodec").append(" ").append("mpeg4").append(" ").append("-b:v").append(" ").append("2000k").append(" ").append(copyPath);
        Log.d(TAG, "saveVideo: " + cmd);
        try {
            String videoPath = copyPath;
            // Runs asynchronously. On success the MP4 is registered (media-store copy on Q and
            // later, scan then success below) and the AVI deleted; on failure both files are
            // deleted and failure is reported after a 200 ms pause on a new thread.
            FFmpegKit.executeAsync(cmd.toString(), new FFmpegSessionCompleteCallback() {
                public void apply(FFmpegSession session) {
                    SessionState state = session.getState();
                    ReturnCode returnCode = session.getReturnCode();
                    if (ReturnCode.isSuccess(returnCode)) {
                        Log.d(TAG, "+++" + aviFile.getName() + "AVI视频转码成功 ");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            copySdcardFile(videoPath, "");

                        } else { // Android Q以下版本，j加一条数据库记录，同时通知媒体库刷新
                            scanFile(videoPath, "");
                            handleDownloadSuccess();
                        }
                        deleteAVIFile(filePath);
                    } else {
                        Log.d(TAG, "+++" + aviFile.getName() + "AVI视频转码失败");
                        deleteAVIFile(filePath);
                        deleteAVIFile(videoPath);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handleDownloadFailed();
                            }
                        }).start();
                    }

                    Log.d(TAG, String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.getFailStackTrace()));
                }
            }, new LogCallback() {
                // Each FFmpeg log line re-sends 99 for the current URL, keeping the item shown as
                // in progress while converting.
                public void apply(com.arthenica.ffmpegkit.Log log) {

                    mFilesDownloadResult.put(currentDownloadUrl,99);
                    mDownloadSDCardFilesCallback.onDownloadResult(mFilesDownloadResult);
                }
            }, new StatisticsCallback() {
                public void apply(Statistics statistics) {

                }
            });

        } catch (Exception e) {
        }

    }

    /**
     * Returns true only when an existing regular file was deleted; a missing path or a directory
     * gives false.
     */
    public boolean deleteAVIFile(String filePath) {
        File file = new File(filePath);

        // Check if file exists
        if (!file.exists()) {
            return false;
        }

        // Check if it is a file and not a directory
        if (!file.isFile()) {
            return false;
        }

        // Attempt to delete the file
        if (file.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers the file through scanFile using the raw device folder name; scanFile removes its
     * spaces.
     */
    public void copySdcardFile(String filePath, String appName) {
        String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString();
        scanFile(filePath, devicePath);
    }

    /**
     * Files whose path contains MP4, MOV or AVI are inserted as videos with full metadata, copied,
     * marked not pending and broadcast; all others are inserted as images under the DCIM relative
     * path after any old file of that name is deleted. Any exception marks the current download
     * failed.
     */
    private static boolean saveVideoToAlbumAfterQ(Context context, String srcFilePath, String appName){
        if (srcFilePath.contains("MP4") || srcFilePath.contains("MOV") || srcFilePath.contains("AVI")) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                File needToCopyFile = new File(srcFilePath);
                ContentValues contentValues = getVideoContentValues(context, needToCopyFile, System.currentTimeMillis(), appName);
                Uri outputFileUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                copyFileAfterQ(context, contentResolver, needToCopyFile, outputFileUri);
                contentValues.clear();
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                context.getContentResolver().update(outputFileUri, contentValues, null, null);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
                return true;
            }catch (Exception e){
                instance.handleDownloadFailed();
                e.printStackTrace();
            }
        } else {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                File needToCopyFile = new File(srcFilePath);
                Uri uriTarget = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        + File.separator + appName
                        + File.separator + needToCopyFile.getName();
                File file = new File(targetPath);
                if (file.exists()) {
                    file.delete();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + appName);
                contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, needToCopyFile.getName());
                Uri item = contentResolver.insert(uriTarget, contentValues);
                copyFileAfterQ(context, contentResolver, needToCopyFile, item);
                return true;
            }catch (Exception e){
                instance.handleDownloadFailed();
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * MIME type comes from the extension, e.g. "CLIP.MP4" gives "video/MP4" and display name
     * "CLIP"; any existing file at the DCIM target path is deleted before the values are returned.
     */
    public static ContentValues getVideoContentValues(Context context, File sourceFile, long timestamp, String appName) {
        ContentValues values = new ContentValues();
        String format = instance.getVideoType(sourceFile.getName());
        String mimeType = String.format("video/%s", format);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + appName);
        values.put(MediaStore.Video.Media.TITLE, sourceFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, instance.getVideoName(sourceFile.getName()));
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DATE_TAKEN, timestamp);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timestamp);
        values.put(MediaStore.Video.Media.DATE_ADDED, timestamp);
        values.put(MediaStore.Video.Media.SIZE, sourceFile.length());
        String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + appName
                + File.separator + sourceFile.getName();
        File file = new File(targetPath);
        if (file.exists()) {
            file.delete();
        }
        return values;
    }

    /**
     * Copies only when both the device and the app target Android Q or later; then it deletes the
     * local copy and signals download success. Otherwise nothing is copied and no success is
     * signalled here.
     */
    private static void copyFileAfterQ(Context context, ContentResolver contentResolver, File localFile, Uri destUri)
            throws IOException {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
        {
            try (OutputStream outputStream = contentResolver.openOutputStream(destUri)) {
                Files.copy(localFile.toPath(), outputStream);
            }
            localFile.delete();
            instance.handleDownloadSuccess();
        }
    }

    /**
     * On Q and later first copies into the media store under DCIM with the app folder plus appName
     * without spaces; the scan broadcast for the original path is sent in every case.
     */
    public static void scanFile(String path, String appName) {
        //图片、视频沙盒外目录需要调用Mediastore进行复制和刷新到内部存储，不然无法显示到相册中
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoToAlbumAfterQ(getInstance().mContext,path,"SmartOtoscope/" + appName.replace(" ", ""));
        }
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        scanIntent.setData(uri);
        getInstance().mContext.sendBroadcast(scanIntent);
    }

    /**
     * Downloaded files and conversion inputs live in app-specific external storage under SDMedias.
     */
    private String getMediaPath() {
        return mContext.getExternalFilesDir(null).getAbsolutePath() + "/SDMedias/";
    }

    /**
     * Thumbnails live in app-specific external storage under VideoThumbs.
     */
    private String getVideoThumbPath() {
        return mContext.getExternalFilesDir(null).getAbsolutePath() + "/VideoThumbs/";
    }

    /**
     * Every device file URL is this prefix plus the device path, served on port 8080.
     */
    private String getBaseUrl() {
        return "http://" + mDeviceClient.getAddress() + ":8080/";
    }

    /**
     * Inverse of the prefixing: removes the base URL from a full URL.
     */
    private String getOriPath(String fullUrl) {
        return fullUrl.replace( getBaseUrl(),"");
    }

    /**
     * True when a thumbnail with this name already exists in the thumbnail folder.
     */
    Boolean isFileCache(String filename){
        String fileUri =  getVideoThumbPath() + "/" + filename;
        File file = new File(fileUri);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Substring test, not an extension test: any path containing mov, avi or mp4 in upper or lower
     * case counts, e.g. "mp4dir/a.jpg" is a video.
     */
    private Boolean isVideo(String path){
        if(path.contains("MOV") || path.contains("mov") ||path.contains("AVI") || path.contains("avi") || path.contains("MP4") || path.contains("mp4")){
            return true;
        }else{
            return false;
        }
    }

    private String getVideoFileName(String path){
        return new File(path).getName();
    }

    /**
     * Example: "CLIP.AVI" and "123" give "123_CLIP.jpg"; only the part before the first dot is
     * kept.
     */
    private String getVideoThumbName(String videoName,String cTime){
        return cTime + "_" + videoName.split("\\.")[0] + ".jpg";
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.MP4" gives "MP4"; a name without a dot is
     * returned whole.
     */
    private String getVideoType(String fileName){
        String[] fileFormat = fileName.split("\\.");
        return fileFormat[fileFormat.length-1];
    }

    /**
     * Returns the text before the first dot, e.g. "a.b.MP4" gives "a".
     */
    private String getVideoName(String filename){
        return filename.split("\\.")[0];
    }

    /**
     * Looks for the file in its final DCIM device folder; for videos to convert it expects the MP4
     * name. It reads currentDownloadMap, which downloadSDFiles sets for video entries just before
     * calling it.
     */
    private Boolean isDownloadFileExist(String filename){
        File file = new File(filename);
        String fileName = file.getName();
        String devicePath = CommonUtil.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        String downloadFileUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "SmartOtoscope" + File.separator + devicePath + File.separator;
        File downloadFile = null;
        if(instance.isVideo(filename)){
            if((Boolean)currentDownloadMap.get(NEED_TRANSCODE)){
                downloadFile = new File(downloadFileUri + fileName.replace("AVI","MP4"));
            }else {
                downloadFile = new File(downloadFileUri + fileName);
            }

        }else {
            downloadFile = new File(downloadFileUri + fileName);
        }
        if(downloadFile.exists()){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Dispatches device notifications by topic, acting only when the error type is 0.
     */
    @Override
    public void onNotify(NotifyInfo notifyInfo) {

        Log.d(TAG, "+++++onNotify: "+notifyInfo);

        if (notifyInfo == null) return;
        if ((notifyInfo.getTopic().equals("BEHIND_MEDIA_FILES_LIST") || notifyInfo.getTopic().equals("FORWARD_MEDIA_FILES_LIST")) && notifyInfo.getErrorType() == 0) {
            // 获取文件列表
            if (notifyInfo.getParams() == null || mGetSDCardFilesCallback == null) {
                Log.d(TAG, ": params is null");
                return;
            }
            String type = (String) notifyInfo.getParams().get("type");
            // Type "0" means the card has no files: an empty list is delivered, not null.
            if ("0".equals(type)) {
                Log.d(TAG, "Not found any device's files");
                mGetSDCardFilesCallback.onGetFilesList(new ArrayList());
                isGettingFiles = false;
                return;
            }
            String path = (String) notifyInfo.getParams().get("path");
            // The params give a path from which DeviceMediaListTask fetches the list text; a
            // non-empty result is parsed on the executor, while an empty one is only logged, so
            // nothing is delivered and the guard stays set.
            DeviceMediaListTask.getInstance(mContext).requestMediaFiles(path, new DeviceMediaListTask.OnResultCallback() {
                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "Fail: " + message);
                    mGetSDCardFilesCallback.onGetFilesList(null);
                    isGettingFiles = false;
                }

                @Override
                public void onSuccess(String mediaList) {
                    if (!TextUtils.isEmpty(mediaList)) {
                        instance.tryToParseJSon(mediaList);
                        Log.d(TAG, "onSuccess: "+mediaList);
                    } else {
                        Log.e(TAG, "mediaList is empty!!");
                    }
                }
            });

        } else if (notifyInfo.getTopic().equals("FILES_DELETE") && notifyInfo.getErrorType() == 0) {

            // Each confirmed path is removed from the pending list; the callback fires when none
            // remain, so it needs one notification per requested path with exactly matching text.
            String fileName = (String) notifyInfo.getParams().get("path");
            if (mDeleteFilesList.contains(fileName)) {
                mDeleteFilesList.remove(fileName);
            }
            if (mDeleteFilesList.size() == 0) {
                mDeleteSDCardFilesCallback.onDeleteResult();
            }

        } else if (notifyInfo.getTopic().equals("MULTI_COVER_FIGURE") && notifyInfo.getErrorType() == 0) {
            // Status "0" means the covers are ready, so the thumbnail stream is opened to receive
            // them.
            String coverStatus = (String) notifyInfo.getParams().get("status");
            if (coverStatus.equals("0")) {
                createConnection();
            }
        }
    }

}
