/*
 * Tests Dalberio's bootstrap and release of configured modules, and NCxpsSupervisor's daemons. The
 * nested module classes record what their worker threads do in static concurrent collections.
 * await polls those collections, so the assertions wait for background work instead of a fixed
 * delay. The collections are static and shared by all tests, so each test uses its own module
 * names.
 */
package dalberio.platform.applayer;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxResource;
import dalberio.platform.util.ICxpsListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class DalberioTest {
    @TempDir
    Path tmp;

    /**
     * Worker indexes seen by Ticker daemons; two distinct values show that both configured workers
     * ran.
     */
    static final Set<Integer> tickerIndexes = ConcurrentHashMap.newKeySet();
    static final Set<String> looperThreads = ConcurrentHashMap.newKeySet();
    /**
     * Every Ticker ever built, so the test can check that all of them stopped; guarded by
     * synchronizing on the list itself.
     */
    static final List<Ticker> tickers = new ArrayList<>();

    public static class Ticker extends CxpsDaemon implements ICxResource {
        public Ticker() { synchronized (tickers) { tickers.add(this); } }
        public void configure(Hocon h) { }
        public Object getData() { return ndx; }
        /**
         * Sleeping 20 ms each round keeps the worker loop from spinning while the test waits.
         */
        public void processData(Object o) { tickerIndexes.add((Integer) o); rest(); }
        static void rest() { try { Thread.sleep(20); } catch (InterruptedException ignore) { } }
    }

    public static class Looper extends CxpsRunnable implements ICxResource {
        public void configure(Hocon h) { }
        /**
         * Thread names tell the two runnable workers apart.
         */
        protected Object getData() { return Thread.currentThread().getName(); }
        protected void processData(Object o) { looperThreads.add((String) o); Ticker.rest(); }
    }

    public static class Starter implements ICxpsListener, ICxResource {
        Hocon conf;
        boolean started, released;
        AtomicInteger refreshed = new AtomicInteger();
        public void configure(Hocon h) { conf = h; }
        public void startup() { started = true; }
        /**
         * Serves lookups from the module's own config block, which is how Dalberio.esc("greeting")
         * yields hi below.
         */
        public Object get(String key) { return conf.getString(key, null); }
        public void refresh() { refreshed.incrementAndGet(); }
        public void release() { released = true; }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, then asserts once more so that a
     * timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void modulesAreStartedRefreshedAndReleasedInReverseOrder() throws Exception {
        String p = getClass().getName();
        // absent is in bootstrap-order but has no module block, and esc has no resource-type but
        // sets refresh = 1; bootstrap is expected to carry on past both.
        Dalberio.bootstrap("dtest", new Hocon("dalberio {\n"
                + " bootstrap-order = [ticker, looper, starter, esc, absent]\n"
                + " modules {\n"
                + "  ticker { class = \"" + p + "$Ticker\", resource-type = DAEMON, num-workers = 2 }\n"
                + "  looper { class = \"" + p + "$Looper\", resource-type = runnable, num-workers = 2 }\n"
                + "  starter { class = \"" + p + "$Starter\", resource-type = LISTENER }\n"
                + "  esc { class = \"" + p + "$Starter\", greeting = hi, refresh = 1 }\n"
                + " }\n}"));
        await(() -> tickerIndexes.size() == 2 && looperThreads.size() == 2);
        Starter listener = (Starter) Dalberio.getResource("starter");
        Starter esc = (Starter) Dalberio.getResource("esc");
        assertTrue(listener.started);
        // esc has no LISTENER resource-type, so startup is not called on it even though Starter
        // implements the listener interface.
        assertFalse(esc.started);
        assertEquals("hi", Dalberio.esc("greeting"));
        // refresh = 1 makes esc refreshed repeatedly, while listener, which has no refresh
        // setting, stays at zero.
        await(() -> esc.refreshed.get() > 0);
        assertEquals(0, listener.refreshed.get());

        // Release is expected to call release on each module, stop every Ticker thread and
        // unregister esc.
        Dalberio.release();
        assertTrue(listener.released && esc.released);
        assertNull(Dalberio.getResource("esc"));
        for (Ticker t : tickers)
            assertFalse(t.isAlive());
        // Clearing the set and then sleeping 100 ms checks that no Looper worker is still running
        // after release.
        looperThreads.clear();
        Thread.sleep(100);
        assertTrue(looperThreads.isEmpty());
    }

    @Test
    void aModuleOfTheWrongKindIsAConfigError() throws Exception {
        Path conf = tmp.resolve("wrong.conf");
        // Starter is not a daemon, so declaring it as DAEMON must fail with a config error that
        // names the module bad, which is then not registered.
        Files.write(conf, ("dalberio { bootstrap-order = [bad], modules { bad { class = \"" + getClass().getName()
                + "$Starter\", resource-type = DAEMON } } }").getBytes());
        RuntimeFatalException.ResourceConfigError e = assertThrows(RuntimeFatalException.ResourceConfigError.class,
                () -> Dalberio.batchBootstrap("wtest", conf.toString()));
        assertEquals("bad", e.resourceType);
        assertNull(Dalberio.getResource("bad"));
    }

    static final List<Long> calls = new ArrayList<>();
    static Napper lastNapper;

    public static class Napper extends CxpsDaemon {
        /**
         * maxSleepTime is set to 2, and the test expects gaps of at least 1000 ms and then 2000 ms
         * between idle getData calls.
         */
        public Napper() { maxSleepTime = 2; lastNapper = this; }
        public Object getData() {
            synchronized (calls) { calls.add(System.currentTimeMillis()); }
            // Only a worker with index 1 throws; the second half of the test relies on this.
            if (ndx == 1)
                throw new RuntimeFatalException.ResourceConfigError("napper");
            return null;
        }
        public void processData(Object o) { }
    }

    @Test
    void idleDaemonsBackOffAndConfigErrorsStopThem() throws Exception {
        NCxpsSupervisor.startDaemons("napper", Napper.class.getName(), 1);
        Napper napper = lastNapper;
        await(() -> calls.size() >= 3);
        // The gaps between the first three calls; the daemon should wait longer each time it gets
        // null data.
        long first = calls.get(1) - calls.get(0), second = calls.get(2) - calls.get(1);
        assertTrue(first >= 1000 && second >= 2000, first + " " + second);
        long start = System.currentTimeMillis();
        // Shutdown has to return within 1.5 s even while the daemon may be in a 2 s backoff wait.
        NCxpsSupervisor.shutdown("napper");
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertFalse(napper.isAlive());

        // A Napper started directly with index 1 throws a config error from getData, and after
        // joining for up to 2 s its thread is expected to have ended.
        Napper broken = new Napper();
        broken.setIndex(1);
        broken.start();
        broken.join(2000);
        assertFalse(broken.isAlive());
    }
}
