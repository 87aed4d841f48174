package mainres;

/** Resource ids under the names the code uses. */
public final class Strings {
    public static final int promptMessage = com.drarano.mydlink.R.string.promptMessage;
    public static final int promptNegative = com.drarano.mydlink.R.string.promptNegative;
    public static final int promptPositive = com.drarano.mydlink.R.string.promptPositive;
    public static final int promptTitle = com.drarano.mydlink.R.string.promptTitle;
}
