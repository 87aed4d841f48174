/*
 * Keeps display and sync preferences: theme, font size, locale and label strings that start empty,
 * and autoSync and darkMode flags that start false. Font size is a string, not a number, so any
 * parsing is left to callers, and the primitive flags can never be null, unlike the boxed flags
 * elsewhere in this package.
 */
package app.model;

public class Settings2 {
    String theme;
    String fontSize;
    String locale;
    boolean autoSync;
    boolean darkMode;
    String label;

    public Settings2() {
        this.theme = "";
        this.fontSize = "";
        this.locale = "";
        this.autoSync = false;
        this.darkMode = false;
        this.label = "";
    }

    // getters/setters
    public String getLabel() { return label; }
    public String getFontSize() { return fontSize; }
    public String getTheme() { return theme; }
    public String getLocale() { return locale; }
    public boolean isAutoSync() { return autoSync; }
    public boolean isDarkMode() { return darkMode; }

    public void setLabel(String label) { this.label = label; }
    public void setFontSize(String fontSize) { this.fontSize = fontSize; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setLocale(String locale) { this.locale = locale; }
    public void setAutoSync(boolean autoSync) { this.autoSync = autoSync; }
    public void setDarkMode(boolean darkMode) { this.darkMode = darkMode; }
}
