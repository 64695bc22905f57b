/*
 * Declares operations on a log object identified by a Long id: reset with an id and optional start
 * times, request start and end markers (the setRequest forms return ICXLog so calls can chain),
 * function enter, checkpoint and exit calls, leveled messages, and setters for entity, parent and
 * processor ids.
 */
package dalberio.platform.logger;

public interface ICXLog {
    Long getId();
    void reset(Long id);
    void reset(Long id, long startTime, long nanoStartTime);
    void updateOverhead(long overhead);
    ICXLog setRequest(String requestId);
    void requestEnd();
    void dump();
    void fenter(long now, String fnName, Object... objects);
    void fenter(String fnName, Object... objects);
    void ckpt(String name);
    void fexit();
    void ferrexit(String message, Object... objects);
    void fexexit(Throwable ex, Object... objects);
    void info(String message, Object... objects);
    void debug(String message, Object... objects);
    void error(String message, Object... objects);
    void error(Throwable ex, Object... objects);
    void setEntityId(String entityId);
    void setParentId(String parentId);
    void setProcessorId(String processorId);
    ICXLog setRequest(String requestId, String input);
    void requestEnd(String output);
}
