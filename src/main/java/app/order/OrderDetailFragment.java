/*
 * Shows one order that the order list stored in the fragment data under "SelOrderInfo". initViews
 * reads that map once: it takes the number and status straight from the map, and the plan, device
 * and date from the Place stored under "itemdataorder". loadData is empty, so nothing refreshes
 * the view after that. The bottom bar has only an OK button, which goes back; the left and right
 * buttons do nothing.
 */
package app.order;

import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import app.base.BaseNvrFragment;
import app.host.BottomBarFragment;
import app.model.Place;

/**
 * One order of My Orders (the row stored under "SelOrderInfo"): its number, plan, status, device
 * and order date. OK goes back to the list.
 */
public class OrderDetailFragment extends BaseNvrFragment {

    @Override
    protected int getLayoutId() {
        return com.drarano.mydlink.R.layout.order_detail;
    }

    @Override
    protected void initViews() {
        Object selected = getData("SelOrderInfo");
        // When no data is stored or it is not a Map, the method returns at once and the views keep
        // their layout defaults.
        if (!(selected instanceof Map)) {
            return;
        }
        Map row = (Map) selected;
        Place order = (Place) row.get("itemdataorder");
        View root = getContentView();
        // String.valueOf turns a missing key into the text "null" instead of throwing.
        text(root, com.drarano.mydlink.R.id.orderNumber, String.valueOf(row.get("itemdataname")));
        text(root, com.drarano.mydlink.R.id.orderStatus, String.valueOf(row.get("itemdatastatus")));
        // With no Place in the row, the plan, device and date views are left untouched.
        if (order != null) {
            // Shows the detail's name when the order has a detail, and falls back to the order's
            // title otherwise.
            text(root, com.drarano.mydlink.R.id.orderPlan, order.getDetail() == null ? order.getTitle() : order.getDetail().getName());
            text(root, com.drarano.mydlink.R.id.orderDevice, order.getSubtitle());
            // The creation time is taken as seconds and multiplied by 1000 to get milliseconds for
            // Date; for example 1 becomes 1000 ms. The long literal makes the product a long, so
            // large second values do not overflow.
            text(root, com.drarano.mydlink.R.id.orderDate, DateFormat.getDateInstance().format(new Date(order.getCreatedAt() * 1000L)));
        }
    }

    /**
     * Every id passed here must exist in the content view as a TextView; otherwise the lookup or
     * the cast throws.
     */
    private static void text(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        ToolbarConfig config = new ToolbarConfig();
        config.title = getString(com.drarano.mydlink.R.string.orderDetailTitle);
        return config;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        BottomBarFragment.BottomBarConfig config = new BottomBarFragment.BottomBarConfig();
        // Shows only the OK button, labelled with the platform's own "OK" string.
        config.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText = getString(android.R.string.ok);
        return config;
    }

    @Override
    protected void onOkClick() {
        navigateBack();
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }
}
