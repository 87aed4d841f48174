/*
 * Carries app context strings for package, version, OS, timezone and language, all starting empty,
 * so the getters return an empty string rather than null unless a setter stores null.
 */
package app.model;

public class AppContext {
    String packageName;
    String versionName;
    String osName;
    String timezone;
    String language;

    public AppContext() {
        this.packageName = "";
        this.versionName = "";
        this.osName = "";
        this.timezone = "";
        this.language = "";
    }

    // getters/setters
    public String getPackageName() { return packageName; }
    public String getVersionName() { return versionName; }
    public String getLanguage() { return language; }
    public String getOsName() { return osName; }
    public String getTimezone() { return timezone; }

    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setLanguage(String language) { this.language = language; }
    public void setOsName(String osName) { this.osName = osName; }
    public void setTimezone(String timezone) { this.timezone = timezone; }
}
