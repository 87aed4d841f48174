/*
 * Page holder with an item count, a done flag and the items.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/** One page of an order-history answer. */
public class PagedItems {
    int count;
    boolean done;
    List<Place> items = new ArrayList<>();

    public int getCount() { return count; }
    public boolean isDone() { return done; }
    /**
     * Raw List view of items, so callers see Place elements as Object.
     */
    public List getItems() { return items; }
}
