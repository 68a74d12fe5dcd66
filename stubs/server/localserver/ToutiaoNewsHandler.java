package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Local replacement for the toutiao news list ("/jsonnew/refresh", "/jsonnew/next"). refresh
 * answers the first 10 articles of the category "type"; next answers "num" articles after the
 * rowKey "startkey". An item's rowKey is its place in the category's list.
 */
final class ToutiaoNewsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = LocalServer.params(ex);
        List<JsonObject> list = FeedStore.articles("dftoutiao", params.get("type"));
        boolean next = ex.getRequestURI().getPath().endsWith("/next");
        int start = next ? FeedStore.parseInt(params.get("startkey"), -1) + 1 : 0;
        int count = next ? FeedStore.parseInt(params.get("num"), 10) : 10;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JsonArray items = new JsonArray();
        int row = start;
        for (JsonObject a : FeedStore.page(list, start, count)) {
            JsonObject item = new JsonObject();
            item.addProperty("topic", a.get("title").getAsString());
            item.addProperty("source", a.get("source").getAsString());
            item.addProperty("url", FeedStore.articleUrl(a));
            item.addProperty("date", format.format(new Date(a.get("time").getAsLong() * 1000L)));
            item.addProperty("rowKey", String.valueOf(row++));
            JsonArray imgs = FeedStore.images(a, "src", "", true);
            item.add(imgs.size() == 1 ? "bigImgs" : "miniImgs", imgs);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        FeedStore.sendJson(ex, answer);
    }
}
