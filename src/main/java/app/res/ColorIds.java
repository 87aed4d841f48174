package app.res;

import com.drarano.mydlink.R;

/** Resource ids the code names through ColorIds. */
public class ColorIds {
    public static final int toolbar_background = R.color.toolbar_background;
    public static final int toolbar_title = R.color.toolbar_title;
}
