package app.model;

/** Name and count attached to a plan or an order. */
public class TagInfo {
    String name = "";
    int count;

    public String getName() { return name; }
    public int getCount() { return count; }
}
