/*
 * Gives the code names for the layouts of the base fragment, list, header, message dialog and
 * toolbars. Each field copies one value from app.R.layout.
 */
package app.resource2;

/** Resource ids under the names the code uses. */
public final class LayoutIds {
    public static final int fragmentBase = app.R.layout.fragment_base;
    public static final int fragmentList = app.R.layout.fragment_list;
    public static final int headerLayout = app.R.layout.header_layout;
    public static final int messageDialog = app.R.layout.message_dialog;
    public static final int toolbar = app.R.layout.toolbar;
    public static final int toolbarSecondary = app.R.layout.toolbar_secondary;
}
