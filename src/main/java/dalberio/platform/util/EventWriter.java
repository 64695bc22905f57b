/*
 * Single-method contract through which ECClient hands off each event, returning a success flag.
 */
package dalberio.platform.util;

interface EventWriter {
    boolean write(String qName, String entityId, String eventId, long ts, String message);
}
