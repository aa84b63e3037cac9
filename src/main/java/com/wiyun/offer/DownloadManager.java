/*
 * Tracks one current download: startDownload records the offer and spawns a worker thread, and
 * canStartDownload refuses while an offer is recorded or external storage is not mounted. The
 * worker streams the file to external storage and broadcasts its start, its progress and its end.
 * On success it marks the offer pending, saves and reports it, and opens the installer; on failure
 * or cancel it deletes the partial file. The volatile fields are written by the worker and read
 * from other threads.
 */
package com.wiyun.offer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one offer's file at a time into external storage, telling the offer list of its
 * progress by broadcasts, and hands the finished file to the package installer.
 */
class DownloadManager {
   private static volatile Offer currentOffer;

   private static volatile boolean cancelled;

   private static volatile int progress;

   private static volatile int progressMax = 100;

   static void init() {
      currentOffer = null;
   }

   static Offer getCurrentOffer() {
      return currentOffer;
   }

   static int getProgress() {
      return progress;
   }

   static int getProgressMax() {
      return progressMax;
   }

   static boolean canStartDownload() {
      return currentOffer == null && ByteUtils.isExternalStorageAvailable();
   }

   static void cancelDownload() {
      cancelled = true;
   }

   static void startDownload(final Offer offer) {
      // Recorded before the thread starts, so canStartDownload already refuses while the worker is
      // still setting up.
      currentOffer = offer;
      cancelled = false;
      progress = 0;
      new Thread("WiOffer download") {
         @Override
         public void run() {
            File file = new File(Environment.getExternalStorageDirectory(),
                  ".wiyun/wioffer/" + offer.getUuid() + ".apk");
            boolean ok = download(offer.getUrl(), file);
            // Cleared before the follow-up steps, so a new download may begin while the installer
            // is opening.
            currentOffer = null;
            if (ok) {
               OfferDatabase.markOfferPending(offer.getUuid(), 1);
               WiOffer.saveOffer(offer);
               OfferHttpClient.reportOfferEvent(offer.getUuid(), "download");
               Intent install = new Intent(Intent.ACTION_VIEW);
               install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
               // The stored context need not be an activity, and an activity started from any
               // other kind of context needs a new task.
               install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               WiOffer.context.startActivity(install);
               broadcast("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS", null, 0);
            } else {
               file.delete();
               broadcast("com.wiyun.offer.ACTION_DOWNLOAD_FAILED", null, 0);
            }
         }
      }.start();
   }

   private static boolean download(String url, File file) {
      HttpURLConnection conn = null;
      try {
         file.getParentFile().mkdirs();
         conn = (HttpURLConnection) new URL(url).openConnection();
         // A final status of 300 or above counts as a failure, and no body is read.
         if (conn.getResponseCode() >= 300) {
            return false;
         }
         // An unknown length of -1 becomes 0.
         progressMax = Math.max(conn.getContentLength(), 0);
         broadcast("com.wiyun.offer.ACTION_DOWNLOAD_START", "total_size", progressMax);
         InputStream in = conn.getInputStream();
         OutputStream out = new FileOutputStream(file);
         try {
            byte[] buf = new byte[4096];
            int n;
            // Cancel is checked before each read of up to 4096 bytes, and progress is broadcast
            // after every chunk, so a 10000-byte file read in full chunks reports 4096, 8192, then
            // 10000.
            while (!cancelled && (n = in.read(buf)) != -1) {
               out.write(buf, 0, n);
               progress += n;
               broadcast("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS", "downloaded_bytes", progress);
            }
         } finally {
            out.close();
            in.close();
         }
         return !cancelled;
      } catch (Exception e) {
         return false;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }

   private static void broadcast(String action, String extra, int value) {
      Intent intent = new Intent(action);
      if (extra != null) {
         intent.putExtra(extra, value);
      }
      WiOffer.context.sendBroadcast(intent);
   }
}
