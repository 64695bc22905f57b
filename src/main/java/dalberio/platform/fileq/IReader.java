/*
 * Queue reader contract: configure by default, location or Hocon, read payload sets by count and
 * queue name, acknowledge, reconcile and close.
 */
package dalberio.platform.fileq;

import dalberio.platform.util.Hocon;

import java.io.IOException;
import java.util.Set;

public interface IReader {
    void configure() throws IOException;
    void configure(String location);

    void configure(Hocon cfg);

    Set<Clari5Payload> read(int count, String qname);

    void ack(Set<Ack> acks);
    void close();
    void recon() throws IOException;
    boolean valid();
    String getQName();
}
