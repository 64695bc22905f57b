/*
 * Verifies the request-tracing logger and the file-configured loggers. Traced calls between
 * requestStart and requestEnd are gathered into one JSON record per request, written as the fifth
 * pipe field of lines in the PLQ/CXLog queue under LOG_Q_LOCATION. Error reports go to the same
 * queue as records of their own. The second test configures log4j-backed loggers from HOCON
 * sections and reads the log files they produce after shutting log4j down.
 */
package dalberio.platform.logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dalberio.platform.util.Hocon;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {
    @TempDir
    Path tmp;

    /**
     * Reads every record line in the queue, so callers filter by request or event id to find their
     * own records among those from other runs.
     */
    static List<JsonObject> records() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(System.getenv("LOG_Q_LOCATION"), "PLQ", "CXLog"))) {
            return files.filter(p -> p.toString().endsWith(".cxmsg")).flatMap(p -> {
                try {
                    return Files.readAllLines(p).stream();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).map(l -> JsonParser.parseString(l.split("[|]", 5)[4]).getAsJsonObject()).collect(Collectors.toList());
        }
    }

    @Test
    void aTracedRequestEndsAsOneRecordAndIncidentsAreReported() throws Exception {
        CXLog.init("logtest");
        String req = UUID.randomUUID().toString();
        CXLog.requestStart(req);
        CXLog.fenter("outer");
        ICXLog log = CXLog.fenter("inner");
        log.ckpt("mid");
        log.ferrexit("oops");
        log.fexit();
        // The whole request, with both nested calls, the checkpoint and the error exit, ends as
        // one record, as the single match below checks.
        log.requestEnd();
        CXLog.error("reporter", "err-" + req, "went wrong", new IllegalStateException("cause"));
        CXLog.debug("reporter", "dbg-" + req, "details", null);

        List<JsonObject> recs = records();
        List<JsonObject> mine = recs.stream().filter(r -> r.get("requestId").getAsString().equals(req)).collect(Collectors.toList());
        assertEquals(1, mine.size());
        assertEquals("logtest", mine.get(0).get("serverId").getAsString());
        String trace = mine.get(0).get("data").getAsString();
        // Entries start with & and carry a number, the checkpoint carries one too, the error exit
        // adds ERROR with its text and an exit marked F, and the plain exit that follows is marked
        // S.
        assertTrue(trace.matches("`&outer:\\d+`&inner:\\d+`mid:\\d+`ERROR:oops`&:\\d+:\\d+:F`&:\\d+:\\d+:S"), trace);

        JsonObject err = recs.stream().filter(r -> r.has("eventId") && r.get("eventId").getAsString().equals("err-" + req)).findFirst().get();
        // An error report is a record of its own, with ERROR in parentId and the message followed
        // directly by the exception text.
        assertEquals("ERROR", err.get("parentId").getAsString());
        assertTrue(err.get("data").getAsString().startsWith("went wrongjava.lang.IllegalStateException: cause"));
        // DEBUG_MODE is not set for the tests
        assertTrue(recs.stream().noneMatch(r -> r.has("eventId") && r.get("eventId").getAsString().equals("dbg-" + req)));

        // a request left open hands on neither its nesting nor its input
        String next = UUID.randomUUID().toString();
        // A request is opened with an input and a call is left open, then a new requestStart
        // replaces it.
        CXLog.requestStart("open-" + req, "in");
        CXLog.fenter("left-open");
        ICXLog again = CXLog.requestStart(next);
        again.fexit();
        again.requestEnd();
        JsonObject rec = records().stream().filter(r -> r.get("requestId").getAsString().equals(next)).findFirst().get();
        // The new request's trace holds only its exit, with -1 as the second number, and no input
        // is carried over.
        assertTrue(rec.get("data").getAsString().matches("`&:\\d+:-1:S"), rec.toString());
        assertTrue(rec.get("input").isJsonNull());
    }

    @Test
    void configuredLoggersWriteTheirFilesAtTheirLevel() throws Exception {
        Path t = tmp.resolve("t.log"), cx = tmp.resolve("cx.log"), rec = tmp.resolve("rec.log");
        // The sections for CXLog and CxpsRecoveryLogger are named by their class names with dashes
        // in place of dots, and format sets the line layout.
        CxpsLogger.configure(new Hocon("tlog { file = \"" + t + "\", level = info }\n"
                + "dalberio-platform-logger-CXLog { file = \"" + cx + "\", level = info }\n"
                + "dalberio-platform-logger-CxpsRecoveryLogger { file = \"" + rec + "\", level = error, format = \"%p %m%n\" }"));
        CxpsLogger logger = CxpsLogger.getLogger("tlog");
        logger.info("shown");
        logger.debug("hidden");
        // warn appends its argument directly to the text, giving count5.
        logger.warn("count", 5);
        ICXLog prog = CXLog.getLogger("prog");
        prog.ckpt("step");
        // dump writes the checkpoints gathered on this logger to the CXLog file as one
        // backtick-separated line.
        prog.dump();
        // The recovery logger writes at FATAL, so it passes the error threshold, and the format
        // gives just the level and the message.
        CxpsRecoveryLogger.getLogger().dump("recover me");
        // Shutting log4j down closes the appenders, so the files are complete before they are
        // read.
        LogManager.shutdown();

        String text = Files.readString(t);
        // Lines carry a thread tag, here THR(main), before the message.
        assertTrue(text.contains("THR(main):shown"), text);
        assertTrue(text.contains("THR(main):count5"), text);
        assertFalse(text.contains("hidden"));
        assertTrue(Files.readString(cx).matches("(?s).*`prog`UK`\\d+`\\d+`-?\\d+`\\d+`step:\\d+\\s*"), Files.readString(cx));
        assertEquals("FATAL recover me\n", Files.readString(rec));
    }
}
