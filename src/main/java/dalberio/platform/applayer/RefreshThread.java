/*
 * Periodically refreshes the entries of Dalberio.resourceMap that have a refresh period. run()
 * wakes at the shortest period among them and refreshes each resource whose own period has passed
 * since its lastRefresh. A period of -1 opts a resource out. If every resource opts out the thread
 * ends, and if the map is empty at start it sleeps until interrupted.
 */
package dalberio.platform.applayer;

import java.util.Collection;

class RefreshThread extends Thread {

    public void run() {
        // 1000000 marks "no period found", and the check after the scan ends the thread when it is
        // still unchanged.
        int sleepTime = 1000000;
        Collection<CxResource> resources = Dalberio.resourceMap.values();
        if (resources.size() == 0) {
            try {

                while (true) {
                    Thread.sleep(100000);
                }

            } catch (InterruptedException ex) {
            }

            return;
        }

        for (CxResource resource : resources) {
            if (resource.refreshTimeInSeconds == -1) {
                continue;
            }
            if (resource.refreshTimeInSeconds < sleepTime) {
                sleepTime = resource.refreshTimeInSeconds;
            }
        }

        if (sleepTime == 1000000) return;

        try {
            while (true) {

                // Example: periods of 30 and 120 seconds give a wake every 30 s. The 120 s
                // resource is refreshed only on a wake where more than 120000 ms have passed since
                // its last refresh.
                Thread.sleep(sleepTime * 1000);

                for (CxResource resource : resources) {
                    if (resource.refreshTimeInSeconds == -1) {
                        continue;
                    }

                    long time = System.currentTimeMillis();
                    if (time - resource.lastRefresh > resource.refreshTimeInSeconds * 1000) {
                        try {
                            resource.refresh();

                        } catch (Exception ex) {
                            Dalberio.logger.debug("Exception encountered for [" + resource.name + "]", ex);
                        }
                        // lastRefresh advances even when refresh threw, so a failing resource is
                        // retried only after another full period.
                        resource.lastRefresh = time;
                    }
                }
            }

        } catch (InterruptedException ex) {
        }

    }

    protected void finalize() throws Throwable {
        super.finalize();

    }

}
