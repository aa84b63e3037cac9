/*
 * Builds Splash and advances the main looper's clock by SplashSequence.DURATION twice. The first
 * advance only swaps the logo's picture; the second starts Welcome and finishes the splash.
 * Welcome is then built from that same intent to check that it shows its view and no toast, and
 * the printed lines mark which screen is up.
 */
package com.bradarel.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradarel.LegoBoxes.Activities.SplashSequence;
import com.wiyun.offer.OfferTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


/** The start job; `mvn test -Dtest=StartTest` is also how the app is started here. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        OfferTestSupport.reset();
    }

    @Test
    public void splashShowsTwoPicturesThenOpensWelcome() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("screen: Splash");
        // The logo is the first child of the activity's content frame.
        ImageView logo = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        Drawable first = logo.getDrawable();
        assertNotNull(first);

        // Advancing by one duration runs only the delayed work due by then.
        ShadowLooper.idleMainLooper(SplashSequence.DURATION, TimeUnit.MILLISECONDS);
        assertNotSame(first, logo.getDrawable());
        System.out.println("screen: Splash, second picture");
        // Nothing is started after the first step.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(SplashSequence.DURATION, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash sent, as the platform would start it.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        assertNotNull(welcome.findViewById(R.id.wv));
        assertEquals("no message at the start", 0, ShadowToast.shownToastCount());
        System.out.println("screen: Welcome");
    }
}
