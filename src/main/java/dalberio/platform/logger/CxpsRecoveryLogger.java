/*
 * Lazily creates one process-wide instance through double-checked locking on a volatile field, and
 * sends each dumped object to log4j at FATAL on the logger named after this class.
 */
package dalberio.platform.logger;

import org.apache.log4j.Logger;

public class CxpsRecoveryLogger {

    private static volatile CxpsRecoveryLogger instance = null;
    private Logger perfLog;

    private CxpsRecoveryLogger() {
        perfLog = Logger.getLogger(CxpsRecoveryLogger.class);

    }

    public static CxpsRecoveryLogger getLogger() {
        if (instance == null) {
            synchronized (CxpsRecoveryLogger.class) {
                if(instance == null) {
                    instance = new CxpsRecoveryLogger();
                }
            }
        }
        return instance;
    }

    public void dump(Object messages){
        perfLog.fatal(messages);
    }

}
