/*
 * Exercises the gallery activity under Robolectric. Each test writes a level-unlock array into the
 * preferences file the game reads, builds GalleryShow, then drives its menu and dialogs and checks
 * views, saved files, toasts and the wallpaper manager. setUp resets the offer support and records
 * the picture directory's listing and whether its parent existed. tearDown uses those records to
 * delete only what the test added, so files present before the run survive. Storage is mounted by
 * the reset, and the SD-card test unmounts it itself.
 */
package com.bradarel.games.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.bradarel.conf.GlobleData;
import com.wiyun.offer.OfferTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery of unlocked pictures, saving one, and making one the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryShowTest {
    /**
     * The directory GalleryShow saves into; the save tests compare its listing before and after
     * the menu click.
     */
    private final File dir = new File(GalleryShow.BASE_DIR);
    private List<File> before;
    private boolean hadSdcard;

    @Before
    public void setUp() throws Exception {
        OfferTestSupport.reset();
        // Taken before any activity runs, so new files can later be found by set difference
        // against it.
        before = files();
        // Kept so tearDown removes the parent directory only when it did not exist before the
        // test.
        hadSdcard = dir.getParentFile().exists();
    }

    @After
    public void tearDown() {
        // Only files missing from the snapshot are deleted, leaving pictures from earlier runs in
        // place.
        for (File f : files()) {
            if (!before.contains(f)) {
                f.delete();
            }
        }
        // The directory itself goes only if it was empty beforehand.
        if (before.isEmpty()) {
            dir.delete();
        }
        if (!hadSdcard) {
            dir.getParentFile().delete();
        }
    }

    /**
     * listFiles gives null when the directory is absent; a new empty list is returned then, and
     * both branches give a mutable list so callers can removeAll from it.
     */
    private List<File> files() {
        File[] list = dir.listFiles();
        return list == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(list));
    }

    /** Unlock levels as Puzzle stores them, then open the gallery. */
    private GalleryShow open(int... unlocked) {
        // The name must match the file Puzzle keeps its save in, or the gallery would find nothing
        // unlocked.
        SharedPreferences save = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.bradarel.games.puzzle.Dog.Afghan_Hound.gm.SAVE_HANDLE", Context.MODE_PRIVATE);
        // One slot per picture, 1 marking a level unlocked; a level number at or past
        // imgResource.length throws here.
        int[] info = new int[GlobleData.imgResource.length];
        for (int level : unlocked) {
            info[level] = 1;
        }
        GlobleData.setLevelInfo(save, info);
        // setup runs create, start and resume, so views and the options menu exist before the test
        // touches them.
        return Robolectric.buildActivity(GalleryShow.class).setup().get();
    }

    @Test
    public void withNothingUnlockedTheGalleryShowsItsEmptyTextAndNoMenu() {
        // No levels given, so every slot stays 0.
        GalleryShow g = open();
        assertEquals(View.VISIBLE, g.findViewById(R.id.tv).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.gallery).getVisibility());
        // A false return means the activity shows no options menu at all.
        assertFalse(g.onCreateOptionsMenu(new RoboMenu(g)));
    }

    @Test
    public void onlyUnlockedPicturesAreListed() {
        GalleryShow g = open(3, 7);
        assertEquals(View.GONE, g.findViewById(R.id.tv).getVisibility());
        // posInfo lists the unlocked level numbers in order, so unlocking 3 and 7 gives {3, 7};
        // the first, level 3, is the one selected, hence nowIds equals imgResource[3].
        assertArrayEquals(new int[] {3, 7}, g.posInfo);
        assertEquals(GlobleData.imgResource[3], g.nowIds);
    }

    @Test
    public void saveWritesTheSelectedPictureAsAJpegAndShowsItsPath() {
        GalleryShow g = open(5);
        shadowOf(g).clickMenuItem(R.id.menu_save);
        // Removing the snapshot leaves exactly the files this save created.
        List<File> added = files();
        added.removeAll(before);
        assertEquals(1, added.size());
        File saved = added.get(0);
        assertTrue(saved.getName().endsWith(".jpg"));
        // decodeFile returns null for bytes it cannot read as an image, so non-null proves a real
        // picture was written.
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog shows the path with "/mnt" in front of BASE_DIR and the new file's name.
        assertEquals("Picture saved as /mnt" + GalleryShow.BASE_DIR + saved.getName(), msg);
    }

    @Test
    public void saveWithoutAnSdCardShowsTheError() {
        GalleryShow g = open(5);
        // Unmounted only after open(), so the activity starts normally and just the save sees no
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(g).clickMenuItem(R.id.menu_save);
        assertEquals(g.getString(R.string.save_error_sd), ShadowToast.getTextOfLatestToast());
        // An unchanged listing shows the failed save wrote nothing.
        assertEquals(before, files());
    }

    @Test
    public void wallpaperIsSetOnlyAfterYes() {
        GalleryShow g = open(2);
        WallpaperManager wm = WallpaperManager.getInstance(g);
        shadowOf(g).clickMenuItem(R.id.menu_wallpaper);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the handlers the button click posted before the wallpaper is checked.
        ShadowLooper.idleMainLooper();
        // Answering no must leave the picture unset as wallpaper.
        assertFalse(wm.hasResourceWallpaper(GlobleData.imgResource[2]));

        // The same menu asked again; its new dialog is now the latest one.
        shadowOf(g).clickMenuItem(R.id.menu_wallpaper);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.set_wallpaper_check), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the yes answer sets level 2's picture as the wallpaper and shows the success toast.
        assertTrue(wm.hasResourceWallpaper(GlobleData.imgResource[2]));
        assertEquals(g.getString(R.string.set_wallpaper_success), ShadowToast.getTextOfLatestToast());
    }
}
