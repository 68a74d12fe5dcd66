package localserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.Map;

/**
 * The news and ad feed replacements, by the path prefixes they serve.
 */
final class FeedHandlers {
    private FeedHandlers() {
    }

    static void register(Map<String, HttpHandler> handlers) {
        handlers.put("/jsonnew/", new ToutiaoNewsHandler());
        Toutiao2NewsHandler toutiao2 = new Toutiao2NewsHandler();
        handlers.put("/newskey/", toutiao2);
        handlers.put("/newsapi/", toutiao2);
        handlers.put("/gate/", new ZhiziNewsHandler());
        handlers.put("/v1.1/", new MobitechNewsHandler());
        handlers.put("/news/list", new QihooNewsHandler());
        ToutiaoAdHandler toutiaoAd = new ToutiaoAdHandler();
        handlers.put("/admethod/", toutiaoAd);
        handlers.put("/union/", toutiaoAd);
        FeedAssetHandler assets = new FeedAssetHandler();
        handlers.put("/image/", assets);
        handlers.put("/article/", assets);
    }
}
