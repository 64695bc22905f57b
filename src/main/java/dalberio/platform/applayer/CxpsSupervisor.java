/*
 * Starts and stops the worker threads behind each bootstrap key ("processor"). It holds two
 * registries: lists of CxpsDaemon threads, and Runnables groups made of one shared CxpsRunnable
 * plus its threads. startDaemons creates a fresh daemon instance per thread from a class name,
 * while startRunnable reuses the already-configured resource object across numWorkers plain
 * threads. shutdown sets the stop flag, waits 100 ms, then every 100 ms interrupts live workers
 * that are sleeping in their backoff, until none is alive. All entry points synchronize on the
 * class, so starts and stops are serialized.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.logger.CxpsLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CxpsSupervisor {
    static CxpsLogger logger;
    private static Map<String, List<CxpsDaemon>> daemonMap = new ConcurrentHashMap<>();
    private static Map<String, Runnables> runnableMap = new ConcurrentHashMap<>();

    static {
        CxpsLogger.configureRoot();
        // Logs under Dalberio's class name.
        logger = CxpsLogger.getLogger(Dalberio.class);
    }

    /**
     * A second call for the same processor is ignored. resource.resource must be a CxpsRunnable or
     * the cast fails, and Dalberio checks this with instanceof before calling.
     */
    static synchronized void startRunnable(String processor, CxResource resource) {
        if(runnableMap.get(processor) != null) {
            logger.info("Runnable [" + processor + "] already initialized");
            return;
        }
        Runnables runnables = new Runnables((CxpsRunnable)resource.resource);
        runnables.runnable.setInfo(processor);
        runnables.threads = new ArrayList<>();

        Thread t;
        // A numWorkers of zero or less creates no threads, and start then does nothing.
        for(int i=0; i<resource.numWorkers; i++) {
            // Threads get default JVM names from its counter, and each thread's name becomes its
            // RestStop key in the runnable.
            t = new Thread(runnables.runnable);
            runnables.threads.add(t);
        }
        // Registered before starting, so a concurrent lookup of this key finds the group.
        runnableMap.put(processor, runnables);
        runnables.start();
    }

    static synchronized void startDaemons(String processor, String classPath, int numThreads) {
        // Checked only when assertions are enabled. Otherwise zero threads yields an empty list,
        // which does not count as already initialized on a later call.
        assert numThreads > 0;

        // An entry holding an empty list does not block re-initialization.
        if(daemonMap.containsKey(processor)) {
            List<CxpsDaemon> daemonList = daemonMap.get(processor);
            if(daemonList != null && !daemonList.isEmpty()) {
                logger.info("Daemon already initialized for [" + processor + "] with [" + daemonList.size() + "]" );
                return;
            }
        }

        logger.info("Dalberio:Starting daemon [" + processor + "][" + classPath + "] with [" + numThreads + "] threads");

        List<CxpsDaemon> daemonList = new ArrayList<>();

        // All instances are created before any is started, so a failure on any instance leaves
        // none running and nothing registered.
        try {
            Class clazz = Class.forName(classPath);
            CxpsDaemon daemon;
            for(int i = 0; i < numThreads; i++) {
                daemon = (CxpsDaemon) clazz.newInstance();
                daemon.setIndex(i);
                daemon.setProcessor(processor);
                daemonList.add(daemon);
            }
        } catch (ClassNotFoundException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor, "Invalid daemon classpath [" + classPath + "]", ex);
        } catch (InstantiationException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor,"Unable to instantiate [" + classPath + "]", ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor,"Illegal Access Exception [" + classPath + "]", ex);
        }

        // Start the daemons
        for(CxpsDaemon d:daemonList)
            d.start();

        // Registered only after every daemon has been started.
        daemonMap.put(processor,daemonList);
    }

    /**
     * When the key belongs to a runnable group, it stops that group and returns. The runnableMap
     * entry is kept, so a later startRunnable for the same key logs "already initialized" and
     * returns.
     */
    static synchronized void shutdown(String processor) throws InterruptedException {
        logger.info("Starting shutdown for [" + processor + "]");
        Runnables r = runnableMap.get(processor);
        if(r != null) {
            r.shutdown();
            return;
        }

        // Removed from the map before stopping, so a concurrent startDaemons after this call could
        // start a new set.
        List<CxpsDaemon> daemonList = daemonMap.remove(processor);
        if(daemonList == null || daemonList.size() == 0)
            return;

        for(CxpsDaemon daemon: daemonList) {
            daemon.shutdown();
        }

        try {
            // Gives workers a short window to finish the current item and see the flag before any
            // interrupt.
            Thread.sleep(100); // Sleep for a 100ms.
        } catch(InterruptedException ex) {
            // If the calling thread is interrupted, shutdown returns without waiting for the
            // workers.
            return;
        }

        int numAlive;

        // There is no timeout: a daemon that stays busy in processData keeps this loop going until
        // it finishes.
        do {
            numAlive = 0;
            for(CxpsDaemon daemon: daemonList) {
                if(daemon.isAlive()) {
                    numAlive++;
                    // Interrupts only a daemon sleeping in rest, so work in progress is never
                    // interrupted.
                    if(daemon.isInterruptible())
                        daemon.interrupt();
                }
            }
            try {
                Thread.sleep(100);
            } catch(InterruptedException ex) {
                break;
            }

        } while(numAlive > 0);
        logger.info("Shutdown for [" + processor + "] complete!");
    }

    /**
     * Groups one shared CxpsRunnable with the threads that run it.
     */
    private static class Runnables {
        CxpsRunnable runnable;
        List<Thread> threads;

        Runnables(CxpsRunnable r) {
            runnable = r;
            threads = null;
        }

        void start() {
            if(threads != null && threads.size() > 0) {
                for(Thread t: threads)
                    t.start();
            }
        }

        /**
         * Follows the daemon shutdown sequence. The runnable is asked by thread name whether that
         * thread is sleeping, since the sleep state is kept per thread inside the runnable.
         */
        void shutdown() {
            if(threads != null && threads.size() > 0) {
                runnable.shutdown();
                try {
                    Thread.sleep(100); // Sleep for a 100ms.
                } catch(InterruptedException ex) {
                    return;
                }

                int numAlive;
                do {
                    numAlive = 0;
                    for(Thread t: threads) {
                        if(t.isAlive()) {
                            numAlive++;
                            if(runnable.isInterruptible(t.getName())) {
                                t.interrupt();
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ex) {
                        break;
                    }
                } while(numAlive > 0);
            }
        }
    }
}
