package app.model;

/** Two sizes packed in one answer (clip quota: total and used). */
public class Size {
    long width;
    long height;

    public long getWidth() { return width; }
    public long getHeight() { return height; }
}
