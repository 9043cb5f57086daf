/*
 * Builds and signs the same attribution report as AdReportUtil, but reads device identifiers fresh
 * inside each call and sends no ad or campaign fields. Callers set appKey, advertiserId and oaid
 * in the static fields beforehand. The parameters are signed by getSignature, and the JSON body is
 * posted with a logging callback.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.google.gson.Gson;
import com.xr.coresdk.httputils.CallBackUtil;
import com.xr.coresdk.httputils.UrlHttpUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.javascript.entity.GrowthInfo;

/**
 * 归因上报参数
 */
public class AplnReportUtil {

    private static String TAG = "AplnReportUtil";



    /**
     * Secret key appended to the signature string.
     */
    public static String appKey = "";
    public static String advertiserId = "";
    /**
     * Cached between calls and looked up only when null or empty.
     */
    public static String ip;
    public static String readType = "";
    public static int readNumber = 1;

    /**
     * Set by the caller; its bytes are hashed, so it must not be null.
     */
    public static String oaid = "";

    /**
     * Reads the device model, OS version, brand, MAC and Android ID on every call, so no separate
     * init step is needed.
     */
    public static void reportGrowth_dispatcher(){
        String androidId = DeviceUtils.getAndroidID();
        String mac = DeviceUtils.getMacAddress();


        if (ip == null || ip.equals("")){
            ip = NetworkUtils.getIPAddress(true);
        }

        String model = DeviceUtils.getModel();
        String os_version = DeviceUtils.getSDKVersionName();
        String device_brand = DeviceUtils.getManufacturer();
        // Starts empty so that a thrown device-ID lookup leaves IMEI out of the report.
        String imei = "";
        try {
            imei = PhoneUtils.getDeviceId();
        } catch (Exception e) {}
        String packageName = AppUtils.getAppPackageName();
        Map<String, String> headers = new HashMap<>();
        Map<String, String> addParams = new HashMap<>();
        headers.put("Content-Type", "application/json");
        Gson gson=new Gson();
        GrowthInfo growthInfo = new GrowthInfo();
        growthInfo.setPackage1(packageName);
        growthInfo.setTime_ts(new Date().getTime());
        growthInfo.setAd_platform("巨量");
        // Android ID and oaid joined directly, with no separator.
        growthInfo.setUnique_id(androidId + oaid);
        // 设备号
        // 设备号需要对明文进行md5加密，加密后生成的数据进行校验作为参数传递给三方
        if (imei != null && !"".equals(imei)){
            growthInfo.setImei(imei);
            growthInfo.setImei_md5(XRDigestUtils.md5DigestAsHex(imei.getBytes()));
            addParams.put("imei", growthInfo.getImei());
            addParams.put("imei_md5", growthInfo.getImei_md5());
        }
        growthInfo.setAndroid_id(androidId);
        growthInfo.setAndroid_id_md5(XRDigestUtils.md5DigestAsHex(androidId.getBytes()));
        // No ad or campaign fields are set here, so the signature covers only device, package,
        // time and advertiser values.
        growthInfo.setAdvertiser_id(advertiserId);
        growthInfo.setOaid(oaid);
        growthInfo.setOaid_md5(XRDigestUtils.md5DigestAsHex(oaid.getBytes()));
        growthInfo.setMac(mac);
        growthInfo.setIp(ip);
        growthInfo.setModel(model);
        growthInfo.setOs_version(os_version);
        growthInfo.setDevice_brand(device_brand);

        addParams.put("package", growthInfo.getPackage1());
        addParams.put("time_ts", "" + growthInfo.getTime_ts());
        addParams.put("ad_platform", growthInfo.getAd_platform());
        addParams.put("unique_id", growthInfo.getUnique_id());
        addParams.put("android_id", growthInfo.getAndroid_id());
        addParams.put("android_id_md5", growthInfo.getAndroid_id_md5());
        addParams.put("advertiser_id", growthInfo.getAdvertiser_id());
        addParams.put("oaid", growthInfo.getOaid());
        addParams.put("oaid_md5", growthInfo.getOaid_md5());
        addParams.put("mac", growthInfo.getMac());
        addParams.put("ip", growthInfo.getIp());
        addParams.put("model", growthInfo.getModel());
        addParams.put("os_version", growthInfo.getOs_version());
        addParams.put("device_brand", growthInfo.getDevice_brand());

        // The signature over addParams is appended as a query parameter, and the body's package1
        // key is renamed to package by text replacement.
        UrlHttpUtil.postJson("\n" +
                        "https://www.csjplatform.com/growth_dispatcher/api/attribution_callback_self_built/YOUR_CALLBACK_ID/android?pg_site_id=YOUR_SITE_ID&signature=" + getSignature(addParams, appKey),
                gson.toJson(growthInfo).replace("package1","package"),
                headers
                , new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int code, String e) {
                        Log.e(TAG,"归因上报失败:"+e);
                    }
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG,"归因上报："+response);
                        } catch (Exception e) {
                            Log.e(TAG,"归因上报失败" + e.getMessage());
                        }

                    }
                });
    }

    //参数名按照ASCII码排序，跳过空值，末尾拼接secretKey后进行md5加密生成签名
    public static String getSignature(Map<String, String> params, String secretKey) {
        Map<String, String> sortMap = new TreeMap<String, String>();
        sortMap.putAll(params);
        String signatureStr = "";
        for (Map.Entry<String, String> param : sortMap.entrySet()) {
            if ("".equals(param.getValue())){
                continue;
            }
            signatureStr = signatureStr + param.getKey() + "=" + param.getValue() + "&";
        }
        signatureStr += "secretKey=" + secretKey;
        String signature = XRDigestUtils.md5DigestAsHex(signatureStr.getBytes());
        System.out.println(signature);
        return signature;
    }
}
