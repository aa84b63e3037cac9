/*
 * Static entry point of the offer SDK. init sets up shared state once, and later public calls
 * either forward to OfferHttpClient or open the offer list. Results come back as Handler messages,
 * which dispatchMessage fans out to registered WiOfferClient listeners on the main thread. init
 * must run first, on the UI thread, because clients, offers and handler are created only there,
 * and showToastMessage and checkPendingOffers use handler directly. Receivers registered in init
 * feed package installs and pending-register checks back into the same offers map and database.
 */
package com.wiyun.offer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.net.EventDispatcher;
import com.wiyun.offer.net.EventFilter;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.BonusInfo;
import com.wiyun.offer.data.OfferDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiOffer {
   /**
    * Set true by the first init and never reset in this class.
    */
   private static boolean initialized = false;
   /**
    * True from init until OfferEventHandler handles a settings reply, and again while showOffers
    * refetches missing settings. showOffers refuses to open the list while it is set.
    */
   static boolean initializing = false;

   /**
    * Set once in the static block at the end: true only on API level 4 or above.
    */
   static boolean sdkSupported;

   /**
    * Application context from init. Null means not initialized, and init uses that null as its
    * run-once guard.
    */
   static Context context;

   /**
    * Offers keyed by uuid that await a server reply; OfferEventHandler removes each one when its
    * reply arrives.
    */
   static Map<String, Offer> offers;

   /**
    * Starts as its own map so setExtraInfo works before init; init copies it into a new map,
    * keeping entries set earlier.
    */
   private static Map<String, String> extraInfos = new HashMap<String, String>();

   /**
    * Bound to the main looper in init, so every message and posted Runnable runs on the UI thread.
    */
   static Handler handler;

   /**
    * Set only by OfferEventHandler, on the first successful settings reply; null until then.
    */
   static BonusInfo settings;

   /**
    * Guards init and requestLocation. init calls requestLocation while holding it, which works
    * because Java monitors are reentrant.
    */
   private static Object lock = new Object();

   /**
    * Created in init; before that, addWiOfferClient drops clients and notifications reach no one.
    */
   private static List<WiOfferClient> clients;

   private static BroadcastReceiver pendingRegisterReceiver = new PendingRegisterReceiver();

   private static String title;

   private static boolean closeWhenDownloaded;

   /**
    * Database work runs on a new thread, and results go through handler code 1006 so
    * wyOfferCompleted runs on the UI thread. Ids with no matching offer stay pending for a later
    * check. A found offer leaves the pending list even when already at status 5, and in that case
    * causes no callback or count change.
    */
   static void checkPendingOffers() {
      new Thread() {
         @Override
         public void run() {
            List<String> ids = OfferDatabase.getPendingIds();
            for (String id : ids) {
               Offer offer = OfferDatabase.findOfferByIdAndAk(id);
               if (offer != null) {
                  OfferDatabase.removePendingId(id);
                  if (offer.getStatus() != 5) {
                     OfferDatabase.updateOfferStatus(id, 5);
                     OfferDatabase.incrementDailyCount();
                     Message msg = Message.obtain(handler, 1006, offer);
                     handler.sendMessage(msg);
                  }
               }
            }
         }
      }.start();
   }

   private static void notifyCoinsGot(final int count) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyCoinsGot(count);
         }
      }
   }

   /**
    * Set the context that WiOffer should use.
    */
   static void setContext(Context context) {
      WiOffer.context = context;
   }

   /**
    * Routed through handler code 100 so it can be called from any thread; handler must already
    * exist.
    */
   static void showToastMessage(String msg) {
      Message message = Message.obtain(handler, 100, msg);
      handler.sendMessage(message);
   }

   static void notifyOfferCompletedListeners(String id, String name,
         int bonus) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyOfferCompleted(id, name, bonus);
         }
      }
   }

   /**
    * Returns false and keeps nothing while offers is null, that is, before init.
    */
   static boolean saveOffer(Offer offer) {
      boolean saved = false;

      if (offers != null) {
         offers.put(offer.getUuid(), offer);
         saved = true;
      }

      return saved;
   }

   /**
    * Add coins via WiOffer's interface.
    *
    * The result will be notified to you via {@link WiOfferClient} by calling
    * {@link WiOfferClient#wyCoinsAdded(int)} or {@link WiOfferClient#wyAddCoinsFailed(String)}
    */
   public static void addCoins(int count) {
      OfferHttpClient.addCoins(count);
   }

   /**
    * Add a {@link WiOfferClient} to listen events
    */
   public static void addWiOfferClient(WiOfferClient client) {
      // Ignored before init, when clients is null, and for a client already listed, so each client
      // is notified once per event.
      if (clients != null && !clients.contains(client)) {
         clients.add(client);
      }
   }

   /**
    * Get the daily offer limit from the server settings, or 0 if the settings aren't
    * loaded yet.
    */
   static int getDayLimit() {
      return settings == null ? 0 : settings.getDayLimit();
   }

   private static void notifyCoinsUsed(final int count) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyCoinsUsed(count);
         }
      }
   }

   /**
    * Runs on the main looper. Codes 1000 to 1005 carry either a count in arg1 or a failure message
    * in obj; 1006 carries the Offer and 100 the toast text. Unknown codes are ignored.
    */
   private static void dispatchMessage(Message msg) {
      switch (msg.what) {
      case 1006: {
         final Offer o = (Offer) msg.obj;
         WiOffer.notifyOfferCompletedListeners(o.getUuid(), o.getName(),
               o.getBonus());
      }
         break;

      case 1000:
         WiOffer.notifyCoinsGot(msg.arg1);
         break;

      case 1001:
         WiOffer.notifyGetCoinsFailed((String) msg.obj);
         break;

      case 1002:
         WiOffer.notifyCoinsUsed(msg.arg1);
         break;

      case 1003:
         WiOffer.notifyUseCoinsFailed((String) msg.obj);
         break;

      case 1004:
         WiOffer.notifyCoinsAdded(msg.arg1);
         break;

      case 1005:
         WiOffer.notifyAddCoinsFailed((String) msg.obj);
         break;

      case 100:
         Toast.makeText(WiOffer.context, (String) msg.obj, Toast.LENGTH_SHORT)
               .show();
         break;
      }
   }

   /**
    * Check whether an app is installed
    */
   static boolean isPackageInstalled(String packageName) {
      boolean installed = false;

      // getPackageGids throws NameNotFoundException for a package that isn't installed, which
      // leaves the result false; without a context the answer is also false.
      if (context != null) {
         PackageManager pm = context.getPackageManager();
         try {
            installed = pm.getPackageGids(packageName) != null;
         } catch (PackageManager.NameNotFoundException e) {
         }
      }

      return installed;
   }

   static Map<String, String> getExtraInfos() {
      return extraInfos;
   }

   private static void notifyCoinsAdded(final int count) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyCoinsAdded(count);
         }
      }
   }

   /**
    * Finds the package's launcher activities and starts the first match. NEW_TASK is needed
    * because context is the application context. Throws ActivityNotFoundException with no context
    * or no launcher activity; PackageAddedReceiver relies on this to fall back to an install
    * report.
    */
   static void launchApp(String packageName) throws ActivityNotFoundException {
      if (context == null) {
         throw new ActivityNotFoundException("Context is null");
      }

      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setPackage(packageName);

      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);

      if (resolved.isEmpty()) {
         throw new ActivityNotFoundException("No matching activity in "
               + packageName);
      }

      ResolveInfo info = resolved.get(0);

      intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setClassName(packageName, info.activityInfo.name);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   /**
    * Clear extra infos that you set via {@link #setExtraInfo(String, String)}
    */
   public static void clearExtraInfos() {
      extraInfos.clear();
   }

   private static void notifyGetCoinsFailed(final String msg) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyGetCoinsFailed(msg);
         }
      }
   }

   /**
    * WiGame is looked up by reflection so the SDK runs without it. Any failure, including a
    * missing class or method, counts as not logged in. The Class passed to invoke is ignored for a
    * static method.
    */
   static boolean isWiGameLoggedIn() {
      boolean loggedIn = false;
      try {
         Class<?> c = Class.forName("com.wiyun.game.WiGame");
         Method m = c.getMethod("isLoggedIn");
         loggedIn = (Boolean) m.invoke(c);
      } catch (Throwable e) {
         loggedIn = false;
      }

      return loggedIn;
   }

   /**
    * Uses the same reflection lookup; null or any failure gives an empty string, so callers test
    * with TextUtils.isEmpty.
    */
   static String getWiGameUserId() {
      String uid = "";
      try {
         Class<?> c = Class.forName("com.wiyun.game.WiGame");
         Method m = c.getMethod("getMyId");
         uid = (String) m.invoke(c);
         if (uid == null) uid = "";
      } catch (Throwable e) {
         uid = "";
      }

      return uid;
   }

   private static void notifyUseCoinsFailed(final String msg) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyUseCoinsFailed(msg);
         }
      }
   }

   /**
    * Prefers showSwitchAccountDialog and falls back to startUI when that method doesn't exist. If
    * neither can be called, a toast is shown instead.
    */
   static void openWiGame() {
      try {
         Class<?> c = Class.forName("com.wiyun.game.WiGame");
         Method m;
         try {
            m = c.getMethod("showSwitchAccountDialog");
         } catch (NoSuchMethodException e) {
            m = c.getMethod("startUI");
         }
         m.invoke(c);
      } catch (Throwable e) {
         Toast.makeText(context, "Can't start WiGame, do you forget integrate WiGame?", Toast.LENGTH_SHORT).show();
      }
   }

   private static void notifyAddCoinsFailed(final String msg) {
      if (clients != null) {
         for (WiOfferClient client : clients) {
            client.wyAddCoinsFailed(msg);
         }
      }
   }

   static boolean isWiGameCurrency() {
      // Case-insensitive match on the bonus method; false while settings is null.
      return settings == null ? false : "wigame".equalsIgnoreCase(settings.getBonusMethod());
   }

   /**
    * Get the name of the coin, or an empty string if the settings aren't
    * loaded yet.
    */
   public static String getCoinName() {
      return settings == null ? "" : settings.getCoinName();
   }

   /**
    * Let WiOffer fetch coin balance from server. The result will be given to
    * your {@link WiOfferClient} by calling {@link WiOfferClient#wyCoinsGot(int)}
    * or {@link WiOfferClient#wyGetCoinsFailed(String)}
    */
   public static void getCoins() {
      OfferHttpClient.fetchCoins();
   }

   /**
    * Get context object of WiOffer
    *
    * @return the context WiOffer uses, or null if WiOffer isn't initialized
    */
   public static Context getContext() {
      return context;
   }

   /**
    * Get the title of the Activity WiOffer shows
    */
   public static String getTitle() {
      // Example: with no custom title and a bonus method other than wigame whose coin name is
      // Gold, the default_title format is filled with Gold. With the method exactly wigame, the
      // localized weibao string is used; before settings arrive, an empty name is used.
      String coinName = settings == null ? "" :
            ("wigame".equals(settings.getBonusMethod()) ?
                  SdkStrings.getString("weibao") : (TextUtils.isEmpty(settings.getCoinName()) ? "" : settings.getCoinName()));
      return TextUtils.isEmpty(title) ? String.format(SdkStrings.getString("default_title"), coinName) : title;
   }

   static boolean isInitialized() {
      return initialized;
   }

   /**
    * Initialize WiOffer, must be called in UI thread
    */
   public static void init(Context context, final String appKey,
         final String secretKey) {
      // Only the first call, made while WiOffer.context is null, does any work; later calls return
      // at once. The application context is kept rather than the caller's context.
      synchronized (WiOffer.lock) {
         if (WiOffer.context == null) {
            Context c = context.getApplicationContext();

            WiOffer.initializing = WiOffer.initialized = true;

            WiOffer.context = c;

            offers = new HashMap<String, Offer>();
            extraInfos = new HashMap<String, String>(extraInfos);
            clients = new ArrayList<WiOfferClient>();

            ConfigStore.setAppKey(appKey);
            ConfigStore.setSecretKey(secretKey);
            ConfigStore.load();

            // handler must exist before requestLocation below, which posts to it.
            handler = new Handler(Looper.getMainLooper()) {
               @Override
               public void handleMessage(Message msg) {
                  WiOffer.dispatchMessage(msg);
               }
            };

            NetworkInfo2.init(WiOffer.context, null);

            // Missing permissions only produce a toast; setup goes on regardless.
            if (c.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(c, "you must add INTERNET permission",
                     Toast.LENGTH_SHORT).show();
            }
            if (c.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(c, "you must add READ_PHONE_STATE permission",
                     Toast.LENGTH_SHORT).show();
            }
            if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(c, "you must add ACCESS_WIFI_STATE permission",
                     Toast.LENGTH_SHORT).show();
            }
            if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
               Toast
                     .makeText(
                           c,
                           "you must add android.permission.ACCESS_NETWORK_STATE permission",
                           Toast.LENGTH_SHORT).show();
            }
            if (c.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
               Toast
                     .makeText(
                           c,
                           "you must add android.Manifest.permission.WRITE_EXTERNAL_STORAGE permission",
                           Toast.LENGTH_SHORT).show();
            }
            if (!sdkSupported) {
               Toast.makeText(c, "WiOffer only support Android 1.6 or higher version",
                     Toast.LENGTH_SHORT).show();
            }

            // Runs after handler is created because it may post location requests to it.
            requestLocation();
            DownloadManager.init();

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addDataScheme("package");
            // PackageAddedReceiver gets package installs through the package data scheme.
            WiOffer.context.registerReceiver(packageReceiver, packageFilter);

            IntentFilter registerFilter = new IntentFilter("com.wiyun.offer.CHECK_PENDING_REGISTER");
            WiOffer.context.registerReceiver(pendingRegisterReceiver, registerFilter);

            EventDispatcher.getInstance().addFilter(offerEventHandler);
            EventDispatcher.getInstance().start();

            // OfferEventHandler handles the settings reply to this request in its type 6 case,
            // which also clears initializing.
            OfferHttpClient.fetchOfferInfo(appKey);

            // delete downloaded apks that are too old
            if (ByteUtils.isExternalStorageAvailable()) {
               final long current = System.currentTimeMillis();
               File container = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer");
               if (container != null) {
                  File[] children = container.listFiles();
                  if (children != null) {
                     for (File ch : children) {
                        if (ch.getName().endsWith(".apk")) {
                           // Deletes .apk files older than 4,320,000 ms (72 minutes) or with a
                           // future timestamp (negative age); other files stay.
                           final long d = current - ch.lastModified();
                           if (d > 4320000L || d < 0) {
                              ch.delete();
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private final static LocationListener locationListener = new LocationChangeListener();

   /**
    * Does nothing once ConfigStore has a location. Tries the last known network fix, then GPS; any
    * exception, such as a missing permission, just leaves no location.
    */
   private static void requestLocation() {
      synchronized (WiOffer.lock) {
         if (ConfigStore.getLocation() == null) {
            boolean enableCoarse =
                  context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            boolean enableFine =
                  context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

            Location location = null;
            try {
               LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
               location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
               if (location == null) {
                  location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
               }
            } catch (Exception e) {
            }

            if (location == null) {
               if (enableCoarse) {
                  // requestLocationUpdates without a Looper argument needs a Looper thread, so it
                  // is posted to the main looper through handler. The arguments ask for a minimum
                  // interval of 600,000 ms (10 minutes) and a minimum distance of 1,000 metres.
                  handler.post(
                        new Runnable() {
                           public void run() {
                              try {
                                 LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                                 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 1000, locationListener);
                              } catch (Exception e) {
                              }
                           }
                        }
                  );
               }

               if (enableFine) {
                  handler.post(
                        new Runnable() {
                           public void run() {
                              try {
                                 LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                                 lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 1000, locationListener);
                              } catch (Exception e) {
                              }
                           }
                        }
                  );
               }
            } else {
               // A found fix is stored at once and no updates are requested.
               ConfigStore.setLocation(location);
            }
         }
      }
   }

   /**
    * Notify WiOffer that an offer has been completed.
    */
   public static void notifyOfferCompleted(final Context context,
         final String offerId) {
      // start returns at once; the completion is registered on the new thread.
      OfferRegisterThread t = new OfferRegisterThread(context, offerId);
      t.start();
   }

   /**
    * Created at class load and registered for package installs in init.
    */
   private static BroadcastReceiver packageReceiver = new PackageAddedReceiver();

   private static EventFilter offerEventHandler = new OfferEventHandler();

   /**
    * Remove a {@link WiOfferClient}
    */
   public static void removeWiOfferClient(WiOfferClient client) {
      // Does nothing before init.
      if (clients != null) {
         clients.remove(client);
      }
   }

   /**
    * Set whether WiOffer should close when an offer is downloaded
    */
   public static void setCloseWhenDownloaded(boolean b) {
      closeWhenDownloaded = b;
   }

   /**
    * Set extra info your app want WiOffer to save.
    */
   public static void setExtraInfo(String key, String value) {
      extraInfos.put(key, value);
   }

   /**
    * Turn on sandbox mode for testing.
    */
   public static void setSandboxMode(boolean enabled) {
      OfferHttpClient.configureHosts(enabled);
   }

   /**
    * Set the title of the Activity WiOffer shows. For example: WiOffers or
    * Offer Wall
    */
   public static void setTitle(String title) {
      WiOffer.title = title;
   }

   /**
    * Check whether WiOffer should close when an offer is downloaded
    *
    * @return the closeWhenDownloaded
    */
   public static boolean shouldCloseWhenDownloaded() {
      return closeWhenDownloaded;
   }

   /**
    * Show a list of all offers of the application
    */
   public static void showOffers() {
      // Checks run in order: no context, still initializing, no usable external storage, missing
      // settings. Each shows at most a toast and returns without opening the list.
      if(WiOffer.context == null) {
         return;
      }

      if (initializing) {
         Toast.makeText(context, SdkStrings.getString("initializing"), Toast.LENGTH_SHORT).show();
         return;
      }

      if (!ByteUtils.isExternalStorageAvailable()) {
         if (ByteUtils.isExternalStorageBusy()) {
            Toast.makeText(context, SdkStrings.getString("eject_sd_card"), Toast.LENGTH_SHORT).show();
         } else {
            Toast.makeText(context, SdkStrings.getString("no_sd_card"), Toast.LENGTH_SHORT).show();
         }
         return;
      }

      // Missing settings trigger a refetch and set initializing, so later calls toast until a
      // settings reply arrives; this call does not open the list.
      if(settings == null) {
         initializing = true;
         Toast.makeText(context, SdkStrings.getString("initializing"), Toast.LENGTH_SHORT).show();
         OfferHttpClient.fetchOfferInfo(ConfigStore.getAppKey());
      } else if("wigame".equals(settings.getBonusMethod())) {
         // For WiGame currency the list opens only for a logged-in WiGame user; otherwise
         // openWiGame is called instead.
         if (isWiGameLoggedIn()) {
            // The list gets both keys as extras and needs NEW_TASK because context is the
            // application context.
            Intent intent = new Intent(context, OfferList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("app_key", ConfigStore.getAppKey());
            intent.putExtra("secret_key", ConfigStore.getSecretKey());
            context.startActivity(intent);
         } else {
            openWiGame();
         }
      } else {
         Intent intent = new Intent(context, OfferList.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.putExtra("app_key", ConfigStore.getAppKey());
         intent.putExtra("secret_key", ConfigStore.getSecretKey());
         context.startActivity(intent);
      }
   }

   /**
    * Use coins. The result will be given to your {@link WiOfferClient} by
    * calling {@link WiOfferClient#wyCoinsUsed(int)} or
    * {@link WiOfferClient#wyUseCoinsFailed(String)}
    */
   public static void useCoins(int count) {
      OfferHttpClient.spendCoins(count);
   }

   static {
      try {
         // SDK_INT is read by reflection because the field doesn't exist on API 3, where the
         // lookup throws and sdkSupported becomes false. Above CUPCAKE (3) means API 4 (Android
         // 1.6) or later.
         Field f = Build.VERSION.class.getField("SDK_INT");
         sdkSupported = f != null && f.getInt(null) > Build.VERSION_CODES.CUPCAKE;
      } catch (Exception e) {
         sdkSupported = false;
      }
   }
}
