/*
 * Polling worker logic meant to be shared by several threads: run calls getData and processData
 * until shutdown is called, and backs off in milliseconds when there is no data or a failure. Each
 * thread that enters run registers its own RestStop under its thread name. Backoff state and the
 * interruptible flag are therefore per thread, while shutdownCalled is common to all of them.
 * CxpsSupervisor starts the threads and, during shutdown, asks isInterruptible with each thread's
 * name before interrupting it.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.logger.CxpsLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class CxpsRunnable implements Runnable {
    private CxpsLogger logger = CxpsLogger.getLogger(CxpsRunnable.class);
    /**
     * Read once by each thread as it enters run, so it must be set before the threads start.
     * Values under 1024, including the default 0, become 60000.
     */
    protected int maxSleep;
    private String processor;
    /**
     * A single flag for every thread running this instance, so one shutdown call stops them all.
     */
    private volatile boolean shutdownCalled = false;
    private ConcurrentMap<String, RestStop> map = new ConcurrentHashMap<String, RestStop>();

    void setInfo(String processor) {
        this.processor  = processor;
    }

    void shutdown()                  { shutdownCalled = true; }
    boolean isInterruptible(String tName) {
        RestStop r = map.get(tName);
        // Reports true when no entry exists yet, for instance for a thread that has not reached
        // run, which lets the supervisor interrupt it.
        return r == null || r.isInterruptible();
    }

    protected abstract Object getData() throws RuntimeFatalException;
    protected abstract void processData(Object object) throws RuntimeFatalException;
    protected boolean isResourceAvailable(String res) { return true; }

    public void run() {
        RestStop restStop = new RestStop();
        restStop.maxSleepTime = maxSleep;
        // Keyed by thread name, so two threads with the same name would share one entry and the
        // later one would overwrite it.
        map.put(Thread.currentThread().getName(), restStop);

        // main loop
        while (!shutdownCalled) {
            Object object;
            try {
                if((object=getData()) != null) {
                    logger.debug("DATA RECEIVED:", object);
                    processData(object);
                    logger.debug("DATA PROCESSED:", object);

                    // reset sleep time
                    restStop.sleepTime = 1;
                } else
                    restStop.rest();

            } catch (RuntimeFatalException.ResourceConfigError ex) {
                logger.fatal("Resource Configuration Error [" + ex.resourceType + "]. Shutting down!",ex);
                shutdown();

            } catch (RuntimeFatalException.ResourceUnavailable ex) {
                logger.error("Resource Unavailable [" + ex.resourceType + "]",ex);
                restStop.restTillResourceAvailable(ex.resourceType);

            } catch(RuntimeFatalException ex) {
                // log a fatal runtime exception and go thru the normal loop
                logger.error("Fatal Exception",ex);
                restStop.rest();
                // Resets to 1 ms after sleeping at the current backoff, so an error does not push
                // later waits higher.
                restStop.sleepTime = 1; // Reset to min sleep

            } catch(Throwable e) {
                e.printStackTrace();
                restStop.rest();
                restStop.sleepTime = 1;
            }
        }
    }

    private class RestStop {
        /**
         * Only the first empty poll of a thread starts from 10 ms.
         */
        int sleepTime = 10;
        int maxSleepTime;
        volatile boolean canInterrupt = false;

        boolean isInterruptible() {
            return canInterrupt;
        }

        void restTillResourceAvailable(String resourceType) {
            // Restarts at 10 ms. The loop reads the shared shutdownCalled and the outer
            // isResourceAvailable, which returns true by default.
            sleepTime = 10;
            while (!shutdownCalled && !isResourceAvailable(resourceType)) {
                rest();
            }
        }

        void rest() {
            canInterrupt = true;
            // For example, maxSleep 500 becomes 60000 while 2000 is kept, giving waits of 10, 20,
            // 40, 80 ms and so on up to the cap.
            if(maxSleepTime < 1024) maxSleepTime = 60000;
            try {
                logger.info(Thread.currentThread().getName()+ ":Going to sleep for ["+ sleepTime +"] ms");
                Thread.sleep(sleepTime);
                sleepTime = sleepTime * 2;
                if (sleepTime > maxSleepTime)
                    sleepTime = maxSleepTime;
            } catch (InterruptedException e) { }
            canInterrupt = false;
        }
    }
}
