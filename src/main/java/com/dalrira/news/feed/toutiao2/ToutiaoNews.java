/*
 * Holds one page of the toutiao2 news pool: a status, two page keys, the list of items and a
 * category that the factory fills in after parsing. Each item has integer flag fields, a numeric
 * date and two image lists.
 */
package com.dalrira.news.feed.toutiao2;

import java.util.List;

/**
 * A page of the toutiao2 news pool. cat is not sent by the server; the factory sets it.
 */
public class ToutiaoNews {
    /**
     * An int, so it is 0 when the answer leaves it out.
     */
    private int stat;
    private String endkey;
    private String newkey;
    private List<News> data;
    /**
     * Transient, so Java serialization leaves it out and Gson skips it by default; it is null
     * until setCat is called.
     */
    private transient String cat;

    public int getStat() {
        return stat;
    }

    public String getEndkey() {
        return endkey;
    }

    public String getNewkey() {
        return newkey;
    }

    public List<News> getData() {
        return data;
    }

    public String getCat() {
        return cat;
    }

    /**
     * The only setter in the file; every other field takes its value from the parsed answer alone.
     */
    public void setCat(String cat) {
        this.cat = cat;
    }

    public static class News {
        private String topic;
        private String source;
        private String url;
        /**
         * The flag fields are ints, so any that the answer leaves out read as 0.
         */
        private int bigpic;
        private int hotnews;
        private int isrecom;
        private int isvideo;
        /**
         * A number here, where the toutiao source keeps its date as a string.
         */
        private long date;
        /**
         * Either image list may be null when the answer leaves it out.
         */
        private List<Image> lbimg;
        private List<Image> miniimg;

        public String getTopic() {
            return topic;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        public int getBigpic() {
            return bigpic;
        }

        public int getHotnews() {
            return hotnews;
        }

        public int getIsrecom() {
            return isrecom;
        }

        public int getIsvideo() {
            return isvideo;
        }

        public long getDate() {
            return date;
        }

        public List<Image> getLbimg() {
            return lbimg;
        }

        public List<Image> getMiniimg() {
            return miniimg;
        }

        /**
         * Integer sizes, unlike the string sizes of the toutiao images.
         */
        public static class Image {
            private String src;
            private int width;
            private int height;

            public String getSrc() {
                return src;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }
    }
}
