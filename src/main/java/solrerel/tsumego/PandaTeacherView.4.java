package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DownloadImage;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Board view that reacts to finger-up touches according to the current PandaTeacherState. It keeps
 * boards in the default SharedPreferences as strings with one character per intersection.
 */
public class PandaTeacherView extends FrameLayout implements View.OnClickListener, HttpRequestAsync.AsyncCallback,
		TipsDialog.OnTipsActionListener {

	/**
	 * 実行状態.
	 */
	private enum PandaTeacherConfirmationMode {
		/** 未選択. */
		NONSELECT,
		/** 不正解. */
		WRONG,
		/** 正解. */
		CORRECT,
	}

	/** 現在のパンダティーチャー・ステータス変数.  */
	private PandaTeacherState currentPandaState;

	/** 現在のターン・ステータス変数. */
	private GameState currentGameState;

	/** 実行状態. */
	private PandaTeacherConfirmationMode currentConfirmationMode;

	/** 黒・白を交互に石を配置する(問題入力画面用). */
	private boolean isSetStoneAlternately;

	/** ダブルタップ状態. */
	private boolean isDoubleTap;

	/** 交点座標領域. */
	private Rect boardRect;

	/** 問題ステータス保存用レコード. */
	private PlayRecord record;

	private Detector detector;

	/** 問題チェック関数呼び出しタイミング用ハンドラ. */
	private Handler sendFuncHandler;

	/** 問題チェック関数. */
	private Runnable checkCalcQuestionFunc;

	/** スタックさせず画像を交互に表示させるための関数. */
	private Runnable switchTipsContentsFunc;

	/** Panda TeacherStatus Manager. */
	private PandaTeacherStatusManager statusManager;

	/**
	 * While this holds -1, 1 or 5, taps in the answer-input state are ignored.
	 */
	private int calcQuestionResultCode;
	/**
	 * This is cast to Activity to look up the colour buttons, so the view must be created with an
	 * Activity context.
	 */
	private Context context;

	/** 控えの碁石データ. */
	private StoneInfo reservePut;

	/** 画像データダウンロード. */
	private DownloadImage downloadImage;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// A disabled view still consumes the touch but does nothing.
		if (!isEnabled()) {
			return result;
		}

		// 指を離した時のみ処理する
		int action = event.getAction();
		// Every other action, including ACTION_DOWN, returns true. Consuming ACTION_DOWN is what
		// makes the view receive the later ACTION_UP.
		if (action != MotionEvent.ACTION_UP) {
			return result;
		}

		Point point = new Point((int) event.getX(), (int) event.getY());
		// 盤面領域内か確認
		if (!Utils.isInBounds(boardRect, point, false)) {
			return result;
		}

		// States without a branch consume the touch with no effect.
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {

			result = editBoardStone(point);

		} else if (currentPandaState == PandaTeacherState.SELECT_TARGET_STONE) {

			result = selectTargetStoneOnBoard(point);

		} else if (currentPandaState == PandaTeacherState.SELECT_INNER_STONE) {

			result = selectInnerStoneOnBoard(point);

		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {

			result = confirmationAnswerOnBoard(point);

		}

		return result;
	}

	/**
	 * 触った部分に碁石があるかチェックし、ある場合はStoneInfoを返す.
	 * 
	 * @param point
	 *            画面タッチ座標
	 * @return StoneInfoクラス
	 */
	private StoneInfo touchStoneDetection(Point point) {

		// Scans every intersection and returns the first one whose rect contains the point. It
		// returns null when the point lies between or outside all rects.
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				StoneInfo stone = statusManager.getStone(i, j);
				if (Utils.isInBounds(stone.getRect(), point, false)) {
					return stone;
				}
			}
		}

		return null;

	}

	private boolean editBoardStone(Point point) {

		// タッチ位置の交点情報を取得し画像交換
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {

			if (stone.getState() == StoneState.SPACE) {

				StoneState state = null;
				if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
					state = StoneState.BLACK;
				} else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
					state = StoneState.WHITE;
				}

				// 交点情報を設定
				stone.setState(state);
				setStoneImageResource(stone);

				// アニメーション開始
				startPutStoneAnimation(stone);

				// 交互に石を配置する場合、プレイヤー情報変更
				if (isSetStoneAlternately) {
					ImageButton blackBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_black_btn);
					ImageButton whiteBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_white_btn);

					// After a stone is placed, the turn passes to the other colour. The button of
					// the new current player is shown as selected and made non-clickable.
					if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
						changePlayerState(PlayerState.WHITE);
						blackBtn.setClickable(true);
						whiteBtn.setClickable(false);
						blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn);
						whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn_selected);
					} else {
						changePlayerState(PlayerState.BLACK);
						blackBtn.setClickable(false);
						whiteBtn.setClickable(true);
						blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
						whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
					}
				}

			} else {
				// 交互に石を配置する場合、取り除いた石の色をプレイヤーに設定
				if (isSetStoneAlternately) {
					PlayerState setPlayerState;
					StoneState targetStoneState = stone.getState();
					if (targetStoneState == StoneState.BLACK) {
						setPlayerState = PlayerState.BLACK;
					} else {
						setPlayerState = PlayerState.WHITE;
					}

					PlayerState currentPlayerState = statusManager.getCurrentPlayer();
					if (currentPlayerState != setPlayerState) {
						ImageButton blackBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_black_btn);
						ImageButton whiteBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_white_btn);

						if (targetStoneState == StoneState.BLACK) {
							blackBtn.setClickable(false);
							whiteBtn.setClickable(true);
							blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
							whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
						} else {
							blackBtn.setClickable(true);
							whiteBtn.setClickable(false);
							blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn);
							whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn_selected);
						}

						changePlayerState(setPlayerState);
					}
				}

				// 交点情報を設定
				stone.setState(StoneState.SPACE);

				// Removal redraws the board without the per-stone image update and animation used
				// for placement.
				updateDraw();
			}

			// SharedPreferencesに交点情報を更新
			updateBoardToSharedPreferences("input_board", stone);
		}

		return true;
	}

	@SuppressLint("RtlHardcoded")
	private boolean selectTargetStoneOnBoard(Point point) {

		// タッチ位置の交点情報を取得
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {
			if (stone.getState() != StoneState.SPACE) {

				int row = stone.getRow();
				int col = stone.getCol();

				StoneInfo optionStone = statusManager.getOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET,
						row, col);

				// Tapping an unmarked stone adds every stone returned by the detector for that
				// point. Tapping a marked stone removes them all again.
				if (optionStone == null) {

					// 別の色の石が既にターゲットに選択されている場合は処理を実行しない
					boolean isExists = false;
					ArrayList<StoneInfo> selectedStones = statusManager
							.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
					if (selectedStones != null && selectedStones.size() > 0) {
						for (StoneInfo selectedStone : selectedStones) {
							if (selectedStone.getState() != stone.getState()) {
								isExists = true;
								break;
							}
						}
					}

					// All target stones must share one colour. A tap on a stone of the other
					// colour is ignored.
					if (isExists) {
						return true;
					}

					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						// StoneInfo
						StoneInfo option = new StoneInfo();
						option.setPosition(selectStone.getRow(), selectStone.getCol());
						option.setRect(selectStone.getRect());
						option.setState(stone.getState());

						Rect rect = option.getRect();

						// Target sign
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
						// With LEFT|TOP gravity, the margins act as absolute offsets inside the
						// FrameLayout, so the mark sits exactly over the intersection rect.
						lp.gravity = Gravity.LEFT | Gravity.TOP;
						lp.setMargins(rect.left, rect.top, 0, 0);

						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(lp);
						imageView.setImageResource(R.drawable.s3_panda_teacher_stone_target_mark);
						option.setView(imageView);

						// 選択した石を配列に格納
						statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET, option);

					}

				} else {
					// 選択ターゲットから除外
					ArrayList<StoneInfo> chainStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo chainStone : chainStones) {
						StoneInfo option = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.TARGET, chainStone.getRow(),
								chainStone.getCol());
						if (option != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET, option);
						}
					}

				}

				updateDraw();

			}
		}

		return true;
	}

	@SuppressLint("RtlHardcoded")
	private boolean selectInnerStoneOnBoard(Point point) {

		// タッチ位置の交点情報を取得
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {
			if (stone.getState() != StoneState.SPACE) {

				int row = stone.getRow();
				int col = stone.getCol();

				// ターゲットエリアの場合
				ArrayList<StoneInfo> option = statusManager
						.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
				// Stones already marked as target cannot also become inner stones.
				for (StoneInfo targetStone : option) {
					if (targetStone.getRow() == row && targetStone.getCol() == col) {
						return true;
					}
				}

				StoneInfo optionStone = statusManager.getOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER,
						row, col);

				if (optionStone == null) {

					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						// StoneInfo
						StoneInfo innerOption = new StoneInfo();
						innerOption.setPosition(selectStone.getRow(), selectStone.getCol());
						innerOption.setRect(selectStone.getRect());
						innerOption.setState(stone.getState());

						Rect rect = innerOption.getRect();

						// Inner sign
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
						lp.gravity = Gravity.LEFT | Gravity.TOP;
						lp.setMargins(rect.left, rect.top, 0, 0);

						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(lp);
						imageView.setImageResource(R.drawable.s3_panda_teacher_stone_inner_mark);
						innerOption.setView(imageView);

						// Innerエリアに選択された石を格納
						statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER, innerOption);

						// Outerエリアからも対象の石があれば削除
						StoneInfo outerOption = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.OUTER, selectStone.getRow(),
								selectStone.getCol());
						if (outerOption != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerOption);
						}
					}

				} else {
					// 選択ターゲットから除外
					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						StoneInfo removeStone = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.INNER, selectStone.getRow(),
								selectStone.getCol());
						if (removeStone != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER,
									removeStone);

							// Outerに戻す
							StoneInfo outerOption = new StoneInfo();
							outerOption.setPosition(selectStone.getRow(), selectStone.getCol());
							outerOption.setRect(selectStone.getRect());
							outerOption.setState(selectStone.getState());

							statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerOption);
						}
					}
				}

				updateDraw();

			}
		}

		return true;
	}

	/**
	 * 回答入力時に盤面へのタッチを処理します.
	 * 
	 * @param point
	 *            画面タッチ座標
	 * @return 常にtrue
	 */
	private boolean confirmationAnswerOnBoard(Point point) {

		// 結果が確定済み、またはターン開始状態でない場合は処理しない
		if (calcQuestionResultCode != -1
				&& calcQuestionResultCode != 1
				&& calcQuestionResultCode != 5
				&& currentGameState == GameState.TURN_START) {

			// タッチ位置の交点情報を取得
			StoneInfo stone = touchStoneDetection(point);

			if (stone == null) {
				DebugLog.w("Board has been touched. But there stone does not exist.");
			} else if (stone.getState() == StoneState.SPACE) {
				StoneState state = null;
				if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
					state = StoneState.BLACK;
				} else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
					state = StoneState.WHITE;
				}

				int row = stone.getRow();
				int col = stone.getCol();

				// An illegal point is only logged. Nothing is recorded and no stone is placed.
				if (!detector.checkLegal(state, row, col)) {
					DebugLog.d(String.format(Locale.getDefault(), "Not legal to put stone in there(row = %d, col = %d).",
							row, col));
				} else {

					// In double-tap mode, the first tap shows a translucent reserved stone. A
					// second tap on the same point confirms the move, and a tap elsewhere moves
					// the reserved stone there. A row and col of -1 means no stone is reserved.
					if (isDoubleTap) {

						int preSetRow = reservePut.getRow();
						int preSetCol = reservePut.getCol();

						if (preSetRow == -1 && preSetCol == -1) {

							// 控えに登録
							reservePut.setPosition(row, col);

							StoneInfo ghost = reservePut;
							ghost.setState(state);
							setStoneImageResource(ghost);
							ghost.getView().setAlpha(127);
							// Reuses the intersection's layout params so the reserved stone is
							// drawn over the tapped point.
							ghost.getView().setLayoutParams(stone.getView().getLayoutParams());

							updateDraw();

						} else if (preSetRow == row && preSetCol == col) {

							// 記録
							record.saveRecord(row, col);

							// 確定
							stone.setState(state);
							setStoneImageResource(stone);

							// アニメーション開始
							startPutStoneAnimation(stone);

							// 控えから除去
							clearReservePutStone();

						} else {

							// 控えを移動
							reservePut.setPosition(row, col);
							reservePut.getView().setLayoutParams(stone.getView().getLayoutParams());

							updateDraw();

						}

					} else {
						// 記録
						record.saveRecord(row, col);

						// 決定
						stone.setState(state);
						setStoneImageResource(stone);

						// アニメーション開始
						startPutStoneAnimation(stone);
					}

				}
			}
		}

		return true;
	}

	/**
	 * ターン開始時に呼び出されます.
	 */
	private void confirmationAnswerTurnStart() {
		DebugLog.i(String.format(Locale.getDefault(), "Turn[%d] start.", statusManager.getCurrentTurn()));
	}

	/**
	 * ターン終了時に呼び出されます.
	 */
	private void confirmationAnswerTurnEnd() {

		DebugLog.i(String.format(Locale.getDefault(), "Turn[%d] end.", statusManager.getCurrentTurn()));

		// When the answer is CORRECT, a turn ending on the first player's side only increments the
		// record count, and the other side posts the move list. WRONG reverses these two outcomes.
		if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {

			if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {
				record.recordCountUp();
			} else {
				sendRequestPostMovelist();
			}

		} else if (currentConfirmationMode == PandaTeacherConfirmationMode.WRONG) {

			if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {
				sendRequestPostMovelist();
			} else {
				record.recordCountUp();
			}

		}

		// The player is swapped before nextTurn(), and TURN_START is set last, so the new turn
		// begins with the other colour.
		if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
			changePlayerState(PlayerState.WHITE);
		} else {
			changePlayerState(PlayerState.BLACK);
		}

		statusManager.nextTurn();
		updateGameState(GameState.TURN_START);

	}

	@Override
	public void tipsActionEnded(TipsDialog dialog) {
		// 定期処理を停止し、ポップアップ表示を削除
		sendFuncHandler.removeCallbacks(checkCalcQuestionFunc);
		sendFuncHandler.removeCallbacks(switchTipsContentsFunc);
		if (downloadImage != null) {
			downloadImage.cancel(true);
		}
		dialog.dismiss();
		// Ending the tips returns to answer input.
		updatePandaState(PandaTeacherState.SET_USER_HANDLE_INPUT);
	}

	@Override
	public void tipsActionCancel(TipsDialog dialog) {
		// Cancelling instead shows the outer stones and sends the abort request for the
		// calculation.
		showDeformedOuterStones();
		// 定期処理を停止し、ポップアップ表示を削除
		sendFuncHandler.removeCallbacks(checkCalcQuestionFunc);
		sendFuncHandler.removeCallbacks(switchTipsContentsFunc);
		if (downloadImage != null) {
			downloadImage.cancel(true);
		}
		dialog.dismiss();
		sendRequestAbortCalcQuestion();
	}

	/**
	 * SharedPreferencesに保存されている石情報を空で更新します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void saveEmptyBoardToSharedPreferences(String keyName) {
		// One "0" per intersection. For example, a 19x19 board gives 361 characters.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				buff.append("0");
			}
		}

		String board = buff.toString();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(keyName, board);
		// commit() writes synchronously, so a getString right after this call sees the new board.
		editor.commit();

	}

	/**
	 * SharedPreferencesに現在の石情報を保存します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void saveBoardToSharedPreferences(String keyName) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				StoneInfo stone = statusManager.getStone(i, j);
				StoneState state = stone.getState();
				// Encoding shared by the save, update and recovery methods: "0" is empty, "1" is
				// black, "2" is white.
				String value = "0";
				if (state == StoneState.BLACK) {
					value = "1";
				} else if (state == StoneState.WHITE) {
					value = "2";
				}
				buff.append(value);
			}
		}

		String board = buff.toString();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(keyName, board);
		editor.commit();

	}

	/**
	 * SharedPreferencesに指定の石情報を更新します.
	 * 
	 * @param keyName
	 *            キー名
	 * @param stone
	 *            更新対象の石情報
	 */
	private void updateBoardToSharedPreferences(String keyName, StoneInfo stone) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Checks whether the key exists at all, instead of relying on getString's default. A
		// missing key is first filled with an all-"0" board so that the replace below has a
		// character to overwrite.
		boolean isExists = pref.getAll().containsKey(keyName);
		if (!isExists) {
			saveEmptyBoardToSharedPreferences(keyName);
		}

		String board = pref.getString(keyName, null);
		// Only logged. The board is left unchanged when no string can be read.
		if (board == null) {
			DebugLog.w(String.format(Locale.getDefault(), "Update failure. '%s' data is null.", keyName));
		} else {
			String replaceStr;
			StoneState state = stone.getState();
			if (state == StoneState.BLACK) {
				replaceStr = "1";
			} else if (state == StoneState.WHITE) {
				replaceStr = "2";
			} else {
				replaceStr = "0";
			}

			int row = stone.getRow();
			int col = stone.getCol();
			// The board string is row-major, one character per intersection. For example, on a
			// 9-column board row 2, col 3 maps to 9*2+3 = 21.
			int position = (statusManager.getBoardCol() * row) + col;
			StringBuilder builder = new StringBuilder(board);
			// Overwrites exactly one character. The stored string must already hold rows*cols
			// characters for the current board, or the position falls outside it.
			builder.replace(position, position + 1, replaceStr);
			String replace = builder.toString();

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(keyName, replace);
			editor.commit();
		}

	}

	/**
	 * SharedPreferencesに保存されている石情報を画面上で再現します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void recoveryBoardFromSharedPreferences(String keyName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isExists = pref.getAll().containsKey(keyName);
		if (isExists) {
			String recoveryBoard = pref.getString(keyName, null);
			if (recoveryBoard != null) {
				int len = recoveryBoard.length();
				// Iterates over the string's own length, so it expects the rows*cols layout
				// written by the save methods.
				for (int i = 0; i < len; i++) {
					String value = recoveryBoard.substring(i, i + 1);
					StoneState state;
					// Any character other than "1" or "2" is restored as an empty point.
					if (value.equals("1")) {
						state = StoneState.BLACK;
					} else if (value.equals("2")) {
						state = StoneState.WHITE;
					} else {
						state = StoneState.SPACE;
					}

					// This is the inverse of the position formula. For example, with 9 columns, i
					// = 21 gives row 21/9 = 2 and col 21-18 = 3.
					int row = i / statusManager.getBoardCol();
					int col = i - (statusManager.getBoardCol() * row);

					StoneInfo stone = statusManager.getStone(row, col);
					stone.setState(state);
					setStoneImageResource(stone);
				}

				// Images are set per stone during the loop, and the board is redrawn once at the
				// end.
				updateDraw();
			}
		}
	}

}
