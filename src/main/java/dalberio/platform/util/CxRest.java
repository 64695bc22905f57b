/*
 * Extends Unirest with calls that post an event to a queue endpoint and fetch a decision over
 * HTTP. Both authenticate with basic auth, taking user and password from the INSTANCEID and
 * APPSECRET environment variables. The static block installs a Gson-backed ObjectMapper once, when
 * the class loads, so Unirest's object mapping goes through Gson; a new Gson is built for each
 * call.
 */
package dalberio.platform.util;

import com.google.gson.Gson;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.ObjectMapper;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

public class CxRest extends Unirest {
    static {
        setObjectMapper(new ObjectMapper() {
            public <T> T readValue(String s, Class<T> type ) {
                return new Gson().fromJson(s, type);
            }
            public String writeValue(Object o) {
                return new Gson().toJson(o);
            }
        });
    }


    public static void main(String[] args) throws UnirestException {

    }

    /**
     * Queue name, event id, entity id and timestamp travel as query parameters, and msg goes as
     * the body. Returns true only when the response body is exactly "true"; a transport failure
     * prints the stack trace and returns false.
     */
    public static boolean equeue(String targetUrl, String qName, String eventId, String entityId, long ts, String msg){
        String instanceId = System.getenv("INSTANCEID");
        String appSecret = System.getenv("APPSECRET");
        HttpResponse<String> response = null;
        try {
            response = post(targetUrl)
                    .header("accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("mode", "PROG")
                    .queryString("q", qName)
                    .queryString("event_id", eventId)
                    .queryString("entity_id", entityId)
                    .queryString("event_ts", ts)
                    .basicAuth(instanceId, appSecret)
                    .body(msg)
                    .asString();
        } catch (UnirestException e) {
            e.printStackTrace();
            return false;
        }
        return "true".equals(response.getBody());
    }

    /**
     * A transport failure returns "Block"; otherwise the raw body is returned, whatever the HTTP
     * status.
     */
    public static String decide(String targetUrl, String msg){
        String instanceId = System.getenv("INSTANCEID");
        String appSecret = System.getenv("APPSECRET");
        HttpResponse<String> response = null;
        try {
            response = get(targetUrl)
                    .header("accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("mode", "PROG")
                    .queryString("msg", msg)
                    .basicAuth(instanceId, appSecret)
                    .asString();
        } catch (UnirestException e) {
            e.printStackTrace();
            return "Block";
        }
        return response.getBody();
    }

}
