/*
 * Is parsed from the gate's JSON by Gson into plain read-only fields, apart from the transient
 * scenario and cat and the two chained setters on News. Each News holds its text, links and
 * images, and Image keeps its sizes as text.
 */
package com.dalrira.news.feed.zhizi;

import java.util.List;

/**
 * The answer of the zhizi gate: the uid call fills code and uid, the list call code, data and the
 * session fields. scenario and cat are not sent by the server; the factory sets them.
 */
public class ZhiziNews {
    /**
     * Read through code() rather than a get-style getter. An absent key leaves 0, since an int
     * cannot be null.
     */
    private int code;
    private String uid;
    private String upack;
    private String reset;
    private long expire;
    private long serverTime;
    /**
     * Stays null when the answer has no data key, as in the uid answer, so callers must check
     * before iterating.
     */
    private List<News> data;
    /**
     * Gson neither reads nor writes these, so after parsing they are null until set.
     */
    private transient String scenario;
    private transient String cat;

    public int code() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getUpack() {
        return upack;
    }

    public String getReset() {
        return reset;
    }

    public long getExpire() {
        return expire;
    }

    public long getServerTime() {
        return serverTime;
    }

    public List<News> getData() {
        return data;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public static class News {
        private String contentId;
        private String title;
        private String summary;
        private String source;
        private String url;
        private String display;
        private String flag;
        private String publishTime;
        private String cpack;
        private Image headImage;
        private List<Image> listImages;
        /**
         * Not transient: Gson fills these from the item's own keys when present and writes them
         * back out. Their chained setters let a caller overwrite them after parsing.
         */
        private String scenario;
        private long serverTime;

        public String getContentId() {
            return contentId;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        public String getDisplay() {
            return display;
        }

        public String getFlag() {
            return flag;
        }

        public String getPublishTime() {
            return publishTime;
        }

        public String getCpack() {
            return cpack;
        }

        public Image getHeadImage() {
            return headImage;
        }

        public List<Image> getListImages() {
            return listImages;
        }

        public String getScenario() {
            return scenario;
        }

        public News setScenario(String scenario) {
            this.scenario = scenario;
            return this;
        }

        public long getServerTime() {
            return serverTime;
        }

        public News setServerTime(long serverTime) {
            this.serverTime = serverTime;
            return this;
        }

        public static class Image {
            private String url;
            /**
             * Kept as Strings, so pixel sizes need parsing and may be null or non-numeric.
             */
            private String width;
            private String height;

            public String getUrl() {
                return url;
            }

            public String getWidth() {
                return width;
            }

            public String getHeight() {
                return height;
            }
        }
    }
}
