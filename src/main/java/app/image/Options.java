/*
 * Maps Option keys to values in an IndexedMap and serves as a Key. Equality and hash come straight
 * from the map, and updateDigest passes each stored pair, in index order, to that Option's
 * updater. get falls back to the Option's own value when no entry exists, and set returns this so
 * calls can be chained.
 */
package app.image;

import java.security.MessageDigest;

import collection.IndexedMap;
import util.HashArrayMap;

public final class Options implements Key {
    private final IndexedMap values = new HashArrayMap();

    private static <T> void updateWithOption(Option<T> key, Object value,MessageDigest messageDigest) {
        // The unchecked cast lets the stored Object be passed as the Option's type parameter.
        key.update((T) value, messageDigest);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        for (int i = 0; i < this.values.size(); ++i) {
            Option<?> key = (Option)this.values.keyAt(i);
            updateWithOption(key, this.values.valueAt(i), messageDigest);
        }

    }

    public <T> Object get(Option<T> option) {
        // containsKey is checked first, so an entry set explicitly to null is returned as null
        // rather than replaced by the default.
        return this.values.containsKey(option) ? this.values.get(option) : option.getValue();
    }

    public void putAll(Options options) {
        this.values.putAll(options.values);
    }

    public <T> Options set(Option<T> option, T value) {
        // Option equality uses only its key string, so setting a second Option with the same key
        // overwrites the first entry.
        this.values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options)o;
            return this.values.equals(other.values);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}
