package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through LayoutIds. */
public class LayoutIds {
    public static final int camera_hint = R.layout.camera_hint;
    public static final int option_dialog = R.layout.option_dialog;
}
