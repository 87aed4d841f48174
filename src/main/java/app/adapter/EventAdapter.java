package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of EventRowItem. A tap on the row reports action 1891, on its check 1893 and on its action
 * button 1894, each with the row's position and payload; rows that are not selectable report
 * nothing.
 */
public class EventAdapter extends BaseAdapter {
    public interface ItemActionListener {
        void onItemAction(int actionType, int position, Object payload);
    }

    private List items;
    private final Context context;
    private ItemActionListener listener;

    public EventAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EventRowItem item = (EventRowItem) items.get(position);
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        if (item.icon != null) {
            icon.setImageBitmap(item.icon);
        } else if (item.iconRes != 0) {
            icon.setImageResource(item.iconRes);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(item.title);
        if (item.titleColor != null) title.setTextColor(item.titleColor);
        TextView subtitle = new TextView(context);
        subtitle.setText(item.subtitle);
        if (item.subtitleColor != null) subtitle.setTextColor(item.subtitleColor);
        texts.addView(title);
        texts.addView(subtitle);
        CheckBox check = new CheckBox(context);
        check.setChecked(item.checked);
        check.setEnabled(item.enabled);
        Button action = new Button(context);
        action.setText(item.actionText);
        action.setVisibility(item.quotaVisible ? View.VISIBLE : View.GONE);
        row.addView(icon);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(check);
        row.addView(action);
        row.setSelected(item.selected);
        row.setOnClickListener(v -> report(1891, position, item));
        check.setOnClickListener(v -> report(1893, position, item));
        action.setOnClickListener(v -> report(1894, position, item));
        return row;
    }

    private void report(int action, int position, EventRowItem item) {
        if (listener != null && item.selectable) {
            listener.onItemAction(action, position, item.payload);
        }
    }
}
