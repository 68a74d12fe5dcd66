/*
 * Holds one page of toutiao news items, each with a topic, source, URL, date, row key and two
 * image lists.
 */
package com.dalrira.news.feed.toutiao;

import java.util.List;

/**
 * A page of the toutiao news list, as the refresh and next calls answer it.
 */
public class ToutiaoNews {
    /**
     * Null when the answer carries no items.
     */
    private List<News> items;

    public List<News> getItems() {
        return items;
    }

    public static class News {
        private String topic;
        private String source;
        private String url;
        /**
         * Kept as the string the server sends, not a number.
         */
        private String date;
        private String rowKey;
        /**
         * Big and mini images are kept in separate lists, either of which can be null.
         */
        private List<Image> bigImgs;
        private List<Image> miniImgs;

        public String getTopic() {
            return topic;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        public String getDate() {
            return date;
        }

        public String getRowKey() {
            return rowKey;
        }

        public List<Image> getBigImgs() {
            return bigImgs;
        }

        public List<Image> getMiniImgs() {
            return miniImgs;
        }

        /**
         * Width and height are strings, unlike the integer sizes of the toutiao2 images.
         */
        public static class Image {
            private String src;
            private String width;
            private String height;

            public String getSrc() {
                return src;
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
