package app.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
    // Wrap an exception as a failed result value.
    public static final Object failure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Callers test the returned Object with Result.isFailure.
        return new Result.Failure(exception);
    }
}
