/*
 * Gives the code names for the view ids of the toolbar, the bottom bars and the message area. Each
 * field copies one value from app.R.id. scrollList here and AppResources.Ids.scrollList both copy
 * app.R.id.scrollList, so the two are equal.
 */
package app.resource2;

/** Resource ids under the names the code uses. */
public final class Ids {
    /**
     * bottomBar, customBar, dualBar, okBar and topBar each name a different bar container.
     */
    public static final int bottomBar = app.R.id.bottomBar;
    public static final int childContainer = app.R.id.childContainer;
    public static final int customBar = app.R.id.customBar;
    public static final int dualBar = app.R.id.dualBar;
    public static final int headerStatusText = app.R.id.headerStatusText;
    /**
     * The ids of the bottom-bar buttons: left, right and OK.
     */
    public static final int leftButton = app.R.id.leftButton;
    public static final int messageText = app.R.id.messageText;
    public static final int okBar = app.R.id.okBar;
    public static final int okButton = app.R.id.okButton;
    public static final int rightButton = app.R.id.rightButton;
    public static final int scrollList = app.R.id.scrollList;
    public static final int toolbarContainer = app.R.id.toolbarContainer;
    /**
     * The toolbar ids cover an extra icon, left and right icons, left and right texts, and the
     * title.
     */
    public static final int toolbarExtraIcon = app.R.id.toolbarExtraIcon;
    public static final int toolbarLeftIcon = app.R.id.toolbarLeftIcon;
    public static final int toolbarLeftText = app.R.id.toolbarLeftText;
    public static final int toolbarRightIcon = app.R.id.toolbarRightIcon;
    public static final int toolbarRightText = app.R.id.toolbarRightText;
    public static final int toolbarTitle = app.R.id.toolbarTitle;
    public static final int topBar = app.R.id.topBar;
}
