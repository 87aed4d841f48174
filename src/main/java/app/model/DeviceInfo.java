/*
 * Describes a device by model, OS version, screen density and platform, and doubles as a push
 * registration whose setters write into those same fields.
 */
package app.model;

public class DeviceInfo {
    String model;
    String osVersion;
    int screenDensity;
    String platform;

    public DeviceInfo() {
        this.model = "";
        this.osVersion = "";
        this.screenDensity = 0;
        this.platform = "android";
    }

    // getters/setters
    public int getScreenDensity() { return screenDensity; }
    public String getModel() { return model; }
    public String getOsVersion() { return osVersion; }
    public String getPlatform() { return platform; }

    public void setScreenDensity(int screenDensity) { this.screenDensity = screenDensity; }
    public void setModel(String model) { this.model = model; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setPlatform(String platform) { this.platform = platform; }

    // A push registration sent to the cloud: the device in model, the push token in osVersion, the state in screenDensity.
    public void setDeviceId(String deviceId) { this.model = deviceId; }
    public void setAppId(String token) { this.osVersion = token; }
    public void setState(int state) { this.screenDensity = state; }
}
