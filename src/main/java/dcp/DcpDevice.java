package dcp;

/** A camera found by DCP on this network; the account is its MAC. */
public class DcpDevice {
    private String account = "";
    private String model = "";
    private String password = "";
    private String name = "";
    private String label = "";
    private String version = "";
    private String ip = "";
    private String firmwareVersion = "";
    private String cloudToken = "";
    private String mydlinkNo = "";
    private String location = "";
    private String region = "";
    private int httpPort = 80;
    private int httpsPort = 443;
    private int mode;
    private int setupMode;
    private int setupFlags;
    private boolean registered;
    private boolean configured;
    private boolean hidden;
    private boolean linked;

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getMac() { return account; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getCloudToken() { return cloudToken; }
    public void setCloudToken(String cloudToken) { this.cloudToken = cloudToken; }
    /** The mydlink number reported by the device ("" when it has none yet). */
    public String getMydlinkNo() { return mydlinkNo.isEmpty() ? name : mydlinkNo; }
    public void setMydlinkNo(String mydlinkNo) { this.mydlinkNo = mydlinkNo; }
    public String getDeviceId() { return getMydlinkNo(); }
    public String getLocation() { return location; }
    public String getRegion() { return region; }
    public int getHttpPort() { return httpPort; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public int getHttpsPort() { return httpsPort; }
    public void setHttpsPort(int httpsPort) { this.httpsPort = httpsPort; }
    public int getMode() { return mode; }
    public int getSetupMode() { return setupMode; }
    public int getSetupFlags() { return setupFlags; }
    public boolean isRegistered() { return registered; }
    public void setRegistered(boolean registered) { this.registered = registered; }
    public boolean isConfigured() { return configured; }
    public void setConfigured(boolean configured) { this.configured = configured; }
    /** A device that carries a mydlink agent (agent version reported). */
    public boolean isMydlinkDevice() { return !version.isEmpty(); }
    public boolean isHidden() { return hidden; }
    public void setLinked(boolean linked) { this.linked = linked; }
}
