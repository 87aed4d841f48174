/*
 * Write-only holder for the parameters of a clip list query: every field has a setter and none has
 * a getter.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/** The query of a clip list: devices, period, sort and size. */
public class ListQuery {
    List<String> entries = new ArrayList<>();
    long start;
    long end;
    /**
     * Stays 0 until setLimit is called; start and end also default to 0.
     */
    int limit;
    String sortField = "";
    String sortOrder = "";

    /**
     * Keeps the caller's list itself in place of the default empty one, so later changes to that
     * list show in the query.
     */
    public void setEntries(List<String> entries) { this.entries = entries; }
    public void setStart(long start) { this.start = start; }
    public void setEnd(long end) { this.end = end; }
    public void setLimit(int limit) { this.limit = limit; }
    public void setSortField(String sortField) { this.sortField = sortField; }
    public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
}
