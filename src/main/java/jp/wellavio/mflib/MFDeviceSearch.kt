/*
 * Wraps the native MFSDK device-discovery library as one shared instance that scans Wi-Fi
 * interfaces for devices, logs on to them and pushes network settings to them. Creating the
 * instance initializes the SDK and registers a detection handler. Each time the handler runs, it
 * merges the SDK's current detections into a list with one entry per MAC address and posts a copy
 * to deviceFound. searchDevice clears that list and starts scanning, closeSearchDevice stops it,
 * and finalizeMFSDK releases the SDK. Logon, logoff, configuration and NIC listing run on an IO
 * coroutine scope, and their callbacks are invoked on that background thread.
 */
package jp.wellavio.mflib

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import jp.wellavio.magicalfinderlib.MFSDK
import jp.wellavio.magicalfinderlib.MFSDKTypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MFDeviceSearch(private val context: Context) {
    companion object {
        internal const val TAG = "MFDeviceSearch"
        private val ifaNames = arrayListOf("wlan0")
        private const val WORK_GROUP_SUFFIX = "@WORKGROUP"
        /**
         * This value and version are passed unchanged to MF_SetFindMode in searchDevice.
         */
        private const val mode = 3
        private const val version = 3

        @Volatile
        private var instance: MFDeviceSearch? = null

        /**
         * The unlocked volatile read skips locking once the instance exists. The second check
         * inside the lock stops two threads from both constructing it, which would initialize the
         * SDK twice. The context given on later calls is ignored.
         */
        fun getInstance(context: Context): MFDeviceSearch {
            return instance ?: synchronized(this) {
                instance ?: MFDeviceSearch(context).also { instance = it }
            }
        }
    }

    /**
     * Observers receive a fresh copy of the device list each time a detection is handled. Each
     * element is a map built by createScanResult.
     */
    val deviceFound = MutableLiveData<List<Map<String, Any?>>>()
    /**
     * Accumulates devices across detection callbacks until the next searchDevice clears it. It is
     * only touched while holding this instance's lock.
     */
    private val deviceMapList = mutableListOf<Map<String, Any?>>()

    // CoroutineScopeを管理
    private val serviceJob = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later calls still
     * run.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    init {
        MFSDK.MF_InitializeSDK()
        // postValue is used because it may be called from any thread, and the detection handler
        // runs wherever the SDK invokes it.
        MFSDK.MF_SetDetectDeviceHandler {
            // 探索デバイスリストを生成するコールバック
            val deviceList = getDetectDeviceList()
            deviceFound.postValue(deviceList)
        }
    }

    /**
     * Copies an SDK record into a map with fixed keys. Null strings become "", so consumers never
     * see null for address or name fields.
     */
    private fun createScanResult(dev:MFSDKTypes.Mf_Device_Infomation):HashMap<String, Any?> {
        val scanResult = hashMapOf<String, Any?>()
        scanResult["ifaName"] = dev.ifaName ?: ""
        scanResult["deviceName"] = dev.deviceName ?: ""
        scanResult["deviceType"] = dev.deviceType.toInt()
        scanResult["macAddr"] = dev.macAddr ?: ""
        scanResult["dhcpEnabled"] = dev.dhcpEnabled
        scanResult["ipv4Addr"] = dev.ipv4Addr ?: ""
        scanResult["maskAddr"] = dev.maskAddr ?: ""
        scanResult["gatewayAddr"] = dev.gatewayAddr ?: ""
        scanResult["deviceStatus"] = dev.deviceStatus.toInt()
        scanResult["nPasswordEncrypt"] = dev.nPasswordEncrypt
        // Reads the low 16 bits as unsigned, so a stored value of -1 becomes 65535 rather than a
        // negative port.
        scanResult["nPortNum"] = dev.nPortNum.toInt() and 0xFFFF
        scanResult["nHTTPPortNum"] = dev.nHTTPPortNum.toInt() and 0xFFFF
        scanResult["iPvMode"] =
            dev.iPvMode
        scanResult["protcolVer"] = dev.protcolVer
        scanResult["ipv4CFG"] = dev.ipv4CFG.toInt()
        scanResult["ipv4DNSCFG"] = dev.ipv4DNSCFG.toInt()
        scanResult["ipv6CFG"] = dev.ipv6CFG.toInt()
        scanResult["ipv6DNSCFG"] = dev.ipv6DNSCFG.toInt()
        scanResult["nameCFG"] = dev.nameCFG.toInt()
        scanResult["productName"] = dev.productName ?: ""
        scanResult["fwMajorVer"] = dev.fwMajorVer
        scanResult["fwMinorVer"] = dev.fwMinorVer
        scanResult["fwBuildNum"] = dev.fwBuildNum
        scanResult["deviceCategory"] = dev.deviceCategory
        scanResult["deviceStructure"] = dev.deviceStructure
        scanResult["bIPv6Tag"] =
            dev.bIPv6Tag  // デバイスがIPv6に対応しているかのタグ
        scanResult["ipv6SetFlag"] =
            dev.ipv6SetFlag  // デバイスのIPv6設定を取得するか否かのフラグ。0(通用IPv6自動取得) 1(各アドレス手動設定)
        scanResult["ipv6LinkLocalAddr"] = dev.ipv6LinkLocalAddr ?: ""
        // Reads the byte as unsigned, so a prefix stored as -128 is reported as 128.
        scanResult["ipv6LLAPrefix"] = dev.ipv6LLAPrefix.toInt() and 0xFF
        scanResult["ipv6GlobalAddr"] = dev.ipv6GlobalAddr ?: ""
        scanResult["ipv6GAPrefix"] = dev.ipv6GAPrefix.toInt() and 0xFF
        scanResult["ipv6GatewayAddr"] = dev.ipv6GatewayAddr ?: ""
        // デバイスのIPv4DNS設定を取得するか否かのタグ
        scanResult["bipv4DNSTag"] = dev.bipv4DNSTag
        scanResult["ipv4DNSSetFlag"] =
            dev.ipv4DNSSetFlag.toInt()  // デバイスのIPv4DNS設定を取得するか否かのフラグ。0(自動取得)、1(各アドレス手動設定)
        scanResult["ipv4PrimaryDNSAddr"] =
            dev.ipv4PrimaryDNSAddr ?: ""                       // primaryDNS地址
        scanResult["ipv4SecondaryDNSAddr"] =
            dev.ipv4SecondaryDNSAddr ?: ""                   // secondaryDNS地址
        scanResult["bIPv6DNSTag"] = dev.bIPv6DNSTag
        scanResult["ipv6DNSSetFlag"] =
            dev.ipv6DNSSetFlag.toInt()  // デバイスのIPv6DNS設定を取得するか否かのフラグ。0(自動取得)、1(各アドレス手動設定)
        scanResult["ipv6PrimaryDNSAddr"] =
            dev.ipv6PrimaryDNSAddr ?: ""       // primaryDNS地址
        scanResult["ipv6SecondaryDNSAddr"] =
            dev.ipv6SecondaryDNSAddr ?: ""     // secondaryDNS地址
        return scanResult
    }

    /**
     * Queries the SDK for the current detections and merges them into deviceMapList. The lock
     * keeps this from interleaving with the clear in searchDevice. The SDK's return code is only
     * logged.
     */
    @Synchronized
    fun getDetectDeviceList(): List<Map<String, Any?>> {
        val deviceList = arrayListOf<MFSDKTypes.Mf_Device_Infomation>()
        val res = MFSDK.MF_GetDetectDeviceList(deviceList)
        deviceList.forEach { dev ->
            Log.i(TAG, "Found  deviceType:${dev.deviceType}, ${dev.macAddr}")
            // Entries reporting the all-zero MAC are dropped and never reach the list.
            if (dev.macAddr == "00:00:00:00:00:00") return@forEach

            // 今回の MAC アドレスと一致するデバイスを検出
            val existingMaps = deviceMapList.filter { it["macAddr"] == dev.macAddr }
            val newScanResult = createScanResult(dev)

            // 既存デバイスがない場合は、新規追加
            if (existingMaps.isEmpty()) {
                deviceMapList.add(newScanResult)
            } else {
                // 既存デバイスのバージョンより新しいバージョンの場合は更新
                val currentVersion = existingMaps.first()["protcolVer"] as Int?
                val newVersion = dev.protcolVer
                // The stored entry is replaced only when the new protocol version is greater. For
                // example, stored 2 and new 3 replaces it, while stored 3 and new 3 keeps the old
                // map. A device whose other fields change without a version bump is therefore not
                // refreshed.
                if (currentVersion != null && currentVersion < newVersion) {
                    // 既存マップの位置を取得して更新する
                    val index = deviceMapList.indexOf(existingMaps.first())
                    if (index >= 0) {
                        deviceMapList[index] = newScanResult
                    }
                }
            }
        }
        Log.i(TAG, "DetectDeviceList: res=$res, deviceList=${deviceList.size}, deviceMapList=${deviceMapList.size}")
        // A copy is returned so callers and LiveData observers never share the list that later
        // callbacks mutate.
        return deviceMapList.toMutableList()
    }

    fun finalizeMFSDK() {
        MFSDK.MF_FinalizeSDK()
    }

    fun searchDevice(param: List<String>) {
        // "wlan" で始まるインターフェースのみを対象にする
        val wlanIfaName = param.filter { it.startsWith("wlan") }
        Log.i(TAG, "searchDevice($wlanIfaName)")
        // The clear runs before the search starts, so results from a previous search cannot leak
        // into this one.
        synchronized(this) { deviceMapList.clear() }
        val nicList: ArrayList<MFSDKTypes.Mf_Nic_List> = arrayListOf()
        val errorList: ArrayList<Short> = arrayListOf()
        MFSDK.MF_GetNICList(nicList)
        // The find mode must be set before MF_SearchDevice(true) starts the scan.
        MFSDK.MF_SetFindMode(ArrayList(wlanIfaName), mode, version, errorList)
        MFSDK.MF_SearchDevice(true)
    }

    fun closeSearchDevice() {
        Log.i(TAG, "closeSearchDevice")
        // The accumulated device list is kept and is only cleared by the next searchDevice.
        MFSDK.MF_SearchDevice(false)
    }

    // ログオン
    fun deviceLogOn(
        param: Map<String, Any?>,
        callback: (result: Boolean, outAuthstatus: Short?) -> Unit
    ) {
        // Builds the logon request from the param map. A missing deviceType or nPasswordEncrypt
        // defaults to 0, and each present value must have the cast type. outAuthstatus is read
        // back from the same object after the call.
        serviceScope.launch {
            Log.i(TAG, "deviceLogOn")
            val userInformation = MFSDKTypes.Mf_User_Infomation().apply {
                macAddr = param["macAddr"] as String?
                deviceType = (param["deviceType"] as Int? ?: 0).toByte()
                userName = param["userName"] as String?
                password = param["password"] as String?
                nPasswordEncrypt = param["nPasswordEncrypt"] as Int? ?: 0
                outAuthstatus = param["outAuthstatus"] as Short?
            }
            val result = MFSDK.MF_LogonDevice(userInformation)
            callback(result, userInformation.outAuthstatus)
        }
    }

    // ログオフ
    fun deviceLogOff(callback: (result: Boolean) -> Unit) {
        serviceScope.launch {
            Log.i(TAG, "deviceLogOff")
            // The callback runs on the IO thread, not the caller's thread.
            val result = MFSDK.MF_LogoffDevice()
            callback(result)
        }
    }

    fun setDeviceConfig(
        param: Map<String, Any?>,
        callback: (result: Boolean, outAuthstatus: Short?) -> Unit
    ) {
        // Missing integer fields default to 0 before narrowing to Byte or Short.
        serviceScope.launch {
            Log.i(TAG, "setDeviceConfig")
            val device = MFSDKTypes.Mf_Device_Set_Infomation().apply {
                macAddr = param["macAddr"] as String?
                deviceName = param["deviceName"] as String?
                dhcpEnabled =
                    (param["dhcpEnabled"] as Int? ?: 0).toShort()
                ipv4Addr = param["ipv4Addr"] as String?
                maskAddr = param["maskAddr"] as String?
                gatewayAddr = param["gatewayAddr"] as String?
                ipv4DNSSetFlag = (param["ipv4DNSSetFlag"] as Int? ?: 0).toByte()
                ipv4PrimaryDNSAddr = param["ipv4PrimaryDNSAddr"] as String?
                ipv4SecondaryDNSAddr = param["ipv4SecondaryDNSAddr"] as String?
                ipv6SetFlag = (param["ipv6SetFlag"] as Int? ?: 0).toByte()
                ipv6GlobalAddr = param["ipv6GlobalAddr"] as String?
                ipv6GAPrefix = (param["ipv6GAPrefix"] as Int? ?: 0).toByte()
                ipv6GatewayAddr = param["ipv6GatewayAddr"] as String?
                ipv6DNSSetFlag = (param["ipv6DNSSetFlag"] as Int? ?: 0).toByte()
                ipv6PrimaryDNSAddr = param["ipv6PrimaryDNSAddr"] as String?
                ipv6SecondaryDNSAddr = param["ipv6SecondaryDNSAddr"] as String?
                outAuthstatus = 255.toShort()
            }
            val result = MFSDK.MF_SetDeviceConfig(device)
            callback(result, device.outAuthstatus)
        }
    }

    fun getNicList(callback: (nicList: List<Map<String, Any?>>?) -> Unit) {
        serviceScope.launch {
            val nicMapList = mutableListOf<Map<String, Any?>>()
            val nicInfoList = mutableListOf<MFSDKTypes.Mf_Nic_List>()
            // When MF_GetNICList returns false, the callback receives an empty list, not null.
            if (MFSDK.MF_GetNICList(nicInfoList)) {
                nicInfoList.forEach { nic ->
                    nicMapList.add(
                        LinkedHashMap<String, Any?>().apply {
                            this["ifaName"] = nic.ifaName ?: ""
                            this["ipv4Address"] = nic.ipv4Address ?: ""
                            this["ipv6Address"] = nic.ipv6Address ?: ""
                        }
                    )
                }
            }
            callback(nicMapList)
        }
    }
}
