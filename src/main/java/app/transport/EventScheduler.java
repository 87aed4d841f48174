/*
 * Schedules events off the caller's thread. Each call to a() hands the executor a task that finds
 * the backend named by the request, lets that backend transform the event, and then gives clock.c
 * one unit of work that writes the transformed event to the store and calls the uploader with the
 * request and 1. The caller learns the outcome only through the callback: null on success, the
 * exception otherwise.
 */
package app.transport;

import A1.o_2;
import A1.t_2;
import B1.m_2;
import H1.x_2;
import I1.d_2;
import J1.b_2;
import y1.h_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements G1.e_2 {
    private static final Logger logger = Logger.getLogger(t_2.class.getName());
    private final B1.e_2 backendRegistry;
    private final Executor executor;
    private final x_2 uploader;
    private final b_2 clock;
    private final d_2 store;

    public EventScheduler(Executor executor, B1.e_2 backendRegistry, x_2 uploader, d_2 store, b_2 clock) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploader = uploader;
        this.store = store;
        this.clock = clock;
    }

    @Override
    public void a(o_2 _req, A1.i_2 event, h_2 callback) {

        executor.execute(() -> {
            try {
                m_2 backend = backendRegistry.a(_req.b());
                // An unknown backend is reported to the callback as an IllegalArgumentException
                // rather than thrown.
                if (backend == null) {
                    String format = String.format("Transport backend '%s' is not registered", _req.b());
                    logger.warning(format);
                    callback.a(new IllegalArgumentException(format));
                    return;
                }

                A1.i_2 transformedEvent = backend.b(event);

                clock.c(
                        () -> {
                            store.f(_req, transformedEvent);
                            uploader.a(_req, 1);
                            return null;
                        });

                // Reached only if clock.c returned without throwing; any Exception from the
                // lookup, the transform or c goes to the catch instead.
                callback.a(null /* exception */);
            } catch (Exception e) {
                logger.warning("Error scheduling event " + e.getMessage());
                callback.a(e);
            }
        });

    }
}
