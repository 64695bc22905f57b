/*
 * Covers the event client in its file and HTTP forms, and the decision call. With a file type,
 * enqueue writes straight into a queue folder; with http it posts to a local queue service from
 * MqRestStub, started on a free port, which writes into the same kind of folder, so both forms are
 * checked by reading the files. Tester writes a given number of prepared events of a named kind.
 */
package dalberio.platform.util;

import com.sun.net.httpserver.HttpServer;
import dalberio.stubs.MqRestStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class EventClientTest {
    @TempDir
    Path tmp;

    /**
     * Reads only the per-host folder of one queue, without descending further, and returns its
     * lines in listing order.
     */
    static List<String> records(Path queue) throws Exception {
        try (Stream<Path> files = Files.list(queue.resolve(InetAddress.getLocalHost().getHostName()))) {
            return files.filter(p -> p.toString().endsWith(".cxmsg")).flatMap(p -> {
                try {
                    return Files.readAllLines(p).stream();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    @Test
    void sanClientWritesToTheFileQueue() throws Exception {
        ECClient.configure(new Hocon("{type = SAN, location = \"" + tmp + "\"}"));
        // Each record holds id, entity, event id, timestamp and body, and the id is digits, a dash
        // and the event id.
        assertTrue(ECClient.enqueue("sanq", "ent1", "ev1", "body"));
        // The three-argument form leaves the entity field empty.
        assertTrue(ECClient.enqueue("sanq", "ev2", "body2"));
        List<String> recs = records(tmp.resolve("sanq"));
        assertTrue(recs.get(0).matches("\\d+-ev1\\|ent1\\|ev1\\|\\d+\\|body"), recs.get(0));
        assertTrue(recs.get(1).matches("\\d+-ev2\\|\\|ev2\\|\\d+\\|body2"), recs.get(1));
    }

    @Test
    void httpClientPostsToTheQueueService() throws Exception {
        // Port 0 lets the system pick a free port; the service writes queued bodies under tmp and
        // answers Allow on other paths.
        HttpServer server = MqRestStub.start(0, tmp.toString(), "Allow");
        try {
            String dn = "http://127.0.0.1:" + server.getAddress().getPort();
            ECClient.configure(new Hocon("{type = http, DN = \"" + dn + "\", APPID = app, APPSECRET = secret}"));
            assertTrue(ECClient.enqueue("httpq", "ent1", "ev1", "{\"a\":1}"));
            assertTrue(ECClient.enqueue("httpq", "ent2", "ev2", "b|c"));
            List<String> recs = records(tmp.resolve("httpq"));
            assertEquals(2, recs.size());
            assertTrue(recs.get(0).matches("\\d+-ev1\\|ent1\\|ev1\\|\\d+\\|\\{\"a\":1}"), recs.get(0));
            // The expected timestamp is taken from the record itself, and the pipe in the body is
            // kept.
            assertTrue(recs.get(1).endsWith("|ent2|ev2|" + recs.get(1).split("[|]")[3] + "|b|c"), recs.get(1));
            // decide returns the word the service answered.
            assertEquals("Allow", CxRest.decide(dn + "/decide", "m"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void decideBlocksWhenTheServiceIsUnreachable() throws Exception {
        int port;
        // The socket is closed before use, so nothing listens on the port and the request fails to
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A failed call yields Block.
        assertEquals("Block", CxRest.decide("http://127.0.0.1:" + port + "/decide", "m"));
    }

    @Test
    void testerWritesCannedEventsAndRefusesUnknownTypes() throws Exception {
        ECClient.configure(new Hocon("{type = nas, location = \"" + tmp.resolve("gen") + "\"}"));
        Tester.tester("nftactinq", 3);
        Tester.tester("FT", 2);
        Tester.tester("remittance", 1);
        // Tester's events go to the queue folder HOST.
        List<String> recs = records(tmp.resolve("gen/HOST"));
        // The 3 + 2 + 1 calls give six records, which are counted by subtype.
        assertEquals(6, recs.size());
        assertEquals(3, recs.stream().filter(r -> r.contains("\"EventSubType\":\"AcctInquiry\"")).count());
        assertEquals(2, recs.stream().filter(r -> r.contains("\"EventSubType\":\"AccountTxn\"")).count());
        assertEquals(1, recs.stream().filter(r -> r.contains("\"EventSubType\":\"Remittance\"")).count());
        assertThrows(RuntimeException.class, () -> Tester.tester("other", 1));
    }
}
