/*
 * Builds and owns the runtime of one named application from HOCON configuration. bootstrap() first
 * calls release() to drop earlier state, then merges the app's base, custom and deployment
 * override files. It collects every key named by the service, daemon, runnable and scheduler
 * sections into the ordered bootstrapOrder set. It then passes each key to configureBootstrap,
 * which creates the configured class, stores it in resourceMap and hands daemons and runnables to
 * NCxpsSupervisor to start. Failures are collected as Error entries rather than thrown, and isOk()
 * turns true only after a bootstrap that recorded none; release() stops and releases what was
 * started and clears all state.
 */
package dalberio.platform.applayer;

import dalberio.platform.logger.CXLog;
import dalberio.platform.logger.CxpsLogger;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxDaemon;
import dalberio.platform.util.ICxResource;

import com.typesafe.config.ConfigException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The instance fields hold one app's state, but bootstrap and isOk lock on ManagedApp.class, so
 * bootstraps of different instances in one JVM run one at a time.
 */
public class ManagedApp {
    /**
     * Types that need dalberio-resources.conf. Bootstrap stops before configuring anything if one of
     * them is used and that file is absent.
     */
    private static final List<String> resourceNames = Arrays.asList(
            "jira", "dbcp", "rdbms", "cmq", "ldap", "elastic");

    /**
     * Set true only at the end of a bootstrap that recorded no errors; being volatile lets isOk
     * read it outside the lock.
     */
    private volatile boolean bootstrapped = false;
    String appName = "";
    /**
     * Configured instances keyed by their bootstrap key, such as "rdbms.main" or "daemon.d1".
     * configureBootstrap skips a key already present here, and getResource searches these keys.
     */
    private ConcurrentMap<String, ICxResource> resourceMap = new ConcurrentHashMap<>();
    /**
     * lbType through threadsCnt are set only when the <app>.service section exists; the defaults
     * there are LEAST_LOADED, 10 users, 1 rps, 128 MB and 50 threads.
     */
    public String lbType;
    public List<String> serviceUrls;
    public int serviceUsers;
    public int rps;
    public int memoryInMb;
    public int threadsCnt;

    /**
     * Insertion-ordered and free of duplicates. A key named in several uses lists is configured
     * once, at the position of its first mention, and every listed key comes before the runnable,
     * daemon and scheduler entries.
     */
    private Set<String> bootstrapOrder = new LinkedHashSet<>();
    /**
     * Filled during bootstrap and configureBootstrap; any entry means the bootstrap failed.
     * Cleared by release().
     */
    private List<Error> errors = new ArrayList<>();

    private String mySiteId;
    private String myMachineId;
    private String myPort;


    /**
     * The three environment values are read once here; each stays null when its variable is unset.
     */
    public ManagedApp(String appName) {
        this.appName = appName;
        mySiteId = System.getenv("MY_SITE_ID");
        myMachineId = System.getenv("MY_MACHINE_ID");
        myPort = System.getenv("MY_PORT");
    }

    public String getMyPort() {
        return myPort;
    }

    public String getMyMachineId() {
        return myMachineId;
    }

    public String getMySiteId() {
        return mySiteId;
    }

    /**
     * SOURCE_ERROR covers missing or unparsable app and module files, CC_SOURCE_ERROR the
     * deployment override and resources files, CONFIG_ERROR environment, key and class problems,
     * and RESOURCE_ERROR resource lookups and unknown types.
     */
    enum BootError {
        SOURCE_ERROR,
        CC_SOURCE_ERROR,
        CONFIG_ERROR,
        RESOURCE_ERROR,
    }

    /**
     * toString gives, for example, "CONFIG_ERROR : No ClassName found for [daemon.d1]", the form
     * printed to stderr when bootstrap ends with errors.
     */
    static class Error {
        BootError bootError;
        String errorMsg;

        Error (BootError bootError, String errorMsg) {
            this.bootError = bootError;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return bootError.name() + " : " + errorMsg;
        }
    }

    /**
     * Returns bootstrapped, bootstrapOrder, resourceMap and errors to their initial empty state;
     * the service fields keep their values.
     */
    private void doCleanup() {
        bootstrapped = false;
        bootstrapOrder.clear();
        resourceMap.clear();
        errors.clear();
    }

    /**
     * Configuration sources are merged in this order: <app>-dalberio.conf, then
     * custom-<app>-dalberio.conf, then $CXPS_DEPLOYMENT/override-<app>-dalberio.conf. Only the base
     * file is required. A missing custom file is skipped silently, and a missing override file
     * only prints a warning.
     */
    public void bootstrap() {
        // Starts from a clean slate: whatever an earlier bootstrap started is stopped and its
        // errors cleared, so a repeated call rebuilds everything. This also shuts CXLog down, and
        // CXLog.init runs again only if bootstrap reaches the configuration step.
        release();

        // For appName "pay" the three files are pay-dalberio.conf, custom-pay-dalberio.conf and
        // override-pay-dalberio.conf.
        String baseFileName = appName + "-dalberio.conf";
        Hocon base = new Hocon();
        try {
            // A false result is recorded as a missing file, while a parse failure arrives as
            // ConfigException; either ends bootstrap with nothing configured.
            if (!base.loadFromContext(baseFileName)) {
                Error error;
                errors.add(error = new Error(BootError.SOURCE_ERROR, "Conf file not found for [" + appName + "]"));
                System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                return;
            }

        } catch (ConfigException e) {
            Error error;
            errors.add(error = new Error(BootError.SOURCE_ERROR, "Error while parsing conf file for [" + appName + "]"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "] ==> " + e.getMessage());
            return;
        }

        Hocon custom = new Hocon();
        try {
            if (custom.loadFromContext("custom-" + baseFileName)) {
                base.merge(custom);
            }
        } catch (ConfigException e) {
            Error error;
            errors.add(error = new Error(BootError.SOURCE_ERROR, "Error while parsing custom file for [" + appName + "]"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "] ==> " + e.getMessage());
            return;
        }

        // All resource configuration requires CXPS_DEPLOYMENT; when it is unset or empty, only a
        // CONFIG_ERROR is recorded and nothing is configured.
        String depBase = System.getenv("CXPS_DEPLOYMENT");
        if (depBase != null && !"".equals(depBase)) {
            File file = new File(depBase + "/override-" + baseFileName);
            if (file.exists()) {
                try {
                    Hocon override = new Hocon(file);
                    base.merge(override);

                } catch (ConfigException e) {
                    Error error;
                    errors.add(error = new Error(BootError.CC_SOURCE_ERROR, "Error while parsing override file for [" + appName + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "] ==> " + e.getMessage());
                    return;
                }
            } else {
                System.out.println("BOOTSTRAP WARNING: Override file for [" + appName + "] not available in CXPS_DEPLOYMENT [" + depBase + "]");
            }

            // Stays null when the file is absent. That is tolerated only if no key in
            // bootstrapOrder has a type listed in resourceNames, which the check before
            // configuration enforces.
            Hocon clari5Resources = null;
            if ((file = new File(depBase + "/dalberio-resources.conf")).exists()) {
                try {
                    clari5Resources = new Hocon(file);

                } catch (ConfigException e) {
                    Error error;
                    errors.add(error = new Error(BootError.CC_SOURCE_ERROR, "Error while parsing dalberio-resources file"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "] ==> " + e.getMessage());
                    return;
                }
            } else {
                System.out.println("BOOTSTRAP WARNING: dalberio-resources.conf file not available in CXPS_DEPLOYMENT [" + depBase + "]");
            }

            // The flag is read again under the class lock, so a concurrent bootstrap that finished
            // first makes this one return without configuring anything.
            if (!bootstrapped) {
                synchronized (ManagedApp.class) {
                    if (bootstrapped) return;

                    // The service section supplies the sizing fields and the first uses list, so
                    // its keys are first in bootstrapOrder.
                    Hocon h = base.get(appName + ".service");
                    if (h != null) {
                        lbType = h.getString("lb_type", "LEAST_LOADED");
                        serviceUrls = h.getStringList("url");
                        serviceUsers = h.eval2Int("users", 10);
                        rps = h.eval2Int("rps", 1);
                        memoryInMb = h.eval2Int("mem_mb", 128);
                        threadsCnt = h.eval2Int("threads", 50);

                        List<String> uses = h.getStringList("uses");
                        if (uses != null) {
                            bootstrapOrder.addAll(uses);
                        }
                    }

                    Set<String> daemons = null;
                    // For each daemon key k, the list <app>.daemon.k.uses is appended; the
                    // runnable and scheduler sections below follow the same pattern.
                    if((h = base.get(appName + ".daemon")) != null ) {
                        daemons = h.getKeys();
                        if (daemons != null) {
                            for (String key : daemons) {
                                List<String> list = base.getStringList(appName + ".daemon." + key + ".uses");
                                if (list != null) {
                                    bootstrapOrder.addAll(list);
                                }
                            }
                        }
                    }

                    Set<String> runnables = null;
                    if((h = base.get(appName + ".runnable")) != null ) {
                        runnables = h.getKeys();
                        if (runnables != null) {
                            for (String key : runnables) {
                                List<String> list = base.getStringList(appName + ".runnable." + key + ".uses");
                                if (list != null) {
                                    bootstrapOrder.addAll(list);
                                }
                            }
                        }
                    }

                    Set<String> schedulers = null;
                    if((h = base.get(appName + ".scheduler")) != null) {
                        schedulers = h.getKeys();
                        if (schedulers != null) {
                            for (String key : schedulers) {
                                List<String> list = base.getStringList(appName + ".scheduler." + key + ".uses");
                                if (list != null) {
                                    bootstrapOrder.addAll(list);
                                }
                            }
                        }
                    }
                    // The workers are appended after every uses list, with runnables before
                    // daemons before schedulers. Example: service uses [rdbms.main] and daemon d1
                    // uses [rdbms.main, cmq.q], giving the order rdbms.main, cmq.q, daemon.d1.
                    if (runnables != null) {
                        for (String key : runnables) {
                            bootstrapOrder.add("runnable." + key);
                        }
                    }
                    if (daemons != null) {
                        for (String key : daemons) {
                            bootstrapOrder.add("daemon." + key);
                        }
                    }
                    if (schedulers != null) {
                        for (String key : schedulers) {
                            bootstrapOrder.add("scheduler." + key);
                        }
                    }

                    // CC resources need dalberio-resources.conf to be present
                    for (String key : bootstrapOrder) {
                        // The type is the text before the first dot, so "dbcp.pool1" gives "dbcp".
                        // All keys are checked before any is configured, so a missing resources
                        // file fails the bootstrap with nothing started.
                        String type = key.split("\\.")[0];
                        if (clari5Resources == null && resourceNames.contains(type)) {
                            Error error;
                            errors.add(error = new Error(BootError.CC_SOURCE_ERROR, "CC Resource Configuration not found for app [" + appName + "]"));
                            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                            return;
                        }
                    }

                    // Logging is set up only after all files and keys are checked, from the
                    // <app>.logger section.
                    CXLog.init(appName);
                    CxpsLogger.configure(base.get(appName + ".logger"));

                    // Keys are configured in insertion order, so the keys a worker uses are
                    // configured before that worker is started. Each key gets its <app>.<key>
                    // section, which may be null.
                    for (String key : bootstrapOrder) {
                        configureBootstrap(key, base.get(appName + "." + key), clari5Resources);
                    }

                    if (errors.isEmpty()) {
                        bootstrapped = true;
                        System.out.println(appName + ": BOOTSTRAP completed");

                    } else {
                        // bootstrapped stays false, so isOk() returns false. Resources configured
                        // before the failure stay in resourceMap until release().
                        errors.forEach(System.err::println);
                    }
                }
            }
        } else {
            Error error;
            errors.add(error = new Error(BootError.CONFIG_ERROR, "CXPS_DEPLOYMENT env variable is not set"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
        }
    }

    /**
     * Builds one resourceMap entry from its key and section. Each failure adds one Error and
     * returns, leaving only this key unconfigured while bootstrap moves on. ccResources is
     * non-null whenever a dbcp, rdbms, jira or cmq key arrives here, because bootstrap returns
     * earlier otherwise.
     */
    private void configureBootstrap(String key, Hocon conf, Hocon ccResources) {
        if (resourceMap.containsKey(key)) return;

        String[] words = key.split("\\.");
        // A key without a dot, such as "rdbms", has no name part and is rejected.
        if (words.length == 1) {
            Error error;
            errors.add(error = new Error(BootError.CONFIG_ERROR, " Invalid resource name [" + key + "]"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
            return;
        }

        // Only the type is lower-cased, so "RDBMS.Main" gives type "rdbms" and name "Main". For
        // "a.b.c" the name is "b" and "c" is ignored.
        String type = words[0].toLowerCase();
        String name = words[1];

        // A module with no section in the app file falls back to its own file. For "module.audit",
        // audit-module.conf is loaded and its audit section is used. A missing file or section
        // leaves conf null, which is reported just below.
        if (conf == null && "module".equals(type)) {
            conf = new Hocon();
            try {
                if (conf.loadFromContext(name + "-module.conf")) {
                    conf = conf.get(name);
                } else {
                    conf = null;
                }

            } catch (ConfigException ex) {
                Error error;
                errors.add(error = new Error(BootError.SOURCE_ERROR, " Unable to parse Configuration for module [" + key + "]"));
                System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                return;
            }
        }
        if (conf == null) {
            Error error;
            errors.add(error = new Error(BootError.SOURCE_ERROR, "No Configuration found for [" + key + "]"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
            return;
        }

        // Modules then take overlays in order: the <name> section of custom-<name>-module.conf
        // from the context, then the whole fix-<name>-module.conf from CXPS_DEPLOYMENT. Neither
        // overlay is required.
        if ("module".equals(type)) {
            Hocon customMod = new Hocon();
            try {
                if (customMod.loadFromContext("custom-" + name + "-module.conf")) {
                    customMod = customMod.get(name);
                    if (customMod != null)
                        conf.merge(customMod);
                }
            } catch (ConfigException ex) {
                Error error;
                errors.add(error = new Error(BootError.SOURCE_ERROR, "Unable to parse custom Configuration for module [" + key + "]"));
                System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                return;
            }

            // A fix file that fails to parse records an error for this key only, so the other keys
            // are still configured.
            String fixFileName = System.getenv("CXPS_DEPLOYMENT") + "/fix-" + name + "-module.conf";
            File file = new File(fixFileName);
            if(file.exists()){
                try{
                    Hocon fixHocon = new Hocon(file);
                    conf.merge(fixHocon);
                }catch(ConfigException e){
                    Error error;
                    errors.add(error = new Error(BootError.SOURCE_ERROR, "FATAL: Unable to add module fix properly. Please check or remove [" + fixFileName + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                    return;
                }
            }
        }

        // location stays null for worker and module types; each resource type sets it to its entry
        // in dalberio-resources.conf.
        Hocon location = null;
        String className;
        switch (type) {
            case "daemon":
            case "runnable":
            case "scheduler":
            case "module":
                // A missing class entry gives null, which is reported after the switch.
                className = conf.getString("class", null);
                break;
            case "dbcp":
                // A handle entry, if present, replaces the key's name in the lookup, so rdbms.main
                // with handle "core" reads resource.database.core. dbcp and rdbms both look up the
                // resource.database tree.
                name = conf.getString("handle", name);
                if ((location = ccResources.get("resource.database." + name)) == null) {
                    Error error;
                    errors.add(error = new Error(BootError.RESOURCE_ERROR, "No CC Configuration found for dbcp [" + name + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                    return;
                }
                className = "dalberio.platform.dbcon.CxConnectionPool";
                break;

            case "rdbms":
                name = conf.getString("handle", name);
                if ((location = ccResources.get("resource.database." + name)) == null) {
                    Error error;
                    errors.add(error = new Error(BootError.RESOURCE_ERROR, "No CC Configuration found for rdbms [" + name + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                    return;
                }
                className = "dalberio.platform.rdbms.RDBMS";
                break;

            case "jira":
                name = conf.getString("handle", name);
                if ((location = ccResources.get("resource.jira." + name)) == null) {
                    Error error;
                    errors.add(error = new Error(BootError.RESOURCE_ERROR, "No CC Configuration found for JIRA [" + name + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                    return;
                }
                className = "dalberio.platform.jira.JiraClient";
                break;

            case "cmq":
                name = conf.getString("handle", name);
                if ((location = ccResources.get("resource.cmq." + name)) == null) {
                    Error error;
                    errors.add(error = new Error(BootError.RESOURCE_ERROR, "No CC Configuration found for CMQ [" + name + "]"));
                    System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                    return;
                }
                className = "dalberio.platform.cmq.CMQClient";
                break;

            // elastic, ldap and any type not matched above are recorded as RESOURCE_ERROR and not
            // configured.
            case "elastic":
            case "ldap":
            default:
                Error error;
                errors.add(error = new Error(BootError.RESOURCE_ERROR, "Unknown Resource found as [" + key + "]"));
                System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
                return;
        }

        if (className == null) {
            Error error;
            errors.add(error = new Error(BootError.CONFIG_ERROR, "No ClassName found for [" + key + "]"));
            System.out.println("BOOTSTRAP ERROR:[" + appName + "][" + error + "]");
            return;
        }

        try {
            // Daemon and runnable classes must implement ICxDaemon and get no location. All other
            // types, including scheduler and module, are cast to ICxResource, and a failed cast or
            // any other Throwable lands in the catch.
            Class clazz = Class.forName(className);
            if ("daemon".equals(type) || "runnable".equals(type)) {
                ICxDaemon iCxDaemon = (ICxDaemon) clazz.newInstance();
                iCxDaemon.configure(conf, null);
                // The entry is stored before the supervisor is called, so it remains for release()
                // even if starting then throws.
                resourceMap.put(key, iCxDaemon);
                if ("runnable".equals(type))
                    NCxpsSupervisor.startRunnable(key, iCxDaemon);
                // For daemons, the supervisor creates getNumWorkers() new instances of className
                // under this key; the instance configured here is the one kept in resourceMap.
                if ("daemon".equals(type))
                    NCxpsSupervisor.startDaemons(key, className, iCxDaemon.getNumWorkers());

            } else {
                ICxResource iCxResource = (ICxResource) clazz.newInstance();
                iCxResource.configure(conf, location);
                resourceMap.put(key, iCxResource);
            }

        } catch (Throwable e) {
            // Unlike the other errors, this one is not printed here; it appears in the stderr
            // listing when bootstrap ends with errors.
            String message = "Unable to instantiate [" + key + "][" + className + "] class";
            errors.add(new Error(BootError.CONFIG_ERROR, message + " Exception ==> " + e.getMessage()));
        }
    }

    /**
     * Returns true at once after a successful bootstrap. Otherwise it reads the flag under the
     * class lock, so a caller waits for a bootstrap in progress and then sees its result.
     */
    public boolean isOk() {
        if(!bootstrapped){
            synchronized (ManagedApp.class){
                return bootstrapped;
            }
        }
        return true;
    }

    /**
     * Only entries whose type is DAEMON are shut down through the supervisor, with interruption
     * ignored; every entry is then released. Both branches end with CXLog.shutdown and doCleanup,
     * so a call on an empty instance performs just those two steps.
     */
    public synchronized void release() {
        if (!bootstrapOrder.isEmpty() && !resourceMap.isEmpty()) {
            resourceMap.forEach((k, v) -> {
                if (v.getType().equals(ICxResource.ConfigType.DAEMON)) {
                    try {
                        NCxpsSupervisor.shutdown(k);

                    } catch (InterruptedException ignore) {
                    }
                }
                v.release();

            });
            CXLog.shutdown();
            doCleanup();
            return;
        }
        CXLog.shutdown();
        doCleanup();
    }

    /**
     * module is the type prefix, so getResource("rdbms", "main") matches "rdbms.main". With a null
     * name it returns whichever "rdbms." key the map's iteration reaches first. The final lookup
     * treats module as a whole key; stored keys always contain a dot, so it finds nothing when
     * given a bare type.
     */
    public <T extends ICxResource> T getResource(String module, String name) {
        for (String key : resourceMap.keySet()) {
            if (key.startsWith(module + ".") && (name == null || key.endsWith("." + name))) {
                return (T) resourceMap.get(key);
            }
        }
        return (T) resourceMap.get(module);
    }
}
