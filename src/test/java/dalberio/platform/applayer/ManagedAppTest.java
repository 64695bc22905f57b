/*
 * Tests nbootstrap and nrelease of managed apps, whose config is read from <app>-dalberio.conf on
 * the context class path plus files in the CXPS_DEPLOYMENT folder. Each test writes its conf files
 * to a fresh temporary folder placed on the context class path, and deployment files to the shared
 * deployment folder. It then bootstraps, inspects resources by name and releases them. Mod is a
 * plain module; Run and Dae are a runnable and a daemon that record into the static worked set.
 */
package dalberio.platform.applayer;

import dalberio.platform.dbcon.CxConnectionPool;
import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.rdbms.RDBMS;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxDaemon;
import dalberio.platform.util.ICxResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

class ManagedAppTest {
    @TempDir
    Path tmp;
    /**
     * Read once when the class loads; the test run must set CXPS_DEPLOYMENT, or Path.of(null)
     * throws and no test here runs.
     */
    static final Path deployment = Path.of(System.getenv("CXPS_DEPLOYMENT"));
    static final Set<String> worked = ConcurrentHashMap.newKeySet();
    static Dae lastDaemon;

    public static class Mod implements ICxResource {
        Hocon conf;
        boolean released;
        public void configure(Hocon h, Hocon location) { conf = h; }
        public void release() { released = true; }
    }

    /**
     * A runnable declared with type DAEMON and one worker; it adds "runnable" to worked.
     */
    public static class Run extends CxpsRunnable implements ICxDaemon {
        public int getNumWorkers() { return 1; }
        public void configure(Hocon h, Hocon location) { }
        public ConfigType getType() { return ConfigType.DAEMON; }
        protected Object getData() { return "runnable"; }
        protected void processData(Object o) { worked.add((String) o); DalberioTest.Ticker.rest(); }
    }

    public static class Dae extends CxpsDaemon implements ICxDaemon {
        public Dae() { lastDaemon = this; }
        public int getNumWorkers() { return 1; }
        public void configure(Hocon h, Hocon location) { }
        public ConfigType getType() { return ConfigType.DAEMON; }
        public Object getData() { return "daemon"; }
        public void processData(Object o) { worked.add((String) o); DalberioTest.Ticker.rest(); }
    }

    @BeforeEach
    void confFolder() throws Exception {
        Files.createDirectories(deployment);
        // The loader's parent is the test's own loader, so module classes still resolve while conf
        // files are found in tmp.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{tmp.toUri().toURL()}, getClass().getClassLoader()));
    }

    void write(Path file, String text) throws Exception {
        // $P becomes this class's name, so $P$Mod names the nested class
        // dalberio.platform.applayer.ManagedAppTest$Mod.
        Files.write(file, text.replace("$P", getClass().getName()).getBytes());
    }

    @Test
    void appConfIsLayeredAndItsModulesRunnablesAndDaemonsStarted() throws Exception {
        // The base conf gives m1 colour = base and size = base; m2 has no block here, so its
        // config must come from m2-module.conf.
        write(tmp.resolve("mapp-dalberio.conf"), "mapp {\n service { users = \"2*5\", uses = [ module.m1, module.m2 ] }\n"
                + " module.m1 { class = \"$P$Mod\", colour = base, size = base }\n"
                + " runnable.r1 { class = \"$P$Run\", uses = [ module.m1 ] }\n"
                + " daemon.d1 { class = \"$P$Dae\" }\n}");
        // custom-<app> on the class path sets colour, and override-<app> in the deployment folder
        // sets size; the test expects both to replace the base values.
        write(tmp.resolve("custom-mapp-dalberio.conf"), "mapp.module.m1.colour = custom");
        write(deployment.resolve("override-mapp-dalberio.conf"), "mapp.module.m1.size = override");
        write(tmp.resolve("m2-module.conf"), "m2 { class = \"$P$Mod\", colour = fromfile }");

        assertTrue(Dalberio.nbootstrap("mapp"));
        Hocon m1 = ((Mod) Dalberio.getResource("m1")).conf;
        assertEquals("custom", m1.getString("colour"));
        assertEquals("override", m1.getString("size"));
        assertEquals("fromfile", ((Mod) Dalberio.getResource("m2")).conf.getString("colour"));
        // worked reaches 2 only after both the runnable and the daemon have run.
        DalberioTest.await(() -> worked.size() == 2);

        // After nrelease the daemon thread must be stopped, and no worker may add to worked during
        // the next 100 ms.
        Dalberio.nrelease();
        assertFalse(lastDaemon.isAlive());
        worked.clear();
        Thread.sleep(100);
        assertTrue(worked.isEmpty());
    }

    @Test
    void databaseJiraAndCmqResourcesAreConfiguredFromTheirLocation() throws Exception {
        // Resource blocks are keyed by type and then handle. The in-memory H2 URL uses
        // DB_CLOSE_DELAY=-1 so the database stays open between connections.
        write(deployment.resolve("dalberio-resources.conf"), "resource {\n"
                + " database.core { url = \"jdbc:h2:mem:core;DB_CLOSE_DELAY=-1\", user = sa, password = \"\", driver = org.h2.Driver }\n"
                + " jira.tracker { ip = 127.0.0.1, port = 8080 }\n"
                + " cmq.bus { DN = \"http://127.0.0.1:9090\", my_machine_id = m1, my_site_id = s1, my_port = \"5001\" }\n}");
        // dbcp.main names its handle core explicitly; the other blocks are empty and have the same
        // handle as a block in the resources file.
        write(tmp.resolve("rapp-dalberio.conf"), "rapp {\n service { uses = [ dbcp.main, rdbms.core, jira.tracker, cmq.bus ] }\n"
                + " dbcp.main { handle = core }\n rdbms.core {}\n jira.tracker {}\n cmq.bus {}\n}");

        assertTrue(Dalberio.nbootstrap("rapp"));
        assertTrue(Dalberio.rdbms() instanceof RDBMS);
        CxConnectionPool pool = (CxConnectionPool) Dalberio.getResource("dbcp");
        // A real query, 40 + 2 returning 42, shows the pooled connection reaches the database.
        try (Connection c = (Connection) pool.get("any"); ResultSet rs = c.createStatement().executeQuery("SELECT 40 + 2")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        ResourceLocation jira = (ResourceLocation) Dalberio.getResource("jira").get("location");
        assertEquals("http://127.0.0.1:8080", jira.DN);
        ResourceLocation cmq = (ResourceLocation) Dalberio.getResource("cmq").get("location");
        assertEquals("http://127.0.0.1:9090 m1 s1 5001", String.join(" ", cmq.DN, cmq.myMachineId, cmq.mySiteId, cmq.myPort));

        Dalberio.nrelease();
        // nrelease closes the pool's data source, so get's SQLException comes back wrapped as
        // ResourceUnavailable.
        assertThrows(RuntimeFatalException.ResourceUnavailable.class, () -> pool.get("any"));
    }

    @Test
    void problemsAreRecordedAndReportedByIsOk() throws Exception {
        // No noconf-dalberio.conf exists, so bootstrap reports failure.
        assertFalse(Dalberio.nbootstrap("noconf"));

        write(deployment.resolve("dalberio-resources.conf"), "resource.jira.tracker { ip = 127.0.0.1, port = 8080 }");
        write(tmp.resolve("nojira-dalberio.conf"), "nojira { service { uses = [ jira.elsewhere ] }, jira.elsewhere {} }");
        // The resources file has only jira.tracker, so jira.elsewhere has no location.
        assertFalse(Dalberio.nbootstrap("nojira"));
        write(tmp.resolve("nomod-dalberio.conf"), "nomod { service { uses = [ module.absent ] } }");
        // module.absent is used by the service but never defined.
        assertFalse(Dalberio.nbootstrap("nomod"));

        Files.delete(deployment.resolve("dalberio-resources.conf"));
        write(tmp.resolve("nores-dalberio.conf"), "nores {\n service { uses = [ cmq.bus ] }\n cmq.bus {}\n}");
        // With the resources file deleted, cmq.bus has no location block.
        assertFalse(Dalberio.nbootstrap("nores"));

        // a broken fix file fails its module only, and release still frees what was configured
        write(deployment.resolve("fix-broken-module.conf"), "x {");
        write(tmp.resolve("fixapp-dalberio.conf"), "fixapp {\n service { uses = [ module.broken, module.good ] }\n"
                + " module.broken { class = \"$P$Mod\" }\n module.good { class = \"$P$Mod\" }\n}");
        assertFalse(Dalberio.nbootstrap("fixapp"));
        // good is still registered even though bootstrap returned false, so nrelease can release
        // it.
        Mod good = (Mod) Dalberio.getResource("good");
        Dalberio.nrelease();
        assertTrue(good.released);
    }
}
