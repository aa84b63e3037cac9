/*
 * Starts WiOffer.checkPendingOffers for every broadcast received; WiOffer.init registers it for
 * CHECK_PENDING_REGISTER.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PendingRegisterReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      WiOffer.checkPendingOffers();
   }
}
