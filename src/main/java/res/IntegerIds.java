package res;

import com.drarano.mydlink.R;

/** Resource ids under the names the code uses. */
public final class IntegerIds {
    public static final int profile_mode = R.integer.profile_mode;
    public static final int gridSpan = com.drarano.mydlink.R.integer.gridSpan;
}
