package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Local replacement for the 360 news list ("/news/list"): "count" articles of "category" from
 * "start" on (0 without one); next is the place after the last.
 */
final class QihooNewsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = LocalServer.params(ex);
        int start = FeedStore.parseInt(params.get("start"), 0);
        int count = FeedStore.parseInt(params.get("count"), 10);
        JsonArray data = new JsonArray();
        for (JsonObject a : FeedStore.page(FeedStore.articles("360", params.get("category")), start, count)) {
            JsonObject item = new JsonObject();
            item.addProperty("title", a.get("title").getAsString());
            item.addProperty("summary", a.get("summary").getAsString());
            item.addProperty("source", a.get("source").getAsString());
            item.addProperty("url", FeedStore.articleUrl(a));
            item.addProperty("tag", a.get("hot").getAsBoolean() ? "Hot" : "");
            item.addProperty("time", a.get("time").getAsLong());
            item.add("images", FeedStore.images(a, "url", "", false));
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.addProperty("next", String.valueOf(start + count));
        FeedStore.sendJson(ex, answer);
    }
}
