/*
 * Boots the modules listed in configuration and serves lookups by key. The four bootstrap entry
 * points do a volatile check, lock the class and call syncBootstrap. That method sets up logging,
 * walks dalberio.bootstrap-order, builds a CxResource from dalberio.modules.<key> for each key,
 * starts it by type through CxpsSupervisor or ICxpsListener.startup, and stores it in resourceMap.
 * release stops and releases modules in reverse order and resets the state. The nbootstrap path
 * sets managedApp instead; isOk, appName, getMyMachineId, getMyPort and nrelease use it without a
 * null check, so they need nbootstrap to have run first.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.logger.CXLog;
import dalberio.platform.logger.CxpsLogger;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxResource;
import dalberio.platform.util.ICxpsListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static entry point that starts the modules listed in dalberio.bootstrap-order and serves lookups.
 * Once nbootstrap has set managedApp, lookups go through it instead of resourceMap.
 */
public class Dalberio {
    /**
     * Filled only by syncBootstrap, after a module has been built and started, and emptied by
     * release.
     */
    static Map<String, CxResource> resourceMap = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked first check in the bootstrap methods sees a completed bootstrap.
     */
    static volatile boolean bootstrapped = false;
    static CxpsLogger logger;
    private static ManagedApp managedApp;

    static {
        CxpsLogger.configureRoot();
        logger = CxpsLogger.getLogger(Dalberio.class);
    }

    /**
     * Taken from dalberio.this-bank, falling back to a built-in default name.
     */
    public static String thisBank;
    public static String appName;
    /**
     * Kept so release can walk the same keys in reverse order.
     */
    static List<String> bootstrapKeys = null;

    /**
     * Independent of bootstrapped and resourceMap. A second call replaces managedApp without
     * releasing the earlier one.
     */
    public static boolean nbootstrap(String appName) {
        managedApp = new ManagedApp(appName);
        managedApp.bootstrap();
        return managedApp.isOk();
    }

    public static void nrelease() {
        managedApp.release();
    }

    /**
     * Loads the named file through Hocon.loadFromContext. The 'N' flag means the refresh thread is
     * started.
     */
    public static void bootstrap(String exeName, String filename) {
        if (!bootstrapped) {
            synchronized (Dalberio.class) {
                if (!bootstrapped)
                    syncBootstrap(exeName, filename, 'N');
            }
        }
    }

    /**
     * The 'Y' flag marks batch mode, where no refresh thread is started.
     */
    public static void batchBootstrap(String exeName, String fileName) {
        if (!bootstrapped) {
            synchronized (Dalberio.class) {
                if (!bootstrapped)
                    syncBootstrap(exeName, fileName, 'Y');
            }
        }
    }

    /**
     * Bootstrap this application.
     * If it is already bootstrapped then skip it
     */
    public static void bootstrap(String exeName, Hocon conf) {
        if (!bootstrapped) {
            synchronized (Dalberio.class) {
                if (!bootstrapped)
                    syncBootstrap(exeName, conf, 'N');
            }
        }
    }

    public static void batchBootstrap(String exeName, Hocon conf) {
        if (!bootstrapped) {
            synchronized (Dalberio.class) {
                if (!bootstrapped)
                    syncBootstrap(exeName, conf, 'Y');
            }
        }
    }


    /**
     * Locks the same Dalberio.class monitor as the callers' synchronized blocks, so the nested
     * call is reentrant.
     */
    private static synchronized void syncBootstrap(String exeName, String filename, char batch) {
        if (bootstrapped)
            return;

        Hocon conf = new Hocon();
        conf.loadFromContext(filename);
        syncBootstrap(exeName, conf, batch);

    }

    private static synchronized void syncBootstrap(String exeName, Hocon conf, char batch) {
        if (bootstrapped)
            return;

        appName = exeName;
        // The APPID environment variable names this server for CXLog, with exeName used when it is
        // unset.
        String serverId = System.getenv("APPID");
        if (serverId == null)
            serverId = appName;

        // load log config first
        CXLog.init(serverId);
        CxpsLogger.configure(conf.get("dalberio.logger"));
        conf.getString("dalberio.log-folder", System.getenv("CXPS_DEPLOYMENT") + "/tomcat/logs");

        thisBank = conf.getString("dalberio.this-bank", "dalberio_universal_bank");

        // A missing or empty list only logs a warning and leaves bootstrapped false, so a later
        // call tries again.
        bootstrapKeys = conf.getStringList("dalberio.bootstrap-order");
        if (bootstrapKeys != null && bootstrapKeys.size() != 0) {
            for (String bootstrapKey : bootstrapKeys) {
                // Keys already in resourceMap are skipped, so a key listed twice is configured
                // once.
                if(!resourceMap.containsKey(bootstrapKey)) {
                    logger.info("Dalberio:Configuring [" + bootstrapKey + "]");
                    Hocon cfg = conf.get("dalberio.modules." + bootstrapKey);
                    // The key stays in bootstrapKeys, and release later finds no resource for it
                    // and skips it.
                    if (cfg == null) {
                        logger.error("No configuration found for [" + bootstrapKey + "]");
                        continue;
                    }
                    if(!resourceMap.containsKey(bootstrapKey)) {
                        // A failed construction throws out of bootstrap. Modules started earlier
                        // stay running and in resourceMap while bootstrapped stays false, and a
                        // retry skips them.
                        CxResource resource = new CxResource(bootstrapKey, cfg);
                        // Matched case-insensitively, so "daemon" selects DAEMON. Any other type
                        // is only configured and stored.
                        switch (resource.getType().toUpperCase()) {
                            case "DAEMON":
                                if (resource.resource instanceof CxpsDaemon) {
                                    // startDaemons builds numWorkers new instances from className.
                                    // The configured instance held in resource.resource is stored
                                    // but not started as a thread.
                                    CxpsSupervisor.startDaemons(bootstrapKey, resource.className, resource.numWorkers);
                                } else {
                                    throw new RuntimeFatalException.ResourceConfigError(bootstrapKey, "Found DAEMON [" + bootstrapKey + "] that is not extending CxpsDaemon");
                                }
                                break;

                            case "RUNNABLE":
                                if (resource.resource instanceof CxpsRunnable) {
                                    // Here the configured instance itself is run by all numWorkers
                                    // threads.
                                    CxpsSupervisor.startRunnable(bootstrapKey, resource);
                                } else {
                                    throw new RuntimeFatalException.ResourceConfigError(bootstrapKey, "Found RUNNABLE [" + bootstrapKey + "] that is not extending CxpsRunnable");
                                }
                                break;

                            case "LISTENER":
                                if (resource.resource instanceof ICxpsListener) {
                                    ICxpsListener listener = (ICxpsListener) resource.resource;
                                    logger.info("Starting listener [" + bootstrapKey + "]");
                                    // Runs synchronously on the bootstrapping thread before the
                                    // next key is handled.
                                    listener.startup();
                                } else {
                                    throw new RuntimeFatalException.ResourceConfigError(bootstrapKey, "Found LISTENER [" + bootstrapKey + "] that is not extending CxpsListener");
                                }
                                break;

                            default:    // no action
                        }

                        // Stored only after a successful start, so a failed start leaves the key
                        // absent for a retry.
                        resourceMap.put(bootstrapKey, resource);
                    }
                }
            }
            logger.info("Dalberio:Configuration Complete!");
            if(batch == 'N') {
                RefreshThread bkThread = new RefreshThread();
                // A daemon thread, so it does not keep the JVM alive.
                bkThread.setDaemon(true);
                bkThread.start();
                logger.info("Started Refresh Daemon for :[" + appName + "]. Thread Id[" + bkThread.getId() + "]");
            }
            // Set last, so a failure anywhere above leaves the application not bootstrapped.
            bootstrapped = true;
        } else {
            logger.warn("WARNING: Nothing to bootstrap. [dalberio.bootstrap-order] is empty");
        }
    }

    /**
     * Locks the same monitor as syncBootstrap, so release and bootstrap cannot overlap.
     */
    public static synchronized void release() {
        logger.info("Dalberio.release is called for :[" + appName + "]. Thread ["+Thread.currentThread().getName()+"]");

        if(!bootstrapped) {
            return;
        }

        if(bootstrapKeys != null && bootstrapKeys.size() > 0) {
            // Modules stop in the reverse of their start order. For example, order [a, b, c]
            // releases c, then b, then a.
            for(int i = (bootstrapKeys.size() - 1); i >= 0; i--) {
                String resKey = bootstrapKeys.get(i);
                logger.info("Dalberio: Releasing ["+resKey+"]");
                CxResource resource = resourceMap.get(resKey);
                if(resource != null) {
                    switch (resource.getType().toUpperCase()) {
                        case "DAEMON":
                        // Worker threads are stopped through the supervisor before the resource's
                        // own release is called.
                        case "RUNNABLE":

                            try {
                                CxpsSupervisor.shutdown(resKey);
                            } catch(InterruptedException e) { /* no action */}
                            break;

                        default: // no action
                    }

                    resource.release();
                }
            }
            bootstrapKeys = null;
        }
        resourceMap.clear();
        // Logging is shut down after every module, so release messages from modules are still
        // written.
        CXLog.shutdown();
        bootstrapped = false;
        logger.info("Dalberio: Released All");
    }

    /**
     * With managedApp set, it tries ("module", name) first and then (name, null). Otherwise it
     * reads resourceMap through CxResource.get, returning null when the key is absent.
     */
    public static ICxResource getResource(String name) {
        if(managedApp != null) {
            ICxResource res = managedApp.getResource("module", name);
            if(res != null)
                return res;
            return managedApp.getResource(name, null);
        }
        return CxResource.get(name);
    }

    public static Object rdbms() {
        if(managedApp != null)
            return managedApp.getResource("rdbms", null);
        return CxResource.get("rdbms");
    }

    public static Object hfdb() {
        if(managedApp != null)
            return managedApp.getResource("module", "hfdb");
        return CxResource.get("hfdb");
    }


    /**
     * Always reads resourceMap, even when managedApp is set, and returns null when no "esc" module
     * is configured.
     */
    public static Object esc(String key) throws Exception {
        ICxResource esc = CxResource.get("esc");
        return esc != null ? esc.get(key) : null;
    }

    public static Object http(String key) {
        if(managedApp != null)
            return managedApp.getResource("http", null);
        return resourceMap.get("http");
    }

    public static boolean isOk() {
        return managedApp.isOk();
    }

    public static String appName() {
        return managedApp.appName;
    }

    /**
     * Only modules in resourceMap are refreshed, and an unknown key does nothing.
     */
    public static void refresh(String key) {
        CxResource.refresh(key);
    }

    public static String getMyMachineId() {
        // When managedApp gives no id, the local canonical host name is used. If that lookup
        // fails, "localhost" is returned.
        String machineId = managedApp.getMyMachineId();
        try {
            return (machineId == null) ? InetAddress.getLocalHost().getCanonicalHostName() : machineId;
        } catch(UnknownHostException ex) {}
        return "localhost";
    }

    public static String getMyPort() {
        // Falls back to "5000" when managedApp reports no port.
        return (managedApp.getMyPort() != null)?managedApp.getMyPort():"5000";
    }
}
