// Stand-in for the device-finder SDK's structs: the fields that MFDeviceSearch reads and writes.
package jp.wellavio.magicalfinderlib;

public final class MFSDKTypes {
  private MFSDKTypes() {}

  public static class Mf_Device_Infomation {
    public String ifaName;
    public String deviceName;
    public byte deviceType;
    public String macAddr;
    public short dhcpEnabled;
    public String ipv4Addr;
    public String maskAddr;
    public String gatewayAddr;
    public byte deviceStatus;
    public int nPasswordEncrypt;
    public short nPortNum;
    public short nHTTPPortNum;
    public byte iPvMode;
    public int protcolVer;
    public byte ipv4CFG;
    public byte ipv4DNSCFG;
    public byte ipv6CFG;
    public byte ipv6DNSCFG;
    public byte nameCFG;
    public String productName;
    public int fwMajorVer;
    public int fwMinorVer;
    public int fwBuildNum;
    public int deviceCategory;
    public int deviceStructure;
    public boolean bIPv6Tag;
    public byte ipv6SetFlag;
    public String ipv6LinkLocalAddr;
    public byte ipv6LLAPrefix;
    public String ipv6GlobalAddr;
    public byte ipv6GAPrefix;
    public String ipv6GatewayAddr;
    public boolean bipv4DNSTag;
    public byte ipv4DNSSetFlag;
    public String ipv4PrimaryDNSAddr;
    public String ipv4SecondaryDNSAddr;
    public boolean bIPv6DNSTag;
    public byte ipv6DNSSetFlag;
    public String ipv6PrimaryDNSAddr;
    public String ipv6SecondaryDNSAddr;
  }

  public static class Mf_Nic_List {
    public String ifaName;
    public String ipv4Address;
    public String ipv6Address;
  }

  public static class Mf_User_Infomation {
    public String macAddr;
    public byte deviceType;
    public String userName;
    public String password;
    public int nPasswordEncrypt;
    public Short outAuthstatus;
  }

  public static class Mf_Device_Set_Infomation {
    public String macAddr;
    public String deviceName;
    public short dhcpEnabled;
    public String ipv4Addr;
    public String maskAddr;
    public String gatewayAddr;
    public byte ipv4DNSSetFlag;
    public String ipv4PrimaryDNSAddr;
    public String ipv4SecondaryDNSAddr;
    public byte ipv6SetFlag;
    public String ipv6GlobalAddr;
    public byte ipv6GAPrefix;
    public String ipv6GatewayAddr;
    public byte ipv6DNSSetFlag;
    public String ipv6PrimaryDNSAddr;
    public String ipv6SecondaryDNSAddr;
    public Short outAuthstatus;
  }
}
