/*
 * Keeps one static EventWriter picked by configure and passes each enqueue call to it, stamped
 * with the current time in milliseconds. configure must run before enqueue, which otherwise calls
 * write on a null writer.
 */
package dalberio.platform.util;

public class ECClient {
    private static String type = null;
    private static String url = null;
    private static EventWriter writer;

    public static void configure(Hocon config) {
        if (config == null) {
            // With no config, the HTTP writer takes host, user and secret from the DN, APPID and
            // APPSECRET environment variables and posts to DN plus the fixed put path.
            String url = System.getenv("DN");
            String usr = System.getenv("APPID");
            String pass = System.getenv("APPSECRET");
            writer = new HttpWriter(url + "/mq/rest/cxq/load/put", usr, pass);
        } else {
            type = config.getString("type");
            // "san" and "nas" match ignoring case, but "http" must match exactly; any other type
            // leaves the earlier writer, if any, in place.
            if (type.equalsIgnoreCase("san") || type.equalsIgnoreCase("nas")) {
                writer = new FileWriter(config);
            }
            if (type.equals("http")) {
                // Each config key wins over its environment variable.
                String url = config.getString("DN") != null? config.getString("DN") : System.getenv("DN");
                String usr = config.getString("APPID") != null? config.getString("APPID") : System.getenv("APPID");
                String pass = config.getString("APPSECRET") != null? config.getString("APPSECRET") : System.getenv("APPSECRET");
                writer = new HttpWriter(url + "/mq/rest/cxq/load/put", usr, pass);
            }
        }
    }

    public static boolean enqueue(String qName, String eventId, String message){
        // This form sends an empty entity id.
        return writer.write(qName,"",eventId,System.currentTimeMillis(),message);
    }

    public static boolean enqueue(String qName, String entityId, String eventId, String message){
        return writer.write(qName,entityId,eventId,System.currentTimeMillis(),message);
    }
}
