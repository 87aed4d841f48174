package res;

/** Resource ids under the names the code uses. */
public final class ColorIds {
    public static final int dialogButtonText = com.drarano.mydlink.R.color.dialogButtonText;
    public static final int dialogButtonTextColor = com.drarano.mydlink.R.color.dialogButtonTextColor;
    public static final int disabledText = com.drarano.mydlink.R.color.disabledText;
    public static final int enabledText = com.drarano.mydlink.R.color.enabledText;
    public static final int pickerDividerColor = com.drarano.mydlink.R.color.pickerDividerColor;
    public static final int soundBar = com.drarano.mydlink.R.color.soundBar;
    public static final int titleDividerColor = com.drarano.mydlink.R.color.titleDividerColor;
}
