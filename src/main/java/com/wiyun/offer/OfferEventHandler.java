/*
 * Turns finished server calls into SDK side effects. process sorts each ApiResult by its type
 * code. It then writes the outcome to the offer database, broadcasts it to open screens, or posts
 * it to WiOffer.handler so client callbacks run on the main thread. It reads and writes WiOffer's
 * static state (settings, initializing, offers, context), so WiOffer.init must have run first. An
 * offer reply is acted on only if that offer was earlier put into WiOffer.offers.
 */
package com.wiyun.offer;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.wiyun.offer.net.ApiResult;
import com.wiyun.offer.net.EventFilter;
import com.wiyun.offer.data.BonusInfo;
import com.wiyun.offer.data.CompleteResult;
import com.wiyun.offer.data.DatabaseSchema;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;

class OfferEventHandler implements EventFilter {
   /** Tells an open offer list to reload its page, while WiOffer still has a context. */
   private static void reloadOfferList() {
      // Without a context, for example before init, no broadcast is sent.
      if (WiOffer.context != null) {
         Intent intent = new Intent("com.wiyun.offer.ACTION_RELOAD");
         // Only receivers registered at runtime get this broadcast; receivers declared in the
         // manifest are not started by it.
         intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
         WiOffer.context.sendBroadcast(intent);
      }
   }

   @Override
   public void process(final ApiResult apiResult) {
      // Any type code other than the five handled below is ignored.
      switch (apiResult.type) {
      case 6: { // settings
         if (apiResult.failed) {
            WiOffer.showToastMessage((String) apiResult.result);
         } else if ((WiOffer.settings == null)) {
            WiOffer.settings = (BonusInfo) apiResult.result;

            // Install checking starts at once unless the bonus is paid in WiGame currency; then it
            // also needs a non-empty WiGame user id, and without one it is not started here.
            if (WiOffer.isWiGameCurrency()) {
               if (!TextUtils.isEmpty(WiOffer.getWiGameUserId())) {
                  InstallCheckThread.launchCheck();
               }
            } else {
               InstallCheckThread.launchCheck();
            }

            // tell listeners that the settings are available
            Intent intent = new Intent("com.wiyun.offer.ACTION_SETTINGS_GOT");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            WiOffer.context.sendBroadcast(intent);
         }
         // Cleared on failures too, so showOffers stops answering with the initializing toast once
         // any settings reply arrives.
         WiOffer.initializing = false;
      }
         break;

      case 2: { // offer result
         String offerId = apiResult.findParam("offer_id");
         if (!TextUtils.isEmpty(offerId)) {
            // remove stops tracking the offer, so a second reply for the same offer_id finds
            // nothing and does nothing; unknown ids are ignored too.
            Offer offer = WiOffer.offers.remove(offerId);
            if (offer != null) {
               if (apiResult.failed) {
                  WiOffer.showToastMessage((String) apiResult.result);
               } else {
                  CompleteResult res = (CompleteResult) apiResult.result;

                  // Already completed on the server: the stored status is set to 5 if needed and
                  // the list refreshed, with no callback and no daily count change.
                  if (res.isAlreadyComplete()) {
                     if (offer.getStatus() != 5) {
                        OfferDatabase.updateOfferStatus(offer.getUuid(), 5);
                     }

                     reloadOfferList();
                  } else {
                     boolean writeStatus = true;

                     // A completion carries the server's bonus to wyOfferCompleted through handler
                     // code 1006, which dispatchMessage sends to notifyOfferCompletedListeners.
                     if (res.isComplete()) {
                        reloadOfferList();

                        offer.setBonus(res.getBonus());
                        Message msg = Message.obtain(WiOffer.handler,
                              1006, offer);
                        WiOffer.handler.sendMessage(msg);
                        // After a completion the database is written only while WiOffer still has
                        // a context; other events are always written.
                        writeStatus = WiOffer.context != null;
                     }

                     if (writeStatus) {
                        String event = apiResult.findParam("event");
                        // Completion stores status 5, and any other event stores the code parsed
                        // from the request's event parameter. The daily count grows on every
                        // write, not only on completion.
                        OfferDatabase.updateOfferStatus(offer.getUuid(), res.isComplete() ? 5
                           : DatabaseSchema.OfferTable.parseObjectiveCode(event));
                        OfferDatabase.incrementDailyCount();
                     }
                  }
               }
            }
         }
      }
         break;

      case 3: { // fetch coins
         // Failures pass the server message in obj (codes 1001, 1003, 1005); successes pass the
         // number in arg1 (1000, 1002, 1004).
         if (apiResult.failed) {
            Message msg = Message.obtain(WiOffer.handler,
                  1001, apiResult.result);
            WiOffer.handler.sendMessage(msg);
         } else {
            Message msg = Message.obtain(WiOffer.handler,
                  1000, apiResult.coins, 0);
            WiOffer.handler.sendMessage(msg);
         }
      }
         break;
      case 4: { // spend coins
         if (apiResult.failed) {
            Message msg = Message.obtain(WiOffer.handler,
                  1003, apiResult.result);
            WiOffer.handler.sendMessage(msg);
         } else {
            // The amount comes from the request's own count parameter, negated: a request with
            // count 5 reaches wyCoinsUsed as -5.
            Message msg = Message.obtain(WiOffer.handler,
                  1002,
                  -ByteUtils.toInt(apiResult.findParam("count")),
                  0);
            WiOffer.handler.sendMessage(msg);
         }
      }
         break;
      case 5: { // add coins
         if (apiResult.failed) {
            Message msg = Message.obtain(WiOffer.handler,
                  1005, apiResult.result);
            WiOffer.handler.sendMessage(msg);
         } else {
            // Added coins keep their sign, so a request with count 5 reaches wyCoinsAdded as 5.
            Message msg = Message.obtain(WiOffer.handler,
                  1004,
                  ByteUtils.toInt(apiResult.findParam("count")),
                  0);
            WiOffer.handler.sendMessage(msg);
         }
      }
         break;
      }
   }
}
