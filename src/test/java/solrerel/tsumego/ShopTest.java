/*
 * Drives the shop through Host taps and checks it two ways: through the screen description, via
 * shows, and through the default preferences. The first test buys coins while the billing store
 * (IabHelper.store) answers unpaid, then with a lambda store that returns a Purchase. It watches
 * the receipt being written to and removed from "purchaseObjects", spends the coins on 30 days of
 * premium, and moves the server clock past the end of premium. The second test trades a ticket for
 * coins, then meets the errors for too few tickets and too few coins. The third test checks where
 * Back lands from the purchase description screens.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solrerel.tsumego.iab.v3.utils.IabHelper;
import solrerel.tsumego.iab.v3.utils.Purchase;

/** The shop (J20-J22): coins through billing, the ticket trade, premium with coins, and Back. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000). It is used to build the expected premium end
	 * date and to move the server clock.
	 */
	static final long DAY = 86_400_000L;

	static void shows(Host host, String text)
	{
		// The description doubles as the failure message, so a failed check prints the whole
		// screen.
		assertTrue(host.describe(), host.describe().contains(text));
	}

	static void tapTag(Host host, String tag)
	{
		// Searches the top screen's whole window. Shop items carry tags such as "pandacoin_100",
		// and question sets carry "id,name" tags such as "P0202,Level 2 Set 2".
		host.tap(host.top().getWindow().getDecorView().findViewWithTag(tag));
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/** Opens a pack or a premium item and buys it, confirming. */
	static void buy(Host host, String item, int button)
	{
		// The order is: open the item's description by its tag, press the buy button, then accept
		// the confirm dialog.
		tapTag(host, item);
		host.tap(button);
		host.tap(R.id.confirm_dialog_positive_btn);
	}

	@Test
	public void coinsBoughtThroughBillingPayForPremium() throws Exception
	{
		Host host = new Host();
		// Saved so the finally block can restore the store for anything that runs after this test.
		IabHelper.Store unpaid = IabHelper.store;
		try
		{
			host.firstLaunch("taro");
			host.tap(R.id.title_pandapremium_btn);
			host.tap(R.id.purchase_coin_btn);
			shows(host, "[100 coins] [¥120] [500 coins] [¥480] [1200 coins] [¥960]");
			buy(host, "pandacoin_100", R.id.purchase_desc_pandacoin_purchase_btn);
			// The store answers unpaid: nothing bought, and the screen takes input again.
			shows(host, "[You have 210 coins]");
			// 210 is the balance the first launch leaves, unchanged because nothing was paid.
			assertEquals(210, prefs().getInt("coin", 0));
			host.back();
			shows(host, "[1200 coins]");

			// The replacement store answers each purchase with a Purchase whose JSON carries the
			// sku and payload, signed "sig". JSONException is checked, so it is rethrown
			// unchecked.
			IabHelper.store = (sku, payload) -> {
				try
				{
					return new Purchase(new JSONObject().put("productId", sku).put("developerPayload", payload).toString(), "sig");
				}
				catch (JSONException e)
				{
					throw new IllegalStateException(e);
				}
			};
			SharedPreferences receipts = Host.app().getSharedPreferences("purchaseObjects", 0);
			List<String> seen = new ArrayList<>();
			// Records "key=value" on every change; a removed key reads back as null.
			SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) -> seen.add(k + "=" + p.getString(k, null));
			receipts.registerOnSharedPreferenceChangeListener(l);
			buy(host, "pandacoin_100", R.id.purchase_desc_pandacoin_purchase_btn);
			// Exactly two changes are expected: the receipt is stored (signature, then JSON), and
			// then the same key is removed.
			assertEquals(2, seen.size());
			assertTrue(seen.get(0), seen.get(0).startsWith("purchaseObject_0=sig{\"productId\":\"pandacoin_100\""));
			assertEquals("purchaseObject_0=null", seen.get(1));
			tapTag(host, "pandacoin_100");
			// 210 + 100 bought = 310.
			shows(host, "[You have 310 coins]");

			host.back();
			host.back();
			host.tap(R.id.purchase_premium_btn);
			tapTag(host, "premium_30");
			// The expected end date is now plus 30 days, formatted yyyy/MM/dd.
			String limit = new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis() + 30 * DAY);
			shows(host, "[30 days] [" + limit + "] [300 coins needed] [You have 310 coins]");
			host.back();
			buy(host, "premium_30", R.id.purchase_desc_premium_purchase_btn);
			shows(host, "[Purchase complete.]");
			host.tap(R.id.agree_dialog_positive_btn);
			// 310 − 300 for 30 days of premium = 10.
			assertEquals(10, prefs().getInt("coin", 0));
			// With no premium the stored value is "-1,0,0", as the ticket test checks; after this
			// purchase its first field is 30.
			assertEquals("30,0,0", prefs().getString("premium_info", ""));
			host.tap(R.id.return_top_btn);
			shows(host, "[10] [Premium: 30 days left]");

			// Premium ends while the user plays a set only premium opens; Back leaves the shop.
			host.tap(R.id.title_playGo_btn);
			host.tap(R.id.levelselect_medium_btn);
			tapTag(host, "P0202,Level 2 Set 2");
			// The server clock is moved 31 days ahead, past the 30-day premium, before the
			// question is opened.
			host.server.clock = () -> System.currentTimeMillis() + 31 * DAY;
			tapTag(host, "Q020201");
			shows(host, "[Your premium time has ended.]");
			host.tap(R.id.servererror_dialog_positive_btn_s);
			host.tap(R.id.purchase_desc_pandacoin_purchase_btn); // the day's login bonus
			// Back from the shop lands on the title screen.
			host.untilTop(PurchaseActivity.class);
			host.back();
			host.untilTop(TitleActivity.class);
		}
		finally
		{
			IabHelper.store = unpaid;
			host.stop();
		}
	}

	@Test
	public void ticketTradeAndTooFewTicketsOrCoins() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			host.tap(R.id.title_pandapremium_btn);
			host.tap(R.id.purchase_coin_btn);
			tapTag(host, "shop_daiary_ticket");
			shows(host, "[You have 1 tickets]");
			host.back();
			buy(host, "shop_daiary_ticket", R.id.purchase_desc_pandacoin_purchase_btn);
			shows(host, "[Purchase complete.]");
			host.tap(R.id.agree_dialog_positive_btn);
			// One ticket goes to zero and coins go from 210 to 220, so one trade gives 10 coins.
			assertEquals(0, prefs().getInt("login_ticket", -1));
			assertEquals(220, prefs().getInt("coin", 0));
			buy(host, "shop_daiary_ticket", R.id.purchase_desc_pandacoin_purchase_btn);
			// The second trade with no tickets left keeps the screen and adds an error dialog to
			// the description.
			shows(host, "[You have 0 tickets] [Buy PandaCoin] | dialog ServerErrorDaialog: [You do not have enough tickets.]");
			host.tap(R.id.servererror_dialog_positive_btn_l);

			host.back();
			host.back();
			host.tap(R.id.purchase_premium_btn);
			buy(host, "premium_30", R.id.purchase_desc_premium_purchase_btn);
			shows(host, "[You have 220 coins] [Buy premium] [Buy PandaCoin] | dialog ServerErrorDaialog: [You do not have enough PandaCoin.]");
			host.tap(R.id.servererror_dialog_positive_btn_l);
			// Coins (220) are below the 300 needed, so neither the coins nor the premium info
			// change.
			assertEquals(220, prefs().getInt("coin", 0));
			assertEquals("-1,0,0", prefs().getString("premium_info", ""));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void backReturnsWhereTheUserCameFrom() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			host.tap(R.id.title_help_btn);
			host.tap(R.id.help_list_premium_btn);
			host.tap(R.id.help_desc_content_premium_btn);
			// Reached from help, the purchase description's Back returns to the help description,
			// not into the shop.
			shows(host, "PurchaseDescriptionActivity: [Buy premium]");
			host.back();
			shows(host, "HelpDiscriptionActivity: [Back to top] [Premium]");

			host.tap(R.id.return_top_btn);
			host.tap(R.id.title_playGo_btn);
			host.tap(R.id.levelselect_beginner_btn);
			tapTag(host, "P0102,Level 1 Set 2");
			host.tap(R.id.question_select_question_add_btn);
			host.tap(R.id.question_add_pandacoin_btn);
			shows(host, "PurchaseDescriptionActivity: [Buy PandaCoin]");
			host.back();
			// Reached from adding questions, Back returns to the question-add screen for the same
			// set.
			shows(host, "QuestionAddActivity: [Back] [Back to top] [Beginner Level 1 Set 2]");
		}
		finally
		{
			host.stop();
		}
	}
}
