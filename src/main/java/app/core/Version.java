/*
 * Models a three-part version by packing major, minor and patch into one int code, which ordering,
 * equality and hashing all use, while toString prints the parts. CURRENT is built through
 * VersionFactory when the class loads.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version implements Comparable {
    private final int major;
    private final int minor;
    private final int patch;
    private final int code;
    public static final Version CURRENT = VersionFactory.createCurrent();
    public static final Companion companion = new Companion(null);

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // packCode throws for a bad part, so the constructor never returns a Version whose parts
        // fall outside 0..255.
        code = packCode(major, minor, patch);
    }

    // Validate individual version components before packing them.
    private final int packCode(int major, int minor, int patch) {
        // Each part must fit in 0..255 so it fills one byte of the code; for example 1.7.10 packs
        // to 65536 + 1792 + 10 = 67338.
        if (new IntRange(0, 255).contains(major)) {
            if (new IntRange(0, 255).contains(minor)) {
                if (new IntRange(0, 255).contains(patch)) {
                    return (major << 16) + (minor << 8) + patch;
                }
            }
        }
        // A part such as 256 or -1 lands here, and the message shows all three parts as they were
        // given.
        throw new IllegalArgumentException(new String("Version components are out of range: " + major + "." + minor + "." + patch));
    }

    public int compare(final Version version) {
        Intrinsics.checkNotNullParameter(version, "other");
        // Codes lie in 0..16777215, so the difference cannot overflow; for example 1.7.10 against
        // 1.8.0 gives 67338 - 67584 = -246, a negative result.
        return this.code - version.code;
    }

    @Override
    public int compareTo(final Object other) {
        // A non-Version argument fails the cast with a ClassCastException, while a null one passes
        // the cast and is rejected by the check in compare.
        return compare((Version) other);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        final Version from = (other instanceof Version) ? ((Version) other) : null;
        if (from == null) {
            return false;
        }
        // Equal codes mean equal parts, because packing is one-to-one within the checked ranges.
        return this.code == from.code;
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return "" + this.major + '.' + this.minor + '.' + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker x0) {
            this();
        }
    }
}
