package app.resource2;

/** Resource ids under the names the code uses. */
public final class StringIds {
    public static final int stringId = app.R.style.stringId;
}
