/*
 * Exposes a device search object to Flutter. Method calls on the "mc_mflib" channel go to the
 * shared MFDeviceSearch instance, and its deviceFound LiveData is streamed to Dart over the
 * "ec_mflib" event channel. onAttachedToEngine must run first: it sets the context, the search
 * instance and the channel that the other methods use, and it acquires a Wi-Fi multicast lock that
 * onDetachedFromEngine releases. Calls that wait on a search callback answer later through the
 * main-thread handler, while closeSearchDevice and searchDevice answer null at once.
 */
package jp.wellavio.mflib

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.MulticastLock
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MflibPlugin: FlutterPlugin, MethodCallHandler, StreamHandler {
  private val TAG = "MflibPlugin"
  private lateinit var channel : MethodChannel
  private lateinit var context : Context
  private lateinit var deviceSearch: MFDeviceSearch
  private var mMultiCastLock: MulticastLock? = null
  private var deviceFoundObserver: Observer<List<Map<String, Any?>>?>? = null
  // Replies from the search's background callbacks go back through the platform thread.
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    deviceSearch = MFDeviceSearch.getInstance(context)
    // Keep multicast reception enabled while the plugin is attached
    if (mMultiCastLock == null) {
      val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
      mMultiCastLock = wifiManager.createMulticastLock("jp.wellavio.cdreco.multicastlock")
      // With reference counting, each acquire needs its own release; the null check above limits
      // this instance to a single acquire.
      mMultiCastLock?.setReferenceCounted(true)
      mMultiCastLock?.acquire()
    }
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mc_mflib")
    channel.setMethodCallHandler(this)
    val ecChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ec_mflib")
    ecChannel.setStreamHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getNicList" -> {
        deviceSearch.getNicList { ret -> mainHandler.post { result.success(ret) } }
      }
      "closeSearchDevice" -> {
        deviceSearch.closeSearchDevice()
        result.success(null)
      }
      "searchDevice" -> {
        // The argument is read as a list of strings; found devices reach Dart through the event
        // stream, not through this reply.
        val nicList = call.arguments<List<String>>()
        if (nicList != null) {
          deviceSearch.searchDevice(nicList)
        }
        result.success(null)
      }
      "setDeviceConfig" -> {
        val args = call.arguments<Map<String, Any>>()
        if (args != null) {
          // The callback's two values go back to Dart as one map under the keys "ret" and
          // "outAuthstatus".
          deviceSearch.setDeviceConfig(args) { ret, outAuthstatus->
            mainHandler.post { result.success(hashMapOf(
              "ret" to ret,
              "outAuthstatus" to outAuthstatus
            )) }
          }
        }
      }
      "deviceLogOn" -> {
        val args = call.arguments<Map<String, Any>>()
        if (args != null) {
          deviceSearch.deviceLogOn(args) {ret, outAuthstatus->
            mainHandler.post { result.success(hashMapOf(
                    "ret" to ret,
                    "outAuthstatus" to outAuthstatus
            )) }
          }
        }
      }
      "deviceLogOff" -> {
        deviceSearch.deviceLogOff() {ret -> mainHandler.post { result.success(ret) } }
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    mMultiCastLock?.release()
    channel.setMethodCallHandler(null)
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    deviceFoundObserver = Observer<List<Map<String, Any?>>?> { deviceList ->
      events?.success(deviceList)
    }
    // observeForever is not tied to a lifecycle, so the observer stays registered until onCancel
    // removes it; every emitted list, including null, is passed to the sink.
    deviceSearch.deviceFound.observeForever(deviceFoundObserver!!)
  }

  override fun onCancel(arguments: Any?) {
    if (deviceFoundObserver != null) {
      // Posting null clears the stored list, so a later listener receives null on registration
      // rather than the previous results; postValue applies the value asynchronously.
      deviceSearch.deviceFound.postValue(null)
      deviceSearch.deviceFound.removeObserver(deviceFoundObserver!!)
      deviceFoundObserver = null
    }
  }
}
