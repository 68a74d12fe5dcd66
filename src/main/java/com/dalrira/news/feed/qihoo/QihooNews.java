/*
 * Holds one page of 360 news items and the key of the page that follows; QihooNewsFactory maps the
 * items to FeedData and keeps next for load-more.
 */
package com.dalrira.news.feed.qihoo;

import java.util.List;

/**
 * A page of the 360 news list; next is the key of the page after it.
 */
public class QihooNews {
    private List<News> data;
    /**
     * QihooNewsFactory stores it per category and sends it as start on the next type-2 load; it
     * may be null.
     */
    private String next;

    public List<News> getData() {
        return data;
    }

    public String getNext() {
        return next;
    }

    public static class News {
        private String title;
        private String summary;
        private String source;
        private String url;
        private String tag;
        /**
         * QihooNewsFactory multiplies this by 1000 before storing it as the item time.
         */
        private long time;
        private List<Image> images;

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

        public String getTag() {
            return tag;
        }

        public long getTime() {
            return time;
        }

        public List<Image> getImages() {
            return images;
        }

        public static class Image {
            private String url;
            /**
             * QihooNewsFactory shows a lone image of width 550 or more as big.
             */
            private int width;
            private int height;

            public String getUrl() {
                return url;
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
