/*
 * Hosts the Flutter UI and answers its calls on two method channels and one event channel by
 * driving native camera, SD-card and Wi-Fi code. onCreate sets up the plugin singletons, asks for
 * camera and location permission and registers a broadcast receiver, while configureFlutterEngine
 * sends each method name to its handler. Several handlers park the Flutter MethodChannel.Result in
 * a companion field (resultChannel, wifiConnectResult) and answer it later from a broadcast, a
 * network callback or a Wi-Fi status code; each answering path then sets the field to null, so a
 * later event finds nothing to answer. Download progress flows back as events through eventSink,
 * which the native_flutter stream handler sets and clears. Storage permission is tracked in
 * canSaveFile, updated by checkPermission, onRequestPermissionsResult and onActivityResult.
 */
package io.qualetor.app.smartotoscope

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.smartcamera.MultiLanguagePlugin
import com.yilushi.mjpegsdk.StreamClient

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.qualetor.kycamera.Utils.CommonUtil
import io.qualetor.kycamera.Utils.KYCameraUtil
import io.qualetor.kycamera.Utils.QCrashHandler
import io.qualetor.kycamera.Utils.TDUtils.TDCameraManager
import io.qualetor.kycamera.Utils.TDUtils.TDSdCardManager
import io.qualetor.kycamera.Utils.socket.CameraListener
import io.qualetor.kycamera.Utils.socket.UDPManager

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ScheduledExecutorService

/**
 * Implements CameraListener, but of its callbacks only connectStateChanged keeps any state.
 */
class MainActivity: FlutterActivity(), CameraListener {
    val TAG: String = "MainActivity"
    /**
     * Written by connectStateChanged.
     */
    var isXRHDevice: Boolean = false
    private var multiPlugin: MultiLanguagePlugin? = null
    private var mStreamClient: StreamClient? = null
    private var mUdpManager: UDPManager? = null
    private var channel: EventChannel? = null

    /**
     * Requested once at startup in onCreate; storage permission goes through checkPermission
     * instead.
     */
    private val NEEDED_PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION

    )
    /**
     * Shared by the startup request and the storage request, so onRequestPermissionsResult tells
     * them apart by the permissions array, not by this code.
     */
    private val PERMISSION_REQUEST_CODE = 1
    /**
     * Request code for the app-details settings screen; onActivityResult rechecks storage
     * permission when it comes back.
     */
    private val NOT_NOTICE = 2
    /**
     * True only after WRITE_EXTERNAL_STORAGE was found granted; answered as-is to
     * storage-permission-request.
     */
    private var canSaveFile = false
    /**
     * Dialog that sends the user to the settings screen.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Dialog that asks for storage permission again.
     */
    private var alertDialog: AlertDialog? = null


    /**
     * Static, so the nested InitFrameRegisterReceiver, which has no activity reference, can reach
     * the pending results; reading mContext before onCreate sets it throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var mContext: Context
        /**
         * Pending result of pushToSA39W or pushToSA200, answered "close" or "display media" by
         * InitFrameRegisterReceiver.
         */
        var resultChannel: MethodChannel.Result? = null
        /**
         * Pending result of connectWifi, answered true or with error "700" by whichever Wi-Fi path
         * runs.
         */
        var wifiConnectResult: MethodChannel.Result? = null
        /**
         * Non-null only while Flutter listens on native_flutter; download progress is dropped
         * while it is null.
         */
        var eventSink: EventChannel.EventSink? = null
    }

    private fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * super.onCreate must run first because it sets up flutterEngine; the !! throws if there is no
     * engine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        multiPlugin = MultiLanguagePlugin().getInstance()
        multiPlugin?.initFlutterEngine(flutterEngine!!, this)

        closeAndroidPDialog()
        requestPermission(NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE)
        registerBroadcastReceiverHandle()
        // The activity is passed as context here; onDestroy removes it as a listener.
        mUdpManager = UDPManager.getInstance(this)
        mContext = this
        CommonUtil.getInstance().mContext = this
        KYCameraUtil.getInstance()
        mStreamClient = StreamClient.getInstance()
        // Started once per activity creation; nothing here stops it.
        mStreamClient?.startServer()
        TDCameraManager.getInstance().context = this
        TDCameraManager.getInstance().initCamera()
        TDSdCardManager.getInstance().initClient(this)
        QCrashHandler().init(context)
    }

    /**
     * An empty passphrase builds an open-network suggestion, any other a WPA2 one; both pin the
     * BSSID, and MacAddress.fromString throws IllegalArgumentException on a malformed address.
     */
    private fun connectUsingNetworkSuggestion(ssid: String, passphrase: String, bssid: String) {
        val suggestedNetwork: WifiNetworkSuggestion
        if (passphrase.isEmpty()){
            suggestedNetwork = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setBssid(MacAddress.fromString(bssid))
                .build()
        } else {
            suggestedNetwork = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(passphrase)
                .setBssid(MacAddress.fromString(bssid))
                .build()
        }

        // The receiver for this action only logs; the Flutter result is answered through
        // connectWifi, not here.
        val intentFilter = IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)
        val broadcastReceiver = connectUsingNetworkSuggestionBroadcastReceiver()

        // The receiver of an earlier call is replaced, so only one stays registered.
        suggestionReceiver?.let { unregisterReceiver(it) }
        suggestionReceiver = broadcastReceiver
        // From API 33 the three-argument overload is used and the receiver is registered as
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_EXPORTED)
        } else
            registerReceiver(broadcastReceiver, intentFilter)

        // Returns a status code rather than throwing.
        var result = wifiManager!!.addNetworkSuggestions(listOf(suggestedNetwork))

        Log.i("WifiNetworkSuggestion", "Adding Network suggestions status is $result")
        // A duplicate is removed and added again, so the second add's status decides the outcome.
        if(result == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE){
            val removeResult = wifiManager!!.removeNetworkSuggestions(listOf(suggestedNetwork))
            Log.i("WifiNetworkSuggestion", "Removing Network suggestions status is $removeResult")
            result = wifiManager!!.addNetworkSuggestions(listOf(suggestedNetwork))
        }

        // On success the same network is then requested through connectWifi, whose callback
        // answers the result; any other status answers error "700" at once.
        if (result == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            lastSuggestedNetwork = suggestedNetwork
            Toast.makeText(context, "suggestion Added", Toast.LENGTH_SHORT).show()
            connectWifi(ssid, passphrase, bssid)
        } else {
            wifiConnectResult?.error("700", "Unknow Error", "")
            wifiConnectResult = null
        }
    }

    /**
     * Ignores any other action and only logs on a match; it does not touch wifiConnectResult.
     */
    private fun connectUsingNetworkSuggestionBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!intent.action.equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                    return
                }
                Log.i("WifiNetworkSuggestion", "Connected to suggested network")
            }
        }
    }

    /**
     * Builds a specifier from the arguments (open network when the password is empty, otherwise
     * WPA2, BSSID always pinned) and requests it; the answer comes later from the network callback
     * or the catch block.
     */
    fun connectWifi(ssid: String, password: String, bssid: String) {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val specifier: WifiNetworkSpecifier
        if (password.isEmpty()){
            specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setBssid(MacAddress.fromString(bssid))
                .build()
        } else {
            specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .setBssid(MacAddress.fromString(bssid))
                .build()
        }

        // Removing NET_CAPABILITY_INTERNET lets the request match a Wi-Fi network that offers no
        // internet access.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // A new request replaces the last one, so a stale callback cannot answer this call.
        wifiNetworkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // Kept in wifiNetworkCallback so the next call can unregister it.
        val networkCallback = connectWifiNetworkCallback(connectivityManager)
        wifiNetworkCallback = networkCallback


        try {

            // Any exception, such as a SecurityException, is caught and answered as error "700".
            connectivityManager.requestNetwork(networkRequest, networkCallback)

        } catch (e: Exception) {
            println(e.message)

            wifiConnectResult?.error("700", "Unknow Error", "")
            wifiConnectResult = null
        }

    }

    /**
     * The callback stays registered after answering, so the requested network stays held until the
     * next connectWifi unregisters it.
     */
    private fun connectWifiNetworkCallback(connectivityManager: ConnectivityManager): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // bindProcessToNetwork makes sockets opened without an explicit network use this
                // one.
                super.onAvailable(network)
                // route the app's traffic over the camera's network
                connectivityManager.bindProcessToNetwork(network)
                // Flutter results must be answered on the main thread, and network callbacks
                // arrive on another, hence runOnUiThread.
                runOnUiThread {
                    wifiConnectResult?.success(true)
                    wifiConnectResult = null
                }
            }

            /**
             * Called when no matching network was found or the user declined the request.
             */
            override fun onUnavailable() {
                super.onUnavailable()
                runOnUiThread {
                    wifiConnectResult?.error("700", "Unknow Error", "")
                    wifiConnectResult = null
                }
            }
        }
    }

    /**
     * WifiConfiguration wants SSID and key in double quotes, so an ssid of Cam is stored as "Cam"
     * with the quotes included; BSSID is set unquoted.
     */
    fun connectWifiBeforeQ(ssid: String, password: String, bssid: String) {
        val conf = WifiConfiguration().apply {
            SSID = "\"" + ssid + "\""
            preSharedKey = "\"" + password + "\""
            BSSID = bssid
        }

        // Returns -1 when the configuration could not be added.
        val netId = wifiManager!!.addNetwork(conf)
        // The current network is disabled and dropped first. enableNetwork with true then disables
        // all others, so the reconnect goes to the new netId. The call is answered true once the
        // network was added (netId -1 means it was not) and enabled.
        wifiManager!!.disableNetwork(wifiManager!!.connectionInfo.networkId)
        wifiManager!!.disconnect()
        val enabled = wifiManager!!.enableNetwork(netId, true)
        wifiManager!!.reconnect()
        wifiManager!!.reassociate()
        Log.d("ConnectWifi", "reconnect ok!")
        if (netId != -1 && enabled) wifiConnectResult?.success(true) else wifiConnectResult?.error("700", "Unknow Error", "")
        wifiConnectResult = null
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Undoes the listener and receiver registrations made in onCreate and
     * connectUsingNetworkSuggestion.
     */
    override fun onDestroy() {
        super.onDestroy()
        mUdpManager?.removeListener(this)
        unregisterReceiver(mRegisterBroadcastReceiver)
        suggestionReceiver?.let { unregisterReceiver(it) }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Asks the multi-language channel with an empty method name; if the plugin or its channel is
     * null nothing is sent and the callback never runs.
     */
    private fun getMultiText(callback: MultiTextCallback) {
        multiPlugin?.multiLanguageChannel?.invokeMethod(
            "",
            null,
            multiTextResultHandler(callback)
        )
    }

    /**
     * A reply that is not a map becomes an empty map; on error or notImplemented the callback is
     * not called, so the Flutter result waiting on it stays unanswered.
     */
    private fun multiTextResultHandler(callback: MultiTextCallback): MethodChannel.Result {
        return object : MethodChannel.Result {
            override fun success(result: Any?) {
                // The cast is unchecked, so any Map passes, whatever its entry types.
                @Suppress("UNCHECKED_CAST")
                callback.multiTextResult(result as? Map<String, String> ?: emptyMap())
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            }

            override fun notImplemented() {
            }
        }
    }

    // keeps the Flutter result until the camera page reports back through InitFrameRegisterReceiver
    private fun pushToSA39WCallback(result: MethodChannel.Result, deviceInfo: Any?): MultiTextCallback {
        return object : MultiTextCallback {
            override fun multiTextResult(texts: Map<String, String>) {
                // Stored before connecting, so a back or gallery broadcast can answer it; a
                // non-map deviceInfo throws ClassCastException on the cast below.
                resultChannel = result
                CommonUtil.getInstance().multiTextMap = HashMap(texts)
                CommonUtil.getInstance().connectToXRHCameraWithDeviceInfo(this@MainActivity, deviceInfo as HashMap<*, *>)
            }
        }
    }

    /**
     * Same flow as pushToSA39WCallback, but connects through connectToTDOtoscopeWithDeviceInfo.
     */
    private fun pushToSA200Callback(result: MethodChannel.Result, deviceInfo: Any?): MultiTextCallback {
        return object : MultiTextCallback {
            override fun multiTextResult(texts: Map<String, String>) {
                // Parked for InitFrameRegisterReceiver, as in the SA39W case.
                resultChannel = result
                CommonUtil.getInstance().multiTextMap = HashMap(texts)
                CommonUtil.getInstance().connectToTDOtoscopeWithDeviceInfo(this@MainActivity, deviceInfo as HashMap<*, *>)
            }
        }
    }

    /**
     * Holds the sink only between onListen and onCancel.
     */
    private fun nativeFlutterStreamHandler(): EventChannel.StreamHandler {
        return object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        }
    }

    /**
     * Receives the text map from getMultiText and runs the device connection.
     */
    interface MultiTextCallback {
        fun multiTextResult(result: Map<String, String>)
    }

    /**
     * Method names matched by neither chain get no reply at all.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Main channel: device pushes and status checks, Wi-Fi connection, SD-card media and the
        // storage permission check.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_native")
            .setMethodCallHandler { call, result ->

                if (call.method == "pushToSA39W") {

                    // 获取多语言的字符串
                    getMultiText(pushToSA39WCallback(result, call.arguments))

                } else if (call.method == "pushToSA200"){

                    // 获取多语言的字符串
                    getMultiText(pushToSA200Callback(result, call.arguments))


                } else if (call.method == "sa39wIsMatching") {
                    // Reports "connect" when either flag is set, "disconnect" only when both are
                    // clear.
                    if (!mUdpManager!!.is9WConnect && !mUdpManager!!.is9SConnect) {
                        result.success("disconnect")
                    } else {
                        result.success("connect")
                    }

                } else if (call.method == "sa200IsMatching") {
                    if (TDCameraManager.getInstance().isSA200Connect) {
                        result.success("connect")
                    } else {
                        result.success("disconnect")
                    }
                } else if (call.method == "connectWifi") {
                    // All three arguments are required; a missing one throws before
                    // wifiConnectResult is set.
                    val ssid = call.argument<String>("name")!!
                    val password = call.argument<String>("password")!!
                    val bssid = call.argument<String>("bssid")!!
                    // Stored before the branch, so the asynchronous paths can answer it.
                    wifiConnectResult = result

                    // API 29 and up takes the suggestion-then-request path; older versions add a
                    // WifiConfiguration and reconnect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        wifiManager = applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        connectUsingNetworkSuggestion(ssid, password, bssid)
                    } else {
                        wifiManager = applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        connectWifiBeforeQ(ssid, password, bssid)
                    }
                } else if (call.method == "SA200-getMedias") {
                    // The list callback may fire more than once; only its first list answers the
                    // call, later ones are just logged.
                    var answered = false

                    TDSdCardManager.getInstance().getSDCardFiles(0) {
                        if (!answered) {
                            result.success(it)
                            answered = true
                        }
                        Log.d(TAG, "文件列表：" + it.toString())
                    }
                } else if (call.method == "SA200-deleteMedias") {
                    // Answers an empty string once the deletion callback runs.
                    TDSdCardManager.getInstance().deleteSDCardFiles(call.arguments as MutableList<String>?) {
                        result.success("")
                        Log.d(TAG, "文件删除完成")
                    }
                } else if (call.method == "SA200-downloadMedias") {
                    // Expects a map holding a "urls" list and a "needToMp4" Boolean; a missing key
                    // or wrong type throws.
                    val arguments = call.arguments as HashMap<String, Any?>
                    val urlList = arguments["urls"]!! as MutableList<String>
                    val needToMp4 = arguments["needToMp4"] as Boolean
                    // Progress maps go out as events on the main thread; this branch leaves the
                    // method result unanswered.
                    TDSdCardManager.getInstance().downloadSDFiles(urlList, needToMp4) { map ->
                        runOnUiThread {
                            eventSink?.success(map)
                        }
                        Log.d(TAG, "文件下载信息: " + map.toString())
                    }
                } else if (call.method == "storage-permission-request") {
                    // Answers the current flag at once; when it is false the request starts
                    // afterwards, so a grant is seen only on a later call.
                    if (canSaveFile) {
                        result.success(true)
                    } else {
                        result.success(false)
                        checkPermission()
                    }
                }
            }

        // Event channel used for download progress; the handler fills eventSink.
        channel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "native_flutter")
        channel!!.setStreamHandler(nativeFlutterStreamHandler())

        // Second channel offering the same four device methods, without Wi-Fi, SD-card or
        // permission handling.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "CHECK_VIDEO_CONNECT")
            .setMethodCallHandler { call, result ->

                if (call.method == "pushToSA39W") {

                    getMultiText(pushToSA39WCallback(result, call.arguments))


                } else if (call.method == "pushToSA200") {
                    // 获取多语言的字符串
                    getMultiText(pushToSA200Callback(result, call.arguments))

                } else if (call.method == "sa39wIsMatching") {
                    if (!mUdpManager!!.is9WConnect && !mUdpManager!!.is9SConnect) {
                        result.success("disconnect")
                    } else {
                        result.success("connect")
                    }

                } else if (call.method == "sa200IsMatching") {
                    if (TDCameraManager.getInstance().isSA200Connect) {
                        result.success("connect")
                    } else {
                        result.success("disconnect")
                    }
                }

            }
    }

    /**
     * The receiver listens for the back and gallery actions that settle resultChannel; from API 33
     * it is registered as exported.
     */
    private fun registerBroadcastReceiverHandle() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.smartCamera.click.back")
        intentFilter.addAction("com.smartCamera.click.gallery")
        mRegisterBroadcastReceiver = InitFrameRegisterReceiver()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRegisterBroadcastReceiver, intentFilter, RECEIVER_EXPORTED)
        } else
            registerReceiver(mRegisterBroadcastReceiver, intentFilter)

    }

    /**
     * Set in registerBroadcastReceiverHandle and unregistered in onDestroy.
     */
    private var mRegisterBroadcastReceiver: InitFrameRegisterReceiver? = null
    private var executor: ScheduledExecutorService? = null
    /**
     * Set after a suggestion is added successfully.
     */
    private var lastSuggestedNetwork: WifiNetworkSuggestion? = null
    /**
     * The suggestion receiver currently registered, replaced on each suggestion call.
     */
    private var suggestionReceiver: BroadcastReceiver? = null
    /**
     * The network request callback currently registered, replaced on each connectWifi call.
     */
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set in the connectWifi branch before either Wi-Fi path runs; both paths use it with !!.
     */
    private var wifiManager: WifiManager? = null


    /**
     * Answers the pending device result: back gives "close", gallery gives "display media"; with
     * no pending result it does nothing.
     */
    private class InitFrameRegisterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action.equals("com.smartCamera.click.back")) {
                resultChannel?.success("close")
                resultChannel = null
            } else if (intent.action.equals("com.smartCamera.click.gallery")) {
                resultChannel?.success("display media")
                resultChannel = null
            }
        }
    }

    /**
     * Each block fails on its own, only printing the stack trace. The second reads the
     * ActivityThread instance and sets its mHiddenApiWarningShown field to true.
     */
    private fun closeAndroidPDialog() {
        try {
            val cls = Class.forName("android.content.pm.PackageParser\$Package")
            val declaredConstructor = cls.getDeclaredConstructor(String::class.java)
            declaredConstructor.isAccessible = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            val cls = Class.forName("android.app.ActivityThread")
            val declaredMethod: Method = cls.getDeclaredMethod("currentActivityThread")
            declaredMethod.isAccessible = true
            val activityThread: Any = declaredMethod.invoke(null)
            val mHiddenApiWarningShown: Field = cls.getDeclaredField("mHiddenApiWarningShown")
            mHiddenApiWarningShown.isAccessible = true
            mHiddenApiWarningShown.setBoolean(activityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only the flag is kept; info is ignored.
     */
    override fun connectStateChanged(isXRH: Boolean, info: String) {
        isXRHDevice = isXRH
    }

    override fun cameraChanged(value: Int) {

    }

    override fun resolutionChanged(resolution: String) {
    }

    override fun receiveImageData(bitmap: Bitmap?, frameLen: Int) {
    }

    override fun receiveBatteryData(level: Int) {
    }


    /**
     * When WRITE_EXTERNAL_STORAGE is missing it only starts a request, whose outcome lands in
     * onRequestPermissionsResult; it sets canSaveFile to true only when the permission is already
     * granted.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE
            )
        else
            canSaveFile = true
    }


    /**
     * Any result without WRITE_EXTERNAL_STORAGE returns early, so the startup camera and location
     * results are ignored here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (!permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // canSaveFile ends with the last entry's outcome; for a single denied entry with no
            // rationale to show, it becomes false and the settings dialog opens.
            for (i in permissions.indices) {
                val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    canSaveFile = true
                } else {
                    canSaveFile = false
                    // shouldShowRequestPermissionRationale is false when the system will not show
                    // the prompt again, so the user is sent to app settings instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            permissions[i]
                        )
                    ) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Tips")
                            .setMessage("App needs storage permission to save videos and pictures")
                            .setPositiveButton("To allow") { dialog, which ->
                                run {
                                    // Inside this block this is the dialog; it is dismissed before
                                    // leaving for settings.
                                    mDialog?.run {
                                        if (this.isShowing) {

                                            mDialog!!.dismiss()
                                        }
                                    }
                                    val intent =
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    intent.data = Uri.fromParts("package", packageName, null)
                                    // The NOT_NOTICE request code brings the return from settings
                                    // to onActivityResult.
                                    startActivityForResult(intent, NOT_NOTICE)
                                }
                            }
                        mDialog = builder.create()
                        // Touching outside does not close the dialog; only the button acts.
                        mDialog!!.setCanceledOnTouchOutside(false)
                        mDialog!!.show()
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Tips")
                            .setMessage("App needs storage permission to save videos and pictures")
                            .setPositiveButton("To allow") { dialog, which ->
                                run {
                                    alertDialog?.run {
                                        if (this.isShowing) {

                                            alertDialog!!.dismiss()
                                        }
                                    }
                                    // Here this is the activity again, and the same request code
                                    // routes the answer back to this method.
                                    ActivityCompat.requestPermissions(
                                        this,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        PERMISSION_REQUEST_CODE
                                    )
                                }
                            }
                        alertDialog = builder.create()
                        alertDialog!!.setCanceledOnTouchOutside(false)
                        alertDialog!!.show()
                    }
                }
            }
        }
    }

    /**
     * After returning from settings checkPermission runs again, setting canSaveFile when granted
     * or requesting once more.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NOT_NOTICE) {
            checkPermission()
        }
    }


}
