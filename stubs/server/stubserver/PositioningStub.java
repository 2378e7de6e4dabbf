/*
 * Stand-in: the positioning server at Bluepin's domain. GET /projectb/profile?key=K answers the
 * profile stored for K in stubs/data/positioning/profiles.json; an unknown key gets 404.
 * Profiles put by tests are kept beside the stored ones; every request's key is recorded.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PositioningStub {
    public static final String HOST = "www3.positioning-service.example";
    public static final List<String> requestedKeys = new CopyOnWriteArrayList<>();
    private static final Map<String, String> profiles = new ConcurrentHashMap<>();

    public static void install() throws Exception {
        JsonObject stored = JsonParser.parseString(StubServer.read(StubServer.DATA.resolve("positioning/profiles.json"))).getAsJsonObject();
        for (String key : stored.keySet()) profiles.put(key, stored.get(key).toString());
        StubServer.register(HOST, exchange -> {
            String key = StubServer.params(exchange).get("key");
            requestedKeys.add(String.valueOf(key));
            String profile = key == null ? null : profiles.get(key);
            if (!exchange.getRequestURI().getPath().equals("/projectb/profile")) StubServer.reply(exchange, 404, "{\"error\":\"no such path\"}");
            else if (profile == null) StubServer.reply(exchange, 404, "{\"error\":\"unknown key\"}");
            else StubServer.reply(exchange, 200, profile);
        });
        StubServer.start();
    }

    public static void put(String key, String profile) {
        profiles.put(key, profile);
    }

    public static void remove(String key) {
        profiles.remove(key);
    }
}
