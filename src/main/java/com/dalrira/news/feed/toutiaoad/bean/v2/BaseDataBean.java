/*
 * Holds one parsed ad. Gson fills the private fields, which have getters only, and opened and
 * showed are the only values with setters.
 */
package com.dalrira.news.feed.toutiaoad.bean.v2;

import java.util.List;

/**
 * One ad of either answer. opened and showed are local state, never sent.
 */
public class BaseDataBean {
    private String topic;
    private String url;
    private String bigpic;
    /**
     * Each list stays null when its key is absent from the answer, so callers must check for null
     * before iterating.
     */
    private List<ImageBean> lbimg;
    private List<ImageBean> miniimg;
    /**
     * isdownload and isdsp are ints, so an absent key reads as 0.
     */
    private int isdownload;
    private int isdsp;
    private String adv_id;
    private String adidx;
    private List<String> clickrep;
    private List<String> showrep;
    /**
     * Being transient, these start false on every freshly parsed ad, whatever an earlier copy
     * held.
     */
    private transient boolean opened;
    private transient boolean showed;

    public String getTopic() {
        return topic;
    }

    public String getUrl() {
        return url;
    }

    public String getBigpic() {
        return bigpic;
    }

    public List<ImageBean> getLbimg() {
        return lbimg;
    }

    public List<ImageBean> getMiniimg() {
        return miniimg;
    }

    public int getIsdownload() {
        return isdownload;
    }

    public int getIsdsp() {
        return isdsp;
    }

    public String getAdv_id() {
        return adv_id;
    }

    public String getAdidx() {
        return adidx;
    }

    public List<String> getClickrep() {
        return clickrep;
    }

    public List<String> getShowrep() {
        return showrep;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    /**
     * Read-only like its parent; an absent width or height parses as 0.
     */
    public static class ImageBean {
        private String src;
        private int imgwidth;
        private int imgheight;

        public String getSrc() {
            return src;
        }

        public int getImgwidth() {
            return imgwidth;
        }

        public int getImgheight() {
            return imgheight;
        }
    }
}
