/*
 * Drives the offer wall's click_offer path end to end under Robolectric. Each test opens a wall,
 * takes an offer, then plays the device's next step: the store opening, a finished download, a
 * package-added broadcast or an explicit completion. It then checks the started intents, the
 * OfferDatabase status and what the Recorder client heard. Clicks are handled off the test thread,
 * so most steps wait through OfferTestSupport.await. The completion tests repeat their trigger and
 * check that the client hears each completion only once.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.wiyun.offer.data.OfferDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** Taking offers and tracking them to completion, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferTrackingTest {
    /**
     * Absolute URL of download-1's file, passed to click_offer as the wall's page would pass an
     * offer's url from the offers reply.
     */
    private static final String DOWNLOAD_URL = "http://127.0.0.1:8081/offer/file/download-1.apk";

    private Application app;
    /**
     * Logs each client callback as a string such as "completed market-1 30", so the tests can
     * assert on text and count repeats.
     */
    private final OfferWallTest.Recorder client = new OfferWallTest.Recorder();
    private OfferList wall;

    @Before
    public void setUp() throws Exception {
        app = OfferTestSupport.initWiOffer(client);
        wall = OfferTestSupport.openWall(app);
    }

    /**
     * The arguments follow the order the wall's page uses: uuid, name, url, type, complete event,
     * bonus, package name. This is an install offer worth 30 whose URL opens the store.
     */
    private void takeMarketOffer() {
        wall.click_offer("market-1", "Market Game", "market://details?id=com.example.marketgame", "app", "install", 30,
                "com.example.marketgame");
    }

    /**
     * A launch offer worth 50 whose URL points at a file, so taking it starts a download instead
     * of opening the store.
     */
    private void takeDownloadOffer() {
        wall.click_offer("download-1", "Download Game", DOWNLOAD_URL, "app", "launch", 50, "com.example.downloadgame");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one-element array keeps the
     * intent the polling lambda consumed; a second call would not return it.
     */
    private Intent awaitStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        OfferTestSupport.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Sends the package-installed broadcast the system would send after an install, then idles the
     * main looper so receivers run before the test goes on.
     */
    private void packageAdded(String pkg) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMarketOfferOpensTheStoreAndIsKeptPending() {
        takeMarketOffer();
        // The store intent is started from the wall activity, so it is read from the wall's shadow
        // rather than the application's.
        Intent store = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.marketgame", store.getDataString());
        // The taken offer is saved under its package name with status 1, the same status the
        // download test expects once its installer is opened.
        assertEquals(1, OfferDatabase.findOfferByPackage("com.example.marketgame").getStatus());
    }

    @Test
    public void aDownloadOfferDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        takeDownloadOffer();
        assertEquals(View.VISIBLE, wall.downloadBar.getVisibility());
        // The first download is still running, as the visible bar shows, so this second click is
        // refused with a toast instead of starting another download.
        takeDownloadOffer();
        assertEquals(SdkStrings.getString("already_downloading_one"), ShadowToast.getTextOfLatestToast());

        // The installer intent is started only after the whole file is saved. Its data is the
        // saved file, whose length must be the 64 KiB the server sends.
        Intent install = awaitStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
        // The bar is hidden only after the installer starts, so the test waits for that. The seek
        // bar then stands at 65536 of 65536.
        OfferTestSupport.await(() -> wall.downloadBar.getVisibility() == View.GONE);
        assertEquals(64 * 1024, wall.downloadSeekBar.getMax());
        assertEquals(64 * 1024, wall.downloadSeekBar.getProgress());
        assertEquals(1, OfferDatabase.findOfferByPackage("com.example.downloadgame").getStatus());
    }

    @Test
    public void anInstalledMarketOfferIsReportedAndItsCompletionHeardOnce() throws Exception {
        takeMarketOffer();
        // Goes on only after the click's handling has removed market-1 from WiOffer.offers.
        OfferTestSupport.await(() -> !WiOffer.offers.containsKey("market-1"));
        packageAdded("com.example.marketgame");
        // The report to the client and the database record arrive separately, so each one is
        // awaited.
        OfferTestSupport.await(() -> client.heard.contains("completed market-1 30"));
        OfferTestSupport.await(() -> OfferDatabase.hasCompletedOffer("market-1"));

        // A second install of the same package. The half-second sleep and looper idle give any
        // late report time to arrive before the count must still be exactly one.
        packageAdded("com.example.marketgame");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(client.heard, "completed market-1 30"));
    }

    @Test
    public void anInstalledLaunchOfferIsLaunchedAndReportedAsLaunch() throws Exception {
        // Registers a launcher activity for the package, so the launch offer has an activity to
        // start once the package is installed.
        ComponentName main = new ComponentName("com.example.downloadgame", "com.example.downloadgame.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        takeDownloadOffer();
        awaitStarted();
        OfferTestSupport.await(() -> !WiOffer.offers.containsKey("download-1"));
        packageAdded("com.example.downloadgame");
        // The launch is asserted without waiting, because it happens within the broadcast's looper
        // idle; the completion report arrives later and is awaited.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        OfferTestSupport.await(() -> client.heard.contains("completed download-1 50"));
    }

    @Test
    public void aSignUpOfferDownloadsItsAppThenItsRegisterCompletesOnce() throws Exception {
        // A register offer: installing its app must not complete it. Only notifyOfferCompleted
        // does.
        wall.click_offer("register-1", "Sign-up Offer", "http://127.0.0.1:8081/offer/file/register-1.apk", "app",
                "register", 20, "com.example.signup");
        assertEquals(64 * 1024, new File(awaitStarted().getData().getPath()).length());
        OfferTestSupport.await(() -> !WiOffer.offers.containsKey("register-1"));
        packageAdded("com.example.signup");
        OfferTestSupport.await(() -> !WiOffer.offers.containsKey("register-1"));
        // After the install, the client has heard nothing, because the register event has not been
        // reported yet.
        assertTrue(client.heard.isEmpty());

        WiOffer.notifyOfferCompleted(app, "register-1");
        OfferTestSupport.await(() -> client.heard.contains("completed register-1 20"));
        assertTrue(OfferDatabase.hasCompletedOffer("register-1"));

        // A repeated notification must not produce a second report; the frequency check below
        // stays at 1.
        WiOffer.notifyOfferCompleted(app, "register-1");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(client.heard, "completed register-1 20"));
    }

    @Test
    public void theDailyLimitRefusesAClickPastIt() {
        // With the daily count raised to 10, the next click is refused with the exceed_limit
        // toast, and no store intent is started.
        for (int i = 0; i < 10; i++) {
            OfferDatabase.incrementDailyCount();
        }
        takeMarketOffer();
        assertEquals(SdkStrings.getString("exceed_limit"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wall).getNextStartedActivity());
    }
}
