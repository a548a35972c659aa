package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PandaTeacherStatusManager.OptionStoneType;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.common.TipsInfo;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Deprecation warnings are silenced for PreferenceManager and for ImageView.setAlpha(int), which
 * this view uses.
 */
@SuppressWarnings("deprecation")
public class PandaTeacherView extends FrameLayout
		implements
			View.OnClickListener,
			HttpRequestAsync.AsyncCallback,
			TipsDialog.OnTipsActionListener {

	private DialogHolder mDialogHolder = new DialogHolder();

	private boolean isRequestedCalcQuestionAboart = false;
	private PandaTeacherState currentPandaState;
	private Context context;
	private ViewGroup contentView;
	private PandaTeacherStatusManager statusManager;
	private PandaTeacherConfirmationMode currentConfirmationMode;
	private ArrayList<StoneInfo> movelist;
	private PlayRecord record;
	private Detector detector;
	private String questionId;
	private int stoneSize;
	private TipsDialog tipsView;
	private ArrayList<TipsInfo> tipsInfos;

	/**
	 * NONSELECT lasts until the first move of the user's check line, which sets CORRECT or WRONG.
	 */
	private enum PandaTeacherConfirmationMode {
		NONSELECT,
		WRONG,
		CORRECT;
	}

	/**
	 * Starts the drop animation of a placed stone.
	 * 
	 * @param stone
	 */
	private void startPutStoneAnimation(final StoneInfo stone) {
		// block input while the animation runs
		setEnabled(false);
		AppUtils.setAllChildViewEnable(contentView, false);
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation translate = new TranslateAnimation(0, 0
				, -stoneSize / 4, 0);
		set.addAnimation(translate);
		translate.setDuration(300);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Input is enabled again before completion runs, so completion can disable it again
			// for capture animations.
			public void onAnimationEnd(Animation animation) {
				SoundEffectPlayer.getInstance().play("SetStone");

				setEnabled(true);
				AppUtils.setAllChildViewEnable(contentView, true);
				completePutStoneAnimation(stone);
			}
		});
		stone.getView().startAnimation(translate);

		updateDraw();
	}

	/**
	 * Called when the drop animation of a placed stone has finished.
	 */
	private void completePutStoneAnimation(StoneInfo stone) {
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
			ImageButton blackBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_black_btn);
			ImageButton whiteBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_white_btn);
			// The button of the player who just moved is shown as selected and cannot be clicked,
			// leaving only the other colour selectable.
			if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
				blackBtn.setClickable(false);
				whiteBtn.setClickable(true);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn_selected);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn);
			} else {
				blackBtn.setClickable(true);
				whiteBtn.setClickable(false);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn_selected);
			}
		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			int row = stone.getRow();
			int col = stone.getCol();

			// record the move
			StoneInfo moveStone = new StoneInfo();
			moveStone.setPosition(row, col);
			moveStone.setState(stone.getState());
			movelist.add(moveStone);

			// on the first move, decide whether the correct or the wrong line is being checked
			if (statusManager.getCurrentTurn() == 1) {
				stopFlashingCorrectStones();
				ArrayList<StoneInfo> correctStones = statusManager
						.getOptionStones(OptionStoneType.CORRECT);
				for (StoneInfo correctStone : correctStones) {
					if (row == correctStone.getRow()
							&& col == correctStone.getCol()) {
						currentConfirmationMode = PandaTeacherConfirmationMode.CORRECT;
					}
				}
				// Only NONSELECT becomes WRONG. A mode already set earlier is kept unless this
				// move lands on a correct stone.
				if (currentConfirmationMode == PandaTeacherConfirmationMode.NONSELECT) {
					PandaTeacherConfirmationMode mode = PandaTeacherConfirmationMode.WRONG;
					currentConfirmationMode = mode;
				}
				TextView title = (TextView) ((Activity) context)
						.findViewById(R.id.panda_title_txt);
				TextView message = (TextView) ((Activity) context)
						.findViewById(R.id.panda_message_txt);
				int titleColor;
				String mode;
				String player;
				// In CORRECT mode the player shown is the opposite of the first player. In WRONG
				// mode it is the first player.
				if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {
					titleColor = Color.RED;
					mode = context
							.getString(R.string.PandaTeacher_ConfirmModeCorrectText);
					if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
					} else {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
					}
				} else {
					titleColor = Color.BLUE;
					mode = context
							.getString(R.string.PandaTeacher_ConfirmModeWrongText);
					if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
					} else {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
					}
				}
				String titleText = context.getString(
						R.string.PandaTeacher_ConfirmModeTitleFormatText, mode);
				String messageText = context.getString(
						R.string.PandaTeacher_ConfirmModePlayingFormatText,
						player);
				title.setTypeface(title.getTypeface(), Typeface.NORMAL);
				title.setTextColor(titleColor);
				title.setText(titleText);
				message.setText(messageText);
			}

			// check for captured stones
			int removeCount = detector.detectFromSetStone(row, col);
			if (removeCount > 0) {
				DebugLog.v(String
						.format(Locale.getDefault(),
								"Put Stone(row = %d, col = %d). Count to be removed(%d)"
								, row, col, removeCount));
				ArrayList<StoneInfo> removeList = checkRemoveWaitStones();
				startRemoveStonesAnimation(removeList);
			} else {
				DebugLog.v(String
						.format(Locale.getDefault(),
								"Put Stone(row = %d, col = %d)."
								, row, col, removeCount));
				updateGameState(GameState.TURN_END);
			}
		}
	}

	/**
	 * Starts the remove animation of every given stone.
	 * 
	 * @param removeStoneList
	 */
	private void startRemoveStonesAnimation(ArrayList<StoneInfo> removeStoneList) {
		for (StoneInfo removeStone : removeStoneList) {
			startRemoveStoneAnimation(removeStone);
		}
	}

	/**
	 * Starts the fade-out animation of a captured stone.
	 * 
	 * @param stone
	 */
	private void startRemoveStoneAnimation(final StoneInfo stone) {
		// block input while the animation runs
		setEnabled(false);
		AppUtils.setAllChildViewEnable(contentView, false);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(500);
		// Fill-after keeps the stone transparent after the fade until its state is reset below.
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);

		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				setEnabled(true);
				AppUtils.setAllChildViewEnable(contentView, true);
				completeRemoveStoneAnimation(stone);
			}
		});
		stone.getView().startAnimation(alpha);
	}

	private void completeRemoveStoneAnimation(StoneInfo stone) {
		DebugLog.d(String.format(Locale.getDefault()
				, "Remove Stone(row = %d, col = %d)."
				, stone.getRow(), stone.getCol()));
		if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			// Captures are written to the record only while the user is playing out a line, not
			// while the question is being entered.
			record.saveRecord(stone.getRow(), stone.getCol());
		}
		// The remove flag is cleared before the board scan below, so only the stone whose
		// animation finishes last finds no stone still waiting and goes on to
		// completeRemoveStonesAnimation. If this line moved after the scan, no stone would ever
		// reach that call.
		stone.setRemove(false);
		stone.setState(StoneState.SPACE);
		// This overload takes 0 to 255, so 255 is fully opaque.
		stone.getView().setAlpha(255);

		// wait until no stone is left waiting for removal
		for (int row = 0; row < statusManager.getBoardRow(); row++) {
			for (int col = 0; col < statusManager.getBoardCol(); col++) {
				StoneInfo removeWaitStone = statusManager.getStone(row, col);
				boolean isRemoveWait = removeWaitStone.isRemove();
				if (isRemoveWait) {
					return;
				}
			}
		}
		completeRemoveStonesAnimation();
	}

	/**
	 * Called when all captured stones have been removed.
	 */
	private void completeRemoveStonesAnimation() {
		DebugLog.e("\u5168\u3066\u306e\u524a\u9664\u5bfe\u8c61\u306e\u7881\u77f3\u306e\u524a\u9664\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u5b8c\u4e86");
		// Same button update as in completePutStoneAnimation, for a move that captured stones.
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
			ImageButton blackBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_black_btn);
			ImageButton whiteBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_white_btn);
			if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
				blackBtn.setClickable(false);
				whiteBtn.setClickable(true);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn_selected);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn);
			} else {
				blackBtn.setClickable(true);
				whiteBtn.setClickable(false);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn_selected);
			}
		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			updateGameState(GameState.TURN_END);
		}
	}

	/**
	 * Shows the outer stones that have a view.
	 */
	private void showDeformedOuterStones() {
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		for (StoneInfo stone : outerStones) {
			// Only outer stones that have a view are added, and the others are skipped.
			// hideDeformedOuterStones removes the same set.
			if (stone.getView() != null) {
				addView(stone.getView());
			}
		}
	}

	/**
	 * Hides the outer stones that have a view.
	 */
	private void hideDeformedOuterStones() {
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		for (StoneInfo stone : outerStones) {
			if (stone.getView() != null) {
				removeView(stone.getView());
			}
		}
	}

	/**
	 * Removes the outer stones that have a view from the outer option stones.
	 */
	private void deleteDeformedOuterStones() {
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		ArrayList<StoneInfo> deformedOuterStones = new ArrayList<StoneInfo>();
		for (StoneInfo stone : outerStones) {
			if (stone.getView() != null) {
				deformedOuterStones.add(stone);
			}
		}
		// Removal runs in a second loop so the outer list is never changed while it is being
		// iterated, whether or not getOptionStones returns the stored list itself.
		for (StoneInfo stone : deformedOuterStones) {
			statusManager.removeOptionStone(OptionStoneType.OUTER, stone);
		}
	}

	/**
	 * Starts flashing the correct stones.
	 */
	private void startFlashingCorrectStones() {
		ArrayList<StoneInfo> correctStones = statusManager
				.getOptionStones(OptionStoneType.CORRECT);
		for (StoneInfo stone : correctStones) {
			ImageView view = stone.getView();
			// Correct stones are kept transparent while not flashing, so the view is made opaque
			// before the blink starts.
			view.setAlpha(255);
			Animation animation = view.getAnimation();
			// An existing animation is reused and restarted only if it is not running, so repeated
			// calls never stack animations on the view.
			if (animation == null) {
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setDuration(500);
				alpha.setRepeatMode(Animation.REVERSE);
				// Infinite reverse repeat: 500 ms fade out, then 500 ms back in, giving a
				// one-second blink cycle.
				alpha.setRepeatCount(Animation.INFINITE);
				view.startAnimation(alpha);
			} else {
				if (!animation.hasStarted() || animation.hasEnded()) {
					animation.start();
				}
			}
		}
	}

	/**
	 * Stops flashing the correct stones and hides them.
	 */
	private void stopFlashingCorrectStones() {
		ArrayList<StoneInfo> correctStones = statusManager
				.getOptionStones(OptionStoneType.CORRECT);
		for (StoneInfo stone : correctStones) {
			ImageView view = stone.getView();
			// Alpha 0 keeps the stones hidden after the blink animation is cancelled.
			view.setAlpha(0);
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
		}
	}

	/**
	 * Sends the get_tips request.
	 */
	private void sendRequestGetTips(Integer count) {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.addRequestParam("cmd", "get_tips");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		// A null count throws here before the request is sent.
		request.addRequestParam("count", count.toString());

		request.execute(new String[0]);
	}

	/**
	 * Sends the arrange_board request.
	 */
	private void sendRequestArrangeBoard() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);

		request.addRequestParam("cmd", "arrange_board");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		// TARGET, INNER and OUTER are each serialized with the same flag as in calc_question.
		String boardTarget = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.TARGET), true);
		String boardInner = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.INNER), true);
		String boardOuter = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.OUTER), true);
		request.addRequestParam("board_target", boardTarget);
		request.addRequestParam("board_inner", boardInner);
		request.addRequestParam("board_outer", boardOuter);

		request.execute(new String[0]);
	}

	/**
	 * Sends the calc_question request.
	 */
	private void sendRequestCalcQuestion() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		// Calculation commands get 60-second connection and socket timeouts, while get_tips,
		// arrange_board and post_movelist keep the request's defaults.
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);

		String turn;
		// Turn is "1" when black moves first and "2" for any other first player.
		if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
			turn = "1";
		} else {
			turn = "2";
		}
		String boardTarget = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.TARGET), true);
		String boardInner = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.INNER), true);
		String boardOuter = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.OUTER), true);
		request.addRequestParam("cmd", "calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("turn", turn);
		request.addRequestParam("board_target", boardTarget);
		request.addRequestParam("board_inner", boardInner);
		request.addRequestParam("board_outer", boardOuter);

		request.execute(new String[0]);

		// Every path that sends calc_question moves the screen into JUDGING_QUESTION.
		updatePandaState(PandaTeacherState.JUDGING_QUESTION);
	}

	/**
	 * Sends the check_calc_question request.
	 */
	private void sendRequestCheckCalcQuestion() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);

		request.addRequestParam("cmd", "check_calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));

		request.execute(new String[0]);
	}

	/**
	 * Sends the abort_calc_question request.
	 */
	private void sendRequestAbortCalcQuestion() {
		// Set before the request is built, so the flag is already true when any response to this
		// abort comes back.
		isRequestedCalcQuestionAboart = true;
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);
		request.addRequestParam("cmd", "abort_calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));

		request.execute(new String[0]);
	}

	/**
	 * Sends the post_movelist request.
	 */
	private void sendRequestPostMovelist() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		String movelistStr = createMovelistStringFromStoneArray(movelist);
		request.addRequestParam("cmd", "post_movelist");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("question_id", questionId);
		request.addRequestParam("movelist", movelistStr);

		request.execute(new String[0]);
	}

	/**
	 * Handles the get_tips response.
	 */
	@SuppressLint("InflateParams")
	private void receiveResponseGetTips(HttpRequestAsync httpRequestAsync
			, HashMap<String, String> response) {
		// Integer.parseInt throws NumberFormatException if retcode or count is absent.
		int retcode = Integer.parseInt(response.get("retcode"));
		String errcode = response.get("errcode");
		if (retcode == 0) {
			int count = Integer.parseInt(response.get("count"));
			// The list is reused and cleared, so tips from an earlier response never pile up.
			if (tipsInfos == null) {
				tipsInfos = new ArrayList<TipsInfo>();
			} else {
				tipsInfos.clear();
			}
			// Entries are indexed from 0 to count minus 1. For example, a count of 2 reads
			// layout_0, tips_title_0, tips_text_0, then the same keys ending in 1.
			for (int index = 0; index < count; ++index) {
				String keyword = String.format(Locale.getDefault(),
						"layout_%d", index);
				int layoutType = Integer.parseInt(response.get(keyword));
				TipsDialog.TipsLayoutType type = TipsDialog.TipsLayoutType.getType(layoutType);
				keyword = String.format(Locale.getDefault(), "tips_title_%d",
						index);
				String tipsTitle = response.get(keyword);
				keyword = String.format(Locale.getDefault(), "tips_text_%d",
						index);
				String tipsText = response.get(keyword);
				TipsInfo info = new TipsInfo();
				info.setLayoutType(type);
				info.setTitle(tipsTitle);
				info.setText(tipsText);
				// An image key is read only for layout types above 0.
				if (layoutType > 0) {
					keyword = String.format(Locale.getDefault(),
							"tips_image_%d", index);
					String tipsImage = response.get(keyword);
					info.setImageUrl(tipsImage);
				}
				tipsInfos.add(info);
			}
			startDownloadTipsImages(tipsInfos);
		} else if (retcode == 1) {
			// no tips: go straight to calculating the question
			if (currentPandaState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Non);
				tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
				tipsView.show();
				hideDeformedOuterStones();
				sendRequestCalcQuestion();
			}
		} else if (retcode == 2) {
			if (currentPandaState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Non);
				tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
				tipsView.show();
				hideDeformedOuterStones();
				sendRequestCalcQuestion();
			}
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(context, httpRequestAsync,
					retcode, errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(context, httpRequestAsync,
					retcode, errcode, false, false, false, mDialogHolder);
		}
	}

}
