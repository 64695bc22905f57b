/*
 * Records the timeline of one request as backquote-separated tokens in a StringBuffer and emits it
 * as a single record when the request ends. fenter writes "`&name:gap" and pushes the entry time
 * onto a fixed stack; fexit writes "`&:gap:duration:status" from the popped time; ckpt, info and
 * error add named or labelled tokens. Each gap is in microseconds since the last token time,
 * lckpt. Time spent in logging is summed in overhead. requestEnd sends JSON to CXLog.mqWriter, or
 * a text line to CXLog.infoLogger, and then calls reset(null), which clears the per-request state
 * for reuse.
 */
package dalberio.platform.logger;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.UUID;

public class CXRequestLog implements ICXLog {
    /**
     * Deepest nesting whose entry time is kept; deeper levels still count in top, but their exit
     * reports a duration of -1.
     */
    final static int MAX = 50;

    /**
     * Null after reset(null); CXLog.requestStart reads a non-null value as a request still open.
     */
    Long id = null;
    long startTime;
    long nanoStartTime;
    String requestId;
    String processorId;
    String parentId;
    String entityId;
    /**
     * Nanoseconds spent in logging calls, reported in microseconds.
     */
    int overhead;
    StringBuffer buffer;
    /**
     * nanoTime of the latest token; each gap written is measured from it.
     */
    long lckpt;
    long[] stack;
    /**
     * Current nesting depth, which is also the next free stack slot.
     */
    int top;
    private String input;
    private String output;
    /**
     * 5 MiB; checkSize forces a dump once the buffer grows past this.
     */
    private static final int MAX_LOG_LENGTH = 5 * 1024 * 1024;
    private boolean debug = false;

    public CXRequestLog(Long id, long startTime, long nanoStartTime) {
        reset(id, startTime, nanoStartTime);
    }

    public CXRequestLog(Long id) {
        reset(id);
    }

    public Long getId() {
        return id;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setProcessorId(String processorId) {
        this.processorId = processorId;
    }

    public ICXLog setRequest(String requestId, String input){
        this.input = input;
        return setRequest(requestId);
    }

    public void requestEnd (String output){
        this.output = output;
        requestEnd();
    }

    public void setDebug(){
        this.debug =  true;
    }

    /**
     * processorId, parentId, entityId and debug are left as they were. requestId goes back to "UK",
     * and the nesting depth, input and output are cleared.
     */
    public void reset(Long id) {
        this.id = id;
        this.top = 0;
        this.input = null;
        this.output = null;
        this.startTime = System.currentTimeMillis();
        this.nanoStartTime = System.nanoTime();
        this.requestId = "UK";
        this.overhead = 0;
        this.buffer = new StringBuffer(3072);
        // Gaps for the first token are measured from the start of the request.
        this.lckpt = this.nanoStartTime;
        this.stack = new long[MAX];
    }

    public void reset(Long id, long startTime, long nanoStartTime) {
        // The caller's sampled times replace the ones reset(id) just took, so time spent before
        // this call counts toward the request.
        this.reset(id);
        this.startTime = startTime;
        this.nanoStartTime = nanoStartTime;
        this.lckpt = this.nanoStartTime;
    }

    public ICXLog setRequest(String requestId) {

        if (requestId != null) {
            this.requestId = requestId;
        }
        return this;
    }

    public void requestEnd() {
        // The JSON path is used only when the queue writer exists and requestId is set, and not
        // when this log has its own debug flag set while global debugging is off; every other case
        // writes the text line.
        if(!(debug && !CXLog.DEBUGGING) && CXLog.mqWriter != null && requestId != null){
            long now = System.nanoTime();

            JsonObject jObj = new JsonObject();
            jObj.addProperty("eventTime", Instant.now().toString());
            jObj.addProperty("serverId", CXLog.serverId);
            jObj.addProperty("requestId", requestId);
            jObj.addProperty("processorId", processorId);
            jObj.addProperty("parentId", parentId);
            jObj.addProperty("entityId", entityId);
            jObj.addProperty("startTime", mus(nanoStartTime));
            jObj.addProperty("endTime", mus(now));
            jObj.addProperty("totalTime", mus(now - nanoStartTime));
            jObj.addProperty("overhead", mus(overhead));
            jObj.addProperty("data", buffer.toString());
            jObj.addProperty("input", input);
            jObj.addProperty("output", output);

            CXLog.mqWriter.write("CXLog", "" , UUID.randomUUID().toString(), System.currentTimeMillis(), jObj.toString());
        }
        else{
            long now = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer(buffer.length() + 200);
            sb.append('`').append(CXLog.serverId);
            sb.append('`').append(requestId);
            sb.append('`').append(startTime);
            sb.append('`').append(now);
            // Total time comes from nanoTime and is written in microseconds, while the start and
            // end fields are wall-clock milliseconds.
            sb.append('`').append(mus(System.nanoTime() - nanoStartTime));
            sb.append('`').append(mus(overhead));
            sb.append(buffer);
            CXLog.infoLogger.info(sb.toString());
        }
        reset(null);
    }

    public void dump() {
        requestEnd();
    }

    public void fenter(long now, String fnName, Object... objects) {
        checkSize();

        buffer.append("`&").append(fnName).append(':').append(mus(now, lckpt));

        // Beyond MAX the entry time is dropped but top still grows, so the matching exits stay
        // paired.
        if ((top < MAX)) { stack[top] = now; }
        top += 1;
        lckpt = now;

        overhead += System.nanoTime() - now;
    }

    public void fenter(String fnName, Object... objects) {
        fenter(System.nanoTime(), fnName, objects);
    }

    public void ckpt(String sname) {
        checkSize();

        long now = System.nanoTime();
        buffer.append('`').append(sname.replace('`', '_').replace(':', '_').replace(',', '_'))
                .append(':').append(mus(now, lckpt));
        lckpt = now;
        overhead += System.nanoTime() - now;
    }

    private void checkSize() {
        // The marker goes into the buffer that is dumped, then the exception stops the caller; the
        // buffer has already been replaced by the reset in requestEnd.
        if(buffer.length() > MAX_LOG_LENGTH) {
            buffer.append("Fatal Log Limit Exceeded. Dump Forced");
            dump();
            throw new RuntimeException("CXLog limit exceeded");
        }
    }

    public void updateOverhead(long extra) {
        overhead += extra;
    }

    public void info(String message, Object... objects) {
        if (message == null)
            return;

        long now = System.nanoTime();
        buffer.append("`INFO:");
        // Backquotes become single quotes and newlines become " __ ", so the message stays a
        // single token on a single line.
        buffer.append(message.replace('`', '\'').replace("\n", " __ "));
        CXLog.joinObjects(buffer, objects);
        overhead += System.nanoTime() - now;
    }

    public void error(String message, Object... objects) {

        // The size check runs before the null test, so even a null message can force the dump.
        checkSize();

        if (message == null)
            return;

        long now = System.nanoTime();
        buffer.append("`ERROR:").append(message.replace('`', '\'').replace("\n", " __ "));
        CXLog.joinObjects(buffer, objects);
        overhead += System.nanoTime() - now;
    }

    public void error(Throwable ex, Object... objects) {

        checkSize();

        if (ex == null)
            return;

        long now = System.nanoTime();
        buffer.append("`EXCP:");
        // String.valueOf turns a null message into the text "null".
        buffer.append(ex.getClass().getName()).append(':').append(String.valueOf(ex.getMessage()).replace('`', '\'').replace("\n", " __ "));
        CXLog.joinObjects(buffer, objects);
        overhead += System.nanoTime() - now;
    }

    protected void fexit(char status) {
        long now = System.nanoTime();
        // The status letter is 'S' from fexit(), 'F' after ferrexit and 'X' after fexexit.
        buffer.append("`&:").append(mus(now, lckpt)).append(':').append(decr()).append(':').append(status);

        lckpt = now;
        overhead += System.nanoTime() - now;
    }

    public void fexit() {
        fexit('S');
    }

    public void ferrexit(String message, Object... objects) {
        error(message, objects);
        fexit('F');
    }

    public void fexexit(Throwable ex, Object... objects) {
        error(ex, objects);
        fexit('X');
    }

    public void debug (String message, Object... objects) {
        if (CXLog.DEBUGGING) {
            // The message goes through ckpt, so its backquotes, colons and commas become
            // underscores; the joined objects form a second checkpoint.
            ckpt(message);
            if (objects != null && objects.length > 0) {
                StringBuffer sb = new StringBuffer();
                CXLog.joinObjects(sb, objects);
                ckpt(sb.toString());
            }
        }
    }

    //-- convert nano sec to micro sec for x - y
    protected long mus(long x, long y) {
        // Example: mus(5500000, 1000000) is 4500; the integer division drops any remainder below a
        // microsecond.
        return ((x - y) / 1000);
    }

    //-- convert nano sec to micro sec for x
    protected long mus(long x) {
        return x / 1000;
    }

    protected long decr() {
        top -= 1;

        // An exit with no matching entry clamps top at 0 and reports -1. With 51 nested entries,
        // the first exit leaves top at 50, which is at least MAX and gives -1; the next exit
        // leaves top at 49 and gives a real duration.
        if (top < 0) {
            top = 0;
            return -1;
        } else if (top >= MAX)
            return -1;
        else
            return mus(System.nanoTime(), stack[top]);
    }
}
