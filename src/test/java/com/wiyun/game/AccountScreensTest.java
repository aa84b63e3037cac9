/*
 * Opens the account-binding and portrait screens by intent, with a "force" extra, after
 * WiGame.init sets the player. Views are found by name through ResourceLookup. The tests check the
 * toast for each invalid field, the bind and password-change flows that finish the screen once the
 * answer arrives, forced mode, and picking and uploading a portrait. Answers come from other
 * threads, so OfferTestSupport.await pumps the main looper until the screen finishes. The portrait
 * test registers a content provider under the media authority before opening its screen.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.wiyun.offer.OfferTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The two game-account screens, opened by intent after WiGame's stand-in is set up, as the README says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {
    @Before
    public void setUp() {
        WiGame.init(RuntimeEnvironment.getApplication(), "player-1");
    }

    private static <T extends Activity> T open(Class<T> screen, boolean forced) {
        // The "force" extra decides whether the screen can be skipped or left with back, as the
        // forced-mode test shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("force", forced);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(Activity a, String id) {
        // Ids are looked up by resource name at run time through ResourceLookup.
        a.findViewById(ResourceLookup.getId(id)).performClick();
    }

    /**
     * All four fields are filled even when the old-password one is hidden, and the latest toast is
     * returned as the screen's answer.
     */
    private static String submit(AccountRetrieval a, String user, String oldPassword, String password, String confirm) {
        ((EditText) a.findViewById(ResourceLookup.getId("wy_et_username"))).setText(user);
        ((EditText) a.findViewById(ResourceLookup.getId("wy_et_old_password"))).setText(oldPassword);
        ((EditText) a.findViewById(ResourceLookup.getId("wy_et_new_password"))).setText(password);
        ((EditText) a.findViewById(ResourceLookup.getId("wy_et_confirm_password"))).setText(confirm);
        click(a, "wy_b_submit");
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachBadFieldHasItsMessageAndAGoodSubmitBindsTheAccount() throws Exception {
        AccountRetrieval a = open(AccountRetrieval.class, false);
        assertEquals(View.GONE, a.findViewById(ResourceLookup.getId("wy_et_old_password")).getVisibility());
        // The fields are checked in order: a blank name fails first, "me@" fails as an email,
        // while plain "me" passes and the password checks are reached.
        assertEquals(ResourceLookup.getString("wy_toast_please_input_bound_info"), submit(a, " ", "", "p", "p"));
        assertEquals(ResourceLookup.getString("wy_toast_email_is_invalid"), submit(a, "me@", "", "p", "p"));
        assertEquals(ResourceLookup.getString("wy_toast_new_password_cannot_be_empty"), submit(a, "me", "", "", "p"));
        assertEquals(ResourceLookup.getString("wy_toast_confirm_password_cannot_be_empty"), submit(a, "me", "", "p", ""));
        assertEquals(ResourceLookup.getString("wy_toast_two_passwords_not_match"), submit(a, "me", "", "p", "q"));
        // Failed checks keep the screen open.
        assertFalse(a.isFinishing());

        submit(a, "me@example.com", "", "secret", "secret");
        // The progress panel shows while the bind request is running.
        assertEquals(View.VISIBLE, a.findViewById(ResourceLookup.getId("wy_ll_progress_panel")).getVisibility());
        OfferTestSupport.await(a::isFinishing);
        assertTrue(WiGame.getMyProfile().isBound());
        assertEquals("me@example.com", WiGame.getMyProfile().getEmail());

        AccountRetrieval bound = open(AccountRetrieval.class, false);
        // Once the account is bound, the old-password field is shown and becomes required.
        assertEquals(View.VISIBLE, bound.findViewById(ResourceLookup.getId("wy_et_old_password")).getVisibility());
        assertEquals(ResourceLookup.getString("wy_toast_old_password_cannot_be_empty"), submit(bound, "me@example.com", "", "new", "new"));
        submit(bound, "me@example.com", "wrong", "new", "new");
        // This message comes back with the answer, not from resources, so it is compared as
        // literal text.
        OfferTestSupport.await(() -> "The old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bound.isFinishing());
        // Submit is enabled again after the failure, so the user can retry.
        assertTrue(bound.findViewById(ResourceLookup.getId("wy_b_submit")).isEnabled());

        // "secret" is the password set by the bind above, so this change goes through and renames
        // the player.
        submit(bound, "player", "secret", "new", "new");
        OfferTestSupport.await(bound::isFinishing);
        assertEquals("player", WiGame.getMyProfile().getUsername());
    }

    @Test
    public void forcedModeHidesSkipAndSwallowsBack() {
        AccountRetrieval a = open(AccountRetrieval.class, true);
        // Forced mode hides skip, and both the back down and up events are consumed.
        assertEquals(View.GONE, a.findViewById(ResourceLookup.getId("wy_b_skip")).getVisibility());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());

        AccountRetrieval plain = open(AccountRetrieval.class, false);
        click(plain, "wy_b_skip");
        // Without force, skip finishes the screen.
        assertTrue(plain.isFinishing());
    }

    /** The device's media scanner, which Android asks for a content uri when the camera is given a file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call gets the same content uri in EXTRA_STREAM, whatever method is asked.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The other operations are not used here and return empty values.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedPortraitShowsAndIsUploaded() throws Exception {
        // Registered before the screen opens, so the camera intent can get a content uri for its
        // output file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ChangeMyPortrait p = open(ChangeMyPortrait.class, false);
        ShadowActivity screen = shadowOf(p);
        click(p, "wy_b_upload");
        // Uploading before any picture is chosen gives the please-select toast.
        assertEquals(ResourceLookup.getString("wy_toast_please_select_portrait"), ShadowToast.getTextOfLatestToast());

        click(p, "wy_ib_camera");
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        // Request code 2 is the camera and 1 the gallery; each result is matched to its request by
        // these codes.
        assertEquals(2, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        click(p, "wy_ib_images");
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xFF3366CC);
        // The picked image comes back as a Bitmap in the "data" extra of the gallery request's
        // result.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        assertEquals(View.VISIBLE, p.findViewById(ResourceLookup.getId("wy_iv_portrait")).getVisibility());
        // The hint turns invisible rather than gone, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, p.findViewById(ResourceLookup.getId("wy_tv_hint")).getVisibility());

        click(p, "wy_b_upload");
        OfferTestSupport.await(p::isFinishing);
        assertEquals(ResourceLookup.getString("wy_toast_portrait_updated"), ShadowToast.getTextOfLatestToast());
        // The uploaded bytes decode as an image, showing the portrait was sent as picture data.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(ApiService.getPortrait(), 0, ApiService.getPortrait().length));
    }
}
