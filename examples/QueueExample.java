/*
 * Writes four order events into a file queue under the folder named by the first argument, then
 * reads them back as one caller, acknowledges each one as processed and prints what ack returns.
 * Clari5FileWriter must be configured before getInstance is called. Clari5Reader must be
 * bootstrapped before get and ack, and shutdown comes last.
 */
import dalberio.platform.fileq.Ack;
import dalberio.platform.fileq.Clari5FileWriter;
import dalberio.platform.fileq.Clari5Payload;
import dalberio.platform.fileq.Clari5Reader;
import dalberio.platform.fileq.MQGetBulkResponse;
import dalberio.platform.logger.CXLog;
import dalberio.platform.util.Hocon;

import java.util.HashSet;
import java.util.Set;

/**
 * Writes a few events to a file queue under the folder given, reads them back as one caller,
 * acknowledges them and prints what came back.
 */
public class QueueExample {
    public static void main(String[] args) throws Exception {
        String folder = args[0];
        CXLog.init("example");

        Clari5FileWriter.configure(new Hocon("{ location : \"" + folder + "/data\", max_file_size : 1, write_retry_count : 3 }"));
        // The loop below alternates entity ids by i % 2, giving customer-1, customer-0,
        // customer-1, customer-0 for i = 1 to 4, with amounts 100 to 400.
        Clari5FileWriter writer = Clari5FileWriter.getInstance(folder + "/data");
        for (int i = 1; i <= 4; i++)
            writer.write("orders", "customer-" + (i % 2), "order-" + i, System.currentTimeMillis(), "{\"amount\":" + i * 100 + "}");

        Clari5Reader.bootstrap(new Hocon("reader { orders { type = file, url = \"" + folder + "/data/orders\", timeout = 1, maxReaders = 1 } }\n"
                + "errorReporter { url = \"" + folder + "/store\" }"));
        // Asks for up to 10 records as caller worker-1, so all four records written above fit in
        // one call.
        MQGetBulkResponse resp = Clari5Reader.get("orders", 10, "worker-1", 0);
        Set<Ack> acks = new HashSet<>();
        for (Clari5Payload cp : resp.payloads) {
            System.out.println(cp.entityid + " " + cp.eventId + " " + cp.message);
            // Each Ack names the same caller and marks its payload as processed (true) with no
            // error text; they are gathered into a set because ack takes a Set.
            acks.add(new Ack("worker-1", cp, true, null, false));
        }
        System.out.println("acked " + acks.size() + ": " + Clari5Reader.ack("orders", acks));

        Clari5Reader.shutdown();
        // System.exit ends the JVM even if threads started by the writer or reader are still
        // running.
        System.exit(0);
    }
}
