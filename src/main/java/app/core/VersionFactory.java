package app.core;

final class VersionFactory {
    public static final VersionFactory instance;

    private VersionFactory() {
    }

    // Build the in-memory version instance for the packaged runtime version.
    public static final Version createCurrent() {
        // This yields 1.7.10, whose packed code is 67338.
        return new Version(1, 7, 10);
    }
    static {
        instance = new VersionFactory();
    }
}
