package event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's event bus: screens register themselves to receive app-wide events. */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) subscribers.add(subscriber);
    }
}
