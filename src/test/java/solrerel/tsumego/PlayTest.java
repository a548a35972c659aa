/*
 * Plays the game screens under Robolectric from a new user's level select. It covers choosing and
 * buying sets, solving problems against the local server, model answers and study lines, and trial
 * problems. start registers a user, takes the shadow of the sound effect SoundPool, clears its
 * record and opens level select. Each test therefore begins there, and sound checks see only that
 * test's plays. The board helpers read PlayGoStatusManager's singleton grid of 8 columns. place
 * and awaitBoard wait for animations and server traffic before the next check.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.MySQLiteDao;
import solrerel.tsumego.common.PlayGoStatusManager;
import solrerel.tsumego.common.SoundEffectPlayer;

/** Choosing, buying and solving problems, model answers, study lines and trial problems. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	private Host host;
	private ShadowSoundPool sounds;

	@Before
	public void start() throws Exception
	{
		host = new Host();
		host.firstLaunch("taro");
		// ReflectionHelpers reads the private "sounds" field; clearPlayed drops the plays from
		// launching.
		sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(SoundEffectPlayer.getInstance(), "sounds"));
		sounds.clearPlayed();
		host.tap(R.id.title_playGo_btn);
		host.untilTop(LevelSelectActivity.class);
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void choosesLevelPackageAndQuestion()
	{
		host.tap(R.id.levelselect_beginner_btn);
		host.untilTop(PackageSelectActivity.class);
		// The second set shows its days left instead of Purchased.
		assertTrue(host.describe(), host.describe().endsWith("Level 1 Set 1 Purchased] [Beginner Level 1 Set 2 7 days left]"));
		host.tap(R.id.question_set_purchase);
		assertTrue(host.describe(), host.describe().endsWith("[Purchased] [Beginner Level 1 Set 1]"));
		openPackage(0);
		// Beginner level "01", set P0101, holds three questions.
		assertEquals(3, MySQLiteDao.MySQLiteOpenHelper.getInstance(host.top()).getQuestionsSelectByPackage("01", "P0101").size());
		openQuestion(0);
		place(0, 5);
		StringBuilder shown = new StringBuilder();
		// From here on every screen change is appended, so a progress dialog on the way back would
		// appear in the text.
		host.onChange(() -> shown.append(host.describe()));
		host.tap(R.id.return_question_select_btn);
		host.untilTop(QuestionSelectActivity.class);
		assertFalse("thumbnails come from the cache", shown.toString().contains("ProgressDialog"));
		// After the move at (0,5), question 0 carries the checkmark and questions 1 and 2 the
		// no-clear mark.
		int[] marks = {R.drawable.s2_questionselect_checkmark_img, R.drawable.s2_questionselect_noclear_img, R.drawable.s2_questionselect_noclear_img};
		// cell(i) looks up row i / 4 and column i % 4, so i = 2 is row 0, column 2.
		for (int i = 0; i < 3; i++) assertEquals(marks[i], shadowOf(((ImageView) cell(i)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void buysAPackageWithCoins()
	{
		host.tap(R.id.levelselect_beginner_btn);
		host.untilTop(PackageSelectActivity.class);
		openPackage(1);
		host.tap(R.id.question_select_question_add_btn);
		host.untilTop(QuestionAddActivity.class);
		// 210 is the 200 new-user coins plus the login bonus.
		assertTrue(host.describe(), host.describe().contains("[100 coins needed] [You have 210 coins]"));
		host.tap(R.id.question_add_puchase_btn);
		host.tap(R.id.confirm_dialog_positive_btn);
		assertTrue(host.describe(), host.describe().endsWith("[Purchase complete.] [OK]"));
		host.tap(R.id.agree_dialog_positive_btn);
		host.untilTop(QuestionSelectActivity.class);
		assertTrue(host.describe(), host.describe().endsWith("[Tap a question to play.]"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.top());
		// 210 − 100 = 110 coins left.
		assertEquals(110, prefs.getInt("coin", 0));
		// Pins the exact premium value stored after a coin purchase.
		assertEquals("-1,0,0", prefs.getString("premium_info", null));
		// No key spelled premuim_info may be written.
		assertFalse(prefs.contains("premuim_info"));
		host.tap(R.id.return_top_btn);
		host.untilTop(TitleActivity.class);
		host.tap(R.id.title_playGo_btn);
		host.untilTop(LevelSelectActivity.class);
		host.tap(R.id.levelselect_pro_btn);
		host.untilTop(PackageSelectActivity.class);
		openPackage(1);
		host.tap(R.id.question_select_question_add_btn);
		host.untilTop(QuestionAddActivity.class);
		host.tap(R.id.question_add_puchase_btn);
		// The pro set costs more than the 110 coins left, so the purchase is refused.
		assertTrue(host.describe(), host.describe().endsWith("[You do not have enough PandaCoin.] [OK]"));
		host.tap(R.id.confirm_dialog_positive_btn);
		// Confirming that notice leads to the coin purchase description.
		host.untilTop(PurchaseDescriptionActivity.class);
	}

	@Test
	public void solvesAProblem()
	{
		host.tap(R.id.levelselect_medium_btn);
		host.untilTop(PackageSelectActivity.class);
		openPackage(0);
		openQuestion(0);
		// Q020101, white to move: the line is (0,6), the reply (0,5), then (0,7) captures.
		PlayGoActivity play = host.top(PlayGoActivity.class);
		assertEquals("...WB...|...WBBBB|...WWWWW", board(3));
		// Pins the board's child count at the start of the question.
		assertEquals(12, play.playGameView.getChildCount());
		TextView timer = play.findViewById(R.id.playgo_timer_txt);
		// The timer must be running before the first move.
		host.until("the timer", () -> !timer.getText().toString().equals("0:00"));
		tapCell(0, 6);
		// With double tap on, the first tap changes nothing.
		assertEquals("...WB...", board(1));
		tapCell(0, 6);
		awaitBoard();
		// The server's reply, black at (0,5), sits next to white's (0,6).
		assertEquals("...WBBW.", board(1));
		place(0, 7);
		// White at (0,7) takes black at (0,4) and (0,5) and row 1, columns 4 to 7.
		assertEquals("...W..WW|...W....", board(2));
		View result = play.findViewById(R.id.playgo_result_image);
		assertSame(play.playSuccessAnime, ((ImageView) result).getDrawable());
		assertTrue(sounds.wasResourcePlayed(R.raw.success01));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(play);
		// Rank, experience and next experience are stored after the answer.
		assertEquals("12kyu 20 30", prefs.getString("rank", "") + " " + prefs.getString("exp", "") + " " + prefs.getString("next_exp", ""));
		host.until("the rank-up dialog", () -> host.dialog() != null);
		assertTrue(host.describe(), host.describe().endsWith("[Rank up! Your new rank is 12kyu.] [OK]"));
		// The timer shows minutes and two-digit seconds.
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("\\d+:\\d\\d"));
		host.server.requests.stream().filter(q -> "post_answer".equals(q.get("cmd")))
				.forEach(q -> assertTrue(q.toString(), Long.parseLong(q.get("time")) >= 0));
		host.tap(R.id.agree_dialog_positive_btn);
		host.tap(R.id.playgo_nextquestion_l_btn);
		// Waits for a new PlayGoActivity, since the old one can still be on top at first.
		host.until("the next question", () -> host.top() != play);
		host.untilTop(PlayGoActivity.class);
		// Q020102: a move away from its corner is wrong.
		assertEquals("WWW.....|BBWW....|.BBW....|..BW....", board(10).substring(54));
		place(0, 0);
		result = host.top().findViewById(R.id.playgo_result_image);
		assertEquals(View.VISIBLE, result.getVisibility());
		assertTrue(sounds.wasResourcePlayed(R.raw.failed01));
	}

	@Test
	public void showsTheModelAnswerAndStudiesLines()
	{
		host.tap(R.id.levelselect_medium_btn);
		host.untilTop(PackageSelectActivity.class);
		openPackage(0);
		openQuestion(2);
		// Q020103, the last of its set, white to move: (9,5), (8,7), (7,7) captures.
		String start = board(10);
		host.tap(R.id.playgo_answer_btn);
		host.tap(R.id.confirm_dialog_positive_btn);
		host.until("the end of the answer", () -> host.top().findViewById(R.id.playgo_confirm_btn).getVisibility() == View.VISIBLE);
		// 63 = 7 × 9, so this covers rows 7 to 9, which hold the model answer's white stones.
		assertEquals(".......W|......W.|.....W..", board(10).substring(63));
		host.tap(R.id.playgo_confirm_btn);
		awaitBoard();
		// Confirm mode starts again from the problem's first position.
		assertEquals(start, board(10));
		assertEquals("Tap a move to see where it leads.", desc());
		assertTrue(hintShown());
		place(0, 0);
		assertEquals("Wrong answer.", desc());
		host.tap(R.id.playgo_prev_record_btn);
		// prev_record undoes the wrong move and shows the hint again.
		assertEquals(start, board(10));
		assertEquals("Tap a move to see where it leads.", desc());
		assertTrue(hintShown());
		place(9, 5);
		assertTrue(desc(), desc().startsWith("Correct line"));
		place(8, 7);
		assertEquals(".......W|......W.|.....W..", board(10).substring(63));
		place(0, 0);
		// After the correct line's moves, the final move at (0,0) is reported as right.
		assertEquals("Right answer!", desc());
		host.tap(R.id.playgo_default_record_btn);
		assertEquals(start, board(10));
		assertTrue(hintShown());
		// The last question's short next button returns to question select.
		host.tap(R.id.playgo_nextquestion_s_btn);
		host.untilTop(QuestionSelectActivity.class);
	}

	@Test
	public void trialProblemsReturnToLevelSelect()
	{
		// Committed before the trial opens, so the trial plays in single-tap mode.
		PreferenceManager.getDefaultSharedPreferences(host.top()).edit().putBoolean("double_tap", false).commit();
		host.tap(R.id.level_select_biginner_trial_btn);
		host.untilTop(PlayGoActivity.class);
		// A trial opened from level select leaves no prev_activity extra.
		assertNull(ActivityTransitionExtra.getInstance().getExtras("prev_activity", (Class<?>) null));
		tapCell(0, 2);
		awaitBoard();
		assertTrue(sounds.wasResourcePlayed(R.raw.success01));
		host.tap(R.id.playgo_nextquestion_l_btn);
		host.untilTop(LevelSelectActivity.class);
		// 0 marks the case that uses the back key instead of a button.
		int[] exits = {R.id.return_package_select_btn, R.id.return_question_select_btn, 0};
		int[] trials = {R.id.level_select_medium_trial_btn, R.id.level_select_senior_trial_btn, R.id.level_select_biginner_trial_btn};
		for (int i = 0; i < 3; i++)
		{
			host.tap(trials[i]);
			host.untilTop(PlayGoActivity.class);
			if (i == 0)
			{
				// Q000002, black to move: (0,2) is answered at (1,0).
				tapCell(0, 2);
				awaitBoard();
				// The answer at (1,0) shows as W in row 1, column 0.
				assertEquals("WWB.....|WB......", board(2));
			}
			if (exits[i] == 0) host.back();
			else host.tap(exits[i]);
			host.untilTop(LevelSelectActivity.class);
		}
	}

	private void openPackage(int row)
	{
		// The row index is the child position in the set list.
		host.tap(((ViewGroup) host.top().findViewById(R.id.question_set_linear)).getChildAt(row));
		host.untilTop(QuestionSelectActivity.class);
	}

	private View cell(int i)
	{
		ViewGroup table = host.top().findViewById(R.id.question_select_summary_table);
		return ((ViewGroup) table.getChildAt(i / 4)).getChildAt(i % 4);
	}

	private void openQuestion(int i)
	{
		host.tap(cell(i));
		host.untilTop(PlayGoActivity.class);
	}

	/** Rows of the board, '.' empty, 'B' black, 'W' white, joined by '|'. */
	private static String board(int rows)
	{
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < rows; r++)
		{
			if (r > 0) b.append('|');
			// Maps ordinal 0 to 'B', 1 to 'W' and 2 to '.'; an ordinal of 3 or more would throw
			// StringIndexOutOfBoundsException.
			for (int c = 0; c < 8; c++) b.append("BW.".charAt(PlayGoStatusManager.getInstance().getStone(r, c).getState().ordinal()));
		}
		return b.toString();
	}

	/** Confirm mode's blinking first move: a shown board child that is no stone. */
	private boolean hintShown()
	{
		ViewGroup v = host.top(PlayGoActivity.class).playGameView;
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i).getTag() == null && ((ImageView) v.getChildAt(i)).getImageAlpha() == 255) return true;
		return false;
	}

	private String desc()
	{
		// Line breaks become spaces so the texts compare on one line.
		return ((TextView) host.top().findViewById(R.id.playgo_pandamode_desc_txt)).getText().toString().replace('\n', ' ');
	}

	private void tapCell(int row, int col)
	{
		Rect r = PlayGoStatusManager.getInstance().getStone(row, col).getRect();
		// Taps the centre of the point's rectangle on the board view.
		host.tap(host.top(PlayGoActivity.class).playGameView, r.centerX(), r.centerY());
	}

	/** A move with double tap on (a new user's setting), then the board's animations and requests. */
	private void place(int row, int col)
	{
		tapCell(row, col);
		tapCell(row, col);
		awaitBoard();
	}

	private void awaitBoard()
	{
		ViewGroup v = host.top(PlayGoActivity.class).playGameView;
		host.until("the board to settle", () -> {
			// The board is not settled while a request is in flight.
			if (((AppGrobals) Host.app()).isServerConnecting()) return false;
			for (int i = 0; i < v.getChildCount(); i++)
			{
				Animation a = v.getChildAt(i).getAnimation();
				// Animations that repeat forever, such as the hint's blink, never end; they are
				// skipped, or this check would never return true.
				if (a != null && a.getRepeatCount() != Animation.INFINITE && !a.hasEnded()) return false;
			}
			return true;
		});
		host.settle();
	}
}
