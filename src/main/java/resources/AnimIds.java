package resources;

/** Resource ids under the names the code uses. */
public final class AnimIds {
    public static final int headerAnimation = com.drarano.mydlink.R.anim.header_animation;
}
