/*
 * Tests the plugin through Host, which plays the engine, against devices put on the MFSDK network.
 * Before each test the plugin is attached. After each test the teardown logs off, stops the
 * stream, detaches and empties the network, so no device or logon carries into the next test.
 * Method calls answer directly, while found devices show up as the last entry of host.events once
 * listen has run.
 */
package jp.wellavio.mflib

import android.content.Context
import android.net.wifi.WifiManager
import java.net.NetworkInterface
import jp.wellavio.magicalfinderlib.MFSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MflibPluginTest {
  private val host = Host()
  private val ifaNames = listOf("wlan0", "eth0")

  @Before
  fun attach() = host.attach()

  @After
  fun detach() {
    // The detach test has already removed the channel handlers, so the teardown would find no
    // handler to call; that test puts no devices, so nothing needs clearing.
    if ("mc_mflib" !in host.messenger.handlers) return
    // The SDK keeps the logged-on device in a static field, so it is logged off before the next
    // test.
    host.call("deviceLogOff")
    host.cancel()
    host.detach()
    MFSDK.network.clear()
  }

  /**
   * The device list from the latest search; the cast fails if the last event was null.
   */
  @Suppress("UNCHECKED_CAST")
  private fun found() = host.events.last() as List<Map<String, Any?>>

  /**
   * The password defaults to the device's own, so passing any other one makes the logon fail.
   */
  private fun logOn(device: MFSDK.Device, password: String = device.password) = host.call("deviceLogOn", mapOf(
    "macAddr" to device.info.macAddr, "deviceType" to 0, "userName" to device.userName,
    "password" to password, "nPasswordEncrypt" to 0))

  @Test
  fun attachRegistersChannelsAndHoldsLockUntilDetach() {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    assertEquals(1, shadowOf(wifi).activeLockCount)
    assertTrue(host.messenger.handlers.keys.containsAll(listOf("mc_mflib", "ec_mflib")))
    host.detach()
    assertEquals(0, shadowOf(wifi).activeLockCount)
    assertFalse("mc_mflib" in host.messenger.handlers)
  }

  @Test
  fun getNicListGivesEachInterface() {
    @Suppress("UNCHECKED_CAST")
    val nics = host.call("getNicList") as List<Map<String, Any?>>
    val names = NetworkInterface.getNetworkInterfaces().toList().map { it.name }
    // The names must come in the order the JVM lists its interfaces, since the SDK builds one
    // entry per interface in that order.
    assertEquals(names, nics.map { it["ifaName"] })
    // All three keys are expected even where the SDK left an address null, such as an interface
    // with no IPv4 address.
    assertTrue(nics.all { it.keys == setOf("ifaName", "ipv4Address", "ipv6Address") })
  }

  @Test
  fun searchDeviceStreamsDevicesOnWlanOnly() {
    Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    Host.putDevice("66:77:88:99:aa:bb", "eth0", "printer")
    host.listen()
    // The search itself answers null; the devices arrive on the event stream instead.
    assertNull(host.call("searchDevice", ifaNames))
    // Both interface names are passed and the printer sits on eth0, yet only the wlan0 device is
    // expected.
    assertEquals(listOf("camera"), found().map { it["deviceName"] })
  }

  @Test
  fun closeSearchDeviceStopsTheSearch() {
    host.call("searchDevice", ifaNames)
    assertTrue(MFSDK.isSearching())
    assertNull(host.call("closeSearchDevice"))
    assertFalse(MFSDK.isSearching())
  }

  @Test
  fun deviceLogOnAcceptsTheDevicesOwnUser() {
    val camera = Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    // The SDK sets outAuthstatus as a Short; Host.coded turns it into the Int 0 compared here.
    assertEquals(mapOf("ret" to true, "outAuthstatus" to 0), logOn(camera))
  }

  @Test
  fun deviceLogOffAnswersWhetherOneWasLoggedOn() {
    logOn(Host.putDevice("00:11:22:33:44:55", "wlan0", "camera"))
    assertEquals(true, host.call("deviceLogOff"))
    // The first logoff cleared the SDK's logged-on device, so the second finds none and answers
    // false.
    assertEquals(false, host.call("deviceLogOff"))
  }

  @Test
  fun setDeviceConfigShowsInTheNextSearch() {
    val camera = Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    host.listen()
    host.call("searchDevice", ifaNames)
    logOn(camera)
    val config = found().first() + mapOf("deviceName" to "door", "ipv4Addr" to "192.0.2.20")
    assertEquals(mapOf("ret" to true, "outAuthstatus" to 0), host.call("setDeviceConfig", config))
    host.call("searchDevice", ifaNames)
    // The SDK wrote the config into the same info object the network holds, so the next search
    // reports it.
    assertEquals(listOf("door" to "192.0.2.20"), found().map { it["deviceName"] to it["ipv4Addr"] })
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    assertEquals(Host.NOT_IMPLEMENTED, host.call("reboot"))
  }

  @Test
  fun cancelClearsTheListAndRemovesTheListener() {
    Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    host.listen()
    host.call("searchDevice", ifaNames)
    host.cancel()
    host.listen()
    // Listening again is expected to send null at once, since the cancel emptied the list.
    assertNull(host.events.last())
    host.cancel()
    val seen = host.events.size
    host.call("searchDevice", ifaNames)
    // After the cancel the camera is still found, but no event may reach the sink.
    assertEquals(seen, host.events.size)
  }

  @Test
  fun searchKeepsOneEntryPerMacReplacedOnlyByAHigherProtocolVersion() {
    Host.putDevice("00:00:00:00:00:01", "wlan0", "old", protcolVer = 1)
    Host.putDevice("00:00:00:00:00:01", "wlan0", "new", protcolVer = 2)
    Host.putDevice("00:00:00:00:00:02", "wlan0", "kept", protcolVer = 3)
    Host.putDevice("00:00:00:00:00:02", "wlan0", "lower", protcolVer = 2)
    Host.putDevice("00:00:00:00:00:02", "wlan0", "same", protcolVer = 3)
    Host.putDevice("00:00:00:00:00:00", "wlan0", "zero")
    host.listen()
    host.call("searchDevice", ifaNames)
    // MAC 01: "new" (version 2) replaces "old" (version 1). MAC 02: "lower" (2) and "same" (3) are
    // both not above "kept" (3), so "kept" stays. The all-zero MAC is expected to be left out.
    assertEquals(listOf("new", "kept"), found().map { it["deviceName"] })
  }

  @Test
  fun deviceMapHasEmptyStringsAndUnsignedPortsAndPrefixes() {
    Host.putDevice("00:11:22:33:44:55", "wlan0", "camera").info.apply {
      productName = null
      nPortNum = -1
      ipv6LLAPrefix = -128
    }
    host.listen()
    host.call("searchDevice", ifaNames)
    val device = found().first()
    // The fields are read unsigned: -1 as a short gives -1 & 0xFFFF = 65535, and -128 as a byte
    // gives -128 & 0xFF = 128. A null string comes out as "".
    assertEquals(listOf("", 65535, 128), listOf(device["productName"], device["nPortNum"], device["ipv6LLAPrefix"]))
  }

  @Test
  fun searchDeviceWithoutArgumentsSearchesNothing() {
    Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    host.listen()
    assertNull(host.call("searchDevice"))
    // No interface list is given, so no device list may be sent; only the null events of listen
    // are allowed.
    assertTrue(host.events.all { it == null })
  }

  @Test
  fun refusedLogOnAndConfigWithoutLogOnAnswerFalse() {
    val camera = Host.putDevice("00:11:22:33:44:55", "wlan0", "camera")
    // A wrong password makes the SDK answer false with outAuthstatus 1.
    assertEquals(false, (logOn(camera, "wrong") as Map<*, *>)["ret"])
    val config = mapOf("macAddr" to camera.info.macAddr, "deviceName" to "door")
    assertEquals(false, (host.call("setDeviceConfig", config) as Map<*, *>)["ret"])
    // Without a logon the SDK refuses the config, so the device keeps its name.
    assertEquals("camera", camera.info.deviceName)
  }
}
