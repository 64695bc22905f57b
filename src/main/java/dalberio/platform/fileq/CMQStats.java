/*
 * Holds outgoing statistics, one OutgoingInfo per key, starting empty.
 */
package dalberio.platform.fileq;

import java.util.HashMap;
import java.util.Map;

public class CMQStats {

    public Map<String, OutgoingInfo> out = new HashMap<>();

}
