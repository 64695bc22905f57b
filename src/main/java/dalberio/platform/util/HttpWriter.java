/*
 * Forwards events to a queue reached over HTTP; write passes eventId ahead of entityId, the
 * reverse of its own parameter order.
 */
package dalberio.platform.util;

class HttpWriter implements EventWriter {

    String user;
    String passWord;
    String url;

    public HttpWriter(String url, String user, String pass) {
        this.user =user;
        this.passWord =pass;
        this.url = url;
    }

    @Override
    public boolean write(String qName, String entityId, String eventId, long ts, String message) {
        return CxRest.equeue(url, qName, eventId, entityId, ts, message);
    }
}
