package app.model;

/** A cloud recording plan shown on the intro page. */
public class Category {
    String colorHex = "";

    public String getColorHex() { return colorHex; }
}
