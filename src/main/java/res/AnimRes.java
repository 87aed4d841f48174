package res;

/** Resource ids under the names the code uses. */
public final class AnimRes {
    public static final int enterForward = com.drarano.mydlink.R.anim.slide_in_right;
    public static final int exitForward = com.drarano.mydlink.R.anim.slide_out_left;
    public static final int enterBackward = com.drarano.mydlink.R.anim.slide_in_left;
    public static final int exitBackward = com.drarano.mydlink.R.anim.slide_out_right;
    public static final int panelSwap = com.drarano.mydlink.R.anim.anim_stay;
}
