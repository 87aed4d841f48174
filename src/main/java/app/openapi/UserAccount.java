/*
 * Holds the signed-in account's credentials, server site, tokens and profile as plain fields that
 * other code reads and writes through accessors. Several accessors are aliases for one field: four
 * getters and three setters all reach accessToken, and three setters all write loginName. copyFrom
 * overwrites this object with another account's state. The class is Serializable, so the whole
 * account can be written out and read back as one object.
 */
package app.openapi;

/**
 * The signed-in cloud account: credentials, the API site it was redirected to, its tokens and the
 * profile the server returns. Filled from the login and user-info answers of OpenApiHelper.
 */
public class UserAccount implements java.io.Serializable {
    /**
     * The fields have no access modifier, so any class in app.openapi can fill them directly. The
     * strings start empty, so their getters return "" rather than null, except password, which
     * starts null.
     */
    String userId = "";
    String email = "";
    String loginName = "";
    String password;
    String firstName = "";
    String lastName = "";
    String mobile = "";
    String country = "";
    String site = "";
    String accessToken = "";
    String refreshToken = "";
    String sessionToken = "";
    String sessionKey = "";
    String authCode = "";
    String sessionId = "";
    String deviceId = "";
    String modelName = "";
    long expireTime;
    /**
     * termsStatus starts at 1, and the flags start so that a fresh account counts as verified and
     * activated and as not needing GDPR consent. needsActivation and needsGdprConsent return the
     * negation of their flag.
     */
    int termsStatus = 1;
    boolean emailVerified = true;
    boolean activated = true;
    boolean optedIn;
    boolean gdprConsent = true;

    /**
     * Copies all 23 fields by plain assignment. A field added to the class must also be added
     * here, or a copied account silently keeps its old value. Passing null throws
     * NullPointerException.
     */
    public void copyFrom(UserAccount o) {
        userId = o.userId; email = o.email; loginName = o.loginName; password = o.password;
        firstName = o.firstName; lastName = o.lastName; mobile = o.mobile; country = o.country;
        site = o.site; accessToken = o.accessToken; refreshToken = o.refreshToken;
        sessionToken = o.sessionToken; sessionKey = o.sessionKey; authCode = o.authCode;
        sessionId = o.sessionId; deviceId = o.deviceId; modelName = o.modelName; expireTime = o.expireTime;
        termsStatus = o.termsStatus; emailVerified = o.emailVerified; activated = o.activated;
        optedIn = o.optedIn; gdprConsent = o.gdprConsent;
    }

    /**
     * getAccountId returns the same userId, and getAccountName returns email; no other field backs
     * either of them.
     */
    public String getUserId() { return userId; }
    public String getAccountId() { return userId; }
    public String getEmail() { return email; }
    public String getAccountName() { return email; }
    public void setEmail(String email) { this.email = email; }
    /**
     * setLoginName, setUserName and setUsername all write loginName, which getUserName reads.
     */
    public String getUserName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public void setUserName(String name) { this.loginName = name; }
    public void setUsername(String name) { this.loginName = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getMobile() { return mobile; }
    public String getCountry() { return country; }
    /**
     * Overwrites all five profile fields at once; passing null for a string stores null, so that
     * getter can then return null.
     */
    public void setProfile(String firstName, String lastName, String mobile, String country, boolean optedIn) {
        this.firstName = firstName; this.lastName = lastName; this.mobile = mobile; this.country = country; this.optedIn = optedIn;
    }

    /** The API site (host, or a full base URL) the account's requests go to. */
    public String getSite() { return site; }
    /**
     * getApiSite, setApiSite and setHost all use the same site field as getSite.
     */
    public String getApiSite() { return site; }
    public void setApiSite(String site) { this.site = site; }
    public void setHost(String site) { this.site = site; }
    public String getSiteHost() { return site.replaceFirst("^[a-z]+://", ""); }
    public String getBaseUrl() { return site.isEmpty() || site.contains("://") ? site : "https://" + site; }

    /**
     * getToken, getUserToken and getSavedToken return the same accessToken, and setToken and
     * setUserToken replace it.
     */
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String token) { this.accessToken = token; }
    public String getToken() { return accessToken; }
    public void setToken(String token) { this.accessToken = token; }
    public String getUserToken() { return accessToken; }
    public void setUserToken(String token) { this.accessToken = token; }
    public String getSavedToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String token) { this.sessionToken = token; }
    public void setSessionKey(String key) { this.sessionKey = key; }
    public String getAuthCode() { return authCode; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
    public String getSessionId() { return sessionId; }
    public String getDeviceId() { return deviceId; }
    public String getModelName() { return modelName; }
    public long getExpireTime() { return expireTime; }
    public int getTermsStatus() { return termsStatus; }
    public void setTermsStatus(int termsStatus) { this.termsStatus = termsStatus; }
    public boolean isEmailVerified() { return emailVerified; }
    public boolean isVerified() { return emailVerified; }
    public boolean isActivated() { return activated; }
    public boolean needsActivation() { return !activated; }
    public boolean needsGdprConsent() { return !gdprConsent; }
    public boolean isOptedIn() { return optedIn; }
}
