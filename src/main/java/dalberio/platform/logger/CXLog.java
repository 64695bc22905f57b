/*
 * Per-thread request logs and named program logs are handed out from here, and each log record is
 * sent to a file queue once init has run. requestStart and fenter look up one CXRequestLog per
 * thread id and reuse it; a request that was never ended is flushed before its log is reset.
 * getLogger hands out one shared CXStandaloneLog per program name. init must run before anything
 * reaches the queue, because it sets mqWriter, serverId and DEBUGGING; the static report methods
 * do nothing until mqWriter is set.
 */
package dalberio.platform.logger;

import dalberio.platform.fileq.Clari5FileWriter;
import dalberio.platform.util.Hocon;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CXLog {
    /**
     * Set by init to whether DEBUG_MODE exists in the environment; it gates the debug calls here
     * and in CXRequestLog.
     */
    public static boolean DEBUGGING = false;
    static String serverId = "NA";
    /**
     * Keyed by thread id and reused across requests on that thread; nothing in this class removes
     * an entry.
     */
    private static ConcurrentHashMap<Long, ICXLog> tlref = new ConcurrentHashMap<Long, ICXLog>();
    /**
     * Keyed by program name; init also stores the standalone log under serverId, so
     * getLogger(serverId) returns the same object as sa.
     */
    private static ConcurrentHashMap<String, ICXLog> tlprogref = new ConcurrentHashMap<String, ICXLog>();
    private static boolean initialized = false;
    public static ICXLog sa = null;
    protected static Clari5FileWriter mqWriter = null;
    public static CxpsLogger infoLogger = CxpsLogger.getLogger(CXLog.class);        


    /**
     * The body runs once until shutdown. Later calls return the existing standalone log and ignore
     * the argument. A null or empty id becomes "dalberio".
     */
    public static ICXLog init(String serverId) {

        // The initialized flag makes repeat calls return sa unchanged until shutdown clears it.
        if (!initialized) {
            if (serverId == null || "".equals(serverId))
                serverId = "dalberio";

            CXLog.serverId = serverId;
            sa = new CXStandaloneLog(serverId);
            tlprogref.put(serverId, sa);
            initialized = true;

            // The queue directory is the PLQ folder under LOG_Q_LOCATION; it is created if absent,
            // and init fails with a RuntimeException if it cannot be created or written.
            String loc = System.getenv("LOG_Q_LOCATION") + "/PLQ";
            if(!Files.exists(Paths.get(loc))){
                try {
                    Files.createDirectories(Paths.get(loc));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if(!Files.isWritable(Paths.get(loc)))
                throw new RuntimeException("Path For LOG_Q_LOCATION is not writable" + loc);


            // The writer is configured for this location before getInstance fetches it, with a
            // maximum file size of 100 and 3 write retries.
            Clari5FileWriter.configure(new Hocon("{\n" +
                    "    location : " + loc + "\n" +
                    "    max_file_size : 100\n" +
                    "    write_retry_count : 3\n" +
                    "}\n"));
            mqWriter = Clari5FileWriter.getInstance(loc);

            //check if the debug flag is set
            DEBUGGING = System.getenv("DEBUG_MODE") != null;
        }

        return sa;
    }

    public static void shutdown() {
        // Only the flag is cleared, so the next init builds a new sa, writer configuration and
        // registration while the old entries stay in the maps.
        initialized = false;
    }

    public static ICXLog getLogger(String programName) {

        ICXLog cxlog = tlprogref.get(programName);

        if (cxlog == null) {
            // The plain get serves the common case without locking; computeIfAbsent makes callers
            // that race on a new name share the single log it creates.
            cxlog = tlprogref.computeIfAbsent(programName, CXStandaloneLog::new);
        }

        return cxlog;
    }

    /**
     * The time and nanoTime are sampled before the map lookup, so the new request starts at the
     * moment this method was entered.
     */
    private static ICXLog requestStart() {
        long now = System.currentTimeMillis();
        long nanotime = System.nanoTime();
        long id = Thread.currentThread().getId();
        ICXLog cxlog = tlref.get(id);

        if (cxlog == null) {
            cxlog = new CXRequestLog(id, now, nanotime);
            tlref.put(id, cxlog);
        } else {
            // requestEnd resets the id to null, so a non-null id means the thread's previous
            // request was never ended, and it is flushed before the reset.
            if (cxlog.getId() != null)
                cxlog.requestEnd();
            cxlog.reset(id, now, nanotime);
        }

        // The time spent inside this method is charged to the log's overhead rather than to the
        // request.
        cxlog.updateOverhead(System.nanoTime() - nanotime);
        return cxlog;
    }

    public static ICXLog requestStart(String requestId) {
        return requestStart().setRequest(requestId);
    }

    public static ICXLog requestStart(String requestId, String input) {
        return requestStart().setRequest(requestId, input);
    }

    public static ICXLog fenter(String fnName, Object... objects) {
        long now = System.nanoTime();
        ICXLog cxlog = tlref.get(Thread.currentThread().getId());

        // The first fenter on a thread with no log starts an anonymous request, whose requestId is
        // "UK".
        if (cxlog == null)
            cxlog = requestStart();

        cxlog.fenter(now, fnName, objects);
        return cxlog;
    }

    public static ICXLog fenter(String fname, String query, Object... params) {
        if (!DEBUGGING)
            return fenter(fname);
        // Runs of spaces or tabs, backquotes and colons each become "_", so the query "select
        // `a`:b" under name f becomes the entry "f.select__a__b".
        ICXLog cxlog = fenter(fname + "." + query.replaceAll("([ \t]+|[`:])", "_"));
        cxlog.debug(query);
        if (params != null && params.length > 0) {
            StringBuilder sb = new StringBuilder("WITH PARAMS {");
            for (int i = 0; i < params.length; i++) {
                // Null parameters are skipped, so params (1, null, "x") log as "WITH PARAMS
                // {[1][x]}".
                if (params[i] != null)
                    sb.append("[").append(params[i].toString()).append("]");
            }
            sb.append("}");
            cxlog.debug(sb.toString());
        }
        return cxlog;
    }

    public static void debug(String reporter, String incidentId, String s, Throwable th) {
        if (DEBUGGING)
            report(reporter, "DEBUG", incidentId, s, th);
    }

    public static void info(String reporter, String incidentId, String s, Throwable th) {
        report(reporter, "INFO", incidentId, s, th);
    }

    public static void error(String reporter, String incidentId, String s, Throwable th) {
        report(reporter, "ERROR", incidentId, s, th);
    }

    public static void fatal(String reporter, String incidentId, String s, Throwable th) {
        report(reporter, "FATAL", incidentId, s, th);
    }

    /**
     * Builds one JSON event per call. The reporter goes under processorId, the category under
     * parentId and the incident id under eventId.
     */
    private static void report(String reporter, String incidentCategory, String incidentId, String msg) {

        if(mqWriter != null){

            JsonObject jObj = new JsonObject();
            jObj.addProperty("eventTime", Instant.now().toString());
            jObj.addProperty("serverId", serverId);
            // requestId carries the current time in milliseconds here, not a caller's request id.
            jObj.addProperty("requestId", System.currentTimeMillis());
            jObj.addProperty("processorId", reporter);
            jObj.addProperty("parentId", incidentCategory);
            jObj.addProperty("eventId", incidentId);
            jObj.addProperty("data", msg);
            mqWriter.write("CXLog", "" , UUID.randomUUID().toString(), System.currentTimeMillis(), jObj.toString());
        }
    }

    private static void report(String reporter, String incidentCategory, String incidentId, String msg, Throwable e) {
        if(mqWriter != null){
            // A null throwable adds nothing, because stackTrace returns "" for it.
            report(reporter, incidentCategory, incidentId, msg + stackTrace(e));
        }
    }

    public static String stackTrace (Throwable ex) {
        if(ex != null){
            // The trace is printed into memory and turned into a String with the platform default
            // charset.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            ex.printStackTrace(ps);
            ps.close();
            return baos.toString();
        }
        else
            return "";
    }

    protected static void joinObjects(char delimiter, StringBuffer sb, Object... objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    // Each non-null object is written as the delimiter, then class name, ":" and
                    // toString, with backquotes turned into single quotes so they cannot break the
                    // backquote field separators; Integer 5 becomes " java.lang.Integer:5".
                    String s = objects[i].getClass().getName() + ":" + objects[i].toString();
                    sb.append(delimiter).append(s.replace('`', '\''));
                }
            }
        }
    }

    protected static void joinObjects(StringBuffer sb, Object... objects) {
        joinObjects(' ', sb, objects);
    }

    /**
     * Runs 100 demo requests that call the same methods on a per-thread request log and on the
     * standalone log side by side, so the two output formats can be compared.
     */
    public static void main(String args[]) throws Exception {

        ICXLog cxlog;
        ICXLog sa = init("SR");

        for (int k = 0; k < 100; k++) {
            sa.setRequest("" + k);
            cxlog = requestStart("" + k);
            cxlog.info("Starting request");
            sa.info("Starting request");
            cxlog.debug("Hey");sa.debug("Hey");
            cxlog = fenter("Hello");
            sa.fenter("Hello");

            cxlog.debug("You", "are", "the", "one");
            sa.debug("You","are","the","one");
            cxlog.info("Entering Hello");
            sa.info("Entering Hello");

            cxlog = fenter("World");
            sa.fenter("World");

            cxlog.debug("Buster");
            sa.debug("Buster");
            cxlog.info("Entering World");
            sa.info("Entering World");
            cxlog.ckpt("Men");
            sa.ckpt("Men");
            cxlog.debug("Going Down");
            sa.debug("Going Down");
            cxlog.info("Hello World of men!");
            sa.info("Hello World of men!");
            cxlog.ckpt("Woman");
            sa.ckpt("Woman");

            sa.fexit();
            cxlog.fexit();
            cxlog.info("exited World");
            sa.info("exited World");
            cxlog.debug("out");
            sa.debug("out");

            sa.fexexit(new ParseException("Unable to parse", 10), "first line", "second line", "3rd line");
            cxlog.fexexit(new ParseException("Unable to parse", 10), "first line", "second line", "3rd line");
            cxlog.debug("of this world");
            sa.debug("of this world");

            cxlog.info("exited Hello");
            sa.info("exited Hello");

            sa.ferrexit(new ParseException("Got to hell!", 10).getMessage(), "jkaslkklajs lakjs laksl",
                    "akljskl ");
            cxlog.ferrexit(new ParseException("Got to hell!", 10).getMessage(), "jkaslkklajs lakjs laksl",
                    "akljskl ");
            cxlog.requestEnd();
            sa.dump();

        }

    }
}
