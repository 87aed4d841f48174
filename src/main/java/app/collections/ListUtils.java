/*
 * Wraps one element in an immutable one-element list, hands that list to L3.d_2.e with a label,
 * and returns the same list.
 */
package app.collections;

import java.util.Collections;
import java.util.List;

abstract class ListUtils {
    public static final List toSingletonList(Object element) {
        List listSingletonList = Collections.singletonList(element);
        L3.d_2.e(listSingletonList, "singletonList(element)");
        return listSingletonList;
    }
}
