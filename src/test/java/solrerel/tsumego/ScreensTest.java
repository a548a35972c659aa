/*
 * Opens the logo screen, then every screen in a table the way the app opens it, then every dialog
 * built on the last screen, and checks each view tree. For each screen, the table's key/value
 * pairs go into ActivityTransitionExtra, and AppUtils.nextIntent is called from the screen on top;
 * the walk starts once the new screen is on top and host.settle() has run. Every fault is added to
 * one shared StringBuilder instead of failing at once, so a single assertEquals at the end lists
 * all of them. The default locale is switched to Persian during the checks, and the finally block
 * restores it and stops the host even if a step throws. A second test destroys and rebuilds a
 * screen while the server's monitor is held, then checks that the new screen shows the reply.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.*;
import solrerel.tsumego.dialog.TipsDialog.TipsLayoutType;

/**
 * Each screen, opened as the app opens it (its transition extras, then the next intent), and each
 * dialog, built on a screen of the app as its callers build it, shows its layout, its texts and
 * its images: no visible text view is empty, no visible image view or button lacks its image, no
 * button lacks its word, no text is too small to read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * One line per fault, in the form "where: what". A JUnit 4 test gets a new instance for each
	 * test method, so faults never carry over from one test to the next.
	 */
	private final StringBuilder faults = new StringBuilder();

	@Test
	public void everyScreenAndDialogShowsItsParts() throws Exception
	{
		Host host = new Host();
		// Kept so the finally block can put back the JVM-wide default, which the Persian setting
		// below changes.
		Locale locale = Locale.getDefault();
		try
		{
			host.firstLaunch("hanako");
			// A device whose language writes other digits (Persian): names built with numbers stay Latin.
			Locale.setDefault(new Locale("fa"));
			// The first entry of host.stack is checked as the logo screen, with its whole window
			// as the root.
			check("LogoActivity", host.stack.get(0).get().getWindow().getDecorView(), R.id.layout_logo);
			// Each row holds the activity class, then a view id its window must contain, then zero
			// or more key/value pairs of extras. CreateUserActivity is checked by its register
			// button id rather than a layout id.
			Object[][] screens = {
					{ TitleActivity.class, R.id.layout_title },
					{ LevelSelectActivity.class, R.id.layout_level_select },
					{ PackageSelectActivity.class, R.id.layout_question_set, "level_select", "01" },
					{ QuestionSelectActivity.class, R.id.layout_question_select, "question_set_select", "P0101", "question_set_select_name", "Set 1" },
					{ QuestionAddActivity.class, R.id.layout_question_add, "question_set_select", "P0102", "package_coin", 100 },
					{ PlayGoActivity.class, R.id.layout_playgo, "question_set_select", "P0101", "question_select", "Q010101" },
					{ PandaTutorialActivity.class, R.id.layout_panda_tutorial, "prev_activity", TitleActivity.class },
					{ PandaTeacherActivity.class, R.id.layout_panda },
					{ PurchaseActivity.class, R.id.layout_purchase },
					{ PurchaseDescriptionActivity.class, R.id.layout_purchase_desc, "prev_activity", PurchaseActivity.class, "showItemList", 1 },
					{ MyPageActivity.class, R.id.layout_mypage },
					{ CoinHistoryActivity.class, R.id.layout_coin_history },
					{ HelpActivity.class, R.id.layout_help },
					{ HelpDiscriptionActivity.class, R.id.layout_help_desc, "help_category", "tsumego" },
					{ RankActivity.class, R.id.layout_rank },
					{ UseAgreementActivity.class, R.id.layout_activity_use_agreement },
					{ LicenseActivity.class, R.id.layout_license },
					{ OptionActivity.class, R.id.layout_option },
					{ OptionDescriptionActivity.class, R.id.layout_option_desc, "option_select", 4 },
					{ ResumeActivity.class, R.id.layout_resume, "prev_activity", OptionActivity.class },
					{ CreateUserActivity.class, R.id.create_user_register_btn } };
			for (Object[] s : screens)
			{
				Class<?> type = (Class<?>) s[0];
				ActivityTransitionExtra extras = ActivityTransitionExtra.getInstance();
				// Pairs start at index 2 and step by 2, so every row must hold whole pairs, or s[i
				// + 1] runs past the end. Values are dispatched by runtime type: Integer, then
				// String, and anything else is cast to Class. For example, the
				// PurchaseDescriptionActivity row puts prev_activity=PurchaseActivity.class and
				// showItemList=1.
				for (int i = 2; i < s.length; i += 2)
				{
					if (s[i + 1] instanceof Integer) extras.putExtras((String) s[i], (Integer) s[i + 1]);
					else if (s[i + 1] instanceof String) extras.putExtras((String) s[i], (String) s[i + 1]);
					else extras.putExtras((String) s[i], (Class<?>) s[i + 1]);
				}
				// The screen opens from whichever screen is currently on top, so it picks up the
				// extras seeded just above.
				AppUtils.nextIntent(host.top(), type, true);
				// Waits until the top of the host's stack is an instance of the wanted type; the
				// simple name labels the wait.
				host.until(type.getSimpleName(), () -> type.isInstance(host.top()));
				host.settle();
				check(type.getSimpleName(), host.top().getWindow().getDecorView(), (Integer) s[1]);
			}
			// The last row opened is CreateUserActivity, so every dialog below is built on that
			// screen.
			Activity a = host.top();
			// Each row holds a dialog built with the arguments its callers pass, and a view id its
			// window must contain. The three TipsDialog rows share one layout id but differ in
			// content type.
			Object[][] dialogs = {
					{ new AgreeDialog(a, a.getString(R.string.PandaTeacher_BoardNotInputText)), R.id.layout_agree },
					{ new AgreeZeroDialog(a, "LoginBonus", "10"), R.id.layout_loginbonus },
					{ new AgreeZeroDialog(a, "RegistSuccess", "hanako"), R.id.layout_register_success },
					{ new ConfirmDialog(a, a.getString(R.string.Confirm_ShowAnswerTxt)), R.id.layout_confirm },
					{ new PandaHelpDialog(a, "Help", "How to enter a problem"), R.id.layout_panda_help },
					{ new PandaTutorialCompleteDialog(a), R.id.layout_panda_tutorial_complete },
					{ new ServerErrorDaialog(a, a.getString(R.string.ServerError_UnexpectedError), a.getString(R.string.ServerError_ButtonValue_Exit)), R.id.layout_dialog_servererror },
					{ tips(a, TipsLayoutType.Type0), R.id.layout_tips_main },
					{ tips(a, TipsLayoutType.Type1), R.id.layout_tips_main },
					{ tips(a, TipsLayoutType.Type2), R.id.layout_tips_main },
					{ new UnfreezeDialog(a), R.id.layout_unfreeze },
					{ new UseAgreementDialog(a), R.id.layout_dialog_use_agreement },
					{ new VersionCheckDialog(a, "A new version is out."), R.id.layout_dialog_version_check } };
			for (Object[] d : dialogs)
			{
				Dialog dialog = (Dialog) d[0];
				// Each dialog is shown, settled, checked in its own window and dismissed before
				// the next one, so only one is open at a time.
				dialog.show();
				host.settle();
				check(dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView(), (Integer) d[1]);
				dialog.dismiss();
			}
			// Names that the screens build at run time from format strings.
			for (int i = 0; i <= 8; i++)
			{
				// Level headers are checked for 0 to 4 and tutorial pages for 1 to 8; other values
				// of i pass null, which named skips. The level is padded with Locale.US, so 3
				// becomes "03" even under the Persian default.
				named(a, "string", i <= 4 ? a.getString(R.string.QuestionSelect_HeaderLevelFormat, String.format(Locale.US, "%02d", i)) : null);
				named(a, "string", i > 0 ? a.getString(R.string.PandaTutorial_PageTitleIdFormat, i) : null);
				named(a, "string", i > 0 ? a.getString(R.string.PandaTutorial_PageMessageIdFormat, i) : null);
				named(a, "drawable", i > 0 ? a.getString(R.string.PandaTutorial_PageTitleNumberImageIdFormat, i) : null);
			}
		}
		finally
		{
			// Restoring the locale and stopping the host here runs even when a check throws.
			Locale.setDefault(locale);
			host.stop();
		}
		// Comparing with "" makes the failure message the full list of faults.
		assertEquals("", faults.toString());
	}

	/** A configuration change recreates a screen while its request runs; only the new screen takes the reply. */
	@Test
	public void screensRecreatedWhileTheirRequestRuns() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("hanako");
			// PackageSelectActivity is the screen that uses this extra, as it does in the first
			// test's table.
			ActivityTransitionExtra.getInstance().putExtras("level_select", "01");
			for (Class<? extends Activity> type : List.of(MyPageActivity.class, PackageSelectActivity.class))
			{
				ActivityController<? extends Activity> screen;
				// The server answers once the screen has been made anew.
				synchronized (host.server)
				{
					// The first instance runs through its whole lifecycle to destroyed while its
					// request can still get no answer, as a configuration change would do.
					Robolectric.buildActivity(type).setup().pause().stop().destroy();
					screen = Robolectric.buildActivity(type).setup();
				}
				// Runs after the monitor is released, so replies can now arrive.
				host.settle();
				Activity a = screen.get();
				// MyPageActivity must show the name from the reply; PackageSelectActivity must
				// have filled its list with two children.
				if (a instanceof MyPageActivity) assertEquals("hanako", ((TextView) a.findViewById(R.id.mypage_name_txt)).getText().toString());
				else assertEquals(2, ((ViewGroup) a.findViewById(R.id.question_set_linear)).getChildCount());
				// Destroys the second instance so the next type in the loop starts with no screen
				// of this one left.
				screen.pause().stop().destroy();
			}
		}
		finally
		{
			host.stop();
		}
	}

	/** As PandaTeacherView builds it: content type, image, title and text, then show. */
	private static TipsDialog tips(Activity a, TipsLayoutType type)
	{
		// Every row, Type0 included, is built as Type0 and then switched with changeContentsType.
		// A blank 40×40 bitmap is enough to give the image view a drawable.
		TipsDialog d = new TipsDialog(a, TipsLayoutType.Type0);
		d.changeContentsType(type);
		d.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		d.setTipsTitle("Tip");
		d.setMessage("Read the corner first.");
		return d;
	}

	private void named(Activity a, String type, String name)
	{
		// getIdentifier returns 0 when the app package has no resource of that type and name. A
		// null name is skipped.
		if (name != null && a.getResources().getIdentifier(name, type, a.getPackageName()) == 0) faults.append(type).append(" ").append(name).append(": missing\n");
	}

	private void check(String screen, View root, int layout)
	{
		// findViewById also matches the root itself, so the layout id may sit on the decor view or
		// anywhere below it.
		if (root.findViewById(layout) == null) faults.append(screen).append(": no layout\n");
		parts(screen, root);
	}

	private void parts(String screen, View v)
	{
		// A view that is invisible or gone is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		// An id whose top byte is 0x7f belongs to the app's own resource package, so it has an
		// entry name. A view with no id (-1, whose top byte is 0xff) or a framework id is named by
		// its class instead.
		String at = screen + " " + (v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName());
		// A TOIButton is judged as one unit, by its inner image and text. The return keeps its
		// children from being checked again on their own.
		if (v instanceof TOIButton)
		{
			ImageView image = ((TOIButton) v).getImageView();
			if (image.getDrawable() == null && image.getBackground() == null) faults.append(at).append(": no image\n");
			if (((TOIButton) v).getTextView().getText().toString().trim().isEmpty()) faults.append(at).append(": no word\n");
			return;
		}
		// An image view passes if it has either a drawable or a background.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() == null && v.getBackground() == null)
			faults.append(at).append(": no image\n");
		// EditText is exempt from the empty-text rule, but it still gets the size rule below.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().trim().isEmpty())
			faults.append(at).append(": no text\n");
		// Layouts give sizes for a 640 px wide design that the screens scale by the match ratio.
		float design = v.getResources().getDisplayMetrics().density * ((AppGrobals) Host.app()).getMatchRatio();
		// The limit is 9 design pixels scaled; for example, density 2 and match ratio 1.5 give a
		// minimum of 27 px.
		if (v instanceof TextView && ((TextView) v).getTextSize() < 9 * design) faults.append(at).append(": text too small\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) parts(screen, ((ViewGroup) v).getChildAt(i));
	}
}
