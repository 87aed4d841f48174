package cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/** Test helpers: a running cloud stand-in that the app's server setting points at, and waiting. */
final class Cloud {
    private Cloud() {
    }

    static CloudServer start(Context context) throws Exception {
        CloudServer server = new CloudServer(0);
        server.start();
        context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit()
                .putString("id_api_server", server.baseUrl()).commit();
        return server;
    }

    /**
     * Runs the main looper, its clock 50 ms ahead each round, until the condition holds (requests
     * finish on background threads, screens post delayed steps).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
