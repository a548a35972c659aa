/*
 * Drives the app under Robolectric to check the my page, coin history and help screens against an
 * account built on the local server. The helpers read the user key that registration stored and
 * send HTTP requests as a second client. This changes the account before the screens load it. Each
 * test creates a Host, runs firstLaunch and stops the host in finally, so a failed assertion still
 * shuts it down.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solrerel.tsumego.ShopTest.shows;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My page, coin history, help and info pages (J23-J25). */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest
{
	static String userkey()
	{
		// Reads the key that registration saved under "userkey"; it must run after firstLaunch, or
		// requests will not reach the new account.
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("userkey", "");
	}

	/** A page or a command of the stand-in server, as another client fetches it. */
	static String fetch(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			// Reads the whole response with InputStream.readAllBytes (Java 9 or later) and decodes
			// it as UTF-8; try-with-resources closes the stream even if reading throws.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String api(String query) throws Exception
	{
		// The query is appended as it stands, without URL encoding, so callers pass only values
		// that need no escaping.
		return fetch("http://127.0.0.1:" + Host.PORT + "/api?userkey=" + userkey() + "&" + query);
	}

	@Test
	public void myPageAndCoinHistoryShowTheAccount() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			// The account elsewhere: one question solved, one missed, free premium, a set bought.
			String line = api("cmd=get_answer&question_id=Q010101").split("movelist=")[1].split("\r")[0];
			api("cmd=post_answer&question_id=Q010101&time=10&movelist=" + line);
			// With this miss the page shows 2 tries and 1 solve, a rate of 1 / 2 = 50.0%.
			api("cmd=post_answer&question_id=Q010102&time=10&movelist=AA");
			api("cmd=purchase_free_premium");
			api("cmd=purchase_done&item_id=pack_P0102");
			// Uses the same year/month/day pattern the pages print, so the purchase and bonus rows
			// can be matched.
			String today = new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis());

			host.tap(R.id.title_showHomepage_btn);
			// Coins: 200 free plus the 10 bonus makes 210, and the 100 spent on the set leaves
			// 110.
			shows(host, "[taro] [Premium] [7 days left] [Rank] [15kyu] [Challenged] [2 times] [Solved] [1 times]"
					+ " [Solve rate] [50.0%] [PandaCoin] [You have] [110 coins] [Time-limited] [100 coins] [Bought " + today
					+ "] [30 days left] [Login bonus tickets] [You have] [1 tickets]");
			ProgressBar bar = host.top().findViewById(R.id.mypage_exp_bar);
			// The experience bar must read 10 of a maximum of 20.
			assertEquals(10, bar.getProgress());
			assertEquals(20, bar.getMax());

			host.scrollTo(R.id.mypage_confirm_coin_history_btn);
			host.tap(R.id.mypage_confirm_coin_history_btn);
			shows(host, "[Bought: 0 / Free: 110] [" + today + "] [Bonus coins] [10 coins] [" + today + "] [Free coins] [200 coins]");
			host.tap(R.id.coin_history_menu_use_btn);
			shows(host, "[Used: 100 coins] [" + today + "] [Beginner set] [100 coins]");
			host.tap(R.id.coin_history_menu_expire_btn);
			// Only the text around the expiry date is asserted, in two pieces; the date between
			// them is not checked.
			shows(host, "[Expiring: 110 coins] [");
			shows(host, "] [10 coins] [30 days left] [");
			host.back();
			// Back from coin history must land on the my page again.
			host.untilTop(MyPageActivity.class);
		}
		finally
		{
			host.stop();
		}
	}

	/** Opens a help category from the title screen. */
	static void help(Host host, int category, String text)
	{
		host.tap(R.id.title_help_btn);
		host.tap(category);
		shows(host, "HelpDiscriptionActivity: [Back to top] [" + text);
	}

	@Test
	public void helpPagesAndTheirLinks() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro yamada");
			// The list's buttons (32 sp) scale their text by the screen once, as the header (26 sp) does.
			host.tap(R.id.title_help_btn);
			TextView option = host.top().findViewById(R.id.help_list_option_btn);
			TextView header = host.top().findViewById(R.id.help_header);
			// 32 / 26 ≈ 1.23; the 0.01 tolerance allows for pixel rounding, but a second scaling
			// of either view would fail the check.
			assertEquals(32f / 26f, option.getTextSize() / header.getTextSize(), 0.01f);
			host.back();
			help(host, R.id.help_list_option_btn, "Options] [Back] [Sound, tap mode");
			host.tap(R.id.help_desc_content_option_btn);
			host.untilTop(OptionActivity.class);
			host.back();
			help(host, R.id.help_list_mypage_btn, "My page] [Back] [Your rank");
			host.tap(R.id.help_desc_content_mypage_btn);
			host.untilTop(MyPageActivity.class);
			host.back();
			help(host, R.id.help_list_premium_btn, "Premium] [Back] [Premium opens");
			host.tap(R.id.help_desc_content_premium_in_mypage_btn);
			host.untilTop(MyPageActivity.class);
			host.back();
			help(host, R.id.help_list_rank_btn, "Rank] [Back] [Solve questions");
			host.tap(R.id.help_desc_content_rank_btn);
			host.untilTop(RankActivity.class);
			host.back();
			// Back from the rank screen returns to the rank help page, not to the list.
			shows(host, "HelpDiscriptionActivity: [Back to top] [Rank]");
			host.back();
			host.tap(R.id.help_list_tsumego_btn);
			shows(host, "[How to play] [Back] [Find the move");
			host.back();
			host.tap(R.id.help_list_pandacoin_btn);
			shows(host, "[PandaCoin] [Back] [PandaCoin buys");
			host.back();
			host.tap(R.id.help_list_panda_teacher_btn);
			host.untilTop(PandaTutorialActivity.class);
			host.back();
			host.tap(R.id.help_list_use_agreement_btn);
			host.untilTop(UseAgreementActivity.class);
			host.back();
			host.tap(R.id.help_list_license_btn);
			host.untilTop(LicenseActivity.class);
			host.back();
			host.untilTop(HelpActivity.class);

			host.tap(R.id.help_list_solrerel_btn);
			host.tap(R.id.help_desc_content_solrerel_btn);
			// The first recorded view intent is the homepage; the contact link that comes later is
			// at index 1.
			Intent home = host.browsed.get(0);
			assertEquals(Intent.ACTION_VIEW, home.getAction());
			assertEquals("http://127.0.0.1:18080/home", home.getDataString());
			host.returnFromBrowser();
			host.back();
			host.tap(R.id.help_list_contact_btn);
			host.tap(R.id.help_desc_content_contact_btn);
			Intent contact = host.browsed.get(1);
			assertEquals(Intent.ACTION_VIEW, contact.getAction());
			// The space in the user name is sent as %20.
			assertEquals("http://127.0.0.1:18080/contact?userkey=" + userkey() + "&username=taro%20yamada", contact.getDataString());
			// Fetching the contact URL confirms that the server received both the name and the
			// key.
			assertTrue(fetch(contact.getDataString()).contains("User: taro yamada (" + userkey() + ")"));
		}
		finally
		{
			host.stop();
		}
	}
}
