/*
 * Runs Puzzle against the offer server that OfferTestSupport starts on its port. The tests check
 * that coins held on that server become the game's gold, that the unlock menu spends them and
 * marks the level, and that a refused spend leaves levels locked. Coin changes arrive on other
 * threads, so each step waits with OfferTestSupport.await, which pumps the main looper until a
 * condition holds. setUp waits for the offer settings before any test adds or reads coins.
 */
package com.bradarel.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bradarel.conf.Config;
import com.bradarel.conf.GlobleData;
import com.wiyun.offer.OfferList;
import com.wiyun.offer.OfferTestSupport;
import com.wiyun.offer.WiOffer;
import com.wiyun.offer.WiOfferClient;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.data.OfferDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Unlocking a level with the offer wall's coins, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoldUnlockTest {
    private Puzzle puzzle;

    @Before
    public void setUp() throws Exception {
        OfferTestSupport.reset();
        puzzle = Robolectric.buildActivity(Puzzle.class).setup().get();
        // The coin calls in the tests are made only after the settings have come back from the
        // server.
        OfferTestSupport.awaitSettings();
    }

    /**
     * Presses a button on the newest dialog, then idles the main looper so work posted by the
     * click runs before the next assertion.
     */
    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enoughGoldUnlocksTheLevelAndLowersTheBalance() throws Exception {
        WiOffer.addCoins(150);
        // addCoins goes to the server asynchronously, and the game's gold changes only after the
        // reply.
        OfferTestSupport.await(() -> Config.gm.getGold() == 150);

        shadowOf(puzzle).clickMenuItem(R.id.menu_unlock);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message carries the price and the balance as space-delimited numbers: with 150 gold
        // and a price of 100, both " 100 " and " 150 " appear, and the spaces stop a value such as
        // 1500 from matching.
        assertTrue(msg, msg.contains(" 100 ") && msg.contains(" 150 "));
        click(DialogInterface.BUTTON_POSITIVE);

        // Spending 100 of 150 leaves 50, and level 0 is marked unlocked both in memory and in the
        // saved preferences.
        OfferTestSupport.await(() -> puzzle.levelInfo[0] == 1);
        assertEquals(50, Config.gm.getGold());
        assertEquals(1, GlobleData.getLevlInfo(puzzle.getSharedPreferences(
                "com.bradarel.games.puzzle.Dog.Afghan_Hound.gm.SAVE_HANDLE", Context.MODE_PRIVATE))[0]);
    }

    /** The balance the server holds, asked for afresh. */
    private static int serverBalance() throws Exception {
        // -1 marks "no answer yet", since any real balance is 0 or more; an array is used so the
        // anonymous client can write to it.
        int[] balance = {-1};
        WiOffer.addWiOfferClient(new WiOfferClient() {
            @Override
            public void wyCoinsGot(int count) {
                balance[0] = count;
            }
        });
        // The server's reply reaches the client registered above through wyCoinsGot.
        WiOffer.getCoins();
        OfferTestSupport.await(() -> balance[0] >= 0);
        return balance[0];
    }

    @Test
    public void goldFromACompletedOfferReachesTheOpenGame() throws Exception {
        WiOffer.addCoins(80);
        OfferTestSupport.await(() -> Config.gm.getGold() == 80);
        // A bonus of 20 saved locally lets notifyOfferCompleted find the offer by its uuid; 80 +
        // 20 = 100, exactly the unlock price.
        Offer signUp = new Offer();
        signUp.setUuid("register-1");
        signUp.setPackageName("com.example.signup");
        signUp.setObjective(3);
        signUp.setBonus(20);
        OfferDatabase.saveOffer(signUp);
        WiOffer.notifyOfferCompleted(puzzle, "register-1");
        OfferTestSupport.await(() -> Config.gm.getGold() == 100);

        shadowOf(puzzle).clickMenuItem(R.id.menu_unlock);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.contains(puzzle.getString(R.string.unlock_msg_tip) + " 100 "));
        click(DialogInterface.BUTTON_POSITIVE);
        OfferTestSupport.await(() -> puzzle.levelInfo[0] == 1);
        int game = Config.gm.getGold();
        // Spending 100 of 100 leaves 0 in the game, and the balance asked fresh from the server
        // must agree with it.
        assertEquals(serverBalance(), game);
        assertEquals(0, game);
    }

    @Test
    public void tooLittleGoldOffersToEarnSomeAndARefusedTryUnlocksNothingLater() throws Exception {
        // Set by the failure callback; held in an array so the anonymous client can write to it.
        boolean[] refused = {false};
        WiOffer.addWiOfferClient(new WiOfferClient() {
            @Override
            public void wyUseCoinsFailed(String msg) {
                refused[0] = true;
            }
        });
        // The test starts from a zero balance, so the confirm below cannot be paid for.
        OfferTestSupport.await(() -> Config.gm.getGold() == 0);
        shadowOf(puzzle).clickMenuItem(R.id.menu_unlock);
        click(DialogInterface.BUTTON_POSITIVE);

        AlertDialog earn = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With too little gold, confirming leads to the earn-more dialog instead of an unlock.
        assertEquals(puzzle.getString(R.string.unlock_msg_failed), shadowOf(earn).getMessage().toString());
        OfferTestSupport.await(() -> refused[0]);
        assertEquals(0, puzzle.levelInfo[0]);

        // Yes on the earn-more dialog opens the offer wall.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(OfferList.class.getName(),
                shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());

        WiOffer.addCoins(100);
        OfferTestSupport.await(() -> Config.gm.getGold() == 100);
        // Level 1 is then bought with new coins, and level 0 must still be locked, showing that
        // the refused try left nothing pending.
        puzzle.nextLevel();
        shadowOf(puzzle).clickMenuItem(R.id.menu_unlock);
        click(DialogInterface.BUTTON_POSITIVE);
        OfferTestSupport.await(() -> puzzle.levelInfo[1] == 1);
        assertEquals(0, puzzle.levelInfo[0]);
    }
}
