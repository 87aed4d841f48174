/*
 * Provides an x_2 on each get(). The four providers are read, cast to Context, I1.d_2, H1.f_2 and
 * K1.a_2, and handed to G1.h_2.a, whose result goes through C1.d_2.c with a non-null message.
 */
package app.transport;

import C1.b_2;
import D3.a_2;
import H1.x_2;

import android.content.Context;

public final class UploaderFactory implements b_2 {
    private final a_2 contextProvider;
    private final a_2 backendProvider;
    private final a_2 guardProvider;
    private final a_2 receiverProvider;


    /**
     * The second argument supplies the I1.d_2, the third the H1.f_2 and the fourth the K1.a_2,
     * whatever their field names suggest.
     */
    public UploaderFactory(a_2 contextProvider, a_2 receiverProvider, a_2 backendProvider, a_2 guardProvider) {
        this.contextProvider = contextProvider;
        this.receiverProvider = receiverProvider;
        this.backendProvider = backendProvider;
        this.guardProvider = guardProvider;
    }

    public static UploaderFactory create(a_2 contextProvider, a_2 receiverProvider, a_2 backendProvider, a_2 guardProvider) {
        return new UploaderFactory(contextProvider, receiverProvider, backendProvider, guardProvider);
    }

    public static x_2 provideUploader(Context context, I1.d_2 dataSource, H1.f_2 store, K1.a_2 storage) {
        return (x_2) C1.d_2.c(G1.h_2.a(context, dataSource, store, storage), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public x_2 get() {
        return provideUploader((Context) this.contextProvider.get(), (I1.d_2) this.receiverProvider.get(), (H1.f_2) this.backendProvider.get(), (K1.a_2) this.guardProvider.get());
    }
}
