/*
 * Read-only subscription record whose fields have getters only. Strings start empty and numbers at
 * 0, and tagInfo starts as a new TagInfo, so no getter of a fresh instance returns null.
 */
package app.model;

/** A subscription of a device to a cloud recording plan. */
public class ScheduleRecord {
    String id = "";
    String name = "";
    String code = "";
    int count;
    int level;
    int rank;
    boolean active;
    long createdAt;
    long updatedAt;
    long expiresAt;
    /**
     * Each record gets its own TagInfo, and getTagInfo returns that same object.
     */
    TagInfo tagInfo = new TagInfo();

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCode() { return code; }
    public int getCount() { return count; }
    public int getLevel() { return level; }
    public int getRank() { return rank; }
    public boolean isActive() { return active; }
    public long getCreatedAt() { return createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public long getExpiresAt() { return expiresAt; }
    public TagInfo getTagInfo() { return tagInfo; }
}
