package app.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class DurationSplitter {
    public static Map splitDuration(Date from, Date to) {
        // Calculate the duration in milliseconds
        long durationMillis = to.getTime() - from.getTime();

        // Create a list of TimeUnit enums in descending order
        List<TimeUnit> units = new ArrayList<>(EnumSet.allOf(TimeUnit.class));
        // TimeUnit declares NANOSECONDS up to DAYS, so after reversing, DAYS comes first.
        Collections.reverse(units);

        // Create a map to store the results
        Map results = new LinkedHashMap<>();

        // Calculate the duration in each unit
        for (TimeUnit unit : units) {
            // convert truncates, and only the remainder moves to smaller units. For example,
            // 90,061,001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms, with zero micro- and
            // nanoseconds.
            long amount = unit.convert(durationMillis, TimeUnit.MILLISECONDS);
            durationMillis -= unit.toMillis(amount);
            results.put(unit, amount);
        }

        return results;
    }
}
