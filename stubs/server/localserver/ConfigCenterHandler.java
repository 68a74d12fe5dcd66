package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Local replacement for the news SDK's config centre ("api/list/"). The request names its app and
 * api (getNewsConfig, getNewsTabConfig); the rows come from stubs/data/config.json, keyed by app
 * then api, each with its attribute names and rows of typed values. The list's time is the data
 * file's modification time: a request whose "time" is at or after it gets no rows (nothing
 * changed). An app or api the file does not hold gets result false with error 1004.
 */
final class ConfigCenterHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = LocalServer.params(ex);
        JsonObject answer = new JsonObject();
        String app = params.get("app");
        String api = params.get("api");
        if (app == null || api == null) {
            answer.addProperty("result", false);
            answer.addProperty("error", 1001);
            LocalServer.send(ex, 200, "application/json", answer.toString());
            return;
        }
        JsonObject data = new JsonParser().parse(LocalServer.readData("config.json")).getAsJsonObject();
        JsonElement apps = data.get(app);
        JsonElement entry = apps != null && apps.isJsonObject() ? apps.getAsJsonObject().get(api) : null;
        if (entry == null || !entry.isJsonObject()) {
            answer.addProperty("result", false);
            answer.addProperty("error", 1004);
        } else {
            long time = Files.getLastModifiedTime(Paths.get(System.getProperty("localserver.data", "stubs/data"),
                    "config.json")).toMillis();
            long since = parseLong(params.get("time"));
            JsonObject list = new JsonObject();
            list.add("attribute", entry.getAsJsonObject().get("attribute"));
            list.add("data", since >= time ? new JsonArray() : entry.getAsJsonObject().get("data"));
            list.addProperty("time", time);
            answer.addProperty("result", true);
            answer.addProperty("error", 0);
            answer.add("list", list);
        }
        LocalServer.send(ex, 200, "application/json", answer.toString());
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
