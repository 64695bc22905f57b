/*
 * Holds a set of payloads as one response object.
 */
package dalberio.platform.fileq;

import java.util.Set;

public class MQGetBulkResponse {
    public Set<Clari5Payload> payloads;
}
