package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving an account (J30, J31): a transfer key freezes it; restoring with the key moves it. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	private static String text(Host host, int id)
	{
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Issues a transfer key from the options and returns the key shown. */
	private static String issue(Host host)
	{
		host.tap(R.id.title_option_btn);
		host.untilTop(OptionActivity.class);
		host.tap(R.id.option_issue_id_btn);
		host.untilTop(OptionDescriptionActivity.class);
		host.tap(R.id.option_desc_freeze_btn);
		String key = text(host, R.id.option_desc_freeze_id);
		assertEquals(key, prefs().getString("frozen_key", null));
		return key;
	}

	@Test
	public void aFrozenAccountIsUnfrozenWithItsKey() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			String userkey = prefs().getString("userkey", null);
			String key = issue(host);
			host.tap(R.id.option_desc_freeze_btn);
			assertTrue(host.describe().contains(Host.app().getString(R.string.ServerError_AlreadyResumeRequested)));
			host.tap(R.id.servererror_dialog_positive_btn_l);
			// The frozen account's next request is refused; the dialog offers to unfreeze it.
			host.tap(R.id.return_prev_btn);
			assertTrue(host.describe().contains("UnfreezeDialog: [" + key + "]"));
			host.tap(R.id.unfreeze_dialog_unfreeze_btn);
			host.untilTop(TitleActivity.class);
			assertEquals("taro", text(host, R.id.title_user_name));
			assertNotEquals(userkey, prefs().getString("userkey", userkey));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void aNewInstallRestoresTheAccount() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			String key = issue(host);
			// The old device leaves the frozen account; the app is installed afresh.
			host.tap(R.id.return_top_btn);
			host.tap(R.id.unfreeze_dialog_exit_btn);
			prefs().edit().clear().commit();
			Host.app().getSharedPreferences("GcmHelper", 0).edit().clear().commit();
			host.launch();
			host.tap(R.id.use_agreement_dialog_agree_btn);
			host.tap(R.id.create_user_resume_btn);
			host.untilTop(ResumeActivity.class);
			// An empty key is not sent; an unknown one is refused with its message.
			host.tap(R.id.resume_resume_btn);
			assertNull(host.dialog());
			host.type(R.id.resume_input_id, "NOSUCHKEY");
			host.tap(R.id.resume_resume_btn);
			assertTrue(host.describe().contains(Host.app().getString(R.string.ServerError_NotFoundMatchAccount)));
			host.tap(R.id.servererror_dialog_positive_btn_l);
			host.type(R.id.resume_input_id, key);
			host.tap(R.id.resume_resume_btn);
			host.tap(R.id.register_success_ok_btn);
			host.untilTop(TitleActivity.class);
			assertEquals("taro", text(host, R.id.title_user_name));
		}
		finally
		{
			host.stop();
		}
	}
}
