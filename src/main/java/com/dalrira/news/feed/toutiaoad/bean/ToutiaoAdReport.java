/*
 * Holds the values of one dsp show or click report as plain mutable fields, each read and written
 * only through its own getter and setter pair. No method checks or converts a value, so whatever a
 * caller sets is what a later reader gets back. A fresh instance holds null in every String field
 * and 0 in adpgnum.
 */
package com.dalrira.news.feed.toutiaoad.bean;

/**
 * The fields of a dsp show or click report.
 */
public class ToutiaoAdReport {
    /**
     * Every String field starts as null and nothing here fills a default. A caller that skips a
     * setter leaves that value null for whatever reads the report, and empty strings are kept as
     * they are.
     */
    private String softtype;
    private String softname;
    private String frUrl;
    private String ggUrl;
    private String ggId;
    private String ime;
    private String appqid;
    private String appTypeId;
    private String ver;
    private String os;
    private String ttaccid;
    private String appver;
    private String deviceid;
    private String pgtype;
    /**
     * This is the only numeric field. Unlike the others it cannot be null, so an unset value reads
     * as 0 and cannot be told apart from a value really set to 0.
     */
    private int adpgnum;
    /**
     * adidx is held as a String although adpgnum is an int; no conversion happens between the two.
     */
    private String adidx;

    public String getSofttype() {
        return softtype;
    }

    public void setSofttype(String softtype) {
        this.softtype = softtype;
    }

    public String getSoftname() {
        return softname;
    }

    public void setSoftname(String softname) {
        this.softname = softname;
    }

    public String getFrUrl() {
        return frUrl;
    }

    public void setFrUrl(String frUrl) {
        this.frUrl = frUrl;
    }

    public String getGgUrl() {
        return ggUrl;
    }

    public void setGgUrl(String ggUrl) {
        this.ggUrl = ggUrl;
    }

    public String getGgId() {
        return ggId;
    }

    public void setGgId(String ggId) {
        this.ggId = ggId;
    }

    public String getIme() {
        return ime;
    }

    public void setIme(String ime) {
        this.ime = ime;
    }

    public String getAppqid() {
        return appqid;
    }

    public void setAppqid(String appqid) {
        this.appqid = appqid;
    }

    public String getAppTypeId() {
        return appTypeId;
    }

    public void setAppTypeId(String appTypeId) {
        this.appTypeId = appTypeId;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getTtaccid() {
        return ttaccid;
    }

    public void setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getPgtype() {
        return pgtype;
    }

    public void setPgtype(String pgtype) {
        this.pgtype = pgtype;
    }

    public int getAdpgnum() {
        return adpgnum;
    }

    /**
     * Any int is accepted, negatives included; no range check is made.
     */
    public void setAdpgnum(int adpgnum) {
        this.adpgnum = adpgnum;
    }

    public String getAdidx() {
        return adidx;
    }

    public void setAdidx(String adidx) {
        this.adidx = adidx;
    }
}
