/*
 * Callback with one startup hook, taking no arguments and returning nothing.
 */
package dalberio.platform.util;

public interface ICxpsListener {
    void startup();
}
