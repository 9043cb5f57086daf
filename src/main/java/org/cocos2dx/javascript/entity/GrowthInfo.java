/*
 * Holds one attribution report as flat fields whose names are the JSON keys the report sends. Each
 * field has a bare getter and setter that store the reference and check nothing, so any string may
 * be null or empty. The report tests show how the fields are used together: every non-empty value,
 * sorted by key, goes into the request signature, and a field never set, such as ad_name, is
 * absent from the body. time_ts is a primitive long, so unlike the strings it can never be null
 * and stays 0 until set.
 */
package org.cocos2dx.javascript.entity;

/**
 * 归因上报参数，Gson 序列化后 package1 换成 package
 */
public class GrowthInfo {

    private String package1;
    private long time_ts;
    private String ad_platform;
    /**
     * The report test expects the android id and the oaid joined with nothing between them, so
     * a1b2c3d4 and oaid-9 give a1b2c3d4oaid-9.
     */
    private String unique_id;
    private String imei;
    /**
     * Holds the 32 lowercase hex digits of the imei's MD5. The report test recomputes this from
     * the raw value and compares the strings, so case and zero padding matter.
     */
    private String imei_md5;
    private String android_id;
    /**
     * Same 32-digit lowercase MD5 form as imei_md5, taken over android_id.
     */
    private String android_id_md5;
    /**
     * An empty string here is left out of the signed text, as the report test's signature check
     * shows.
     */
    private String advertiser_id;
    private String ad_id;
    private String ad_name;
    private String campaign_id;
    private String campaign_name;
    private String oaid;
    /**
     * Same MD5 form again, taken over oaid.
     */
    private String oaid_md5;
    private String mac;
    private String ip;
    private String model;
    private String os_version;
    private String device_brand;

    public String getPackage1() {
        return package1;
    }

    public void setPackage1(String package1) {
        this.package1 = package1;
    }

    public long getTime_ts() {
        return time_ts;
    }

    public void setTime_ts(long time_ts) {
        this.time_ts = time_ts;
    }

    public String getAd_platform() {
        return ad_platform;
    }

    public void setAd_platform(String ad_platform) {
        this.ad_platform = ad_platform;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei_md5() {
        return imei_md5;
    }

    public void setImei_md5(String imei_md5) {
        this.imei_md5 = imei_md5;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public String getAndroid_id_md5() {
        return android_id_md5;
    }

    public void setAndroid_id_md5(String android_id_md5) {
        this.android_id_md5 = android_id_md5;
    }

    public String getAdvertiser_id() {
        return advertiser_id;
    }

    public void setAdvertiser_id(String advertiser_id) {
        this.advertiser_id = advertiser_id;
    }

    public String getAd_id() {
        return ad_id;
    }

    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }

    public String getAd_name() {
        return ad_name;
    }

    public void setAd_name(String ad_name) {
        this.ad_name = ad_name;
    }

    public String getCampaign_id() {
        return campaign_id;
    }

    public void setCampaign_id(String campaign_id) {
        this.campaign_id = campaign_id;
    }

    public String getCampaign_name() {
        return campaign_name;
    }

    public void setCampaign_name(String campaign_name) {
        this.campaign_name = campaign_name;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid_md5() {
        return oaid_md5;
    }

    public void setOaid_md5(String oaid_md5) {
        this.oaid_md5 = oaid_md5;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getDevice_brand() {
        return device_brand;
    }

    public void setDevice_brand(String device_brand) {
        this.device_brand = device_brand;
    }
}
