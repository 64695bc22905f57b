/*
 * Acknowledgement for one payload, keyed by internalId and batchId. It carries a success status,
 * error text and a retry flag, and can also hold the payload, its child events and a server id.
 * Equality and hashing depend only on internalId, and equals also accepts a Clari5Payload whose
 * internal id matches.
 */
package dalberio.platform.fileq;

import java.util.List;

public class Ack {

    public String  internalId;
    public String batchId;
    public boolean status = true;
    public String  errorMsgs;
    public boolean retry  = false;
    /**
     * As a transient field, this is skipped by default Java serialization, so a deserialized Ack
     * reads false.
     */
    public transient boolean invalid = false;
    public Clari5Payload cp;
    public List<Clari5Payload> childEvents;
    public String serverId;

    public Ack(){}

    /**
     * Status stays true by default.
     */
    public Ack(String batchId, boolean invalid, String internalId) {
        this.invalid    = invalid;
        this.internalId = internalId;
        this.batchId = batchId;
    }

    public Ack(String serverId, Clari5Payload cp, boolean status, String errorMsgs, boolean retry) {
        this.serverId = serverId;
        // cp must be non-null: its internal id and batch name become this ack's keys.
        this.internalId = cp.getInternalId();
        this.batchId = cp.batchName;
        this.errorMsgs = errorMsgs;
        this.status = status;
        this.retry = retry;
        this.cp = cp;
    }

    public Ack(String serverId, Clari5Payload cp, boolean status, String errorMsgs, boolean retry, List<Clari5Payload> childEvents) {
        this.serverId = serverId;
        this.internalId = cp.getInternalId();
        this.batchId = cp.batchName;
        this.status = status;
        this.errorMsgs = errorMsgs;
        this.retry = retry;
        this.cp = cp;
        this.childEvents = childEvents;
    }

    public String getInternalId() { return internalId; }

    public boolean getStatus() {return status;}

    public boolean isRetry() {return retry;}

    public boolean equals(Object obj){
        if(obj instanceof Clari5Payload){
            // A null internalId throws NullPointerException on this path, while the Ack branch
            // below returns false instead.
            return this.internalId.equals(((Clari5Payload)obj).getInternalId());
        }
        else if(obj instanceof Ack){

            return (this.internalId != null && this.internalId.equals(((Ack)obj).internalId));
        }
        return false;

    }

    public int hashCode(){
        // Matches equals by hashing only internalId, and throws NullPointerException when it is
        // null.
        return getInternalId().hashCode();
    }
}
