package app.model;

/** A value (a play or clip URL) with the time it expires. */
public class ExpiringValue<T> {
    T value;
    long expiresAt;

    public T getValue() { return value; }
    public long getExpiresAt() { return expiresAt; }
}
