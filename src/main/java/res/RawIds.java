package res;

/** Resource ids under the names the code uses. */
public final class RawIds {
    public static final int alert = com.drarano.mydlink.R.raw.alert;
}
