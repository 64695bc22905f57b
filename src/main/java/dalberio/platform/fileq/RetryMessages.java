package dalberio.platform.fileq;

/**
 * One line of an error file written by Archiver: eventid@@@original record@@@reason.
 */
public class RetryMessages {
    public String eventid;
    private String message;

    public RetryMessages(String line) {
        // The record may hold any text, so it is what lies between the first and the last "@@@".
        int first = line.indexOf("@@@");
        int last = line.lastIndexOf("@@@");
        eventid = line.substring(0, first);
        message = last > first ? line.substring(first + 3, last) : line.substring(first + 3);
    }

    public String getMessage() {
        return message;
    }
}
