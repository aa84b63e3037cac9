package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.wiyun.offer.net.EventDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import offerwall.OfferServer;

/**
 * Test help: the offer wall's server stand-in on its port, WiOffer made new for each test's
 * application, and waiting for answers that come from other threads.
 */
public class OfferTestSupport {
    /** Each Robolectric sandbox loads this class anew, so the JVM's properties tell whether the server runs. */
    private static final String STARTED = "offerwall.server.started";

    /** Start the server (once), grant the manifest's permissions as installing does, mount the SD card, and let the next WiOffer.init run anew. */
    public static void reset() throws Exception {
        // One server per JVM, on port 8081. A second one would find the port already taken.
        if (System.getProperties().get(STARTED) == null) {
            new OfferServer(8081);
            System.getProperties().put(STARTED, Boolean.TRUE);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, as installing the app does.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing these makes the next WiOffer.init start again for this test's application.
        WiOffer.context = null;
        WiOffer.settings = null;
        WiOffer.initializing = false;
        DownloadManager.init();
        // The dispatcher's singleton is private, so it is cleared by reflection and built afresh.
        Field f = EventDispatcher.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** As a host app does: WiOffer set up for this test's application with a client, its settings in. */
    public static Application initWiOffer(WiOfferClient client) throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        WiOffer.init(app, "test-key", "test-secret");
        WiOffer.addWiOfferClient(client);
        awaitSettings();
        return app;
    }

    /** Open the offer wall as WiOffer.showOffers starts it. */
    public static OfferList openWall(Application app) {
        WiOffer.showOffers();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferList.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OfferList.class, intent).setup().get();
    }

    /** Run the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give ten seconds. Idling the main looper each round lets callbacks
        // posted from other threads run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only if the condition never held.
        fail("timed out");
    }

    /** Wait until the offer wall has its settings from the server. */
    public static void awaitSettings() throws InterruptedException {
        await(() -> WiOffer.settings != null);
    }
}
