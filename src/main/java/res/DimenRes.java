package res;

/** Resource ids under the names the code uses. */
public final class DimenRes {
    public static final int thumbnailSize = com.drarano.mydlink.R.dimen.thumbnailSize;
    public static final int TITLE_BAR_HEIGHT = com.drarano.mydlink.R.dimen.TITLE_BAR_HEIGHT;
}
