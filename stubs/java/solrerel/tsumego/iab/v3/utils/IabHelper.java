/*
 * Stand-in for the Google Play in-app billing helper (IabHelper), which can't be had here. Its
 * store answers unpaid: setup and the inventory query succeed with nothing owned, and every
 * purchase flow ends without a purchase. Callbacks run on the main thread, as the real helper's do.
 */
package solrerel.tsumego.iab.v3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	/** The store behind the purchase flow: the purchase the user paid for, or null when unpaid. */
	public interface Store {
		Purchase purchase(String sku, String developerPayload);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static Store store = new Store() {
		public Purchase purchase(String sku, String developerPayload) {
			return null;
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		handler.post(new Runnable() {
			public void run() {
				Purchase purchase = store.purchase(sku, extraData);
				if (purchase == null) {
					listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
				} else {
					listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}
}
