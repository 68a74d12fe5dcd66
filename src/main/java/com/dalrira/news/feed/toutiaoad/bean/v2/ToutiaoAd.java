package com.dalrira.news.feed.toutiaoad.bean.v2;

import java.util.List;

/**
 * The common part of the list (dsp) and cache (union) answers. Each subclass declares its own
 * data list, so Gson builds its own item type.
 */
public abstract class ToutiaoAd {
    private List<FillidxBean> fillidx;

    public List<FillidxBean> getFillidx() {
        return fillidx;
    }

    public abstract List<? extends BaseDataBean> getData();
}
