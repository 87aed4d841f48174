/*
 * Read-only order record. Strings start empty and detail starts as a new TagInfo, so a fresh
 * instance's getters do not return null.
 */
package app.model;

/** An order of the order history. */
public class Place {
    String id = "";
    String title = "";
    String subtitle = "";
    TagInfo detail = new TagInfo();
    int rank;
    /**
     * rank and createdAt stay 0 when unset.
     */
    long createdAt;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public TagInfo getDetail() { return detail; }
    public int getRank() { return rank; }
    public long getCreatedAt() { return createdAt; }
}
