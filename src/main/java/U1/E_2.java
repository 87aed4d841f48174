/*
 * Caches availability results per code that a client reports, so repeated checks can skip the
 * availability service. b() reads the cache, may infer success from a higher code already cached
 * as 0, and otherwise asks the availability object; the answer is cached either way, and c()
 * empties the cache.
 */
package U1;

import R1.GoogleApiAvailabilityLight;
import S1.Api;

import android.content.Context;
import android.util.SparseIntArray;

public final class E_2 {

    private final SparseIntArray a = new SparseIntArray();

    private GoogleApiAvailabilityLight b;

    public E_2(GoogleApiAvailabilityLight availability) {

        Preconditions.checkNotNull(availability);
        this.b = availability;
    }

    public final int a(Context context, int errorCode) {

        // Returns -1 when the code has no entry.
        return a.get(errorCode, -1);
    }

    public final int b(Context context, Api.Client client) {

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        // Clients for which f() is false get 0 directly, and nothing is cached for them.
        if (!client.f()) {
            return 0;
        }
        int errorCode = client.g();

        final int cachedResult = a(context, errorCode);
        if (cachedResult != -1) {
            return cachedResult;
        }

        int result = -1;
        // For example, with 12→0 cached, a request for 10 yields 0 with no query.
        for (int i = 0; i < a.size(); i++) {
            int key = a.keyAt(i);
            // If we have a good known good that was *better* than our connection result, skip
            // this call entirely.
            if (key > errorCode && a.get(key) == 0) {
                result = 0;
                break;
            }
        }
        if (result == -1) {
            result = b.isGooglePlayServicesAvailable(context, errorCode);
        }
        a.put(errorCode, result);
        return result;
    }

    public final void c() {
        a.clear();
    }
}
