/*
 * STAND-IN, not part of the library: a small local replacement for the queue's HTTP service that
 * ECClient (type = http) and CxRest talk to. It listens on 127.0.0.1 only.
 *   POST /mq/rest/cxq/load/put?q=&event_id=&entity_id=&event_ts=  writes the body into the file
 *        queue under <folder> with the project's own Clari5FileWriter; answers true or false.
 *   any other path  answers the decision word it was started with (a plain stand-in for a
 *        decision service, for CxRest.decide).
 * Run: java -cp "target/classes:target/lib/*" stubs/dalberio/stubs/MqRestStub.java <port> <folder> [decision]
 */
package dalberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dalberio.platform.fileq.Clari5FileWriter;
import dalberio.platform.util.Hocon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MqRestStub {

    public static HttpServer start(int port, String folder, String decision) throws IOException {
        Hocon cfg = new Hocon("{}");
        cfg.set("location", folder);
        Clari5FileWriter.configure(cfg);
        Clari5FileWriter writer = Clari5FileWriter.getInstance(folder);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mq/rest/cxq/load/put", ex -> {
            Map<String, String> p = query(ex);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok;
            try {
                ok = writer.write(p.get("q"), p.getOrDefault("entity_id", ""), p.get("event_id"),
                        Long.parseLong(p.get("event_ts")), body);
            } catch (RuntimeException e) {
                ok = false;
            }
            answer(ex, String.valueOf(ok));
        });
        server.createContext("/", ex -> answer(ex, decision));
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: MqRestStub <port> <folder> [decision]");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "Allow");
        System.out.println("MqRestStub listening on 127.0.0.1:" + args[0] + ", queue folder " + args[1]);
    }
}
