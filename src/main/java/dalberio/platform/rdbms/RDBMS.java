package dalberio.platform.rdbms;

import dalberio.platform.dbcon.CxConnectionPool;

/**
 * The "rdbms" resource: the same resource.database.<handle> block and the same pooled connections
 * as the dbcp resource, under the type that Dalberio.rdbms() returns.
 */
public class RDBMS extends CxConnectionPool {
}
