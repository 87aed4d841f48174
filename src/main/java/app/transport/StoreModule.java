/*
 * Provides an H1.f_2 on each get() by taking the K1.a_2 from its one provider, passing it to
 * G1.f_2.a, and routing the result through C1.d_2.c with a non-null message.
 */
package app.transport;

import C1.b_2;
import D3.a_2;

public final class StoreModule implements b_2 {
    private final a_2 contextProvider;

    public StoreModule(a_2 supplier) {
        this.contextProvider = supplier;
    }

    public static H1.f_2 provideStore(K1.a_2 storage) {
        return (H1.f_2) C1.d_2.c(G1.f_2.a(storage), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static StoreModule create(a_2 supplier) {
        return new StoreModule(supplier);
    }

    @Override
    public H1.f_2 get() {
        return provideStore((K1.a_2) this.contextProvider.get());
    }
}
