package com.drarano.framework.ui.control;

/** Receives the events of list rows: what happened, the row's id or position, and its data. */
public interface ItemEventListener {
    void onItemEvent(ListItem.ListItemEvent event, int id, Object data);
}
