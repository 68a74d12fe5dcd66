/*
 * Holds a list of news documents, each with text, links, author, promotion data and thumbnails.
 * Nothing in the class sets its fields, so they are only read through getters.
 */
package com.dalrira.news.feed.mobitech;

import java.util.List;

/**
 * The documents answer of the mobitech content API.
 */
public class MobitechNews {
    /**
     * Null when the answer carries no documents.
     */
    private List<News> documents;

    public List<News> getDocuments() {
        return documents;
    }

    public static class News {
        private String title;
        private String description;
        private String clickUrl;
        private String originalUrl;
        private String visibleUrl;
        private String author;
        private String promotedText;
        /**
         * Plain boolean, so it is false when the answer leaves it out.
         */
        private boolean promoted;
        private List<Thumbnail> thumbnails;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        public String getVisibleUrl() {
            return visibleUrl;
        }

        public String getAuthor() {
            return author;
        }

        public String getPromotedText() {
            return promotedText;
        }

        public boolean isPromoted() {
            return promoted;
        }

        public List<Thumbnail> getThumbnails() {
            return thumbnails;
        }

        /**
         * Width and height are kept as strings, unlike the integer sizes of the other sources.
         */
        public static class Thumbnail {
            private String url;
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
