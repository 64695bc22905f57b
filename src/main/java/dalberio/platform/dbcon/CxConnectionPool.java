package dalberio.platform.dbcon;

import dalberio.platform.exceptions.RuntimeFatalException;
import dalberio.platform.util.Hocon;
import dalberio.platform.util.ICxResource;

import org.apache.commons.dbcp2.BasicDataSource;

import java.sql.SQLException;

/**
 * The "dbcp" resource: a pool of JDBC connections to the database named by its
 * resource.database.<handle> block (url, user, password, optional driver), kept by commons-dbcp2.
 */
public class CxConnectionPool implements ICxResource {
    private BasicDataSource dataSource;

    @Override
    public void configure(Hocon conf, Hocon location) {
        dataSource = new BasicDataSource();
        dataSource.setUrl(location.getString("url"));
        dataSource.setUsername(location.getString("user", null));
        dataSource.setPassword(location.getString("password", null));
        String driver = location.getString("driver", null);
        if (driver != null)
            dataSource.setDriverClassName(driver);
    }

    /**
     * Hands out a pooled java.sql.Connection; closing it gives it back to the pool.
     */
    @Override
    public Object get(String key) {
        try {
            return dataSource.getConnection();
        } catch (SQLException ex) {
            throw new RuntimeFatalException.ResourceUnavailable("dbcp", ex);
        }
    }

    @Override
    public void release() {
        try {
            dataSource.close();
        } catch (SQLException ex) {
            throw new RuntimeFatalException.ResourceUnavailable("dbcp", ex);
        }
    }
}
