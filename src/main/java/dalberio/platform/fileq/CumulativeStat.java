/*
 * Mutable bean for one queue's aggregated statistics: incoming and outgoing rates, a pending
 * count, a timestamp, the queue name and a list of App entries, each read and replaced through its
 * getter and setter.
 */
package dalberio.platform.fileq;

import java.util.ArrayList;
import java.util.List;

public class CumulativeStat {
    long incomingTps;

    long outgoingTps;
    long pending;
    long ts;
    String qname;

    public long getIncomingTps() {
        return incomingTps;
    }

    public void setIncomingTps(long incomingTps) {
        this.incomingTps = incomingTps;
    }

    public long getOutgoingTps() {
        return outgoingTps;
    }

    public void setOutgoingTps(long outgoingTps) {
        this.outgoingTps = outgoingTps;
    }

    public long getPending() {
        return pending;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getQname() {
        return qname;
    }

    public void setQname(String qname) {
        this.qname = qname;
    }

    public List<App> getApplst() {
        return applst;
    }

    public void setApplst(List<App> applst) {
        this.applst = applst;
    }

    /**
     * Starts empty, so getApplst returns a list, not null, until setApplst replaces it.
     */
    List<App> applst =new ArrayList<>();
}
