/*
 * Exposes one ProcessOptions instance, created when the class loads, as the shared default
 * ProcessRunner.
 */
package app.runner;

public final class DefaultConfigHolder {
    private static final ProcessRunner defaultConfig = new ProcessOptions();

    public static final ProcessRunner getDefaultConfig() {
        return defaultConfig;
    }
}
