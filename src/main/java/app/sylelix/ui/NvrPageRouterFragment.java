/*
 * Reads an integer page index from fragment data and opens the matching page: 1001 opens the intro
 * fragment, 1002 and 3002 open the tab fragment on tabs 0 and 2, and 2001 goes back. A missing or
 * non-Integer index also goes back.
 */
package app.sylelix.ui;

import app.base.CloudNvrFragment;
import app.host.FragmentBase;
import app.res3.LayoutRes;
import app.res3.StringRes;

public class NvrPageRouterFragment extends CloudNvrFragment {
    public static String pageIndexKey = "Page_Index";

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getActivity().getResources().getString(StringRes.routerTitle);
        return config;
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.nvrPageRouter;
    }

    @Override
    protected void initViews() {
        Object index = null;
        // A failing lookup is ignored and leaves index null, which leads to the navigateBack
        // branch below.
        try {
            index = getData(pageIndexKey);
        } catch (Exception e) {
        }
        if (index != null && (index instanceof Integer)) {
            Integer pageIndex = (Integer) index;
            int pageIndexVal = pageIndex.intValue();
            if (pageIndexVal == 1001) {
                CnvrIntroFragment intro = new CnvrIntroFragment();
                openFragment(intro, "FragmentIntro");
            } else if (pageIndexVal == 1002) {
                NvrPageTab nvrPageTab = new NvrPageTab();
                nvrPageTab.setTabIndex(0);
                openFragment(nvrPageTab, "NvrPageTab");
            } else if (pageIndexVal == 3002) {
                NvrPageTab nvrPageTab2 = new NvrPageTab();
                nvrPageTab2.setTabIndex(2);
                openFragment(nvrPageTab2, "NvrPageTab");
            } else if (pageIndexVal == 2001) {
                navigateBack();
            }
            // Writes the same index back under the key whichever branch ran; other integer values
            // open nothing and only reach this step.
            try {
                setData(pageIndexKey, pageIndex);
            } catch (Exception e2) {
            }
        } else {
            navigateBack();
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }
}
