package app.res3;

/** Resource ids under the names the code uses. */
public final class StringIds {
    public static final int stringId = com.drarano.mydlink.R.style.stringId;
}
