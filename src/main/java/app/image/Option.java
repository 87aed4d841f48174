package app.image;

import java.security.MessageDigest;

import util.Preconditions;

public final class Option<T> {
    private static final CacheKeyUpdater NO_OP_UPDATER =
            new CacheKeyUpdater() {
                @Override
                public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                    // Do nothing.
                }
            };

    private final String key;
    private final CacheKeyUpdater updater;
    private final Object value;
    private volatile byte[] keyBytes;

    /**
     * Returns a new Option for the given id {@link String}.
     */
    public static Option create(String key, Object value,
                                CacheKeyUpdater updater) {
        return new Option(key, value, updater);
    }

    private static CacheKeyUpdater noOpUpdater() {
        return NO_OP_UPDATER;
    }

    private Option(String key,
                   Object value, CacheKeyUpdater updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = (CacheKeyUpdater) Preconditions.checkNotNull(updater);
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    public static Option forKey(String key) {
        return new Option(key,null, noOpUpdater());
    }

    public static Option forKeyValue(String key, Object value) {
        return new Option(key, value, noOpUpdater());
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Updates the given digest with the bytes of the key and the value.
     * @param value value of the Option
     * @param messageDigest the digest to update
     */
    public void update(Object value, MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * A simple interface for update key.
     *
     * @param <T> The type the {@link Option} changes the key for.
     */
    public interface CacheKeyUpdater<T> {

        void update(byte[] keyBytes, T value, MessageDigest messageDigest);

    }

}
