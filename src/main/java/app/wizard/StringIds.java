/*
 * Gives the wizard's string resources fixed names in one abstract holder. Each field copies an
 * R.string id and holds no text, so the id has to be resolved through a Context before it can go
 * to DeviceUtils' dialog builders, which take plain strings.
 */
package app.wizard;

/** String ids of the wizard screens. */
public abstract class StringIds {
    public static final int bleErrorTitle = com.drarano.mydlink.R.string.wizard_bleErrorTitle;
    public static final int bleSetup = com.drarano.mydlink.R.string.wizard_bleSetup;
    public static final int okButtonText = com.drarano.mydlink.R.string.wizard_okButtonText;
    public static final int pinErrorButton = com.drarano.mydlink.R.string.wizard_pinErrorButton;
    public static final int pinErrorMessage = com.drarano.mydlink.R.string.wizard_pinErrorMessage;
    /**
     * The retry ids supply a title, a message and two button labels, the four texts a two-button
     * dialog needs.
     */
    public static final int retryMessage = com.drarano.mydlink.R.string.wizard_retryMessage;
    public static final int retryNegative = com.drarano.mydlink.R.string.wizard_retryNegative;
    public static final int retryPositive = com.drarano.mydlink.R.string.wizard_retryPositive;
    public static final int retryTitle = com.drarano.mydlink.R.string.wizard_retryTitle;
    public static final int setupErrorButton = com.drarano.mydlink.R.string.wizard_setupErrorButton;
    public static final int updateCloseButton = com.drarano.mydlink.R.string.wizard_updateCloseButton;
    public static final int updateMessage = com.drarano.mydlink.R.string.wizard_updateMessage;
    public static final int updateStoreButton = com.drarano.mydlink.R.string.wizard_updateStoreButton;
    public static final int updateTitle = com.drarano.mydlink.R.string.wizard_updateTitle;
}
