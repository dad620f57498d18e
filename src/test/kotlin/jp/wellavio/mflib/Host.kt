package jp.wellavio.mflib

import android.os.Looper
import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import jp.wellavio.magicalfinderlib.MFSDK
import jp.wellavio.magicalfinderlib.MFSDKTypes
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedLooper

/** Does the Flutter engine's part for the example and the tests: attaches the plugin and calls its channels. */
class Host {
  val messenger = BinaryMessenger()
  val events = mutableListOf<Any?>()
  private val plugin = MflibPlugin()
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
  /**
   * Events pass through coded as well, so tests see bytes and shorts as Integer, as the Dart side
   * would.
   */
  private val sink = EventChannel.EventSink { events.add(coded(it)) }
  /**
   * Looked up on each use because the plugin registers it on attach; the cast fails while nothing
   * is registered.
   */
  private val stream get() = messenger.handlers["ec_mflib"] as EventChannel.StreamHandler

  fun attach() = plugin.onAttachedToEngine(binding)

  fun detach() = plugin.onDetachedFromEngine(binding)

  /** Sends a call on mc_mflib and runs the main looper until its reply, which the engine takes on that thread only. */
  fun call(method: String, arguments: Any? = null): Any? {
    val reply = CompletableFuture<Any?>()
    val handler = messenger.handlers["mc_mflib"] as MethodChannel.MethodCallHandler
    handler.onMethodCall(MethodCall(method, coded(arguments)), object : MethodChannel.Result {
      override fun success(result: Any?) {
        // A reply from another thread fails the future, so get below throws instead of returning
        // it.
        if (Looper.myLooper() == getMainLooper()) reply.complete(coded(result))
        else reply.completeExceptionally(IllegalStateException("reply off the platform thread"))
      }
      override fun notImplemented() { reply.complete(NOT_IMPLEMENTED) }
    })
    val main = Shadow.extract<ShadowPausedLooper>(getMainLooper())
    // Up to 100 rounds of waiting for posted work and running it, so a reply posted later still
    // arrives.
    for (i in 1..100) {
      if (reply.isDone) break
      main.poll(100)
      main.idle()
    }
    // Zero timeout: if no reply came in the rounds above, this throws at once instead of blocking.
    val result = reply.get(0, TimeUnit.SECONDS)
    // Runs anything left posted after the reply, so events are in place when the caller reads
    // them.
    idle()
    return result
  }

  fun listen() = stream.onListen(null, sink).also { idle() }

  fun cancel() = stream.onCancel(null).also { idle() }

  private fun idle() = shadowOf(getMainLooper()).idle()

  /** The engine's codec hands bytes and shorts to Dart as int, which come back as Integer. */
  private fun coded(value: Any?): Any? = when (value) {
    is Byte -> value.toInt()
    is Short -> value.toInt()
    is Map<*, *> -> value.mapValues { coded(it.value) }
    is List<*> -> value.map { coded(it) }
    else -> value
  }

  companion object {
    const val NOT_IMPLEMENTED = "notImplemented"

    /** Puts a stand-in device on the stand-in network. */
    fun putDevice(mac: String, ifaName: String, name: String, protcolVer: Int = 1): MFSDK.Device {
      val info = MFSDKTypes.Mf_Device_Infomation().apply {
        this.ifaName = ifaName
        this.macAddr = mac
        this.deviceName = name
        this.protcolVer = protcolVer
      }
      // network is static, so the device stays for every Host until it is cleared. Its password is
      // "secret-" plus the name.
      return MFSDK.Device(info, "admin", "secret-$name").also { MFSDK.network.add(it) }
    }
  }
}
