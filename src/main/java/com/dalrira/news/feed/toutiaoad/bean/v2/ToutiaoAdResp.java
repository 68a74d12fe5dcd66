/*
 * Declares data as a list of AdDataBean so Gson parses list ads into that type, which adds nothing
 * to the common fields.
 */
package com.dalrira.news.feed.toutiaoad.bean.v2;

import java.util.List;

/**
 * The list (dsp) answer.
 */
public class ToutiaoAdResp extends ToutiaoAd {
    private List<AdDataBean> data;

    @Override
    public List<AdDataBean> getData() {
        return data;
    }

    public static class AdDataBean extends BaseDataBean {
    }
}
