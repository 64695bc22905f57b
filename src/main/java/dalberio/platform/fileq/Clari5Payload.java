/*
 * Holds one queue message, stored as the single line "internalId|entityid|eventId|eventTs|message"
 * that toMsg writes. The line-parsing constructor reverses that format and sets invalid instead of
 * throwing on malformed input. Equality and hashing use only internalId, while compareTo orders by
 * eventTs.
 */
package dalberio.platform.fileq;

import java.io.Serializable;
import java.util.List;

public class Clari5Payload implements Comparable, Serializable {
    public String message ;
    public String eventId ;
    public long eventTs;
    public String qName;
    public String batchName;
    private String internalId;
    /**
     * Transient, so it is not kept through Java serialisation. Only the line-parsing constructor
     * sets it.
     */
    public transient boolean invalid;
    public String entityid;
    /**
     * Nested payloads are not part of the line format, so toMsg and toString leave them out.
     */
    public List<Clari5Payload> childs ;
    public String getEntityid() {
        return this.entityid;
    }
    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }
    public List<Clari5Payload> getChilds() {
        return this.childs;
    }
    public void setChilds(List<Clari5Payload> childs) {
        this.childs = childs;
    }

    protected Clari5Payload(){
        // The default id joins the nanosecond clock and the thread id, e.g. "81234567-12".
        internalId = System.nanoTime()+"-"+Thread.currentThread().getId();
    }

    public Clari5Payload(String batchName, String line )  {
        // Plain split drops trailing empty strings, so "a|e|v|10|" gives four fields and is
        // rejected. A rejected line keeps the raw text as message and leaves the other fields
        // null.
        if("".equals(line.trim()) || line.split("[|]").length < 5){
            invalid  = true;
            this.message = line;
        }else{
            // The limit of 5 keeps later pipes inside the message, so "a|e|v|10|x|y" gives message
            // "x|y".
            String vals [] = line.split("[|]",5);
            this.batchName  =batchName;
            internalId = vals[0];
            entityid = vals[1];
            eventId = vals[2];
            try{
                eventTs = Long.parseLong(vals[3]);
            }catch(Exception e){
                invalid = true;
            }
            message = vals[4];
            // A blank id, eventId or message also marks the record invalid, even if the timestamp
            // parsed.
            if("".equals(internalId.trim()) || "".equals(eventId.trim()) || "".equals(message.trim())){
                invalid = true;
            }
        }
    }

    /**
     * Leaves internalId null, unlike the no-argument constructor.
     */
    public Clari5Payload (String batchName, String entityid, String eventId, long eventTs, String message) {
        this.eventId = eventId;
        this.eventTs = eventTs;
        this.message = message;
        this.batchName = batchName;
        this.entityid = entityid;
    }

    public Clari5Payload (String batchName, String entityid, String eventId, long eventTs, String message, String qname) {
        this.eventId = eventId;
        this.eventTs = eventTs;
        this.message = message;
        this.batchName = batchName;
        this.qName = qname;
        this.entityid = entityid;
    }

    /**
     * This is the form the writer uses, with an internal id it generated.
     */
    public Clari5Payload (String batchName, String internalId, String entityid, String eventId, long eventTs, String message) {
        this.batchName  =batchName;
        this.internalId = internalId;
        this.eventId = eventId;
        this.eventTs = eventTs;
        this.message = message;
        this.entityid = entityid;
    }

    public String getInternalId() {
        return internalId;
    }

    @Override
    public  String  toString(){
        return internalId + "|" + entityid + "|" + eventId + "|" + eventTs + "|" + message;
     }

    @Override
    public boolean equals(Object obj) {
        // A String argument is compared with internalId, so a payload equals its own id string.
        if(obj instanceof String){
            return internalId.equals(obj);
        }else if(obj instanceof Clari5Payload){
            return internalId != null && internalId.equals(((Clari5Payload) obj).internalId);
        }
        return false;
    }

    @Override
    public int compareTo(Object o) {
        // Payloads with the same id compare as 0, and others are ordered by eventTs alone. Two
        // distinct payloads with equal timestamps therefore also give 0. Any argument that is not
        // a Clari5Payload throws ClassCastException.
        Clari5Payload cp = (Clari5Payload) o;
        if(internalId.equals(cp.getInternalId())){
            return 0;
        }else {
          return    eventTs < cp.eventTs ? -1 : eventTs > cp.eventTs ? 1 : 0;
        }
    }

    @Override
    public int hashCode() {
        return internalId.hashCode();
    }

    public String toMsg() {
        // Same text as toString plus a newline, giving one record per line in a queue file.
        return internalId + "|" + entityid + "|" + eventId + "|" + eventTs + "|" + message + "\n";
    }

    /**
     * Parses a sample line whose fourth field is empty. Long.parseLong throws, so the payload is
     * marked invalid, and the result is discarded.
     */
    public static void main(String[] args) {
        String s= "20593|18193|1492770519||0|{\"event-id\":\"FTRAN_19406\",\"msgName\":\"EVENT\",\"msgSource\":\"CORE\",\"EventType\":\"FT\",\"EventSubType\":\"AccountTxn\",\"HostUserId\":\"SYSTEM\",\"EntityType\":\"ACCT\",\"EntityId\":\"100001876931\",\"AddEntityType_1\":\"CUST\",\"AddEntityId_1\":\"NA\",\"AddEntityType_2\":\"BRCH\",\"AddEntityId_2\":\"NA\",\"AddEntityType_3\":\"EPTY\",\"AddEntityId_3\":\"NA\",\"ChannelID\":\"0002\",\"ChannelType\":\"BRANCH\",\"ChannelDesc\":\"PUNE\",\"EventTime\":\"21-04-2017 15:58:39\",\"msgBody\":\"{'HostId':'F','acid':'0100001234513','accountId':'0100001234513','schm_type':'SBA','schm_code':'Salary','place_holder':'','cust_id':'000000380','acct_name':'JOHN SAMPLE','acct_sol_id':'0015','acct_ownership':'E','avl_bal':'193830.51','clr_bal_amt':'193830.51','un_clr_bal_amt':'0.00','eff_avl_bal':'193830.51','acctOpenDate':'21-04-2017 15:58:39','tran_type':'C','tran_sub_type':'NR','part_tran_type':'C','tran_date':'21-04-2017 15:58:39','pstd_date':'21-04-2017 15:58:39','tran_id':'1492770519','part_tran_srl_num':'81','value_date':'21-04-2017 15:58:39','tran_amt':'250000','tran_crncy_code':'INR','ref_tran_amt':'8159.00','ref_tran_crncy':'INR','rate':'1.0000','tran_particular':'ECS DEBIT/LIC HOUSING FINANCE/20990758824693653079','tran_rmks':'ECS/INW/BULK','ref_num':'','instrmnt_type':'CHQ','instrmnt_num':'','ip_address':'203.0.113.1','sys_time':'21-04-2017 15:58:39.00','bank_code':'CXPS','pstd_flg':'P','onlinebatch':'B','event_id':'FTRAN_19406','pstd_user_id':'SYSTEM','hdrmkrs':'','entryUser':'','AcctOccpCode':'','branch_id_desc':'PUNE','emp_id':'UBSADMIN','modeOprnCode':'009','br_code':'0002','device_id':'D2','dc_id':'ATM','payeeid':'pay6','dcc_id':'ECOM'}\"}";
        new Clari5Payload("",s);
    }
}
