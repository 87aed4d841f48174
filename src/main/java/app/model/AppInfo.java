/*
 * Stores session, agent, locale, region and carrier strings plus a debug flag and a build code,
 * and also serves as a cloud device record through alias getters that read those same fields.
 * Because the aliases share storage, setting the locale changes the model and setting the model's
 * field changes the locale.
 */
package app.model;

public class AppInfo {
    String sessionId;
    String userAgent;
    String locale;
    String region;
    String carrier;
    /**
     * A boxed Boolean, so a setter can store null, and unboxing getDebugEnabled would then throw.
     */
    Boolean debugEnabled;
    /**
     * Defaults to 1, so getStatus reports 1 for a record whose status was never set.
     */
    int buildCode;

    public AppInfo() {
        this.sessionId = "";
        this.userAgent = "";
        this.locale = "";
        this.region = "";
        this.carrier = "";
        this.debugEnabled = false;
        this.buildCode = 1;
    }

    // getters/setters
    public String getLocale() { return locale; }
    public String getRegion() { return region; }
    public int getBuildCode() { return buildCode; }
    public String getCarrier() { return carrier; }
    public Boolean getDebugEnabled() { return debugEnabled; }
    public String getSessionId() { return sessionId; }
    public String getUserAgent() { return userAgent; }

    public void setLocale(String locale) { this.locale = locale; }
    public void setRegion(String region) { this.region = region; }
    public void setBuildCode(int buildCode) { this.buildCode = buildCode; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    public void setDebugEnabled(Boolean debugEnabled) { this.debugEnabled = debugEnabled; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    // A device of the cloud device list: MAC in sessionId, mydlink number in userAgent, model in locale, name in region.
    public String getMac() { return sessionId; }
    public String getMydlinkNo() { return userAgent; }
    public String getModel() { return locale; }
    public String getName() { return region; }
    public int getStatus() { return buildCode; }
}
