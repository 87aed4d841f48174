/*
 * Materializes a sequence by draining its iterator into a collection; toMutableList and toList
 * both fill a new ArrayList this way, and toList then hands it to
 * BaseSupportTask.optimizeReadOnlyList.
 */
package sequences;

import app.collections.BaseSupportTask;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class SequenceUtilsKt extends SequenceUtilsBase {
    /**
     * Adds elements in iteration order and returns the same destination passed in, so an empty
     * sequence leaves it unchanged.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Preconditions.checkNotNullParameter(sequence, "<this>");
        Preconditions.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            T next = it.next();
            destination.add(next);
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        Preconditions.checkNotNullParameter(sequence, "<this>");
        return BaseSupportTask.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Preconditions.checkNotNullParameter(sequence, "<this>");
        return (List) toCollection(sequence, new ArrayList<T>());
    }
}
