/*
 * Builds Welcome and touches its view where the buttons are drawn, reading which activity each
 * touch starts, and checks that back asks before finishing. The offer-wall button opens OfferList
 * only once the offer settings are in, so that test waits for them before its third touch.
 */
package com.bradarel.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wiyun.offer.OfferList;
import com.wiyun.offer.OfferTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The welcome menu's buttons and its back key. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Welcome welcome;

    @Before
    public void setUp() throws Exception {
        OfferTestSupport.reset();
        welcome = Robolectric.buildActivity(Welcome.class).setup().get();
    }

    /** Touch the n-th button, as ShowFactory.drawWelcome lays them out, and return the screen it opened. */
    private String touchButton(int n) {
        // Buttons start at half the height and are 1.5 button heights apart, plus 2 pixels to land
        // inside one: with Height 800 and a 60-pixel button, n = 2 gives 400 + 180 + 2 = 582.
        float y = welcome.Height / 2 + n * welcome.button.getHeight() * 1.5f + 2;
        welcome.wv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, welcome.Width / 2, y, 0));
        // getNextStartedActivity consumes the intent it returns, so each call sees only the latest
        // touch.
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        assertEquals(Puzzle.class.getName(), touchButton(0));
        assertEquals(GalleryShow.class.getName(), touchButton(1));
        OfferTestSupport.awaitSettings();
        assertEquals(OfferList.class.getName(), touchButton(2));
    }

    @Test
    public void backAsksBeforeFinishing() {
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back only shows a dialog; the activity finishes after the yes answer.
        assertFalse(welcome.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.isFinishing());
    }
}
