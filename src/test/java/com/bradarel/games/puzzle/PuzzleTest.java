/*
 * Drives the Puzzle activity with synthetic touches on its view pv, at positions worked out from
 * the activity's Width and Height. After each step the tests read its fields (level, showMode,
 * PuzzleMap, PuzzleTiles, steps, levelInfo) to check the level list, the shuffle, swapping pieces
 * by drag, solving, the menus, the back-key dialogs and the ad strip. Played sounds are read
 * through the private soundPool field by reflection. setUp gives every test the same sound setting
 * and a freshly built activity.
 */
package com.bradarel.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bradarel.conf.GlobleData;
import com.bradarel.pipeline.stat.StatManager;
import com.wiyun.offer.OfferTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Level list, play, menus and dialogs, ads strip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {
    private ActivityController<Puzzle> controller;
    private Puzzle puzzle;

    @Before
    public void setUp() throws Exception {
        OfferTestSupport.reset();
        // isMute is static, so setting it here stops one test's mute toggling from carrying into
        // the next.
        GlobleData.isMute = 1;
        controller = Robolectric.buildActivity(Puzzle.class).setup();
        puzzle = controller.get();
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; only the action and position matter to the
        // view.
        puzzle.pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void tapArrow(boolean right) {
        // x is 5 pixels in from the left or right edge, and y is 10 pixels below two ninths of the
        // height: on a 480x800 screen the right arrow is tapped at (475, 187), since 1600 / 9 =
        // 177 in integer division.
        tap(right ? puzzle.Width - 5 : 5, puzzle.Height * 2 / 9 + 10);
    }

    private void tapStart() {
        // Horizontal centre, and 2 pixels below the two-thirds line where the start button is
        // tapped.
        tap(puzzle.Width / 2, puzzle.Height * 2 / 3 + 2);
    }

    /** Drag the piece in one cell to another, by the cells' centres. */
    private void drag(int fromRow, int fromCol, int toRow, int toCol) {
        // Cells are Tile rectangles; their centres are the averages of opposite edges.
        Tile from = puzzle.PuzzleMap[fromRow][fromCol], to = puzzle.PuzzleMap[toRow][toCol];
        touch(MotionEvent.ACTION_DOWN, (from.left + from.right) / 2, (from.top + from.bottom) / 2);
        // Down on the source cell takes its piece; the move and up on the target drop it there.
        touch(MotionEvent.ACTION_MOVE, (to.left + to.right) / 2, (to.top + to.bottom) / 2);
        touch(MotionEvent.ACTION_UP, (to.left + to.right) / 2, (to.top + to.bottom) / 2);
    }

    static ShadowSoundPool sounds(Object activity) throws Exception {
        // getDeclaredField searches only the runtime class, so the activity class itself must
        // declare soundPool; setAccessible is needed because the field is private.
        Field f = activity.getClass().getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(activity));
    }

    private static boolean isGrey(Bitmap b) {
        // Only the centre pixel is sampled; it counts as grey when its red, green and blue are
        // equal.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    @Test
    public void arrowsMoveTheLevelAndStopAtBothEnds() {
        assertEquals(0, puzzle.level);
        // After the reset, level 0 is shown grey, as a locked level.
        assertTrue("a locked level is grey", isGrey(puzzle.ShowPic));
        tapArrow(false);
        // A left tap on the first level leaves it at 0.
        assertEquals(0, puzzle.level);
        tapArrow(true);
        assertEquals(1, puzzle.level);
        // imgResource.length + 2 taps overshoot the end, proving the right arrow stops at the last
        // index.
        for (int i = 0; i < GlobleData.imgResource.length + 2; i++) {
            tapArrow(true);
        }
        assertEquals(GlobleData.imgResource.length - 1, puzzle.level);
        tapArrow(false);
        assertEquals(GlobleData.imgResource.length - 2, puzzle.level);
    }

    @Test
    public void newGameShufflesAndADragSwapsTwoPieces() {
        tapStart();
        assertEquals(Puzzle.MODE_PUZZLE, puzzle.showMode);
        // The board is MAX_ROW by MAX_COL; the 20 below is that count, with rows up to index 4 and
        // columns up to index 3.
        Set<Bitmap> pieces = new HashSet<Bitmap>(), placed = new HashSet<Bitmap>();
        int inPlace = 0;
        for (int i = 0; i < Puzzle.MAX_ROW; i++) {
            for (int j = 0; j < Puzzle.MAX_COL; j++) {
                pieces.add(puzzle.PuzzleTiles[i][j]);
                placed.add(puzzle.PuzzleMap[i][j].pic);
                // Counts the cells that already hold their own tile.
                inPlace += puzzle.PuzzleMap[i][j].pic == puzzle.PuzzleTiles[i][j] ? 1 : 0;
            }
        }
        // 20 distinct bitmaps whose set equals the placed set shows the shuffle is a permutation
        // of the pieces.
        assertEquals(20, pieces.size());
        assertEquals(pieces, placed);
        // All 20 in place would mean the board was never shuffled.
        assertNotEquals("shuffled", 20, inPlace);

        Bitmap a = puzzle.PuzzleMap[0][0].pic, b = puzzle.PuzzleMap[4][3].pic;
        // A drag swaps the two cells' bitmaps and counts one step.
        drag(0, 0, 4, 3);
        assertEquals(b, puzzle.PuzzleMap[0][0].pic);
        assertEquals(a, puzzle.PuzzleMap[4][3].pic);
        assertEquals(1, puzzle.steps);

        // Dropping a piece back on its own cell is not counted as a move.
        drag(2, 1, 2, 1);
        assertEquals(1, puzzle.steps);
    }

    @Test
    public void solvingTheBoardUnlocksTheLevelForGood() throws Exception {
        // Level 1 is played so that level 0 stays locked, which is checked after the reopen.
        tapArrow(true);
        tapStart();
        int moves = 0;
        // A selection-sort solve runs over the cells in row-major order (cell 6 is row 1, column
        // 2). For each cell, the piece that belongs there is looked for among the later cells and
        // dragged in. Earlier cells are already right, so the later ones are all that need
        // searching, and the loop stops once the game leaves puzzle mode.
        for (int cell = 0; cell < 20 && puzzle.showMode == Puzzle.MODE_PUZZLE; cell++) {
            int row = cell / 4, col = cell % 4;
            for (int other = cell + 1; other < 20; other++) {
                if (puzzle.PuzzleMap[other / 4][other % 4].pic == puzzle.PuzzleTiles[row][col]) {
                    drag(other / 4, other % 4, row, col);
                    moves++;
                }
            }
        }
        assertEquals(Puzzle.MODE_LIST, puzzle.showMode);
        // One step per drag made shows every swap was counted once.
        assertEquals(moves, puzzle.steps);
        assertEquals(1, puzzle.levelInfo[1]);
        assertFalse(isGrey(puzzle.ShowPic));
        assertTrue(sounds(puzzle).wasResourcePlayed(R.raw.win));

        // Destroying the activity and building a new one shows the level and the unlock are read
        // back from storage.
        controller.pause().stop().destroy();
        Puzzle again = Robolectric.buildActivity(Puzzle.class).setup().get();
        assertEquals(1, again.level);
        assertEquals(1, again.levelInfo[1]);
        // Level 0 was never solved, so it stays locked.
        assertEquals(0, again.levelInfo[0]);
    }

    @Test
    public void muteStopsTheSounds() throws Exception {
        // After one mute click the right arrow plays no change sound; a second click brings it
        // back.
        shadowOf(puzzle).clickMenuItem(R.id.menu_mute);
        tapArrow(true);
        assertFalse(sounds(puzzle).wasResourcePlayed(R.raw.change));
        shadowOf(puzzle).clickMenuItem(R.id.menu_mute);
        tapArrow(true);
        assertTrue(sounds(puzzle).wasResourcePlayed(R.raw.change));
    }

    @Test
    public void backDuringPlayAsksToRestartAndOffersTheUnlockOfALockedLevel() {
        // In list mode back shows no dialog.
        puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull("back in the list asks nothing", ShadowAlertDialog.getLatestAlertDialog());
        tapStart();
        // True means the activity consumed the key.
        assertTrue(puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog restart = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(puzzle.getString(R.string.restart), shadowOf(restart).getMessage().toString());
        // The neutral button offers the unlock while the level is locked.
        assertEquals(View.VISIBLE, restart.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(puzzle.getString(R.string.unlock_bt), restart.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Puzzle.MODE_LIST, puzzle.showMode);

        // Marking level 0 unlocked in memory makes the new-game dialog hide the unlock button and
        // show the negative one.
        puzzle.levelInfo[0] = 1;
        shadowOf(puzzle).clickMenuItem(R.id.menu_newgame);
        AlertDialog unlocked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, unlocked.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, unlocked.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theAdStripShowsABannerAndTheStatisticsHearPauseAndResume() {
        // One child means the banner was added.
        assertEquals(1, puzzle.adLayout.getChildCount());
        assertTrue(StatManager.getEvents().contains("resume Puzzle"));
        // Cleared so the pause event becomes the first entry.
        StatManager.getEvents().clear();
        controller.pause();
        assertEquals("pause Puzzle", StatManager.getEvents().get(0));
        controller.stop().destroy();
        // Destroying the activity removes the banner from the strip.
        assertEquals(0, puzzle.adLayout.getChildCount());
    }
}
