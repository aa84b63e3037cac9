/*
 * Keeps one instance made by init, which holds the context, a listener and the connection state
 * seen at creation, and registers a receiver for connectivity changes that is given that instance.
 * The static helpers read the active network or the JVM proxy properties directly.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * The state of the network: whether it is connected, whether it is Wi-Fi, and the proxy to use
 * off Wi-Fi.
 */
class NetworkInfo2 {
   interface Listener {
      void onConnected();

      void onDisconnected();
   }

   private static NetworkInfo2 instance;

   private final Context context;

   boolean connected;

   Listener listener;

   private NetworkInfo2(Context context, Listener listener) {
      this.context = context;
      this.listener = listener;
      android.net.NetworkInfo info = activeNetwork(context);
      connected = info != null && info.isConnected();
   }

   static void init(Context context, Listener listener) {
      instance = new NetworkInfo2(context, listener);
      context.registerReceiver(new NetworkChangeReceiver(instance),
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   static android.net.NetworkInfo activeNetwork(Context context) {
      // A null context or a missing service gives null, which the code here treats as not
      // connected.
      ConnectivityManager cm = context == null ? null
            : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return cm == null ? null : cm.getActiveNetworkInfo();
   }

   static boolean isWifi() {
      // False until init has run.
      return instance != null && isWifi(instance.context);
   }

   static boolean isWifi(Context context) {
      android.net.NetworkInfo info = activeNetwork(context);
      return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
   }

   static boolean hasProxy() {
      return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
   }

   static HttpHost getProxy() {
      String host = System.getProperty("http.proxyHost");
      if (TextUtils.isEmpty(host)) {
         return null;
      }
      // The port is 80 when only a host is set; a non-numeric port makes parseInt throw.
      return new HttpHost(host, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
   }
}
