/*
 * Same clip player as ClipPlayerFragment, shown with the simpler layout.
 */
package app.clip;

import app.res3.LayoutRes;

public class ClipPlayerSimpleFragment extends ClipPlayerFragment {

    @Override
    protected int getLayoutId() {
        return LayoutRes.layoutClipPlayerSimple;
    }

}
