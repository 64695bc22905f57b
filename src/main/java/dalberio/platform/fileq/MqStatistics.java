/*
 * Statistics sample with incoming and outgoing rates and a pending count, ordered by its ts field
 * only, so sorting a list puts samples in ascending ts.
 */
package dalberio.platform.fileq;

public class MqStatistics implements Comparable<MqStatistics> {

    long incomingTps;

    long outgoingTps;
    long pending;
    long ts;

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public long getIncomingTps() {
        return incomingTps;
    }

    public long getOutgoingTps() {
        return outgoingTps;
    }

    public long getPending() {
        return pending;
    }

    public void setIncomingTps(long incomingTps) {
        this.incomingTps = incomingTps;
    }

    public void setOutgoingTps(long outgoingTps) {
        this.outgoingTps = outgoingTps;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }

    @Override
    public int compareTo(MqStatistics mqStatistics) {
        // Explicit comparisons avoid overflowing a long difference cast to int; equal ts returns 0
        // even when other fields differ.
        if(this.ts < mqStatistics.ts)
            return -1;
        else if(this.ts > mqStatistics.ts)
            return 1;
        return 0;
    }
}
