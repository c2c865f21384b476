package app.runner;

public final class DefaultConfigHolder {
    // Kotlin default-arguments constructor: mask 15 leaves all four parameters at their defaults
    private static final ProcessRunner defaultConfig = new ProcessOptions(0, 0, 0L, null, 15, null);

    /**
     * Always returns the one instance built at class initialisation.
     */
    public static final ProcessRunner getDefaultConfig() {
        return defaultConfig;
    }
}
