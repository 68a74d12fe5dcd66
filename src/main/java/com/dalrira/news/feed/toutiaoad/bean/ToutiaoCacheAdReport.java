/*
 * Holds the values of one union show or click report as plain mutable fields with a getter and
 * setter each; nothing checks or converts a value. A fresh instance has null in every String field
 * and 0 in pgnum, reqtype and isclientreport.
 */
package com.dalrira.news.feed.toutiaoad.bean;

/**
 * The fields of a union show or click report.
 */
public class ToutiaoCacheAdReport {
    /**
     * Every String field starts as null and keeps whatever the caller sets, empty strings
     * included.
     */
    private String softname;
    private String softtype;
    private String position;
    private String advId;
    private String imei;
    private String qid;
    private String typeid;
    private String ver;
    private String ttaccid;
    private String deviceid;
    private String os;
    private String newstype;
    private String from;
    private String to;
    /**
     * idx is a String here although pgnum is an int; no conversion happens between them.
     */
    private String idx;
    /**
     * The three int fields cannot be null, so an unset value reads as 0 and cannot be told apart
     * from a value really set to 0.
     */
    private int pgnum;
    private String refer;
    /**
     * lat, lng and coortime are Strings here, while the cache request holds lat and lng as double
     * and its time as long. A caller moving values between the two classes must convert them
     * itself.
     */
    private String lat;
    private String lng;
    private String coortime;
    private String useragent;
    /**
     * reporturl and isclientreport have the same names and types as the fields of CacheAdDataBean,
     * so a report can take them over from a parsed union ad unchanged.
     */
    private String reporturl;
    private int reqtype;
    private int isclientreport;

    public String getSoftname() {
        return softname;
    }

    public void setSoftname(String softname) {
        this.softname = softname;
    }

    public String getSofttype() {
        return softtype;
    }

    public void setSofttype(String softtype) {
        this.softtype = softtype;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAdvId() {
        return advId;
    }

    public void setAdvId(String advId) {
        this.advId = advId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getTtaccid() {
        return ttaccid;
    }

    public void setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getNewstype() {
        return newstype;
    }

    public void setNewstype(String newstype) {
        this.newstype = newstype;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public int getPgnum() {
        return pgnum;
    }

    public void setPgnum(int pgnum) {
        this.pgnum = pgnum;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getCoortime() {
        return coortime;
    }

    public void setCoortime(String coortime) {
        this.coortime = coortime;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getReporturl() {
        return reporturl;
    }

    public void setReporturl(String reporturl) {
        this.reporturl = reporturl;
    }

    public int getReqtype() {
        return reqtype;
    }

    /**
     * Any int is stored; no range or code check is made.
     */
    public void setReqtype(int reqtype) {
        this.reqtype = reqtype;
    }

    public int getIsclientreport() {
        return isclientreport;
    }

    /**
     * Any int is accepted; nothing limits it to 0 or 1.
     */
    public void setIsclientreport(int isclientreport) {
        this.isclientreport = isclientreport;
    }
}
