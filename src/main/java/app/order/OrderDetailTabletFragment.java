package app.order;

/** The order detail page in the tablet layout (same content, wide layout). */
public class OrderDetailTabletFragment extends OrderDetailFragment {
    @Override
    protected int getLayoutId() {
        return com.drarano.mydlink.R.layout.order_detail_tablet;
    }
}
