/*
 * Drives the plugin once from attach to detach and prints each reply and the latest streamed
 * event. It puts two devices on the network, searches, and logs on to the camera. It then renames
 * the camera, gives it a new address, and searches again to show the change.
 */
package jp.wellavio.mflib

import jp.wellavio.magicalfinderlib.MFSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: does the engine's part and prints what the plugin answers and streams. */
@RunWith(RobolectricTestRunner::class)
class MflibExample {
  @Test
  fun run() {
    val host = Host()
    host.attach()
    val camera = Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    Host.putDevice("66:77:88:99:aa:bb", "eth0", "printer")
    host.listen()
    println("getNicList -> ${host.call("getNicList")}")
    println("searchDevice -> ${host.call("searchDevice", listOf("wlan0", "eth0"))}")
    println("ec_mflib -> ${host.events.last()}")
    // The logon reuses the camera's own MAC, user name and password, which the SDK matches before
    // it accepts.
    val logOn = mapOf("macAddr" to camera.info.macAddr, "deviceType" to 0, "userName" to camera.userName,
      "password" to camera.password, "nPasswordEncrypt" to 0)
    println("deviceLogOn -> ${host.call("deviceLogOn", logOn)}")
    @Suppress("UNCHECKED_CAST")
    val found = (host.events.last() as List<Map<String, Any?>>).first()
    // Adding a map keeps every found field, macAddr included, and replaces only the two given
    // keys.
    val config = found + mapOf("deviceName" to "front-door", "ipv4Addr" to "192.0.2.20")
    println("setDeviceConfig -> ${host.call("setDeviceConfig", config)}")
    println("searchDevice -> ${host.call("searchDevice", listOf("wlan0", "eth0"))}")
    println("ec_mflib -> ${host.events.last()}")
    println("deviceLogOff -> ${host.call("deviceLogOff")}")
    println("closeSearchDevice -> ${host.call("closeSearchDevice")}")
    host.cancel()
    host.detach()
    MFSDK.network.clear()
  }
}
