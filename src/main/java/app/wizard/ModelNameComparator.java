/*
 * Sorts HashMap rows by their "modelname" strings in natural String order.
 */
package app.wizard;

import java.util.Comparator;
import java.util.HashMap;

public class ModelNameComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareModelName((HashMap) obj1, (HashMap) obj2);
    }

    /**
     * Only the first map's key is checked; when it is absent the pair counts as equal.
     */
    public int compareModelName(HashMap camera1, HashMap camera2) {
        int result = 0;
        if (camera1.containsKey("modelname")) {
            String value1 = (String) camera1.get("modelname");
            String value2 = (String) camera2.get("modelname");
            result = value1.compareTo(value2);
        }
        return result;
    }
}
