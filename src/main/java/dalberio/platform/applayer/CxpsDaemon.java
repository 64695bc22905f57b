/*
 * Base class for polling worker threads: run keeps calling getData and hands each non-null result
 * to processData until shutdown sets the flag. An empty poll or a failure puts the thread to sleep
 * with an exponential backoff in seconds, starting at 1 and doubling up to maxSleepTime.
 * CxpsSupervisor creates instances by reflection, sets their index and processor, and starts them.
 * To stop them it calls shutdown and then interrupts live threads that report isInterruptible,
 * which is true only while they sleep in rest. As daemon threads they do not keep the JVM alive.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.logger.CxpsLogger;

public abstract class CxpsDaemon extends Thread {
    private CxpsLogger logger = CxpsLogger.getLogger(CxpsDaemon.class);
    /**
     * The supervisor writes these flags and the worker thread reads them, so they are volatile.
     */
    volatile boolean shutdownCalled = false;
    volatile boolean canInterrupt = false;
    /**
     * Set to true before every poll and cleared only when data arrives, so hasInput is false both
     * during a poll and after an empty one.
     */
    volatile boolean noInput = false;
    int ndx = 0;
    String processor;
    int sleepTime = 1;
    protected int maxSleepTime = 60;

    protected CxpsDaemon() { setDaemon(true); }

    public void setIndex(int ndx)   { this.ndx = ndx; }
    public boolean hasInput()    { return !noInput; }

    public void setProcessor(String processor)  { this.processor  = processor;  }
    public boolean isInterruptible() { return canInterrupt; }
    public void shutdown()              { shutdownCalled = true; }

    public abstract Object getData() throws RuntimeFatalException;
    public abstract void processData(Object object) throws RuntimeFatalException;
    /**
     * The default reports every resource as available, so restTillResourceAvailable returns
     * without sleeping unless a subclass overrides this.
     */
    public boolean isResourceAvailable(String res) { return true; }

    /**
     * Final so subclasses supply only getData and processData and cannot change the loop or the
     * backoff.
     */
    public final void run() {
        // main loop
        while (!shutdownCalled) {
            Object object;
            try {
                noInput = true;
                if((object=getData()) != null) {
                    noInput = false;
                    logger.debug("DATA RECEIVED:", object );
                    processData(object);
                    logger.debug("DATA PROCESSED:", object);

                    // reset sleep time
                    sleepTime = 1;
                } else
                    rest();

            } catch (RuntimeFatalException.ResourceConfigError ex) {
                logger.fatal("Resource Configuration Error [" + ex.resourceType + "]. Shutting down!",ex);
                // Only this thread stops, and other daemons for the same processor keep running.
                shutdown();

            } catch (RuntimeFatalException.ResourceUnavailable ex) {
                logger.error("Resource Unavailable [" + ex.resourceType + "]",ex);
                // Restarts the backoff at 10 seconds and sleeps, doubling each time, until the
                // resource is reported available or shutdown is called.
                restTillResourceAvailable(ex.resourceType);

            } catch(RuntimeFatalException ex) {
                // log a fatal runtime exception and go thru the normal loop
                logger.error("Fatal Exception",ex);
                rest();
                // The sleep before this reset uses whatever value the backoff had reached. For
                // example, after empty polls pushed sleepTime to 8, an error sleeps 8 seconds and
                // the next rest starts again at 1.
                sleepTime = 1; // Reset to min sleep

            } catch(Throwable e) {
                e.printStackTrace();
                rest();
                sleepTime = 1;
            }
        }
    }

    private void restTillResourceAvailable(String resourceType) {
        sleepTime = 10;
        while (!shutdownCalled && !isResourceAvailable(resourceType)) {
            rest();
        }
    }

    private void rest() {
        // True only for the length of the sleep, so the supervisor never interrupts the thread
        // during getData or processData.
        canInterrupt = true;
        // Keeps the cap at no less than 2 seconds even if a subclass sets it lower.
        if(maxSleepTime < 2) maxSleepTime = 2;
        try {
            logger.info(Thread.currentThread().getName()+ ":Going to sleep for ["+ sleepTime +"] seconds");
            // The value is in seconds. With the default cap the waits run 1, 2, 4, 8, 16, 32, 60,
            // 60 and so on.
            Thread.sleep(sleepTime * 1000);
            sleepTime = sleepTime * 2;
            if (sleepTime > maxSleepTime)
                sleepTime = maxSleepTime;
        } catch (InterruptedException ex) {
            //Thread interrupted
        }
        canInterrupt = false;
    }
}
