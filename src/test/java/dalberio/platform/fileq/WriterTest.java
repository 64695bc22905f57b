/*
 * Exercises the file writer end to end: configuring by location, writing pipe-separated records
 * into a per-host folder, writing a record again as a retry, rolling to a new file once the size
 * limit is passed, and keeping separate writers for separate locations. A second test checks how a
 * raw line is split into payload fields and which lines are flagged invalid.
 */
package dalberio.platform.fileq;

import dalberio.platform.util.Hocon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WriterTest {
    @TempDir
    Path tmp;

    @Test
    void writesRecordsAndRollsOverAFullFile() throws Exception {
        String loc = tmp.toString();
        assertNotNull(Clari5FileWriter.configure(new Hocon("{location : \"" + loc + "\", max_file_size : 1, write_retry_count : 2}")));
        // A second configure for a location already set up gives null, and getInstance then hands
        // back the first writer.
        assertNull(Clari5FileWriter.configure(new Hocon("{location : \"" + loc + "\"}")));
        Clari5FileWriter w = Clari5FileWriter.getInstance(loc);
        Path host = tmp.resolve("wq").resolve(InetAddress.getLocalHost().getHostName());

        // The pipe inside the entity id "e|1" is dropped on write, as the e1 field below shows,
        // while pipes in the message survive.
        assertTrue(w.write("wq", "e|1", "ev1", 100L, "a|b"));
        List<String> lines = Files.readAllLines(host.resolve("1_1.cxmsg"));
        assertEquals(1, lines.size());
        // Splitting with a limit of 5 keeps the message "a|b" whole as the last field.
        String[] f = lines.get(0).split("[|]", 5);
        assertTrue(f[0].endsWith("-ev1"));
        assertEquals("e1", f[1]);
        assertEquals("ev1", f[2]);
        assertEquals("100", f[3]);
        assertEquals("a|b", f[4]);

        // A retry appends a new line to the same file, and that line's id is the old id followed
        // by a dash.
        assertTrue(w.retry(f[0], "wq", "e1", "ev1", 100L, "again"));
        assertTrue(Files.readAllLines(host.resolve("1_1.cxmsg")).get(1).startsWith(f[0] + "-"));

        // the size is checked before each write, so the file goes past 1 MiB before it rolls over
        String big = "x".repeat(1024 * 1024);
        assertTrue(w.write("wq", "e2", "ev2", 1L, big));
        assertTrue(w.write("wq", "e3", "ev3", 1L, "small"));
        // The first file holds ev1, its retry and the 1 MiB record; the small record went to 1_2.
        assertEquals(3, Files.readAllLines(host.resolve("1_1.cxmsg")).size());
        assertTrue(Files.readAllLines(host.resolve("1_2.cxmsg")).get(0).endsWith("|small"));
        // .writerInfo records the file currently being written, so it follows the rollover.
        assertTrue(Files.readAllLines(host.resolve(".writerInfo")).get(0).endsWith("1_2.cxmsg"));

        // a writer at another location keeps its own folder for the same queue
        String other = tmp.resolve("other").toString();
        assertTrue(Clari5FileWriter.configure(new Hocon("{location : \"" + other + "\"}")).write("wq", "e4", "ev4", 1L, "there"));
        assertTrue(Files.readAllLines(Path.of(other, "wq", InetAddress.getLocalHost().getHostName(), "50_1.cxmsg")).get(0).endsWith("|there"));
    }

    @Test
    void payloadLinesAreParsedOrMarkedInvalid() {
        // Fields are id, entity, event id, timestamp and message, and the message keeps any
        // further pipes.
        Clari5Payload ok = new Clari5Payload("b", "1|e|ev|10|m|n");
        assertFalse(ok.invalid);
        assertEquals("1", ok.getInternalId());
        assertEquals(10L, ok.eventTs);
        assertEquals("m|n", ok.message);
        // An empty entity id is still accepted.
        assertFalse(new Clari5Payload("b", "1||ev|10|m").invalid);

        // Fewer than five fields, a blank message, a non-numeric timestamp, or a blank id or event
        // id each mark the line invalid.
        assertTrue(new Clari5Payload("b", "1|e|ev|10").invalid);
        assertTrue(new Clari5Payload("b", "1|e|ev|10|").invalid);
        assertTrue(new Clari5Payload("b", "  ").invalid);
        assertTrue(new Clari5Payload("b", "1|e|ev|ts|m").invalid);
        assertTrue(new Clari5Payload("b", " |e|ev|10|m").invalid);
        assertTrue(new Clari5Payload("b", "1|e| |10|m").invalid);
        assertTrue(new Clari5Payload("b", "1|e|ev|10| ").invalid);
    }
}
