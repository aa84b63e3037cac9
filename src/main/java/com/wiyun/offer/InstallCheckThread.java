/*
 * Runs one background pass over stored offers, checks whether each offer's package is installed,
 * and reports offer events to the server. launchCheck starts a daemon instance. run loads matching
 * offers into the list and, per offer, chooses "install", "download" or "launch" from its status,
 * its pending flag and the install check. An event is reported only when WiOffer.saveOffer returns
 * true. After the loop it calls WiOffer.checkPendingOffers.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;

import java.util.ArrayList;
import java.util.List;

public class InstallCheckThread
        extends Thread {
    /**
     * Filled by OfferDatabase.queryOffers in run; each launchCheck makes a fresh instance, so the
     * list starts empty.
     */
    private List<Offer> offers;

    public InstallCheckThread() {
        offers = new ArrayList<Offer>();
    }

    public static void launchCheck() {
        InstallCheckThread ins = new InstallCheckThread();
        // Daemon, so this thread does not keep the process alive on its own.
        ins.setDaemon(true);
        ins.start();
    }

    /**
     * True only when getPackageGids returns non-null. An unknown package throws
     * NameNotFoundException, which is swallowed and gives false. A null pm also gives false.
     */
    private boolean isPackageInstalled(PackageManager pm, String pkgName) {
        boolean ret = false;

        if (pm != null) {
            try {
                ret = pm.getPackageGids(pkgName) != null;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return ret;
    }

    @Override
    public void run() {
        // With no context, pm stays null and every install check below returns false.
        PackageManager pm = null;
        Context ctx = WiOffer.getContext();
        if (ctx != null) {
            pm = ctx.getPackageManager();
        }

        // Expands to "pending=1 OR status=1 OR (status=5 AND obj=0)".
        String whereClause = String.format("%s=1 OR %s=%d OR (%s=%d AND %s=%d)",
                "pending", "status", 1, "status", 5, "obj", 0);
        OfferDatabase.queryOffers(offers, whereClause);

        for (Offer o : offers) {
            // For status 1, an installed package is saved, marked pending with 2, and reported as
            // "install". A missing package is reported as "download" only if the offer is pending.
            if (o.getStatus() == 1) {
                if (isPackageInstalled(pm, o.getPackageName())) {
                    if (WiOffer.saveOffer(o)) {
                        OfferDatabase.markOfferPending(o.getUuid(), 2);
                        OfferHttpClient.reportOfferEvent(o.getUuid(), "install");
                    }
                } else {
                    if (o.isPending()) {
                        if (WiOffer.saveOffer(o)) {
                            OfferHttpClient.reportOfferEvent(o.getUuid(),
                                    "download");
                        }
                    }
                }
            } else if (o.isPending()) {
                // Other statuses are handled only when pending: 2 reports "install", 3 reports
                // "launch", and any other status the query returns, such as 5, does nothing.
                switch (o.getStatus()) {
                    case 2:
                        if (WiOffer.saveOffer(o)) {
                            OfferHttpClient.reportOfferEvent(o.getUuid(),
                                    "install");
                        }
                        break;
                    case 3:
                        if (WiOffer.saveOffer(o)) {
                            OfferHttpClient.reportOfferEvent(o.getUuid(),
                                    "launch");
                        }
                        break;
                }
            }
        }

        // Runs after every offer is processed, even when the query returned none.
        WiOffer.checkPendingOffers();
    }
}
