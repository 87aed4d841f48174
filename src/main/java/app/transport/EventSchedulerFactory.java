/*
 * Builds EventScheduler instances from five providers. The constructor and create only store the
 * providers; each get() asks every provider for a value, casts it and passes it to
 * createScheduler, so every call yields a new scheduler.
 */
package app.transport;

import C1.b_2;
import D3.a_2;
import H1.x_2;
import I1.d_2;

import java.util.concurrent.Executor;

public final class EventSchedulerFactory implements b_2 {
    private final a_2 executorProvider;
    private final a_2 registryProvider;
    private final a_2 clockProvider;
    private final a_2 storeProvider;
    private final a_2 uploaderProvider;


    /**
     * The argument order is executor, registry, uploader, store, clock, which is the order the
     * EventScheduler constructor takes.
     */
    public EventSchedulerFactory(a_2 supplier, a_2 supplier2, a_2 supplier3, a_2 supplier4, a_2 supplier5) {
        this.executorProvider = supplier;
        this.registryProvider = supplier2;
        this.uploaderProvider = supplier3;
        this.storeProvider = supplier4;
        this.clockProvider = supplier5;
    }

    public static EventSchedulerFactory create(a_2 supplier, a_2 supplier2, a_2 supplier3, a_2 supplier4, a_2 supplier5) {
        return new EventSchedulerFactory(supplier, supplier2, supplier3, supplier4, supplier5);
    }

    public static EventScheduler createScheduler(Executor executor, B1.e_2 serviceLocator, x_2 dispatcher, d_2 dataSource, J1.b_2 taskRunner) {
        return new EventScheduler(executor, serviceLocator, dispatcher, dataSource, taskRunner);
    }

    @Override
    public EventScheduler get() {
        // A provider that yields the wrong type fails here with a ClassCastException, not when the
        // factory is built.
        return createScheduler((Executor) this.executorProvider.get(), (B1.e_2) this.registryProvider.get(), (x_2) this.uploaderProvider.get(), (d_2) this.storeProvider.get(), (J1.b_2) this.clockProvider.get());
    }
}
