package playservices;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether Google Play services are there for push sign-up. The Play services library is not part
 * of this build, so the check is a plain one: is the services package installed. Results use the
 * library's codes: 0 success, 1 service missing.
 */
public class GooglePlayServicesHelper {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private static final GooglePlayServicesHelper instance = new GooglePlayServicesHelper();

    public static GooglePlayServicesHelper getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
