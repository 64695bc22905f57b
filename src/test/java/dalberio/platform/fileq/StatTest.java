/*
 * Checks that per-queue statistics are summed by caller inside a per-minute bucket and that a
 * bucket is later written out as JSON records to a file queue. The test fills the static map
 * through writeStat and moves its bucket to minute 1439, which is 23 × 60 + 59. It then bootstraps
 * a reader so that flushing runs, waits until the bucket is gone, and reads the queue's files from
 * the folder named by LOG_Q_LOCATION.
 */
package dalberio.platform.fileq;

import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class StatTest {
    @TempDir
    Path tmp;

    @Test
    void statsAreCountedPerCallerAndEarlierMinutesFlushedToStatq() throws Exception {
        CXLog.init("stattest");
        StatCollector.writeStat("statq1", "s1", "outgoing", 5);
        StatCollector.writeStat("statq1", "s1", "outgoing", 3);
        StatCollector.writeStat("statq1", "s1", "retry", 2);
        StatCollector.writeStat("statq1", "s1", "error", 1);
        // A kind other than outgoing, retry or error is not counted in any of the four fields
        // checked below, so the 9 shows up nowhere.
        StatCollector.writeStat("statq1", "s1", "other", 9);
        StatCollector.writeStat("statq1", "s2", "error", 4);
        // All six writes are expected to fall in one minute, so a single bucket holds both
        // callers.
        assertEquals(1, StatCollector.statinfo.size());
        Map<String, CMQStats> minute = StatCollector.statinfo.values().iterator().next();
        OutgoingInfo s1 = minute.get("statq1").out.get("mqs1"), s2 = minute.get("statq1").out.get("mqs2");
        // For s1, two outgoing calls give noOfGet 2 and totalMsgs 5 + 3 = 8, while retry 2 and
        // error 1 are added as given.
        assertArrayEquals(new long[]{2, 8, 2, 1}, new long[]{s1.noOfGet, s1.totalMsgs, s1.retry, s1.errored});
        // s2 only reported an error, so its other three counters stay at zero.
        assertArrayEquals(new long[]{0, 0, 0, 4}, new long[]{s2.noOfGet, s2.totalMsgs, s2.retry, s2.errored});

        // move the counts to the last minute of the day, which the flush thread sends at once
        StatCollector.statinfo.put(1439, StatCollector.statinfo.remove(StatCollector.statinfo.keySet().iterator().next()));
        // The reader config points a file queue and the error reporter into the temporary folder;
        // the test expects the flush to begin once the reader is bootstrapped.
        Clari5Reader.bootstrap(new Hocon("reader { q { type = file, url = \"" + tmp.resolve("q") + "\", timeout = 1, maxReaders = 1 } }\n"
                + "errorReporter { url = \"" + tmp + "\" }"));
        // Polls at most 100 times at 50 ms each, about five seconds, for the flush to remove the
        // bucket.
        for (int i = 0; i < 100 && StatCollector.statinfo.containsKey(1439); i++)
            Thread.sleep(50);
        assertFalse(StatCollector.statinfo.containsKey(1439));

        String records;
        try (Stream<Path> files = Files.walk(Path.of(System.getenv("LOG_Q_LOCATION"), "PLQ", "STATQ"))) {
            records = files.filter(p -> p.toString().endsWith(".cxmsg")).flatMap(p -> {
                try {
                    return Files.readAllLines(p).stream();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).filter(l -> l.contains("\"qname\":\"statq1\"")).collect(Collectors.joining("\n"));
        }
        // The plain substring match depends on the flushed JSON keeping serverid, noOfGet and
        // totalMsgs in this order.
        assertTrue(records.contains("\"serverid\":\"s1\",\"noOfGet\":2,\"totalMsgs\":8"), records);
        assertTrue(records.contains("\"serverid\":\"s2\""), records);
    }
}
