// Stand-in for the device-finder SDK: the maker's SDK and the devices it talks to can't be had
// here. Devices put on `network` answer the search on their interface and take a logon and a new
// configuration as a device would.
package jp.wellavio.magicalfinderlib;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.wellavio.magicalfinderlib.MFSDKTypes.Mf_Device_Infomation;
import jp.wellavio.magicalfinderlib.MFSDKTypes.Mf_Device_Set_Infomation;
import jp.wellavio.magicalfinderlib.MFSDKTypes.Mf_Nic_List;
import jp.wellavio.magicalfinderlib.MFSDKTypes.Mf_User_Infomation;

public final class MFSDK {
  private MFSDK() {}

  /** A device on the network, with the one user name and password that it accepts. */
  public static final class Device {
    public final Mf_Device_Infomation info;
    public final String userName;
    public final String password;

    public Device(Mf_Device_Infomation info, String userName, String password) {
      this.info = info;
      this.userName = userName;
      this.password = password;
    }
  }

  public interface DetectDeviceHandler {
    void onDetectDevice();
  }

  public static final List<Device> network = new CopyOnWriteArrayList<>();

  private static final List<String> findIfaNames = new ArrayList<>();
  private static final List<Mf_Device_Infomation> detected = new ArrayList<>();
  private static DetectDeviceHandler detectHandler;
  private static Device loggedOn;
  private static boolean searching;

  public static synchronized boolean MF_InitializeSDK() {
    MF_FinalizeSDK();
    findIfaNames.clear();
    return true;
  }

  public static synchronized void MF_FinalizeSDK() {
    searching = false;
    detected.clear();
    detectHandler = null;
    loggedOn = null;
  }

  public static synchronized void MF_SetDetectDeviceHandler(DetectDeviceHandler handler) {
    detectHandler = handler;
  }

  public static boolean MF_GetNICList(List<Mf_Nic_List> nicList) {
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        Mf_Nic_List nic = new Mf_Nic_List();
        nic.ifaName = nif.getName();
        for (InetAddress address : Collections.list(nif.getInetAddresses())) {
          if (address instanceof Inet4Address && nic.ipv4Address == null) {
            nic.ipv4Address = address.getHostAddress();
          } else if (address instanceof Inet6Address && nic.ipv6Address == null) {
            nic.ipv6Address = address.getHostAddress();
          }
        }
        nicList.add(nic);
      }
      return true;
    } catch (SocketException e) {
      return false;
    }
  }

  public static synchronized boolean MF_SetFindMode(
      List<String> ifaNames, int mode, int version, List<Short> errorList) {
    findIfaNames.clear();
    findIfaNames.addAll(ifaNames);
    return true;
  }

  /** Starting detects each device that answers on a searched interface; false stops the search. */
  public static synchronized boolean MF_SearchDevice(boolean start) {
    searching = start;
    if (start) {
      detected.clear();
      for (Device device : network) {
        if (findIfaNames.contains(device.info.ifaName)) {
          detected.add(device.info);
          if (detectHandler != null) {
            detectHandler.onDetectDevice();
          }
        }
      }
    }
    return true;
  }

  public static synchronized boolean isSearching() {
    return searching;
  }

  public static synchronized boolean MF_GetDetectDeviceList(List<Mf_Device_Infomation> deviceList) {
    deviceList.addAll(detected);
    return true;
  }

  public static synchronized boolean MF_LogonDevice(Mf_User_Infomation user) {
    for (Device device : network) {
      if (device.info.macAddr.equals(user.macAddr)
          && device.userName.equals(user.userName)
          && device.password.equals(user.password)) {
        loggedOn = device;
        user.outAuthstatus = 0;
        return true;
      }
    }
    user.outAuthstatus = 1;
    return false;
  }

  public static synchronized boolean MF_LogoffDevice() {
    boolean wasLoggedOn = loggedOn != null;
    loggedOn = null;
    return wasLoggedOn;
  }

  public static synchronized boolean MF_SetDeviceConfig(Mf_Device_Set_Infomation config) {
    if (loggedOn == null || !loggedOn.info.macAddr.equals(config.macAddr)) {
      config.outAuthstatus = 1;
      return false;
    }
    Mf_Device_Infomation info = loggedOn.info;
    info.deviceName = config.deviceName;
    info.dhcpEnabled = config.dhcpEnabled;
    info.ipv4Addr = config.ipv4Addr;
    info.maskAddr = config.maskAddr;
    info.gatewayAddr = config.gatewayAddr;
    info.ipv4DNSSetFlag = config.ipv4DNSSetFlag;
    info.ipv4PrimaryDNSAddr = config.ipv4PrimaryDNSAddr;
    info.ipv4SecondaryDNSAddr = config.ipv4SecondaryDNSAddr;
    info.ipv6SetFlag = config.ipv6SetFlag;
    info.ipv6GlobalAddr = config.ipv6GlobalAddr;
    info.ipv6GAPrefix = config.ipv6GAPrefix;
    info.ipv6GatewayAddr = config.ipv6GatewayAddr;
    info.ipv6DNSSetFlag = config.ipv6DNSSetFlag;
    info.ipv6PrimaryDNSAddr = config.ipv6PrimaryDNSAddr;
    info.ipv6SecondaryDNSAddr = config.ipv6SecondaryDNSAddr;
    config.outAuthstatus = 0;
    return true;
  }
}
