/*
 * Holds the offer wall's app key and secret, which only this package can set, and a snapshot of
 * device facts that load fills from the offer wall's stored context. Each text fact starts as an
 * empty string, so its getter returns usable text even before load runs or when load returns
 * early. The location is kept apart from the snapshot, as the newest fix pushed in through
 * setLocation.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Keys of the offer wall and the facts about this device that every request carries.
 */
public class ConfigStore {
   private static String appKey;

   private static String secretKey;

   private static String deviceId = "";

   private static String deviceUuid = "";

   private static String carrier = "";

   private static String carrierName = "";

   private static String mobileNetwork = "";

   private static Location location;

   static void setAppKey(String key) {
      appKey = key;
   }

   public static String getAppKey() {
      return appKey;
   }

   static void setSecretKey(String key) {
      secretKey = key;
   }

   public static String getSecretKey() {
      return secretKey;
   }

   /**
    * Read the device facts from WiOffer's context; the device uuid is made once and kept.
    */
   static void load() {
      Context c = WiOffer.getContext();
      if (c == null) {
         return;
      }
      SharedPreferences prefs = c.getSharedPreferences("wioffer", Context.MODE_PRIVATE);
      // The uuid is created once and saved under "device_uuid" in the "wioffer" preferences, so
      // later runs read the same value back.
      deviceUuid = prefs.getString("device_uuid", null);
      if (deviceUuid == null) {
         deviceUuid = UUID.randomUUID().toString();
         prefs.edit().putString("device_uuid", deviceUuid).commit();
      }
      deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
      // When the system gives no Android ID, the saved uuid is used as the device id instead.
      if (TextUtils.isEmpty(deviceId)) {
         deviceId = deviceUuid;
      }
      TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
      // Without a telephony service the two carrier fields keep whatever values they held before.
      if (tm != null) {
         carrier = valueOf(tm.getNetworkOperator());
         carrierName = valueOf(tm.getNetworkOperatorName());
      }
      android.net.NetworkInfo info = NetworkInfo2.activeNetwork(c);
      // The active network's type name, such as "WIFI" or "MOBILE", or an empty string when there
      // is no active network.
      mobileNetwork = info == null ? "" : valueOf(info.getTypeName());
   }

   private static String valueOf(String s) {
      return s == null ? "" : s;
   }

   static String getDeviceId() {
      return deviceId;
   }

   static String getDeviceUuid() {
      return deviceUuid;
   }

   static String getCarrier() {
      return carrier;
   }

   static String getCarrierName() {
      return carrierName;
   }

   static String getMobileNetwork() {
      return mobileNetwork;
   }

   static String getBrand() {
      return Build.BRAND;
   }

   static String getModel() {
      return Build.MODEL;
   }

   static boolean isEmulator() {
      return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
   }

   /**
    * The game account's id, or an empty string when no game account is logged in.
    */
   public static String getUid() {
      return WiOffer.getWiGameUserId();
   }

   static Location getLocation() {
      return location;
   }

   static void setLocation(Location l) {
      location = l;
   }

   static double getLatitude() {
      // Both coordinates are 0 until a first location has been set.
      return location == null ? 0 : location.getLatitude();
   }

   static double getLongitude() {
      return location == null ? 0 : location.getLongitude();
   }
}
