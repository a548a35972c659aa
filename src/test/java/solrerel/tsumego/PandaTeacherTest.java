/*
 * Exercises the Panda Teacher screens under Robolectric: the tutorial and its one-time free
 * premium, entering and clearing a problem, the server's arrangement and judgement, and playing
 * lines against the server. Before each test a new user is launched, and after each test the host
 * is stopped. The helpers read the board and the option stone lists from the
 * PandaTeacherStatusManager singleton. After every board tap, at waits until all stone animations
 * end and the board is enabled again, so server replies are in place before the next assertion.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PandaTeacherStatusManager.OptionStoneType;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.PandaTutorialCompleteDialog;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Panda Teacher (J16-J19): the tutorial and its free premium, entering a problem, having it judged
 * by the stand-in server and trying lines on it. The problem used: black stones at the top-left
 * corner (row 0, columns 0 and 1) as the target; the server walls the judged area with white.
 */
@RunWith(RobolectricTestRunner.class)
public class PandaTeacherTest
{
	private Host host;

	@Before
	public void start() throws Exception
	{
		host = new Host();
		host.firstLaunch("taro");
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void tutorialGivesFreePremiumOnceThenPandaTeacherOpensStraightAway()
	{
		host.tap(R.id.title_usePanda_btn);
		assertTrue(host.describe().contains(text(R.string.PandaTutorial_PageTopMessageText_GetFreePremiumFalse)));
		host.tap(R.id.panda_tutorial_top_next_btn);
		List<String> titles = new ArrayList<>();
		// Reads the eight page titles, tapping next only between pages (seven times), so the loop
		// ends on page 8.
		for (int page = 1; page <= 8; page++)
		{
			titles.add(shown(R.id.panda_tutorial_phase_title_txt));
			if (page < 8) host.tap(R.id.panda_tutorial_next_btn);
		}
		assertEquals(text(R.string.PandaTutorial_Page01TitleText), titles.get(0));
		assertEquals(text(R.string.PandaTutorial_Page08TitleText), titles.get(7));
		// A distinct count of 8 shows that every tap moved to a new page.
		assertEquals(8, titles.stream().distinct().count());
		host.tap(R.id.panda_tutorial_prev_btn);
		// One step back from page 8 shows page 7, which is index 6.
		assertEquals(titles.get(6), shown(R.id.panda_tutorial_phase_title_txt));
		host.tap(R.id.panda_tutorial_next_btn);
		// The first tap returns to page 8, and the second finishes the tutorial.
		host.tap(R.id.panda_tutorial_next_btn);
		assertTrue(host.dialog() instanceof PandaTutorialCompleteDialog);
		// Pins the exact premium value that the claim stores.
		assertEquals("7,0,0", prefs().getString("premium_info", ""));
		assertTrue(prefs().getBoolean("free_premium", false));
		host.tap(R.id.panda_tutorial_complete_dialog_use_btn);
		host.untilTop(PandaTeacherActivity.class);

		// Later visits skip the tutorial.
		host.tap(R.id.return_top_btn);
		host.tap(R.id.title_usePanda_btn);
		host.untilTop(PandaTeacherActivity.class);

		// Seen again from help, the tutorial tells the premium was received, and a second claim
		// gives nothing and goes back to help.
		host.back();
		host.tap(R.id.title_help_btn);
		host.tap(R.id.help_list_panda_teacher_btn);
		assertTrue(host.describe().contains(text(R.string.PandaTutorial_PageTopMessageText_GetFreePremiumTrue)));
		host.tap(R.id.panda_tutorial_top_next_btn);
		// From page 1, seven taps reach page 8 and the eighth finishes; because the premium was
		// already claimed, the flow ends on help.
		for (int page = 1; page <= 8; page++) host.tap(R.id.panda_tutorial_next_btn);
		host.untilTop(HelpActivity.class);
	}

	@Test
	public void enteredProblemSurvivesReopeningAndIsArranged()
	{
		// openPandaTeacher goes through the whole tutorial, so the user holds the free premium the
		// server requires.
		openPandaTeacher();
		at(0, 0);
		at(0, 1);
		// The second tap on (0,1) leaves that point empty again, as the board check shows.
		at(0, 1);
		host.tap(R.id.panda_white_btn);
		at(1, 1);
		host.tap(R.id.panda_alternately_btn);
		// In alternate mode these two taps give white at (1,2) and then black at (2,2).
		at(1, 2);
		at(2, 2);
		// board(3) gives rows 0 to 2 at 9 characters each: X at (0,0), O at (1,1) and (1,2), and X
		// at (2,2).
		assertEquals("X......./.OO...../..X...../", board(3));

		host.tap(R.id.return_top_btn);
		host.tap(R.id.title_usePanda_btn);
		host.untilTop(PandaTeacherActivity.class);
		// The entered problem is read back after leaving the screen and opening it again.
		assertEquals("X......./.OO...../..X...../", board(3));

		host.tap(R.id.panda_clear_btn);
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_InputQuestionBoardClearConfirmText)));
		host.tap(R.id.confirm_dialog_positive_btn);
		// The stones do not vanish at once, so the test waits until no black is left in any of the
		// 10 rows.
		host.until("the stones to go", () -> board(10).indexOf('X') < 0);
		assertEquals("......../......../......../", board(3));
		// Clearing also deletes the stored input_board entry.
		assertFalse(prefs().contains("input_board"));

		at(0, 0);
		at(0, 1);
		host.tap(R.id.panda_next_btn);
		host.tap(R.id.panda_next_btn);
		// The second next, with no target chosen, is refused with this message.
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_NotSelectTargetStoneText)));
		host.tap(R.id.agree_dialog_positive_btn);
		at(0, 0);
		// One tap on (0,0) marks both connected black stones as the target.
		assertEquals(2, option(OptionStoneType.TARGET).size());
		host.tap(R.id.panda_next_btn);
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_SelectInnerStoneMessageText)));
		host.tap(R.id.panda_next_btn);

		// The server's arrangement walls the corner with white at (0,3), (1,3) and (2,0) to (2,3).
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_ConfirmDeformedExternalStoneMessageText)));
		assertEquals("XX.O..../...O..../OOOO..../", board(3));
		assertEquals(6, option(OptionStoneType.JUDGEMENT_AREA).size());
		PandaTeacherView view = (PandaTeacherView) host.top().findViewById(R.id.panda_playboard);
		int drawn = 0;
		for (StoneInfo s : option(OptionStoneType.OUTER)) drawn += s.getView() != null && s.getView().getParent() == view ? 1 : 0;
		for (StoneInfo s : option(OptionStoneType.JUDGEMENT_AREA)) drawn += s.getView().getParent() == view ? 1 : 0;
		// Six outer stones attached to the board plus six judgement-area stones; outer views are
		// null-checked, but every area stone must have a view or this loop throws.
		assertEquals(6 + 6, drawn);
	}

	@Test
	public void withoutPremiumTheServerRefusesToArrangeTheProblem()
	{
		host.tap(R.id.title_usePanda_btn);
		// Skipping the tutorial claims no premium.
		host.tap(R.id.panda_tutorial_skip_btn);
		host.untilTop(PandaTeacherActivity.class);
		at(0, 0);
		at(0, 1);
		at(5, 5);
		host.tap(R.id.panda_next_btn);
		at(0, 0);
		host.tap(R.id.panda_next_btn);
		host.tap(R.id.panda_next_btn);
		// The black stone left outside is of the target's colour.
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_OuterStoneContainTargetColorText)));
		host.tap(R.id.agree_dialog_positive_btn);
		// After the dialog, (5,5) is tapped again, and the following next reaches the server.
		at(5, 5);
		host.tap(R.id.panda_next_btn);
		// Without premium the server answers with the period-ended error, and its negative button
		// returns to the title.
		assertTrue(host.describe().contains(text(R.string.ServerError_PremiumPeriodEnded)));
		host.tap(R.id.servererror_dialog_negative_btn);
		host.untilTop(TitleActivity.class);
	}

	@Test
	public void judgingShowsTipsWhileTheServerWorksAndCancellingAbortsIt()
	{
		openPandaTeacher();
		enterProblem();
		judge(R.id.confirm_dialog_positive_btn);
		// Cancelling while the server judges shows the error for result 52.
		host.tap(R.id.tips_cancel_btn);
		assertTrue(host.describe().contains(text(R.string.ServerError_PandaTeacherJudgementResult52)));
		host.tap(R.id.servererror_dialog_positive_btn_l);
		assertTrue(host.describe().contains(text(R.string.PandaTeacher_ConfirmDeformedExternalStoneMessageText)));
		// The arranged problem is left unchanged by the abort.
		assertEquals("XX.O..../...O..../OOOO..../", board(3));

		// White to move this time: white kills by playing at row 0, column 2.
		judge(R.id.confirm_dialog_negative_btn);
		// Waits until the tips show the completed text in place of the waiting text.
		host.until("the result", () -> host.describe().contains(text(R.string.Tips_CompletedText)));
		assertEquals(1, option(OptionStoneType.CORRECT).size());
		StoneInfo win = option(OptionStoneType.CORRECT).get(0);
		// The only correct point is (0,2).
		assertEquals("0,2", win.getRow() + "," + win.getCol());
		host.tap(R.id.tips_next_btn);
		assertEquals(text(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code5), shown(R.id.panda_title_txt));
		assertEquals(text(R.string.PandaTeacher_SetUserHandleInputMessageText), shown(R.id.panda_message_txt));
		// The correct point's view is attached to the board.
		assertTrue(win.getView().getParent() == host.top().findViewById(R.id.panda_playboard));
		// White's correct point, then black at row 1, column 1: the server answers for white at row 1, column 0.
		at(0, 2);
		at(0, 2);
		at(1, 1);
		at(1, 1);
		// Row 0 gains white at (0,2), and row 1 shows the server's white at (1,0) next to black at
		// (1,1).
		assertEquals("XXOO..../OX.O..../OOOO..../", board(3));
		// The message then names black as the player to move.
		assertEquals(Host.app().getString(R.string.PandaTeacher_ConfirmModePlayingFormatText,
				text(R.string.PandaTeacher_ConfirmModePlayerBlackText)), shown(R.id.panda_message_txt));
	}

	@Test
	public void linesAreAnsweredByTheServerUntilTheyEnd()
	{
		openPandaTeacher();
		enterProblem();
		judge(R.id.confirm_dialog_positive_btn);
		host.until("the result", () -> host.describe().contains(text(R.string.Tips_CompletedText)));
		host.tap(R.id.tips_next_btn);
		// start records the judged board before any move is made.
		String start = board(3), whiteToPlay = Host.app().getString(R.string.PandaTeacher_ConfirmModePlayingFormatText,
				text(R.string.PandaTeacher_ConfirmModePlayerWhiteText));
		// Double tap is on: the first tap only marks the point.
		at(0, 2);
		assertEquals(start, board(3));
		at(0, 2);
		// After the user's black move at (0,2), the message asks for white.
		assertEquals(whiteToPlay, shown(R.id.panda_message_txt));
		at(1, 1);
		at(1, 1);
		// The server answered at row 1, column 0.
		assertEquals("XXXO..../XO.O..../OOOO..../", board(3));
		// White at (1,2) captures the four black stones (0,0), (0,1), (0,2) and (1,0), which the
		// board check after the end shows.
		at(1, 2);
		at(1, 2);
		String ended = Host.app().getString(R.string.PandaTeacher_ConfirmModeFinishedFormatText,
				text(R.string.PandaTeacher_ConfirmModeCorrectText));
		// Waits until the message reports that the line finished correctly.
		host.until("the line to end", () -> shown(R.id.panda_message_txt).equals(ended));
		assertEquals("...O..../.OOO..../OOOO..../", board(3));

		host.tap(R.id.panda_recovery_prev_btn);
		// Going back one step restores the board from before white's capturing move, with white to
		// play.
		assertEquals("XXXO..../XO.O..../OOOO..../", board(3));
		assertEquals(whiteToPlay, shown(R.id.panda_message_txt));
		host.tap(R.id.panda_recovery_default_btn);
		// The default button resets to the judged position and restores its title.
		assertEquals(start, board(3));
		assertEquals(text(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code2), shown(R.id.panda_title_txt));
		host.tap(R.id.panda_rejudge_btn);
		// Rejudge returns to problem input.
		assertEquals(text(R.string.PandaTeacher_InputQuestionMessageText), shown(R.id.panda_message_txt));
	}

	@Test
	public void backToStartWorksWithDoubleTapOff()
	{
		// Stored before the screen opens so that single-tap mode is in force; commit writes
		// synchronously.
		prefs().edit().putBoolean("double_tap", false).commit();
		openPandaTeacher();
		enterProblem();
		judge(R.id.confirm_dialog_positive_btn);
		host.until("the result", () -> host.describe().contains(text(R.string.Tips_CompletedText)));
		host.tap(R.id.tips_next_btn);
		String start = board(3);
		at(0, 2);
		// With double tap off, a single tap already changes the board.
		assertNotEquals(start, board(3));
		host.tap(R.id.panda_recovery_default_btn);
		assertEquals(start, board(3));
	}

	/** Black stones at row 0, columns 0 and 1, chosen as the target; arranged by the server. */
	private void enterProblem()
	{
		at(0, 0);
		at(0, 1);
		host.tap(R.id.panda_next_btn);
		// This tap comes after the first next, so it selects the target instead of placing a
		// stone.
		at(0, 0);
		host.tap(R.id.panda_next_btn);
		// The third next sends the problem, and the server's arrangement ends this step.
		host.tap(R.id.panda_next_btn);
	}

	/** Judges with black (positive button) or white to move, until the tips show. */
	private void judge(int side)
	{
		host.tap(R.id.panda_judge_btn);
		// First asks which side moves first.
		assertTrue(host.describe().contains(text(R.string.Confirm_PandaTeacherJudgementColorTxt)));
		host.tap(side);
		host.until("the tips", () -> host.dialog() instanceof TipsDialog);
		// The tips dialog must have a non-empty title.
		assertFalse(((TextView) host.dialog().findViewById(R.id.title)).getText().toString().isEmpty());
		assertTrue(host.describe().contains(text(R.string.Tips_WaitingText)));
	}

	private void openPandaTeacher()
	{
		host.tap(R.id.title_usePanda_btn);
		host.tap(R.id.panda_tutorial_top_next_btn);
		// From page 1, seven taps reach page 8 and the eighth finishes, which opens the complete
		// dialog.
		for (int page = 1; page <= 8; page++) host.tap(R.id.panda_tutorial_next_btn);
		host.tap(R.id.panda_tutorial_complete_dialog_use_btn);
		host.untilTop(PandaTeacherActivity.class);
	}

	/** Taps the board at the point and waits until the stones, the server's too, are still. */
	private void at(int row, int col)
	{
		View board = host.top().findViewById(R.id.panda_playboard);
		// The tap goes to the centre of the stone's rectangle in board coordinates.
		Rect r = PandaTeacherStatusManager.getInstance().getStone(row, col).getRect();
		host.tap(board, r.centerX(), r.centerY());
		host.until("the stones to settle", () -> {
			// Checks all 80 points, 10 rows of 8; for example, i = 79 is row 79 / 8 = 9, column 79
			// % 8 = 7.
			for (int i = 0; i < 80; i++)
			{
				Animation a = PandaTeacherStatusManager.getInstance().getStone(i / 8, i % 8).getView().getAnimation();
				if (a != null && !a.hasEnded()) return false;
			}
			// Finished animations are not enough on their own; the board must also be enabled
			// again.
			return board.isEnabled();
		});
	}

	/** The first rows of the board, X black, O white, each row ending in '/'. */
	private static String board(int rows)
	{
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < 8; c++)
			{
				StoneState s = PandaTeacherStatusManager.getInstance().getStone(r, c).getState();
				// Any state other than black or white is printed as '.'.
				b.append(s == StoneState.BLACK ? 'X' : s == StoneState.WHITE ? 'O' : '.');
			}
			b.append('/');
		}
		return b.toString();
	}

	private static List<StoneInfo> option(OptionStoneType type)
	{
		return PandaTeacherStatusManager.getInstance().getOptionStones(type);
	}

	private String shown(int id)
	{
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private static String text(int id)
	{
		return Host.app().getString(id);
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}
}
