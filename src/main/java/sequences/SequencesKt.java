/*
 * Wraps an iterator as a Sequence and wraps sequences in ConstrainedSequence at most once.
 */
package sequences;

import app.util.Preconditions;

import java.util.Iterator;

abstract class SequencesKt extends SequencesKtBase {
    public static <T> Sequence<T> asSequence(final Iterator<? extends T> iterator) {
        Preconditions.checkNotNullParameter(iterator, "<this>");
        return constrainOnce(new Sequence<T>() {
            @Override
            public Iterator<T> iterator() {
                // Each call hands back the same iterator instance, so elements consumed by one
                // traversal are gone for the next.
                return (Iterator<T>) iterator;
            }
        });
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        Preconditions.checkNotNullParameter(sequence, "<this>");
        // An existing ConstrainedSequence is returned as is rather than wrapped again.
        return sequence instanceof ConstrainedSequence ? (Sequence<T>) sequence : new ConstrainedSequence(sequence);
    }
}
