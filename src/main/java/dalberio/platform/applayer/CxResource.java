/*
 * Wraps one configured module by loading the class named in its "class" setting, creating an
 * instance as an ICxResource and passing the whole config block to its configure method. It also
 * records the type, worker count and refresh interval. Dalberio builds one per bootstrap key,
 * stores it in resourceMap, and calls release at shutdown. The static get and refresh methods look
 * modules up in that map.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxResource;

class CxResource {
    String name;
    String type;
    int numWorkers;
    ICxResource resource;
    int refreshTimeInSeconds;
    /**
     * Set to the current time in milliseconds at construction, while refreshTimeInSeconds is -1
     * when the "refresh" key is absent.
     */
    long lastRefresh;
    String className;

    /**
     * Returns null when the key is not in resourceMap. This lookup never consults Dalberio's
     * managedApp.
     */
    public static ICxResource get(String key) {
        CxResource c = Dalberio.resourceMap.get(key);
        return (c != null) ? c.resource : null;
    }

    public static void refresh(String key) {
        ICxResource i = get(key);
        if (i != null)
            i.refresh();
    }

    public CxResource(String name, Hocon cfg) throws RuntimeFatalException {
        className = cfg.getString("class", null);
        if (className == null) {
            Dalberio.logger.error("No class name found for [" + name + "]");
            throw new RuntimeFatalException.ResourceConfigError(name, "Invalid Configuration [" + name + "]. No class name found!");
        }
        try {
            this.name = name;
            Class clazz = Class.forName(className);
            // The class needs a no-argument constructor, and a class that is not an ICxResource
            // fails the cast here and ends up in the generic catch below.
            resource = (ICxResource) clazz.newInstance();
            resource.configure(cfg);
            refreshTimeInSeconds = cfg.getInt("refresh", -1);
            lastRefresh = System.currentTimeMillis();

            // Dalberio matches this case-insensitively against DAEMON, RUNNABLE and LISTENER, and
            // the default NORMAL only gets configured and stored.
            type = cfg.getString("resource-type", "NORMAL");
            numWorkers = cfg.getInt("num-workers", 1);

        } catch (ClassNotFoundException ex) {
            String message = "Unable to find [" + name + "][" + className + "] class";
            Dalberio.logger.error(message);
            throw new RuntimeFatalException.ResourceConfigError(name, message, ex);
        } catch (InstantiationException ex) {
            String message = "Unable to instantiate [" + name + "][" + className + "] class";
            Dalberio.logger.error(message);
            throw new RuntimeFatalException.ResourceConfigError(name, message, ex);

        } catch (Exception ex) {
            ex.printStackTrace();
            String message = "Unable to configure [" + name + "][" + className + "] class";
            Dalberio.logger.error(message);
            throw new RuntimeFatalException.ResourceConfigError(name, message, ex);
        }
    }

    public String getType() {
        return type;
    }

    public void refresh() {
        if (resource != null)
            resource.refresh();
    }

    /**
     * Nulling the field makes a second release, or a later refresh, do nothing.
     */
    public void release() {
        if (resource != null)
            resource.release();
        resource = null;
    }
}
