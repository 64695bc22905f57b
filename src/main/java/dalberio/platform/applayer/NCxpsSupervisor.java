/*
 * Starts and stops the worker threads behind runnable and daemon keys. A runnable key gets one
 * shared runnable object driven by getNumWorkers() threads, kept in runnableMap. A daemon key gets
 * numThreads separate instances of its class, kept in daemonMap. The three static methods are
 * synchronized on the class, so starts and shutdowns never interleave. shutdown asks the workers
 * to stop, then polls every 100 ms, interrupting those that allow it, until none is alive.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.logger.CxpsLogger;
import dalberio.platform.util.ICxDaemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NCxpsSupervisor {

    static CxpsLogger logger;

    static {
        // Runs once when the class is first used, so the root logger is configured before any
        // start or shutdown logs.
        CxpsLogger.configureRoot();
        logger = CxpsLogger.getLogger(Dalberio.class);
    }

    private static Map<String, List<CxpsDaemon>> daemonMap = new ConcurrentHashMap<>();
    private static Map<String, Runnables> runnableMap = new ConcurrentHashMap<>();

    /**
     * All threads share the one runnable object, and they are registered before they are started.
     * The resource must also be a CxpsRunnable, or the cast throws ClassCastException, which
     * ManagedApp records as an error. With zero workers the key is registered but no thread runs.
     */
    synchronized static void startRunnable(String processor, ICxDaemon resource) {

        if (runnableMap.get(processor) != null) {
            logger.info("Runnable [" + processor + "] already initialized");
            return;
        }

        Runnables runnables = new Runnables((CxpsRunnable) resource);
        runnables.runnable.setInfo(processor);
        runnables.threads = new ArrayList<>();
        for (int i = 0; i < resource.getNumWorkers(); ++i) {
            Thread t = new Thread(runnables.runnable);
            runnables.threads.add(t);
        }

        runnableMap.put(processor, runnables);
        runnables.start();
    }

    synchronized static void startDaemons(String processor, String classPath, int numThreads) {

        // The assert checks only when assertions are enabled. With 0 threads an empty list is
        // stored, and a later call can start the key again.
        assert numThreads > 0;

        if (daemonMap.containsKey(processor)) {
            List<CxpsDaemon> daemonList = daemonMap.get(processor);
            if (daemonList != null && !daemonList.isEmpty()) {
                logger.info("Daemon already initialized for [" + processor + "] with [" + daemonList.size() + "]");
                return;
            }
        }

        logger.info("Dalberio:Starting daemon [" + processor + "][" + classPath + "] with [" + numThreads + "] threads");

        // Every instance is created before any is started, so a reflection failure throws
        // ResourceConfigError with no daemon running. Instances get indexes 0 to numThreads-1.
        List<CxpsDaemon> daemonList = new ArrayList<>();
        try {
            Class clazz = Class.forName(classPath);

            for (int i = 0; i < numThreads; ++i) {
                CxpsDaemon daemon = (CxpsDaemon) clazz.newInstance();
                daemon.setIndex(i);
                daemon.setProcessor(processor);
                daemonList.add(daemon);
            }
        } catch (ClassNotFoundException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor, "Invalid daemon classpath [" + classPath + "]", ex);
        } catch (InstantiationException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor, "Unable to instantiate [" + classPath + "]", ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeFatalException.ResourceConfigError(processor, "Illegal Access Exception [" + classPath + "]", ex);
        }

        for (CxpsDaemon d : daemonList) {
            d.start();
        }

        // The key is registered only after all of its daemons have been started.
        daemonMap.put(processor, daemonList);
    }

    /**
     * A key found in runnableMap is shut down there alone and stays registered. A daemon key is
     * removed from daemonMap first, so an unknown or already stopped key returns at once.
     */
    synchronized static void shutdown(String processor) throws InterruptedException {

        logger.info("Starting shutdown for [" + processor + "]");

        Runnables r = runnableMap.get(processor);
        if (r != null) {
            r.shutdown();
            return;
        }

        List<CxpsDaemon> daemonList = daemonMap.remove(processor);
        if (daemonList == null || daemonList.size() == 0) {
            return;
        }

        for (CxpsDaemon daemon : daemonList) {
            daemon.shutdown();
        }

        // This first pause gives daemons 100 ms to stop on their own before any interrupt. If the
        // pause is interrupted, the method returns without polling or logging completion.
        try {
            Thread.sleep(100);

        } catch (InterruptedException ex) {
            return;
        }

        int numAlive;
        // Each pass counts the daemons still alive and interrupts those that are interruptible;
        // the loop ends after a pass that finds none. Example: with two daemons and one still
        // alive on the first pass, it takes at least two passes, about 200 ms.
        do {
            numAlive = 0;
            for (CxpsDaemon daemon : daemonList) {
                if (daemon.isAlive()) {
                    ++numAlive;
                    if (daemon.isInterruptible()) {
                        daemon.interrupt();
                    }
                }
            }

            try {
                Thread.sleep(100);

            } catch (InterruptedException ex) {
                break;
            }
        } while (numAlive > 0);

        logger.info("Shutdown for [" + processor + "] complete!");
    }

    /**
     * Pairs one runnable with the threads that run it; threads stays null until startRunnable
     * fills it.
     */
    private static class Runnables {
        CxpsRunnable runnable;
        List<Thread> threads;

        Runnables(CxpsRunnable r) {
            runnable = r;
            threads = null;
        }

        void start() {
            if (threads != null && threads.size() > 0) {
                for (Thread t : threads) {
                    t.start();
                }
            }
        }

        void shutdown() {
            if (threads != null && threads.size() > 0) {
                runnable.shutdown();

                try {
                    Thread.sleep(100);

                } catch (InterruptedException ex) {
                    return;
                }

                int numAlive;
                do {
                    numAlive = 0;
                    for (Thread t : threads) {
                        if (t.isAlive()) {
                            ++numAlive;
                            // startRunnable gives these threads no names, so they carry default
                            // names such as "Thread-3" when the runnable is asked.
                            if (runnable.isInterruptible(t.getName())) {
                                t.interrupt();
                            }
                        }
                    }

                    try {
                        Thread.sleep(100);

                    } catch (InterruptedException ex) {
                        return;
                    }
                } while (numAlive > 0);
            }
        }
    }
}
