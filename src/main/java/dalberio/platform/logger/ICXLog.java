package dalberio.platform.logger;

/**
 * Per-request log contract. Both setRequest overloads return an ICXLog, so calls can be chained,
 * as in log.setRequest(p).fenter(...).
 */
public interface ICXLog {
    Long getId();
    /**
     * The overload with ftName and fteName takes them as long values, not strings.
     */
    void reset(Long requestId);
    void reset(Long requestId, long ftName, long fteName);
    void updateOverhead(long overhead);
    ICXLog setRequest(String process);
    void requestEnd();
    void dump();
    void fenter(long fnId, String comp, Object... params);
    void fenter(String name, Object... params);
    void ckpt(String name);
    void fexit();
    void ferrexit(String name, Object... error);
    void fexexit(Throwable ex, Object... params);
    void info(String message, Object... values);
    void debug(String message, Object... values);
    void error(String message, Object... values);
    void error(Throwable ex, Object... params);
    void setEntityId(String entityId);
    void setParentId(String parentId);
    void setProcessorId(String processorId);
    ICXLog setRequest(String requestType, String process);
    void requestEnd(String process);
}
