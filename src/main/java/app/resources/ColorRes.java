package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through ColorRes. */
public class ColorRes {
    public static final int arrow_right = R.drawable.arrow_right;
    public static final int check_off = R.drawable.check_off;
    public static final int check_on = R.drawable.check_on;
}
