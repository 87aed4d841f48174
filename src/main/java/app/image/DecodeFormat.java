package app.image;

/** A hint class to provide Bitmap config format for decoder */
public enum DecodeFormat {
    /** Will try to provide {@link Bitmap.Config#ARGB_8888} for decoder **/
    PREFER_ARGB_8888,
    /** Will try to provide {@link Bitmap.Config#RGB_565} for decoder **/
    PREFER_RGB_565;

    public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}
