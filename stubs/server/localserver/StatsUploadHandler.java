package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Local replacement for the stats upload server ("/pstat/plog.php"). The body is the form
 * "p=sdk&content=<urlencoded JSON>"; a package whose content is a JSON object with a header that
 * holds the app key "k" is stored, one line each, in target/localserver/stats-upload.jsonl (or
 * under -Dlocalserver.out) and answered 200; anything else gets 400.
 */
final class StatsUploadHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = LocalServer.params(ex);
        String content = form.get("content");
        boolean valid;
        try {
            JsonObject json = new JsonParser().parse(content).getAsJsonObject();
            valid = "sdk".equals(form.get("p")) && json.getAsJsonObject("header").has("k");
            content = json.toString();
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            LocalServer.send(ex, 400, "text/plain", "bad package");
            return;
        }
        File dir = new File(System.getProperty("localserver.out", "target/localserver"));
        dir.mkdirs();
        synchronized (StatsUploadHandler.class) {
            try (Writer w = new FileWriter(new File(dir, "stats-upload.jsonl"), true)) {
                w.write(content + "\n");
            }
        }
        LocalServer.send(ex, 200, "text/plain", "ok");
    }
}
