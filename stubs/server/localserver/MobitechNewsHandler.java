package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Local replacement for the mobitech content API ("/v1.1/"). "{key}/document/get" answers
 * "limit" documents, going on from where the "user_id"'s last page ended (the API has no
 * categories); each names a visibility URL, "/v1.1/visible/<id>", which records the ping and
 * answers 204.
 */
final class MobitechNewsHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = LocalServer.params(ex);
        if (ex.getRequestURI().getPath().startsWith("/v1.1/visible/")) {
            FeedStore.record(ex, params);
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        int limit = FeedStore.parseInt(params.get("limit"), 10);
        int start = FeedStore.nextStart("mobitech|" + params.get("user_id"), limit);
        JsonArray documents = new JsonArray();
        for (JsonObject a : FeedStore.page(FeedStore.articles("mobitech", null), start, limit)) {
            JsonObject doc = new JsonObject();
            doc.addProperty("title", a.get("title").getAsString());
            doc.addProperty("description", a.get("summary").getAsString());
            doc.addProperty("clickUrl", FeedStore.articleUrl(a));
            doc.addProperty("originalUrl", FeedStore.articleUrl(a));
            doc.addProperty("visibleUrl", "https://api.mobitech-content.xyz/v1.1/visible/" + a.get("id").getAsString());
            doc.addProperty("author", a.get("source").getAsString());
            doc.addProperty("promotedText", "");
            doc.addProperty("promoted", false);
            doc.add("thumbnails", FeedStore.images(a, "url", "", true));
            documents.add(doc);
        }
        JsonObject answer = new JsonObject();
        answer.add("documents", documents);
        FeedStore.sendJson(ex, answer);
    }
}
