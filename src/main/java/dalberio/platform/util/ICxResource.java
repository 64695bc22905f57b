/*
 * Lifecycle contract for configurable resources. The two configure defaults call each other, so an
 * implementation must override at least one of them. refresh releases before configuring again.
 */
package dalberio.platform.util;

public interface ICxResource {

    enum ConfigType {
        DAEMON,
        RESOURCE,
        MODULE
    }

    default void configure(Hocon h) {
        configure(h, h);
    }

    default void release() {

    }

    default Object get(String key) {
        return null;
    }

    default void refresh() {

    }

    default ConfigType getType() {
        return ConfigType.MODULE;
    }

    default void configure(Hocon h, Hocon location) {
        configure(h);
    }

    default void refresh(Hocon conf, Hocon location) {
        release();
        configure(conf, location);
    }
}
