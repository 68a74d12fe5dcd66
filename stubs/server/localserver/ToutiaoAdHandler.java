package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local replacement for the toutiao ad server ("/admethod/", "/union/"), from stubs/data/ads.json.
 * "admethod/appad" answers the dsp ads, turned round by "pgnum", with a fillidx slot for each and
 * one "union" slot; "union/api" answers as many union ads as the "currentcache" of the request
 * (paramjson), with the file's cachetime and cachesize. Every ad's show and click URLs, report
 * URL and landing page point back at this host; reports ("admethod/report/", "union/report",
 * "union/ping/", "union/overtime") are recorded and answer status 1.
 */
final class ToutiaoAdHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = LocalServer.params(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        JsonObject ads = FeedStore.data("ads.json");
        JsonObject answer = new JsonObject();
        if (path.equals("/admethod/appad")) {
            List<JsonElement> dsp = new ArrayList<>();
            ads.getAsJsonArray("dsp").forEach(dsp::add);
            int pgnum = FeedStore.parseInt(params.get("pgnum"), 0);
            JsonArray data = new JsonArray();
            JsonArray fillidx = new JsonArray();
            int i = 0;
            for (JsonElement e : FeedStore.page(dsp, pgnum, dsp.size())) {
                JsonObject ad = ad(e.getAsJsonObject(), base, e.getAsJsonObject().get("id").getAsString());
                ad.addProperty("isdsp", 1);
                ad.addProperty("adidx", pgnum + "-" + i++);
                ad.add("showrep", urls(base + "/admethod/report/show/" + ad.get("adv_id").getAsString()));
                ad.add("clickrep", urls(base + "/admethod/report/click/" + ad.get("adv_id").getAsString()));
                data.add(ad);
                fillidx.add(slot("dsp"));
            }
            fillidx.add(slot("union"));
            answer.add("data", data);
            answer.add("fillidx", fillidx);
        } else if (path.equals("/union/api")) {
            JsonObject req = new JsonParser().parse(params.get("paramjson")).getAsJsonObject();
            List<JsonElement> union = new ArrayList<>();
            ads.getAsJsonArray("union").forEach(union::add);
            int count = req.has("currentcache") ? req.get("currentcache").getAsInt() : union.size();
            JsonArray data = new JsonArray();
            int i = 0;
            for (JsonElement e : FeedStore.page(union, 0, count)) {
                String id = e.getAsJsonObject().get("id").getAsString();
                JsonObject ad = ad(e.getAsJsonObject(), base, id + "-" + i);
                ad.addProperty("isdsp", 0);
                ad.addProperty("adidx", String.valueOf(i++));
                ad.add("showrep", urls(base + "/union/ping/show/" + id));
                ad.add("clickrep", urls(base + "/union/ping/click/" + id));
                ad.addProperty("cachetime", ads.get("cachetime").getAsDouble());
                ad.addProperty("reporturl", base + "/union/report");
                ad.addProperty("isclientreport", 1);
                ad.addProperty("source", "union");
                data.add(ad);
            }
            answer.addProperty("status", "1");
            answer.addProperty("cachesize", ads.get("cachesize").getAsString());
            answer.add("data", data);
        } else if (path.startsWith("/admethod/landing/")) {
            LocalServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Ad "
                    + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>");
            return;
        } else {
            FeedStore.record(ex, params);
            answer.addProperty("status", 1);
        }
        FeedStore.sendJson(ex, answer);
    }

    private static JsonObject ad(JsonObject src, String base, String advId) {
        JsonObject ad = new JsonObject();
        ad.addProperty("topic", src.get("title").getAsString());
        ad.addProperty("url", base + "/admethod/landing/" + advId);
        JsonArray imgs = FeedStore.images(src, "src", "img", false);
        ad.addProperty("bigpic", imgs.size() == 1 ? "1" : "0");
        ad.add(imgs.size() == 1 ? "lbimg" : "miniimg", imgs);
        ad.addProperty("isdownload", src.get("isdownload").getAsInt());
        ad.addProperty("adv_id", advId);
        return ad;
    }

    private static JsonArray urls(String url) {
        JsonArray array = new JsonArray();
        array.add(url);
        return array;
    }

    private static JsonObject slot(String type) {
        JsonObject slot = new JsonObject();
        slot.addProperty("adtype", type);
        return slot;
    }
}
