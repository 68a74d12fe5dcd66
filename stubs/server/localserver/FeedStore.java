package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the news and ad replacements share: the articles of stubs/data/news.json chosen by a
 * source's category and paged round the list, the URLs of their pages and images on this server,
 * and the record of the reports the apps send (target/localserver/feed-reports.jsonl, or under
 * -Dlocalserver.out), one JSON line each: {"path", "params"}.
 */
final class FeedStore {
    private static final String ARTICLE_HOST = "http://feed.news.example";
    private static final String IMAGE_HOST = "http://img.news.example";
    private static final Map<String, Integer> OFFSETS = new HashMap<>();

    private FeedStore() {
    }

    static JsonObject data(String name) throws IOException {
        return new JsonParser().parse(LocalServer.readData(name)).getAsJsonObject();
    }

    /** The articles of a source's category, or all of them when the category is not mapped. */
    static List<JsonObject> articles(String source, String category) throws IOException {
        JsonObject news = data("news.json");
        JsonObject cats = news.getAsJsonObject("categories").getAsJsonObject(source);
        JsonElement topic = cats == null || category == null ? null : cats.get(category);
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement e : news.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            all.add(a);
            if (topic != null && topic.getAsString().equals(a.get("topic").getAsString())) {
                chosen.add(a);
            }
        }
        return chosen.isEmpty() ? all : chosen;
    }

    /** count items from start on, going round the list; start may be any number. */
    static <T> List<T> page(List<T> list, int start, int count) {
        List<T> page = new ArrayList<>();
        for (int i = 0; i < count && !list.isEmpty(); i++) {
            page.add(list.get(Math.floorMod(start + i, list.size())));
        }
        return page;
    }

    static String articleUrl(JsonObject a) {
        return ARTICLE_HOST + "/article/" + a.get("id").getAsString() + ".html";
    }

    /**
     * The images of an article or ad ("images" is their count), each served by FeedAssetHandler:
     * one is big (640x360), more are small (220x150). urlKey names the URL field, sizePrefix goes
     * before "width" and "height", and asText sends the sizes as strings.
     */
    static JsonArray images(JsonObject item, String urlKey, String sizePrefix, boolean asText) {
        int n = item.get("images").getAsInt();
        JsonArray images = new JsonArray();
        for (int i = 1; i <= n; i++) {
            JsonObject img = new JsonObject();
            img.addProperty(urlKey, IMAGE_HOST + "/image/" + item.get("id").getAsString() + "_" + i + ".png");
            int width = n == 1 ? 640 : 220;
            int height = n == 1 ? 360 : 150;
            if (asText) {
                img.addProperty(sizePrefix + "width", String.valueOf(width));
                img.addProperty(sizePrefix + "height", String.valueOf(height));
            } else {
                img.addProperty(sizePrefix + "width", width);
                img.addProperty(sizePrefix + "height", height);
            }
            images.add(img);
        }
        return images;
    }

    /** Where a reader's next page starts: where its last one ended (0 at first). */
    static synchronized int nextStart(String reader, int count) {
        Integer last = OFFSETS.get(reader);
        int start = last == null ? 0 : last;
        OFFSETS.put(reader, start + count);
        return start;
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        LocalServer.send(ex, 200, "application/json; charset=utf-8", json.toString());
    }

    static void record(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonObject line = new JsonObject();
        line.addProperty("path", ex.getRequestURI().getPath());
        JsonObject p = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            p.addProperty(e.getKey(), e.getValue());
        }
        line.add("params", p);
        File dir = new File(System.getProperty("localserver.out", "target/localserver"));
        dir.mkdirs();
        synchronized (FeedStore.class) {
            try (Writer w = new FileWriter(new File(dir, "feed-reports.jsonl"), true)) {
                w.write(line + "\n");
            }
        }
    }
}
