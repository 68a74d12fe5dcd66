package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Local replacement for the app's upgrade download (the apk_url that the config centre's
 * getUpgradeInfo gives, stubs/data/config.json): it serves the app's own package as this build
 * makes it (aapt's target/resources.ap_, unsigned), so UpgradeService's check refuses it as it
 * refuses any copy that is not signed like the running app.
 */
final class UpgradeApkHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        File out = new File(System.getProperty("localserver.out", "target/localserver"));
        File apk = new File(out.getAbsoluteFile().getParentFile(), "resources.ap_");
        if (!apk.isFile()) {
            LocalServer.send(ex, 404, "text/plain", "no package built");
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(bytes);
        }
    }
}
