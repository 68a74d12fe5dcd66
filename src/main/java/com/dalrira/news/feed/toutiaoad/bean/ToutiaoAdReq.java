/*
 * Collects the device and app values of a list ad request through setters that each return this,
 * so one chain of calls can end in build().
 */
package com.dalrira.news.feed.toutiaoad.bean;

import com.google.gson.Gson;

/**
 * The device and app fields of a list ad request; build() gives the param query value as JSON.
 */
public class ToutiaoAdReq {
    private String softtype;
    private String softname;
    private String ime;
    private String appqid;
    private String apptypeid;
    private String ver;
    private String os;
    private String ttaccid;
    private String appver;
    private String deviceid;
    /**
     * lat and lng are Strings, so they reach the JSON as quoted text, unlike the double
     * coordinates of the cache request.
     */
    private String lat;
    private String lng;

    public ToutiaoAdReq setSofttype(String softtype) {
        this.softtype = softtype;
        return this;
    }

    public ToutiaoAdReq setSoftname(String softname) {
        this.softname = softname;
        return this;
    }

    public ToutiaoAdReq setIme(String ime) {
        this.ime = ime;
        return this;
    }

    public ToutiaoAdReq setAppqid(String appqid) {
        this.appqid = appqid;
        return this;
    }

    public ToutiaoAdReq setApptypeid(String apptypeid) {
        this.apptypeid = apptypeid;
        return this;
    }

    public ToutiaoAdReq setVer(String ver) {
        this.ver = ver;
        return this;
    }

    public ToutiaoAdReq setOs(String os) {
        this.os = os;
        return this;
    }

    public ToutiaoAdReq setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
        return this;
    }

    public ToutiaoAdReq setAppver(String appver) {
        this.appver = appver;
        return this;
    }

    public ToutiaoAdReq setDeviceid(String deviceid) {
        this.deviceid = deviceid;
        return this;
    }

    public ToutiaoAdReq setLat(String lat) {
        this.lat = lat;
        return this;
    }

    public ToutiaoAdReq setLng(String lng) {
        this.lng = lng;
        return this;
    }

    /**
     * Gson writes each non-transient field under its Java field name, so renaming a field changes
     * its JSON key. By default Gson leaves out null fields, so unset values are absent from the
     * JSON rather than sent as null. A new Gson instance is made on every call.
     */
    public String build() {
        return new Gson().toJson(this);
    }
}
