package com.bradarel.pipeline.gold;

import android.content.Context;

import com.wiyun.offer.WiOffer;
import com.wiyun.offer.WiOfferClient;

/**
 * Gold through the offer wall's coins. The screen that called last, when it is a GoldNotifier,
 * is told each change of the balance (a spend as a negative change) and each refused spend.
 */
public class GoldManager {
	private int gold = 0;
	private GoldNotifier notifier = null;

	private final WiOfferClient client = new WiOfferClient() {
		@Override
		public void wyCoinsGot(int count) {
			// The server reports the whole balance, so the change is the difference. Hearing 30
			// after 25 tells +5, and the same balance again tells nothing.
			int change = count - gold;
			gold = count;
			update(change);
		}

		@Override
		public void wyCoinsUsed(int count) {
			// Adjusted here; the next wyCoinsGot replaces it with the server's figure.
			gold -= count;
			update(-count);
		}

		@Override
		public void wyCoinsAdded(int count) {
			gold += count;
			update(count);
		}

		@Override
		public void wyOfferCompleted(String offerId, String offerName, int bonus) {
			// the server has added the bonus to the coins
			wyCoinsAdded(bonus);
		}

		@Override
		public void wyUseCoinsFailed(String msg) {
			if (notifier != null) {
				notifier.notifyFailed(msg);
			}
		}
	};

	private void update(int change) {
		// A zero change is never told.
		if (change != 0 && notifier != null) {
			notifier.notifyUpdate(change);
		}
	}

	private void listen(Context context) {
		// A context that is not a GoldNotifier clears the notifier, so the screen that called
		// before stops hearing.
		notifier = context instanceof GoldNotifier ? (GoldNotifier) context : null;
	}

	/** The icon of the game on the offer wall; the offer wall takes no icon, so nothing keeps it */
	public void setIcon(int resId) {
	}

	/** offer holds the offer wall's app key and secret */
	public void init(String[] offer, Context context) {
		WiOffer.init(context, offer[0], offer[1]);
		WiOffer.addWiOfferClient(client);
		listen(context);
	}

	public void refreshGold(String[] offer, Context context) {
		// The notifier is set before asking, so the calling screen hears the new balance.
		listen(context);
		WiOffer.getCoins();
	}

	/** The last balance heard */
	public int getGold() {
		return gold;
	}

	public void spendGold(String[] offer, Context context, int amount) {
		// The notifier is set before asking, so the calling screen hears the outcome.
		listen(context);
		WiOffer.useCoins(amount);
	}

	public void showOffer(String[] offer, Context context) {
		WiOffer.showOffers();
	}
}
