package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Local replacement for the zhizi gate ("/gate/"). "getuid" answers a uid made from the device
 * fields; "info/list" needs a uid (else code 401) and answers "count" articles of the category
 * "scenario", going on from where that uid's last page of the scenario ended; operation 1 (the
 * app's session expired) also sends reset "1" with a new expire. "action" takes the event
 * reports ("data", a JSON array) and records them.
 */
final class ZhiziNewsHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = LocalServer.params(ex);
        JsonObject answer = new JsonObject();
        String uid = params.get("uid");
        if (path.endsWith("/getuid")) {
            answer.addProperty("code", 200);
            answer.addProperty("uid", "zz" + Integer.toHexString((params.get("aid") + params.get("imei")
                    + params.get("fuid")).hashCode()));
        } else if (path.endsWith("/action")) {
            FeedStore.record(ex, params);
            answer.addProperty("code", 200);
        } else if (uid == null || uid.isEmpty()) {
            answer.addProperty("code", 401);
        } else {
            String scenario = params.get("scenario");
            int count = FeedStore.parseInt(params.get("count"), 10);
            int start = FeedStore.nextStart("zhizi|" + uid + "|" + scenario, count);
            long now = System.currentTimeMillis() / 1000L;
            JsonArray data = new JsonArray();
            for (JsonObject a : FeedStore.page(FeedStore.articles("zhizi", scenario), start, count)) {
                data.add(item(a));
            }
            answer.addProperty("code", 200);
            answer.add("data", data);
            answer.addProperty("upack", "up" + (start + count));
            boolean reset = "1".equals(params.get("operation"));
            answer.addProperty("reset", reset ? "1" : "0");
            answer.addProperty("expire", reset ? 1800 : 0);
            answer.addProperty("serverTime", now);
        }
        FeedStore.sendJson(ex, answer);
    }

    private static JsonObject item(JsonObject a) {
        JsonObject item = new JsonObject();
        String id = a.get("id").getAsString();
        item.addProperty("contentId", id);
        item.addProperty("title", a.get("title").getAsString());
        item.addProperty("summary", a.get("summary").getAsString());
        item.addProperty("source", a.get("source").getAsString());
        item.addProperty("url", FeedStore.articleUrl(a));
        JsonArray images = FeedStore.images(a, "url", "", true);
        if (images.size() == 1) {
            item.add("headImage", images.get(0));
        }
        if (images.size() > 1) {
            item.add("listImages", images);
        }
        // display, in hex: 8 one big head image, 4 a set of small list images, 1 text only
        item.addProperty("display", images.size() == 1 ? "0x8" : images.size() == 0 ? "0x1" : "0x4");
        item.addProperty("flag", a.get("hot").getAsBoolean() ? "2" : a.get("video").getAsBoolean() ? "4" : "");
        item.addProperty("publishTime", String.valueOf(a.get("time").getAsLong()));
        item.addProperty("cpack", "cp-" + id);
        return item;
    }
}
