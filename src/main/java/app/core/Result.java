/*
 * Represents a result as a plain object: a success is the value itself, and a failure is a Failure
 * wrapping the throwable, so isFailure needs only an instanceof check. Failure compares and hashes
 * by its exception alone, and the empty Companion carries no state.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.io.Serializable;

public abstract class Result implements Serializable {
    public static final Companion companion = new Companion(null);

    // A result value is stored as it is.
    public static Object wrap(final Object value) {
        return value;
    }

    // A result is a failure when it holds a Failure.
    public static final boolean isFailure(final Object value) {
        return value instanceof Failure;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker x0) {
            this();
        }
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(final Throwable exception) {
            // A null exception is rejected here at once, so hashCode and toString can rely on a
            // non-null field.
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(final Object other) {
            // Any other type, including null, maps to null and yields false; two Failures match
            // when their exceptions are equal, which for a plain Throwable means the same
            // instance.
            final Failure from = (other instanceof Failure) ? ((Failure) other) : null;
            return from != null && Intrinsics.areEqual(this.exception, from.exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
