/*
 * Holds the fields of an expiry report for one cached ad as a mutable bean, with one getter and
 * one setter per field. The setters store their value unchanged with no checks, so a String that
 * is never set reads as null and an int reads as 0.
 */
package com.dalrira.news.feed.toutiaoad.bean;

/**
 * The fields of the report of a cached union ad that expired unseen.
 */
public class ToutiaoAdOvertimeReport {
    /**
     * The String fields are nullable; their order here is the declaration order the report
     * carries.
     */
    private String qid;
    private String slotid;
    private String advid;
    private String imei;
    private String deviceid;
    private String mac;
    private String os;
    private String ver;
    private String appver;
    private String typeid;
    private String softtype;
    private String softname;
    private String ttaccid;
    /**
     * Int fields default to 0, so an unset page number cannot be told apart from an explicit 0.
     */
    private int pgnum;
    private String idx;
    /**
     * An int, and it reads as 0 until set.
     */
    private int currentcache;
    /**
     * A plain int with no range check in its setter.
     */
    private int type;
    private String adsource;
    /**
     * A String, so any position format the caller chooses is stored as given.
     */
    private String position;

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getSlotid() {
        return slotid;
    }

    public void setSlotid(String slotid) {
        this.slotid = slotid;
    }

    public String getAdvid() {
        return advid;
    }

    public void setAdvid(String advid) {
        this.advid = advid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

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

    public String getTtaccid() {
        return ttaccid;
    }

    public void setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
    }

    public int getPgnum() {
        return pgnum;
    }

    public void setPgnum(int pgnum) {
        this.pgnum = pgnum;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public int getCurrentcache() {
        return currentcache;
    }

    public void setCurrentcache(int currentcache) {
        this.currentcache = currentcache;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAdsource() {
        return adsource;
    }

    public void setAdsource(String adsource) {
        this.adsource = adsource;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
