package app.image.stream;

/** The video size a parser checks frame lengths against. */
public class ParseContext {
    private int width;
    private int height;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
