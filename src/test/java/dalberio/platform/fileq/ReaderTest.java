/*
 * Tests Clari5Reader's file queues end to end. A static writer puts records under
 * tmp/data/<queue>/<host>, and one reader bootstrap serves four queues, with each test using its
 * own queue. The tests cover one hand-out per record, skipped bad lines, what ack leaves on disk,
 * entities spread over callers, and the .allotted file that keeps handed-out ids from being served
 * again by a new CLFReader.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import static org.junit.jupiter.api.Assertions.*;

class ReaderTest {
    @TempDir
    static Path tmp;
    static String data;
    static Clari5FileWriter writer;

    @BeforeAll
    static void bootstrap() throws Exception {
        CXLog.init("readertest");
        data = tmp.resolve("data").toString();
        // Only location is set, so the writer's other settings take their defaults.
        writer = Clari5FileWriter.configure(new Hocon("{location : \"" + data + "\"}"));
        StringBuilder cfg = new StringBuilder("reader {\n");
        // Every queue gets timeout 0 and maxReaders 2; the errorReporter folder is where failed
        // records are copied, under ERROR/<queue>.
        for (String q : new String[]{"rq", "aq", "sq", "lq"})
            cfg.append(q).append(" { type = file, url = \"").append(data).append('/').append(q)
                    .append("\", timeout = 0, maxReaders = 2 }\n");
        cfg.append("}\nerrorReporter { url = \"").append(tmp.resolve("store")).append("\" }\n");
        Clari5Reader.bootstrap(new Hocon(cfg.toString()));
    }

    static Set<Clari5Payload> get(String q, int n, String caller) {
        // Collected into a set, because the tests check only membership and counts, not order.
        return new HashSet<>(Clari5Reader.get(q, n, caller, 0).payloads);
    }

    @Test
    void eachRecordIsHandedOutOnceAndInvalidLinesAreSkipped() throws Exception {
        // Five records with empty entity ids, event ids ev0 to ev4 and timestamps 0 to 4.
        for (int i = 0; i < 5; i++)
            writer.write("rq", "", "ev" + i, i, "msg" + i);
        Path file = Files.list(tmp.resolve("data/rq/" + InetAddress.getLocalHost().getHostName()))
                .filter(p -> p.toString().endsWith(".cxmsg")).findFirst().get();
        // A line that is not a record is appended to the data file; it must be skipped rather than
        // handed out.
        Files.write(file, "not a record\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        // while another picker holds the queue's lock nothing is picked, and its lock stays
        Path lock = Files.createFile(Path.of(data, "rq", ".rq"));
        assertTrue(get("rq", 3, "c1").isEmpty());
        assertTrue(Files.exists(lock));
        Files.delete(lock);

        // First 3 records, then the remaining 2 from a call with room for 10; together they make
        // all 5, and a third call gets nothing.
        Set<Clari5Payload> first = get("rq", 3, "c1");
        assertEquals(3, first.size());
        Set<Clari5Payload> rest = get("rq", 10, "c1");
        assertEquals(2, rest.size());
        rest.addAll(first);
        assertEquals(5, rest.size());
        assertTrue(get("rq", 10, "c1").isEmpty());
        // Exactly one stats entry holds data for rq.
        assertEquals(1, StatCollector.statinfo.values().stream().filter(m -> m.containsKey("rq")).count());

        // An unknown queue gives null from get and false from ack.
        assertNull(Clari5Reader.get("nosuchq", 10, "c1", 0));
        assertFalse(Clari5Reader.ack("nosuchq", Collections.emptySet()));
    }

    @Test
    void acksAreRecordedFailedOnesCopiedRetriesRequeuedAndChildrenWritten() throws Exception {
        // ok will be acked with a child record for queue cq, bad will be failed with a two-line
        // reason, and again will be acked with the retry flag set.
        writer.write("aq", "", "ok", 1, "m1");
        writer.write("aq", "", "bad", 2, "m2");
        writer.write("aq", "", "again", 3, "m3");
        List<Clari5Payload> got = new ArrayList<>(get("aq", 10, "c1"));
        assertEquals(3, got.size());
        Set<Ack> acks = new HashSet<>();
        for (Clari5Payload cp : got) {
            switch (cp.eventId) {
                case "ok":
                    List<Clari5Payload> child = List.of(new Clari5Payload(null, "", "child", 5, "cm", "cq"));
                    acks.add(new Ack("c1", cp, true, null, false, child));
                    break;
                case "bad":
                    acks.add(new Ack("c1", cp, false, "broken\nline", false));
                    break;
                default:
                    acks.add(new Ack("c1", cp, true, null, true));
            }
        }
        assertTrue(Clari5Reader.ack("aq", acks));

        Path host = Path.of(data, "aq", InetAddress.getLocalHost().getHostName());
        String name = Path.of(got.get(0).batchName).getFileName().toString();
        // The .ack file next to the data file is expected to list every internal id that was
        // acked, the failed one included.
        Set<String> acked = new HashSet<>(Files.readAllLines(host.resolve(name.replace(".cxmsg", ".ack"))));
        for (Clari5Payload cp : got)
            assertTrue(acked.contains(cp.getInternalId()));

        List<String> invalid = Files.readAllLines(tmp.resolve("store/ERROR/aq/" + name + ".invalidMsgs"));
        assertEquals(1, invalid.size());
        // The newline in the reason is written as `~`, so the error record stays on one line: the
        // record ending in |bad|2|m2, then @@@, then the reason.
        assertTrue(invalid.get(0).contains("|bad|2|m2@@@broken`~`line"));

        String again = got.stream().filter(c -> c.eventId.equals("again")).findFirst().get().getInternalId();
        List<String> lines = Files.readAllLines(host.resolve(name));
        // The retried record is appended as the fourth line of the data file, prefixed with
        // R:<internal id>- and keeping its own fields.
        assertTrue(lines.get(3).startsWith("R:" + again + "-"));
        assertTrue(lines.get(3).endsWith("|again|3|m3"));

        // The child goes through the writer into cq's own host folder.
        Path child = Files.list(Path.of(data, "cq", InetAddress.getLocalHost().getHostName()))
                .filter(p -> p.toString().endsWith(".cxmsg")).findFirst().get();
        assertTrue(Files.readAllLines(child).get(0).endsWith("|child|5|cm"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void entitiesAreSpreadOverLiveCallersAndIdleCallersDropped() throws Exception {
        // Two get calls register A and B as live callers of sq.
        Clari5Reader.get("sq", 1, "A", 0);
        Clari5Reader.get("sq", 1, "B", 0);
        List<String> forA = new ArrayList<>(), forB = new ArrayList<>();
        // qualify tells whether an entity belongs to a caller; ent0, ent1, and so on are sorted
        // until each caller has two entities.
        for (int i = 0; forA.size() < 2 || forB.size() < 2; i++)
            (Clari5Reader.qualify("sq", "ent" + i, "A") ? forA : forB).add("ent" + i);
        for (String e : List.of(forA.get(0), forB.get(0), forA.get(1), forB.get(1)))
            writer.write("sq", e, "ev-" + e, 1, "m");

        Set<String> gotA = new HashSet<>(), gotB = new HashSet<>();
        get("sq", 10, "A").forEach(cp -> gotA.add(cp.entityid));
        // A gets only its own two entities, even with room for 10.
        assertEquals(Set.of(forA.get(0), forA.get(1)), gotA);
        // B's records waited in the backlog
        get("sq", 10, "B").forEach(cp -> gotB.add(cp.entityid));
        assertEquals(Set.of(forB.get(0), forB.get(1)), gotB);

        // availableServers maps each queue to its callers and their last-seen times in
        // milliseconds; B is then marked as seen six minutes ago.
        Field f = Clari5Reader.class.getDeclaredField("availableServers");
        f.setAccessible(true);
        ConcurrentSkipListMap<String, Long> servers = ((Map<String, ConcurrentSkipListMap<String, Long>>) f.get(null)).get("sq");
        servers.put("B", System.currentTimeMillis() - 6 * 60 * 1000L);
        // A's next get drops B as idle, leaving A as the only caller, so A now qualifies for B's
        // entities.
        Clari5Reader.get("sq", 1, "A", 0);
        assertEquals(Set.of("A"), servers.keySet());
        assertTrue(Clari5Reader.qualify("sq", forB.get(0), "A"));
        // An empty entity id qualifies for any caller, even one that is no longer listed.
        assertTrue(Clari5Reader.qualify("sq", "", "B"));
    }

    @Test
    void allottedIdsAreNotHandedOutAgainAfterARestart() throws Exception {
        writer.write("lq", "", "ev1", 1, "m1");
        writer.write("lq", "", "ev2", 2, "m2");
        List<Clari5Payload> got = new ArrayList<>(get("lq", 10, "c1"));
        assertEquals(2, got.size());
        // Only the first record is acked; the other stays handed out but unacked.
        Clari5Reader.ack("lq", Set.of(new Ack("c1", got.get(0), true, null, false)));

        // a new reader after a restart, once the file is due for another pass
        Path meta = Path.of(got.get(0).batchName.replace(".cxmsg", ".meta"));
        // Setting .meta three minutes back makes the file due for another pass.
        Files.setLastModifiedTime(meta, FileTime.fromMillis(System.currentTimeMillis() - 3 * 60 * 1000L));
        CLFReader restarted = new CLFReader(Path.of(data, "lq").toString(), 0, true);
        // The restarted reader returns null, because both ids are still recorded in .allotted.
        assertNull(restarted.read(10, "c1"));

        Files.setLastModifiedTime(meta, FileTime.fromMillis(System.currentTimeMillis() - 3 * 60 * 1000L));
        // Deleting .allotted frees both ids, the acked one included, so both are handed out again.
        Files.delete(Path.of(got.get(0).batchName.replace(".cxmsg", ".allotted")));
        assertEquals(2, new CLFReader(Path.of(data, "lq").toString(), 0, true).read(10, "c1").size());
    }
}
