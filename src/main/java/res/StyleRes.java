package res;

/** Resource ids under the names the code uses. */
public final class StyleRes {
    public static final int datePickerDialog = com.drarano.mydlink.R.style.datePickerDialog;
    public static final int datePickerDialogTheme = com.drarano.mydlink.R.style.datePickerDialogTheme;
    public static final int settingsDialog = com.drarano.mydlink.R.style.settingsDialog;
}
