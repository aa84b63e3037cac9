/*
 * Tracks connectivity for a NetworkInfo2 owner from the "networkInfo" extra of each broadcast,
 * keeps the owner's connected flag in step, and tells its listener when the state flips.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

class NetworkChangeReceiver extends BroadcastReceiver {
    final NetworkInfo2 owner;

    NetworkChangeReceiver(NetworkInfo2 networkOwner) {
        owner = networkOwner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        // A missing extra counts as disconnected.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        // The listener fires only on a change, so repeated broadcasts with the same state are
        // ignored.
        if (owner.connected != connected) {
            owner.connected = connected;
            if (connected) {
                if (owner.listener != null)
                    owner.listener.onConnected();
            } else {
                if (owner.listener != null)
                    owner.listener.onDisconnected();
            }
        }
    }
}
