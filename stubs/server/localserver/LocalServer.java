package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local replacement for the servers that can't be had on this machine: the news SDK's config
 * centre, its stats upload, the SNTP time servers, the news and ad feeds and the app's upgrade.
 * It is plain JDK code, not the real services: each answer is computed from the request and the
 * small JSON files in stubs/data.
 *
 * stubs/hosts maps every host name the code uses to 127.0.0.1 (the JVM gets it through
 * -Djdk.net.hosts.file); this server answers them all on 127.0.0.1:80 (http), 127.0.0.1:443
 * (https, key pair made at build time by keytool into target/, see pom.xml) and UDP 123 (SNTP).
 *
 * Tests and the start call {@link #start()}; it starts once per JVM, and when the ports are already
 * held (another JVM on this machine runs the server) it takes the server as running.
 *
 * HANDLERS maps each path prefix to its handler; every handler answers on both http and https and
 * uses {@link #params}, {@link #readData} and {@link #send}.
 */
public final class LocalServer {

    /** Path prefix -> handler, for http and https alike. */
    private static final Map<String, HttpHandler> HANDLERS = new LinkedHashMap<>();

    static {
        HANDLERS.put("/api/list/", new ConfigCenterHandler());
        HANDLERS.put("/pstat/plog.php", new StatsUploadHandler());
        HANDLERS.put("/jsonnew/", new ToutiaoNewsHandler());
        Toutiao2NewsHandler toutiao2 = new Toutiao2NewsHandler();
        HANDLERS.put("/newskey/", toutiao2);
        HANDLERS.put("/newsapi/", toutiao2);
        HANDLERS.put("/gate/", new ZhiziNewsHandler());
        HANDLERS.put("/v1.1/", new MobitechNewsHandler());
        HANDLERS.put("/news/list", new QihooNewsHandler());
        ToutiaoAdHandler toutiaoAd = new ToutiaoAdHandler();
        HANDLERS.put("/admethod/", toutiaoAd);
        HANDLERS.put("/union/", toutiaoAd);
        FeedAssetHandler assets = new FeedAssetHandler();
        HANDLERS.put("/image/", assets);
        HANDLERS.put("/article/", assets);
        HANDLERS.put("/powermaster/", new UpgradeApkHandler());
    }

    private static final String HOST = "127.0.0.1";
    private static HttpServer http;
    private static HttpServer https;
    private static boolean sntp;

    private LocalServer() {
    }

    /**
     * Starts the listeners that this JVM does not run yet. A port already in use counts as the
     * server running in another JVM; the next call tries that port again, in case it has ended.
     */
    public static synchronized void start() {
        try {
            if (http == null) {
                http = bind(HttpServer.create(), 80);
            }
            if (https == null) {
                HttpsServer server = HttpsServer.create();
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https = bind(server, 443);
            }
            if (!sntp) {
                sntp = SntpResponder.start(HOST, 123);
            }
        } catch (Exception e) {
            throw new IllegalStateException("localserver failed to start", e);
        }
    }

    private static HttpServer bind(HttpServer server, int port) throws IOException {
        try {
            server.bind(new InetSocketAddress(HOST, port), 50);
        } catch (BindException e) {
            System.err.println("localserver: port " + port + " in use, taking it as already running");
            return null;
        }
        for (Map.Entry<String, HttpHandler> e : HANDLERS.entrySet()) {
            server.createContext(e.getKey(), e.getValue());
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("localserver.keystore", "target/localserver.p12");
        char[] password = System.getProperty("localserver.keystorePassword", "localserver").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The request body as text (UTF-8). */
    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Query parameters, plus the form parameters of a urlencoded body. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new TreeMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body(ex), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** A file of stubs/data (or of -Dlocalserver.data) as text. */
    public static String readData(String name) throws IOException {
        String dir = System.getProperty("localserver.data", "stubs/data");
        try (InputStream in = new FileInputStream(dir + "/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
