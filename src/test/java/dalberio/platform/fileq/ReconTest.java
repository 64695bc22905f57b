/*
 * Tests CLFReader's recon pass over deferred data files. An acked file is archived or deleted;
 * unacked records are handed out again, and after repeated passes they are copied to ERROR for
 * RetryFile. The writer's max_file_size of 1 means fillAndRead's second, larger record closes file
 * 1_1, and recon ages its .defer marker before each pass. The queues differ only in archivable,
 * which is false for drq alone.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ReconTest {
    @TempDir
    static Path tmp;
    static Path data, store;
    static String host;
    static Clari5FileWriter writer;
    /**
     * 1024 * 1024 + 10, or 1,048,586 characters.
     */
    static final String BIG = "x".repeat(1024 * 1024 + 10);

    @BeforeAll
    static void bootstrap() throws Exception {
        CXLog.init("recontest");
        host = InetAddress.getLocalHost().getHostName();
        data = tmp.resolve("data");
        store = tmp.resolve("store");
        writer = Clari5FileWriter.configure(new Hocon("{location : \"" + data + "\", max_file_size : 1}"));
        StringBuilder cfg = new StringBuilder("reader {\n");
        for (String q : new String[]{"arq", "drq", "urq", "irq"})
            cfg.append(q).append(" { type = file, url = \"").append(data.resolve(q)).append("\", timeout = 0, maxReaders = 1, archivable = ")
                    .append(!q.equals("drq")).append(" }\n");
        cfg.append("}\nerrorReporter { url = \"").append(store).append("\" }\n");
        Clari5Reader.bootstrap(new Hocon(cfg.toString()));
    }

    /** Writes a small record and then one that takes the file past its 1 MiB, and reads both. */
    static List<Clari5Payload> fillAndRead(String q) {
        writer.write(q, "e1", "small", 1, "m");
        writer.write(q, "e2", "big", 2, BIG);
        List<Clari5Payload> got = new ArrayList<>(Clari5Reader.get(q, 10, "c1", 0).payloads);
        assertEquals(2, got.size());
        return got;
    }

    /** A recon pass, as the recon thread runs it, once the deferred files are past the timeout. */
    static void recon(String q, boolean archivable) throws Exception {
        // Each deferred file's .defer marker is set one second old, which is enough with timeout
        // 0.
        for (Path p : Clari5FileUtils.listDeferFiles(data.resolve(q)))
            Files.setLastModifiedTime(Path.of(p.toString().replace(".cxmsg", ".defer")), FileTime.fromMillis(System.currentTimeMillis() - 1000));
        // A fresh CLFReader runs recon directly instead of waiting for the reader's own recon
        // thread.
        new CLFReader(data.resolve(q).toString(), 0, archivable).recon();
    }

    static Set<Ack> acks(List<Clari5Payload> cps) {
        return cps.stream().map(cp -> new Ack("c1", cp, true, null, false)).collect(Collectors.toSet());
    }

    static Path archiveFolder(String q) {
        // Built from the current time as ARCHIVE/<queue>/dd-MM-yyyy/HH, so it matches the archive
        // only within the same hour.
        return store.resolve("ARCHIVE/" + q + "/" + new SimpleDateFormat("dd-MM-yyyy/HH").format(new Date()));
    }

    @Test
    void ackedFileIsArchivedAndCountedInTheIncomingStats() throws Exception {
        Clari5Reader.ack("arq", acks(fillAndRead("arq")));
        // Acking both records leaves a 1_1.defer marker in the host folder.
        assertTrue(Files.exists(data.resolve("arq/" + host + "/1_1.defer")));
        recon("arq", true);

        // The archived copy is renamed <host>_1_1.cxmsg and holds both records, leaving only
        // .writerInfo in the host folder.
        Path archived = archiveFolder("arq").resolve(host + "_1_1.cxmsg");
        assertEquals(2, Files.readAllLines(archived).size());
        assertEquals(Set.of(".writerInfo"), Files.list(data.resolve("arq/" + host)).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));

        // Incoming stats for arq count 2 records for the archived file.
        IncomingInfo in = StatCollector.getIncomingInfo(null).incom.get("arq").get(0);
        assertEquals(host, in.hostname);
        assertEquals(2L, in.incom.get(host + "_1_1.cxmsg"));
    }

    @Test
    void ackedFileIsDeletedWhenNotArchivable() throws Exception {
        Clari5Reader.ack("drq", acks(fillAndRead("drq")));
        recon("drq", false);
        assertFalse(Files.exists(data.resolve("drq/" + host + "/1_1.cxmsg")));
        assertFalse(Files.exists(store.resolve("ARCHIVE/drq")));
    }

    @Test
    void unackedRecordsAreRetriedTwiceThenSentToErrorAndRetriedFromThere() throws Exception {
        List<Clari5Payload> got = fillAndRead("urq");
        Clari5Payload small = got.stream().filter(c -> c.eventId.equals("small")).findFirst().get();
        got.remove(small);
        Clari5Reader.ack("urq", acks(got));
        // Only small is still pending.
        assertEquals(1, StatCollector.getPending(data.resolve("urq/" + host).toFile()));

        // The first two passes keep the file and hand out small again; the third archives the file
        // and sends small to ERROR.
        for (int pass = 1; pass <= 2; pass++) {
            recon("urq", true);
            assertTrue(Files.exists(data.resolve("urq/" + host + "/1_1.cxmsg")));
            // only the unacked record is handed out again
            Set<Clari5Payload> again = Clari5Reader.get("urq", 10, "c1", 0).payloads;
            assertEquals(Set.of(small), again);
        }
        recon("urq", true);
        assertTrue(Files.exists(archiveFolder("urq").resolve(host + "_1_1.cxmsg")));
        Path error = store.resolve("ERROR/urq/1_1.cxmsg.msgWithoutAck");
        List<String> lines = Files.readAllLines(error);
        assertEquals(1, lines.size());
        // The error line is id@@@record@@@reason, the form RetryMessages parses.
        assertTrue(lines.get(0).endsWith("@@@" + small + "@@@Ack not received"));

        RetryFile rf = new RetryFile(error, "urq");
        List<RetryMessages> msgs = new ArrayList<>();
        rf.getMessages().forEach(l -> msgs.add(new RetryMessages(l)));
        // retry removes the error file and its .ack, and the record comes back with its original
        // fields.
        assertTrue(rf.retry(msgs));
        assertFalse(Files.exists(error));
        assertFalse(Files.exists(Path.of(error + ".ack")));
        Set<Clari5Payload> back = Clari5Reader.get("urq", 10, "c1", 0).payloads;
        assertEquals(1, back.size());
        Clari5Payload cp = back.iterator().next();
        assertEquals(List.of("e1", "small", 1L, "m"), List.of(cp.entityid, cp.eventId, cp.eventTs, cp.message));
    }

    @Test
    void retryStopsAtAnInvalidRecordAndDiscardAcksEverything() throws Exception {
        Path error = tmp.resolve("errors.invalidMsgs");
        // The first line holds a valid record; the second does not.
        Files.write(error, "11@@@1|e|ev|5|ok@@@r\n12@@@not a record@@@r\n".getBytes());
        RetryFile rf = new RetryFile(error, "irq");
        List<RetryMessages> msgs = new ArrayList<>();
        for (String l : Files.readAllLines(error))
            msgs.add(new RetryMessages(l));
        // retry returns false, and the error file keeps only the line that failed.
        assertFalse(rf.retry(msgs));
        assertEquals(Set.of("12@@@not a record@@@r"), rf.getMessages());
        // discard handles the remaining line, and with nothing left the error file is removed.
        assertTrue(rf.discard(msgs.subList(1, 2)));
        assertFalse(Files.exists(error));
    }

    @Test
    void strayFilesAreMovedAsideAndStaleLocksReleased() throws Exception {
        Path hostDir = data.resolve("irq/" + host);
        // junk.txt and a .meta with no .cxmsg are stray and get moved to INVALID; the empty
        // 9_8.cxmsg stays in place.
        Files.write(hostDir.resolve("junk.txt"), "x".getBytes());
        Files.write(hostDir.resolve("9_9.meta"), "0".getBytes());
        Files.write(hostDir.resolve("9_8.cxmsg"), "".getBytes());
        Path lock = data.resolve("irq/.irq");
        Files.write(lock, new byte[0]);

        recon("irq", true);
        assertTrue(Files.exists(lock));
        // Moved files get a suffix after an underscore, so splitting on _ gives junk.txt and 9.
        Set<String> moved = Files.list(store.resolve("INVALID/irq")).map(p -> p.getFileName().toString().split("_")[0]).collect(Collectors.toSet());
        assertEquals(Set.of("junk.txt", "9"), moved);
        assertTrue(Files.exists(hostDir.resolve("9_8.cxmsg")));

        // A lock aged six minutes counts as stale and is removed, while the fresh one above
        // survived recon.
        Files.setLastModifiedTime(lock, FileTime.fromMillis(System.currentTimeMillis() - 6 * 60 * 1000L));
        recon("irq", true);
        assertFalse(Files.exists(lock));
    }
}
