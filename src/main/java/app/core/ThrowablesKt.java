package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.internal.PlatformImplementationsKt;

abstract class ThrowablesKt {
    // Register a suppressed exception on the receiver unless both are the same throwable.
    public static void addSuppressed(Throwable receiver, Throwable t) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(t, "exception");
        // This is an identity check, not equals. A throwable passed as its own suppressed
        // exception is ignored instead of forwarded.
        if (receiver != t) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(receiver, t);
        }
    }
}
