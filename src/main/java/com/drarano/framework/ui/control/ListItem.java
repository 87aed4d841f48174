package com.drarano.framework.ui.control;

/**
 * One row of a settings or device list: its view type (also its style), the data the row view
 * binds, an id reported back with the row's events, and a gray-out flag.
 */
public class ListItem {
    public enum ListItemEvent {
        EVENT_ITEM_CLICK, EVENT_ITEM_LONGCLICK, EVENT_IMG_LEFT_CLICK, EVENT_IMG_RIGHT_CLICK, EVENT_INPUT_TEXT
    }

    private int viewType;
    private Object data;
    private Object id;
    private boolean grayedOut;

    public ListItem(int viewType, Object data) {
        this.viewType = viewType;
        this.data = data;
    }

    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }
    public int getStyle() { return viewType; }
    public int getType() { return viewType; }
    public Object getData() { return data; }
    public Object getItemState() { return data; }
    public Object getId() { return id; }
    public void setId(Object id) { this.id = id; }
    public void setTag(Object tag) { this.id = tag; }
    public Object getTag() { return id; }
    public Object getItemTag() { return id; }
    public void setItemTag(Object tag) { this.id = tag; }
    public Object getItemData() { return data; }
    public boolean isGrayedOut() { return grayedOut; }
    public void setGrayedOut(boolean grayedOut) { this.grayedOut = grayedOut; }
}
