/*
 * Keeps one process-wide FileBlocksInfoFactory that callers can replace, restore or override for a
 * scope; the built-in default creates a ResilientFileBlocksInfo or a FileBlocksInfo depending on a
 * configuration flag.
 */
package zalmerio.eye.data.store.file;

import java.util.Objects;

import zalmerio.config.Configuration;

/**
 * Centralised access to {@link FileBlocksInfoFactory} instances.
 */
public final class FileBlocksInfoFactories {

    private FileBlocksInfoFactories() {
        // hidden
    }

    /**
     * volatile, so a factory set on one thread is seen by others. Calls are not locked, so
     * concurrent setters simply overwrite each other.
     */
    private static volatile FileBlocksInfoFactory DEFAULT = new ConfigDrivenFactory();

    /**
     * Returns the currently configured default factory.
     */
    public static FileBlocksInfoFactory getDefault() {
        return DEFAULT;
    }

    /**
     * Overrides the default factory.
     */
    public static void setDefault(FileBlocksInfoFactory factory) {
        DEFAULT = Objects.requireNonNull(factory, "factory");
    }

    /**
     * Resets the default factory to respect {@code data.store.useResilientFileBlocksInfo}.
     */
    public static void resetDefault() {
        DEFAULT = new ConfigDrivenFactory();
    }

    /**
     * Temporarily overrides the factory, returning an
     * {@link AutoCloseable} that restores the previous value.
     */
    public static AutoCloseable withDefault(FileBlocksInfoFactory factory) {
        FileBlocksInfoFactory prev = DEFAULT;
        DEFAULT = Objects.requireNonNull(factory);
        // The closer restores the factory captured here, so nested overrides must be closed in
        // reverse order. AutoCloseable.close declares Exception, which try-with-resources callers
        // must handle.
        return () -> DEFAULT = prev;
    }

    /**
     * Factory that picks the implementation by the resilient flag.
     */
    static final class ConfigDrivenFactory implements FileBlocksInfoFactory {
        /**
         * Read once when this class is initialised, so resetDefault reuses that value rather than
         * re-reading the configuration.
         */
        public static final boolean DEFAULT_USE_RESILIENT =
                Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("data.store.useResilientFileBlocksInfo", false);

        @Override
        public IFileBlocksInfo create(byte version) {
            return DEFAULT_USE_RESILIENT
                    ? new ResilientFileBlocksInfo(version)
                    : new FileBlocksInfo(version);
        }
    }
}
