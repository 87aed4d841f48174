// Stand-in for the analytics library's tracker manager (renamed in this code as tracker.*); it sends nothing.
package tracker;

import android.content.Context;

public class TrackerManager {
    public static TrackerManager getManager(Context context) { return new TrackerManager(); }

    public MultiviewListenerHolder newTracker(String trackingId) { return new MultiviewListenerHolder(); }

    public void setDispatchPeriod(int seconds) {}

    public void setLogging(boolean enabled) {}
}
