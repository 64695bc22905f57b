/*
 * A long-lived log named after a program, which prints its collected tokens to CXLog.infoLogger as
 * one backquote-led line on every dump and then resets.
 */
package dalberio.platform.logger;

public class CXStandaloneLog extends CXRequestLog {
    String programName;

    public CXStandaloneLog(String programName) {
        // The id is taken from the hash code of the program name, so it stays non-null.
        super(Long.valueOf(programName.hashCode()));
        this.programName = programName;
    }

    public void dump() {
        long now = System.nanoTime();
        StringBuffer sb = new StringBuffer(buffer.length() + 200);
        sb.append('`').append(programName);
        sb.append('`').append(requestId);
        sb.append('`').append(mus(startTime));
        sb.append('`').append(mus(now));
        sb.append('`').append(mus(now, startTime));
        sb.append('`');

        sb.append(mus(overhead));
        CXLog.infoLogger.info(sb.append(buffer).toString());
        reset(null);
    }
}
