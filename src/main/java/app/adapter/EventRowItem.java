package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;

/** One camera row of the cloud event list: icon, title, subtitle, a check and an action. */
public class EventRowItem {
    int iconRes;
    Bitmap icon;
    String title = "";
    String subtitle = "";
    ColorStateList titleColor;
    ColorStateList subtitleColor;
    String actionText = "";
    boolean selectable;
    boolean selected;
    boolean checked;
    boolean enabled = true;
    boolean quotaVisible;
    Object payload;

    public void setIconRes(int iconRes) { this.iconRes = iconRes; }
    public void setIcon(Bitmap icon) { this.icon = icon; }
    public void setTitle(String title) { this.title = title; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public void setTitleColor(ColorStateList color) { this.titleColor = color; }
    public void setSubtitleColor(ColorStateList color) { this.subtitleColor = color; }
    public void setActionText(String actionText) { this.actionText = actionText; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setQuotaVisible(boolean quotaVisible) { this.quotaVisible = quotaVisible; }
    public void setPayload(Object payload) { this.payload = payload; }
    public Object getPayload() { return payload; }
}
