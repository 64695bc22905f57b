/*
 * Checks that nbootstrap returns false when CXPS_DEPLOYMENT is not set, even though
 * app-dalberio.conf can be found on the context class loader's path.
 */
package dalberio.platform.applayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Run by its own Surefire execution, without CXPS_DEPLOYMENT. */
class ManagedAppNoDeploymentTest {
    @TempDir
    Path tmp;

    @Test
    void anAppNeedsCxpsDeployment() throws Exception {
        assertNull(System.getenv("CXPS_DEPLOYMENT"));
        Files.write(tmp.resolve("app-dalberio.conf"), "app { module.m1 { class = java.lang.Object } }".getBytes());
        // The temporary folder becomes the context class path, so the conf file can be found there
        // as a resource.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{tmp.toUri().toURL()}));
        assertFalse(Dalberio.nbootstrap("app"));
    }
}
