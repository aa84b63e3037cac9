/*
 * Reacts to a fresh app install by matching the package to a stored offer and reporting progress
 * to the server; updates are skipped. The offer is put back into WiOffer.offers so
 * OfferEventHandler can act on the server's reply.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;

class PackageAddedReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

      if (!replace) {
         // The data URI has the form package:name, so its scheme-specific part is the package
         // name.
         String packageName = intent.getData().getSchemeSpecificPart();

         Offer offer = OfferDatabase.findOfferByPackage(packageName);
         if (offer != null) {
            switch (offer.getStatus()) {
            case 1:
               WiOffer.offers.put(offer.getUuid(), offer);
               boolean launched = false;
               // For objectives above 1 the app is opened at once and reported as a launch. If
               // opening throws, the offer falls back to an install report.
               if (offer.getObjective() > 1) {
                  try {
                     WiOffer.launchApp(packageName);
                     launched = true;
                     OfferDatabase.markOfferPending(offer.getUuid(), 3);
                     OfferHttpClient.reportOfferEvent(offer.getUuid(),
                           "launch");
                  } catch (Exception e) {
                     //nop
                  }
               }

               if (!launched) {
                  OfferDatabase.markOfferPending(offer.getUuid(), 2);
                  OfferHttpClient.reportOfferEvent(offer.getUuid(),
                        "install");
               }
               break;

            // An offer already at status 5 is reported again only when its objective is below 1;
            // offers with other statuses are ignored.
            case 5:
               if (offer.getObjective() < 1) {
                  WiOffer.offers.put(offer.getUuid(), offer);
                  OfferHttpClient.reportOfferEvent(offer.getUuid(),
                        "install");
               }
               break;
            }
         }
      }
   }
}
