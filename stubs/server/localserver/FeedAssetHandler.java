package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Local replacement for the feeds' pages and images: "/image/..." answers every name with one
 * small plain grey PNG, "/article/<id>.html" a plain page with the article's title and summary
 * from stubs/data/news.json (404 for an id it does not hold).
 */
final class FeedAssetHandler implements HttpHandler {
    private static final byte[] PNG = png(64, 48, 0xB0, 0xBE, 0xC5);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/image/")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(PNG);
            }
            return;
        }
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
        for (JsonElement e : FeedStore.data("news.json").getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsString().equals(id)) {
                LocalServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>"
                        + a.get("title").getAsString() + "</h1><p>" + a.get("summary").getAsString()
                        + "</p></body></html>");
                return;
            }
        }
        LocalServer.send(ex, 404, "text/plain", "no such article");
    }

    /** A PNG of one colour. */
    private static byte[] png(int w, int h, int r, int g, int b) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
