/*
 * Groups an event config and a session, each built as an inner object tied to this Telemetry, with
 * the session holding a Holder that holds a Slot. Because all four nested classes are inner rather
 * than static, none can be built without an enclosing Telemetry instance. EventConfig and Session
 * also expose alias accessors that reuse their own fields for plan orders and push registrations.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Telemetry {
    /**
     * Field initializers run before any constructor body, so both parts exist as soon as a
     * Telemetry is created.
     */
    public EventConfig eventConfig = new EventConfig();
    public Session session = new Session();

    // Nested component: Session
    public class Session {
        String sessionId;
        String token;
        int sequence;
        String source;
        Holder state;

        public Session() {
            this.sessionId = "";
            this.token = "";
            this.sequence = 0;
            this.source = "";
            // new Holder() binds to the same enclosing Telemetry, and Holder in turn builds a
            // Slot, so each Session creates a three-level chain.
            this.state = new Holder();
        }

        public int getSequence() { return sequence; }
        public String getSessionId() { return sessionId; }
        public String getSource() { return source; }
        public String getToken() { return token; }

        public void setSequence(int sequence) { this.sequence = sequence; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public void setSource(String source) { this.source = source; }
        public void setToken(String token) { this.token = token; }

        // A push registration: the device in sessionId, the phone's push token in token, its state in
        // sequence and the platform in source.
        public String getDeviceId() { return sessionId; }
        /**
         * getId and getDeviceId both read sessionId, and getStatus and getState both read
         * sequence, so setState(2) makes getState, getStatus and getSequence all return 2.
         */
        public String getId() { return sessionId; }
        public String getPushToken() { return token; }
        public String getAppId() { return token; }
        public int getState() { return sequence; }
        public int getStatus() { return sequence; }
        public void setState(int state) { this.sequence = state; }
        public String getPlatform() { return source; }
    }

    // Nested component: EventConfig
    public class EventConfig {
        String eventName;
        String category;
        int priority;
        long startedAt;
        long expiresAt;
        int attempts;

        public EventConfig() {
            this.eventName = "";
            // setPlanId writes into this same field, replacing this default.
            this.category = "cnvr-event-free";
            this.priority = 7;
            this.startedAt = 0L;
            this.expiresAt = 0L;
            this.attempts = 0;
        }

        // getters/setters
        public long getStartedAt() { return startedAt; }
        public String getEventName() { return eventName; }
        public String getCategory() { return category; }
        public int getPriority() { return priority; }
        public int getAttempts() { return attempts; }
        public long getExpiresAt() { return expiresAt; }

        public void setStartedAt(long startedAt) { this.startedAt = startedAt; }
        public void setEventName(String eventName) { this.eventName = eventName; }
        public void setCategory(String category) { this.category = category; }
        public void setPriority(int priority) { this.priority = priority; }
        public void setAttempts(int attempts) { this.attempts = attempts; }
        public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }

        // A cloud plan order: the plan in category, the device in eventName, the quantity in attempts.
        public void setPlanId(String planId) { this.category = planId; }
        public void setDeviceId(String deviceId) { this.eventName = deviceId; }
        /**
         * Quantity is stored in attempts, so setAttempts and setQuantity overwrite each other; for
         * example setQuantity(3) makes getAttempts return 3.
         */
        public void setQuantity(int quantity) { this.attempts = quantity; }
    }

    // Nested component: Slot
    public class Slot {
        boolean active;
        boolean locked;
        List items;

        public Slot() {
            this.active = false;
            this.locked = false;
            this.items = new ArrayList();
        }
    }

    public class Holder {
        boolean visible;
        Slot slot;

        public Holder() {
            this.visible = false;
            this.slot = new Slot();
        }
    }
}
