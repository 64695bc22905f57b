/*
 * Wraps a log4j Logger so each message carries the calling thread's name, and sets up log4j output
 * from Hocon config. configureRoot and configure attach a rolling file appender and a stderr
 * appender to the root logger and to each configured logger. getLogger only wraps the log4j logger
 * for a name or class, so configuration is global log4j state and reaches wrappers made before or
 * after it. Each level has five call shapes; the string-plus-objects and throwable-plus-objects
 * forms check isEnabledFor before building text, then delegate to the plain string or
 * string-and-throwable form.
 */
package dalberio.platform.logger;

import dalberio.platform.util.Hocon;

import java.io.IOException;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class CxpsLogger  {

    /**
     * The shared log4j logger for this name; level and appenders come from log4j's configuration,
     * not from this object.
     */
    private Logger logger;

    /**
     * Builds a file appender from the keys format, file, max-file-size and rotations, using the
     * defaults shown when a key is absent. The appender is named pkg, so configure gives the file
     * and console appenders of one logger the same name.
     */
    private static RollingFileAppender getRFA(String pkg, Hocon h) {
        RollingFileAppender rfa = new RollingFileAppender();
        rfa.setName(pkg);
        rfa.setLayout(new PatternLayout(h.getString("format", "[%d{ISO8601}] %-5p %m%n")));
        try {
            // Opens the file in append mode with buffered output and a 4096-char buffer, so lines
            // may reach disk only when the buffer fills or the appender closes. If opening fails,
            // the stack trace is printed and the appender is still configured and returned.
            rfa.setFile(h.getString("file", "dalberio.log"),true, true, 4096);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Once the file passes this size it rolls over, keeping at most rotations old copies, for
        // example dalberio.log.1 through dalberio.log.10 with the default of 10.
        rfa.setMaxFileSize(h.getString("max-file-size", "1024KB"));
        rfa.setMaxBackupIndex(h.getInt("rotations", 10));
        rfa.activateOptions();
        return rfa;
    }

    /**
     * Console counterpart of getRFA: reads only format, writes to stderr and flushes after each
     * event so error lines show at once.
     */
    private static ConsoleAppender getCA(String pkg, Hocon h) {
        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setName(pkg);
        consoleAppender.setLayout(new PatternLayout(h.getString("format", "[%d{ISO8601}] %-5p %m%n")));
        consoleAppender.setTarget("System.err");
        consoleAppender.setImmediateFlush(true);
        consoleAppender.activateOptions();
        return consoleAppender;
    }

    /**
     * The root logger's appenders keep ERROR and above in dalberio-error.log and on stderr. Loggers
     * set up in configure() turn additivity off, so their events never reach these appenders.
     */
    static public void configureRoot() {
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.FATAL);
        rootLogger.setAdditivity(false);
        // Inline HOCON holding the values getRFA and getCA read for the root appenders.
        String def = "{\n";
        def += "    file = dalberio-error.log\n";
        def += "    max-file-size = 1024KB\n";
        def += "    rotations = 10\n";
        def += "    format = \"[%d{ISO8601}] %-5p %m%n\"\n";
        def += "    level = trace\n";
        def += "}\n";
        Hocon h = new Hocon(def);
        RollingFileAppender  rootRfa = getRFA("root", h);
        // Only ERROR and FATAL events reach the root file; the console appender below gets the
        // same threshold.
        rootRfa.setThreshold(Level.ERROR);
        rootLogger.addAppender(rootRfa);
        rootLogger.setAdditivity(false);
        ConsoleAppender ca = getCA("root", h);
        ca.setThreshold(Level.ERROR);
        rootLogger.addAppender(ca);
    }

    /**
     * Each top-level key names a logger, with '-' turned into '.'. For example, key
     * "dalberio-platform" configures logger "dalberio.platform". A null cfg changes nothing. Calling
     * this again for the same key adds another pair of appenders, so each line is written twice.
     */
    static public void configure(Hocon cfg) {
        if (cfg != null) {
            Set<String> keys = cfg.getKeys();
            for (String pkg : keys) {
               Hocon h = cfg.get(pkg);
                Logger logger = Logger.getLogger(pkg.replaceAll("[-]", "."));
                // A missing level key means INFO; log4j's toLevel maps an unrecognized name such
                // as "VERBOSE" to DEBUG.
                Level level = Level.toLevel(h.getString("level", "INFO").toUpperCase());
                logger.setLevel(level == null ? Level.INFO : level);
                // This file appender has no threshold, so it records everything the logger's level
                // lets through, while the console appender below shows only ERROR and FATAL.
                RollingFileAppender rfa = getRFA(pkg, h);
                logger.addAppender(rfa);
                logger.setAdditivity(false);
                ConsoleAppender ca = getCA(pkg, h);
                ca.setThreshold(Level.ERROR);
                logger.addAppender(ca);
            }
        }
    }

    /**
     * Each call returns a new wrapper, but log4j returns the same Logger for the same name, so
     * wrappers for one name share level and appenders.
     */
    static public CxpsLogger getLogger(String clazz) {
        return new CxpsLogger(Logger.getLogger(clazz));
    }

    /**
     * Uses the class's fully qualified name, which is what configure keys map onto once '-'
     * becomes '.'.
     */
    static public CxpsLogger getLogger(Class clazz) {
        Logger logger = Logger.getLogger(clazz);
        return new CxpsLogger(logger);
    }

    /**
     * Protected, so instances come from getLogger or a subclass.
     */
    protected CxpsLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Puts a space before each element, so ("a", 1) gives " a 1" with a leading space. A single
     * element is returned via toString with no space, so ("a") gives "a". A null array, an empty
     * array or a lone null element returns null; inside a longer array a null prints as "null".
     */
    public static String getMessageString(Object... elements){
        String message = null;
                if(elements != null) {
                    if (elements.length > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < elements.length; i++) {
                            sb.append(" ");
                            sb.append(elements[i]);
                        }

                        message = sb.toString();
                    } else if (elements.length == 1 && elements[0] != null) {
                        message = elements[0].toString();
                    }
                }

                return message;
    }

    /**
     * Checks DEBUG first so the join is skipped when disabled; a null join shows as
     * "THR(main):null" on thread main.
     */
    public void debug(Object... message){
        if(logger.isEnabledFor(Level.DEBUG)){
            String m = getMessageString(message);
            logger.debug("THR("+Thread.currentThread().getName()+"):"+m);
        }
    }

    /**
     * The prefixed string is built before log4j tests the level, unlike the guarded forms.
     */
    public void debug(String message){
        logger.debug("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    /**
     * The joined objects follow message directly: debug("n=", 5) gives "n=5", but debug("n=", 5,
     * 6) gives "n= 5 6", because two or more objects each get a leading space.
     */
    public void debug(String message, Object... objects){
        if(logger.isEnabledFor(Level.DEBUG)) {
            String msg = message + getMessageString(objects);
            debug(msg);
        }
    }

    /**
     * Passing ex lets the appender print its stack trace after the prefixed message.
     */
    public void debug(String message, Throwable ex){
        logger.debug("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    /**
     * With no objects the joined message is null, giving "THR(name):null" followed by the stack
     * trace.
     */
    public void debug(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.DEBUG)) {
            String msg = getMessageString(objects);
            debug(msg, ex);
        }
    }

    /**
     * No isEnabledFor check here, so the join always runs.
     */
    public void error(Object... message){
        logger.error("THR("+Thread.currentThread().getName()+"):"+ getMessageString(message));
    }

    public void error(String message) {
        logger.error("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    public void error(String message, Object... objects){
        if(logger.isEnabledFor(Level.ERROR)) {
            String msg = message + getMessageString(objects);
            error(msg);
        }
    }

    public void error(String message, Throwable ex){
        logger.error("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    public void error(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.ERROR)) {
            String msg = getMessageString(objects);
            error(msg, ex);
        }
    }

    /**
     * Unlike debug and error, the Object... forms of fatal, info, trace and warn log the joined
     * text without the THR(thread) prefix.
     */
    public void fatal(Object... message){
        logger.fatal(getMessageString(message));
    }

    public void fatal(String message) {
        logger.fatal("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    public void fatal(String message, Object... objects){
        if(logger.isEnabledFor(Level.FATAL)) {
            String msg = message + getMessageString(objects);
            fatal(msg);
        }
    }

    public void fatal(String message, Throwable ex){
        logger.fatal("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    public void fatal(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.FATAL)) {
            String msg = getMessageString(objects);
            fatal(msg, ex);
        }
    }

    public void info(Object... message){
        logger.info(getMessageString(message));
    }

    public void info(String message) {
        logger.info("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    public void info(String message, Object... objects){
        if(logger.isEnabledFor(Level.INFO)) {
            String msg = message + getMessageString(objects);
            info(msg);
        }
    }

    public void info(String message, Throwable ex){
        logger.info("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    public void info(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.INFO)) {
            String msg = getMessageString(objects);
            info(msg, ex);
        }
    }

    public void trace(Object... message){
        logger.trace(getMessageString(message));
    }

    public void trace(String message) {
        logger.trace("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    public void trace(String message, Object... objects){
        if(logger.isEnabledFor(Level.TRACE)) {
            String msg = message + getMessageString(objects);
            trace(msg);
        }
    }

    public void trace(String message, Throwable ex){
        logger.trace("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    public void trace(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.TRACE)) {
            String msg = getMessageString(objects);
            trace(msg, ex);
        }
    }

    public void warn(Object... message){
        logger.warn(getMessageString(message));
    }

    public void warn(String message) {
        logger.warn("THR("+Thread.currentThread().getName()+"):"+ message);
    }

    public void warn(String message, Object... objects){
        if(logger.isEnabledFor(Level.WARN)) {
            String msg = message + getMessageString(objects);
            warn(msg);
        }
    }

    public void warn(String message, Throwable ex){
        logger.warn("THR("+Thread.currentThread().getName()+"):"+ message, ex);
    }

    public void warn(Throwable ex, Object... objects){
        if(logger.isEnabledFor(Level.WARN)) {
            String msg = getMessageString(objects);
            warn(msg, ex);
        }
    }
//$method$ | $wsName$ | STATE | MSG-KEY($WS_KEY$) | TS(millis)
    public void perf(String method, String wsName, String wsKey, String state) {
        // Goes through info(Object...), so there is no thread prefix and each piece gets a leading
        // space: perf("get", "ws1", "k9", "START") logs " | get | ws1 | START | k9 | <millis>".
        // State comes before key, as in the layout above.
        info("|", method, "|",  wsName, "|", state, "|", wsKey, "|", System.currentTimeMillis());
    }

    /**
     * Logs the given time in place of state and clock time, with the key before it: " | get | ws1
     * | k9 | 250" for time 250.
     */
    public void perf(String method, String wsName, String wsKey, long time) {
        info("|", method, "|", wsName, "|", wsKey, "|", time);
    }
}
