/*
 * Public fields for one host folder's incoming stats, filled in by StatCollector.getIncomingInfo.
 */
package dalberio.platform.fileq;

import java.util.HashMap;
import java.util.Map;

public class IncomingInfo {
    public String qname;
    public  String hostname;
    public long ts;
    public int min;
    public long pending;
    public Map<String, Long> incom=new HashMap<>();
}
