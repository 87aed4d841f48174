package account;

/** Keys of the values the account screens share through the host's data manager (see MyProfileFragment). */
public class MultiviewListenerHolder {
    /** Set while a page over the profile is open, so the profile is not fetched again on return. */
    public static final String getLayoutResId = "SkipGetUserInfo";
    /** The country table read from the assets. */
    public static final String goBack = "countrylist";
    /** The country picked on the country page. */
    public static final String TAG = "selectcountry";
}
