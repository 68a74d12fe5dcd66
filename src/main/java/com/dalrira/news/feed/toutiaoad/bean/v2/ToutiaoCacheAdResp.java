/*
 * Extends the common answer with status, cachesize and a data list of CacheAdDataBean. Each of
 * those ads adds a cache time, a report url, a client-report flag and a source.
 */
package com.dalrira.news.feed.toutiaoad.bean.v2;

import java.util.List;

/**
 * The cache (union) answer: status "1" is normal, cachesize is the queue level that asks for more.
 */
public class ToutiaoCacheAdResp extends ToutiaoAd {
    private String status;
    /**
     * status and cachesize are Strings, so comparisons need string equality or parsing, and either
     * may be null when its key is absent.
     */
    private String cachesize;
    private List<CacheAdDataBean> data;

    public String getStatus() {
        return status;
    }

    public String getCachesize() {
        return cachesize;
    }

    @Override
    public List<CacheAdDataBean> getData() {
        return data;
    }

    public static class CacheAdDataBean extends BaseDataBean {
        private double cachetime;
        private String reporturl;
        private int isclientreport;
        private String source;

        public double getCachetime() {
            return cachetime;
        }

        public String getReporturl() {
            return reporturl;
        }

        public int getIsclientreport() {
            return isclientreport;
        }

        public String getSource() {
            return source;
        }
    }
}
