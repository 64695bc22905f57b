package dalberio.platform.fileq;

import java.sql.Timestamp;

public class OutgoingInfo {
    public String qname; //outgoing q name
    public String mqid; //outof clari5WriterId
    public String serverid; //out of the writer app  host address or Id
    public int noOfGet;
    public long totalMsgs;
    public Timestamp ts;
    /**
     * Minute of day, hour*60+minute; 14:05 gives 845.
     */
    public int min;
    public long retry;
    public long errored;
}
