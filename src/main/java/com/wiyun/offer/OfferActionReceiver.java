/*
 * Receives broadcasts from the offer download flow and updates the OfferList screen. It drives the
 * download seek bar's max and progress, hides the download bar on failure or success, reloads the
 * web view, and refreshes the title. Download actions post their view changes through
 * runOnUiThread. The reload and settings actions touch views directly in onReceive.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class OfferActionReceiver extends BroadcastReceiver {

    final OfferList offerList;

    OfferActionReceiver(OfferList list) {
        offerList = list;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
            // Defaults to 0 when the extra is absent.
            final int downloadedBytes = intent.getIntExtra("downloaded_bytes", 0);
            offerList.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offerList.downloadSeekBar.setProgress(downloadedBytes);
                }
            });
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_START".equals(action)) {
            // Becomes the seek bar max, defaulting to 100, and later progress values are measured
            // against it. For example, 50 downloaded bytes with a total of 100 shows half.
            final int totalSize = intent.getIntExtra("total_size", 100);
            offerList.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offerList.downloadSeekBar.setMax(totalSize);
                }
            });
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_FAILED".equals(action)) {
            offerList.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing currentOffer on both failure and success ends the tracked download,
                    // so the next one starts with no current offer.
                    offerList.currentOffer = null;
                    offerList.downloadBar.setVisibility(View.GONE);
                }
            });
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS".equals(action)) {
            offerList.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offerList.currentOffer = null;
                    offerList.downloadBar.setVisibility(View.GONE);
                    // The list screen closes on success only when WiOffer says it should.
                    if (WiOffer.shouldCloseWhenDownloaded()) {
                        offerList.finish();
                    }
                }
            });
        } else if ("com.wiyun.offer.ACTION_RELOAD".equals(action)) {
            // Stops any in-flight load before reloading, so the page starts over.
            offerList.webView.stopLoading();
            offerList.webView.reload();
        } else if ("com.wiyun.offer.ACTION_SETTINGS_GOT".equals(action)) {
            offerList.titleView.setText(WiOffer.getTitle());
        }
    }
}
