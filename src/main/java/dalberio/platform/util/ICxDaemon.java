/*
 * A resource that also reports how many workers it runs.
 */
package dalberio.platform.util;

public interface ICxDaemon extends ICxResource {

    int getNumWorkers();
}
