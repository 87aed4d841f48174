package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through DrawableIds. */
public class DrawableIds {
    public static final int hint_type1_image = R.drawable.hint_type1_image;
    public static final int hint_type2_image = R.drawable.hint_type2_image;
    public static final int hint_type3_image = R.drawable.hint_type3_image;
}
