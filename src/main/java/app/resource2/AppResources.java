/*
 * Groups the view ids and layout ids of the base fragments under nested classes, each field
 * copying one value from app.R. Because scrollList copies app.R.id.scrollList, it holds the same
 * value as Ids.scrollList in this package.
 */
package app.resource2;

/** Resource ids under the names the code uses. */
public final class AppResources {
    /**
     * Ids of the panes and frames inside the base list, master-detail and tab layouts.
     */
    public static final class Ids {
        public static final int bottomPane = app.R.id.bottomPane;
        public static final int detailFrame = app.R.id.detailFrame;
        public static final int headerPane = app.R.id.headerPane;
        public static final int masterFrame = app.R.id.masterFrame;
        public static final int rootPane = app.R.id.rootPane;
        public static final int scrollList = app.R.id.scrollList;
        public static final int sidebarPane = app.R.id.sidebarPane;
        public static final int tabContent = app.R.id.tabContent;
        public static final int topPaneContainer = app.R.id.topPaneContainer;
    }

    /**
     * The three base layouts: list, master-detail and tab.
     */
    public static final class LayoutIds {
        public static final int fragmentBaseList = app.R.layout.fragment_base_list;
        public static final int fragmentBaseMasterDetail = app.R.layout.fragment_base_master_detail;
        public static final int fragmentBaseTab = app.R.layout.fragment_base_tab;
    }
}
