package app.model;

/** A device choice of the order history (key, label, value). */
public class SelectOption {
    String key = "";
    String label = "";
    String value = "";

    public String getKey() { return key; }
    public String getLabel() { return label; }
    public String getValue() { return value; }
}
