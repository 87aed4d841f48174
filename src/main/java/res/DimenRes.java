package res;

/** Resource ids under the names the code uses. */
public final class DimenRes {
    public static final int thumbnailSize = com.drarano.mydlink.R.dimen.thumbnailSize;
}
