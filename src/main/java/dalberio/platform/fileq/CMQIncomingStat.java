/*
 * Holds incoming statistics as lists of IncomingInfo keyed by string.
 */
package dalberio.platform.fileq;

import java.util.List;
import java.util.Map;

public class CMQIncomingStat {
    
    public Map<String, List<IncomingInfo>> incom  ;
    
}
