package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Local replacement for the toutiao2 key server ("/newskey/code") and news pool
 * ("/newsapi/newspool").
 *
 * The key server answers {"code"}: one char, 8 chars of key material (the time in hex), one char,
 * then three digits that name the prefix and suffix lengths (3 to 7) and the operation (0 to 3)
 * the app applies to the material. The code is built in the protocol's encoding direction; the
 * server does not work out the key the app makes from it, so the pool accepts any non-empty key
 * and answers stat 0 with no data to a missing one (the app then fetches a new key).
 *
 * The pool answers 10 articles of the category "type" from "startkey" on (0 without one); endkey
 * is the place after the last, newkey the id of the first.
 */
final class Toutiao2NewsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        if (ex.getRequestURI().getPath().startsWith("/newskey/")) {
            long t = System.currentTimeMillis() / 1000L;
            String material = String.format("%08x", t & 0xffffffffL);
            answer.addProperty("code", "k" + material + "." + (3 + t % 5) + (3 + t / 5 % 5) + (t % 4));
            FeedStore.sendJson(ex, answer);
            return;
        }
        Map<String, String> params = LocalServer.params(ex);
        JsonArray data = new JsonArray();
        String key = params.get("key");
        if (key == null || key.isEmpty()) {
            answer.addProperty("stat", 0);
            answer.add("data", data);
            FeedStore.sendJson(ex, answer);
            return;
        }
        List<JsonObject> list = FeedStore.articles("dftoutiao2", params.get("type"));
        int start = FeedStore.parseInt(params.get("startkey"), 0);
        List<JsonObject> page = FeedStore.page(list, start, 10);
        for (JsonObject a : page) {
            JsonObject item = new JsonObject();
            item.addProperty("topic", a.get("title").getAsString());
            item.addProperty("source", a.get("source").getAsString());
            item.addProperty("url", FeedStore.articleUrl(a));
            JsonArray imgs = FeedStore.images(a, "src", "", false);
            item.addProperty("bigpic", imgs.size() == 1 ? 1 : 0);
            item.add(imgs.size() == 1 ? "lbimg" : "miniimg", imgs);
            item.addProperty("hotnews", a.get("hot").getAsBoolean() ? 1 : 0);
            item.addProperty("isrecom", 0);
            item.addProperty("isvideo", a.get("video").getAsBoolean() ? 1 : 0);
            item.addProperty("date", a.get("time").getAsLong());
            data.add(item);
        }
        answer.addProperty("stat", 1);
        answer.add("data", data);
        answer.addProperty("endkey", String.valueOf(start + page.size()));
        answer.addProperty("newkey", page.isEmpty() ? "" : page.get(0).get("id").getAsString());
        FeedStore.sendJson(ex, answer);
    }
}
