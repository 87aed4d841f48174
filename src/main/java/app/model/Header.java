/*
 * A name, value and description triple, each starting as an empty string and replaced through its
 * setter.
 */
package app.model;

public class Header {
    String name;
    String value;
    String description;

    public Header() {
        this.name = "";
        this.value = "";
        this.description = "";
    }

    public void setName(String name) { this.name = name; }
    public void setValue(String value) { this.value = value; }
    public void setDescription(String description) { this.description = description; }
}
