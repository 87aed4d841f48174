package app.model;

/** Two sizes packed in one answer (clip quota: total and used). */
public class Size {
    int width;
    int height;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
