/*
 * Gathers the slot, device, network, app and location values of a union cache request. The class
 * has setters only and no getters, because Gson reads the private fields directly. The public int
 * constants are named for the slottype, devicetype and network codes, yet no setter checks that a
 * passed value is one of them.
 */
package com.dalrira.news.feed.toutiaoad.bean;

/**
 * A union cache request, sent as Gson JSON in paramjson: the field names are the JSON keys.
 */
public class ToutiaoCacheAdReq {
    /**
     * SLOT_TYPE_LIST is the only slot code defined here; the default slottype of 0 matches none of
     * them.
     */
    public static final int SLOT_TYPE_LIST = 1;
    /**
     * An unset devicetype stays 0, which is neither phone (1) nor tablet (2).
     */
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_TABLET = 2;
    /**
     * An unset network stays 0 and so reads as NET_UNKNOWN.
     */
    public static final int NET_UNKNOWN = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_CELL_2G = 2;
    public static final int NET_CELL_3G = 3;
    public static final int NET_CELL_4G = 4;

    private String slotid;
    private int slottype;
    /**
     * Slot width and height are Strings while device height and width are ints. The slot sizes
     * therefore reach the JSON quoted and the device sizes as numbers.
     */
    private String slotwidth;
    private String slotheight;
    private String deviceid;
    private int devicetype;
    private String vendor;
    private String model;
    private int deviceheight;
    private int devicewidth;
    private String imei;
    private String os;
    private String osver;
    private String mac;
    private int network;
    private int operatortype;
    private String softtype;
    private String softname;
    private String position;
    private String srcurl;
    private String qid;
    private String typeid;
    private String appver;
    private String ttaccid;
    /**
     * Primitive fields are never null, so Gson always writes them. An unset lat and lng go out as
     * 0.0 and an unset coordtime as 0, not as missing keys.
     */
    private double lat;
    private double lng;
    private long coordtime;
    private String useragent;
    private int currentcache;

    /**
     * These setters return void, so unlike ToutiaoAdReq their calls cannot be chained.
     */
    public void setSlotid(String slotid) {
        this.slotid = slotid;
    }

    public void setSlottype(int slottype) {
        this.slottype = slottype;
    }

    public void setSlotwidth(String slotwidth) {
        this.slotwidth = slotwidth;
    }

    public void setSlotheight(String slotheight) {
        this.slotheight = slotheight;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDevicetype(int devicetype) {
        this.devicetype = devicetype;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceheight(int deviceheight) {
        this.deviceheight = deviceheight;
    }

    public void setDevicewidth(int devicewidth) {
        this.devicewidth = devicewidth;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsver(String osver) {
        this.osver = osver;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setOperatortype(int operatortype) {
        this.operatortype = operatortype;
    }

    public void setSofttype(String softtype) {
        this.softtype = softtype;
    }

    public void setSoftname(String softname) {
        this.softname = softname;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setSrcurl(String srcurl) {
        this.srcurl = srcurl;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public void setTtaccid(String ttaccid) {
        this.ttaccid = ttaccid;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setCoordtime(long coordtime) {
        this.coordtime = coordtime;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public void setCurrentcache(int currentcache) {
        this.currentcache = currentcache;
    }
}
