package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Board view for the panda teacher. It handles clicks, server responses and tips dialog actions,
 * and keeps its state in statusManager.
 */
public class PandaTeacherView extends FrameLayout
		implements View.OnClickListener, HttpRequestAsync.AsyncCallback,
		TipsDialog.OnTipsActionListener {

	/**
	 * ステータス管理
	 */
	private PandaTeacherStatusManager statusManager;

	private DialogHolder mDialogHolder = new DialogHolder();

	/**
	 * The error handlers cast this to Activity, so it must hold an Activity.
	 */
	private Context context;

	/**
	 * The marks are placed with Gravity.LEFT and left margins taken from the stone rects, which is
	 * what this lint suppression covers.
	 */
	@SuppressLint("RtlHardcoded")
	private void receiveResponseArrangeBoard(HttpRequestAsync request,
			final HashMap<String, String> response) {
		// parseInt throws NumberFormatException if "retcode" is missing or not a number. Only 0
		// and 31 go on to read the board; every other value shows a dialog.
		final int retcode = Integer.parseInt(response.get("retcode"));
		final String errcode = response.get("errcode");
		// retcode=0 or 31で処理が分岐
		if (retcode != 0 && retcode != 31) {
			// Retcode 1 is the only code with two different buttons: one goes to the purchase
			// screen and the other to the title screen.
			if (retcode == 1) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PremiumPeriodEnded),
						context.getString(R.string.ServerError_ButtonValue_PurchasePremium),
						context.getString(R.string.ServerError_ButtonValue_ReturnTop));
				// Every dialog is registered in mDialogHolder before it is shown.
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// プレミアムプラン購入画面に移動
						AppUtils.nextIntent((Activity) context,
								PurchaseActivity.class, true);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// タイトル画面に移動
						AppUtils.nextIntent((Activity) context,
								TitleActivity.class, true);
					}
				});
				dialog.show();
			} else if (retcode == 11) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError11),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						// Cancel is routed to the positive handler, so both ways of closing this
						// dialog lead to the same state change. The same pattern is used for every
						// code below.
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 12) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError12),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 13) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError13),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 21) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError21),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 22) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError22),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 32) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError32),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 33) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError33),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 51) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError51),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 52) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError52),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 53) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError53),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 54) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError54),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 55) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError55),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 99) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError99_1),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode < 0) {
				// サーバーエラーダイアログ表示
				AppUtils.createServerErrorDialog(context, request, retcode,
						errcode, false, false, false, mDialogHolder);
			} else {
				// サーバーエラーダイアログ表示
				AppUtils.createServerErrorDialog(context, request, retcode,
						errcode, false, false, false, mDialogHolder);
			}
		} else {
			String responseBoardOuter = response.get("board_outer");

			// A 31 carrying board_outer is handled exactly like 0. Only a 31 without board_outer
			// shows the error 31 dialog and returns to inner stone selection.
			if (retcode == 31 && responseBoardOuter == null) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError31),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else {
				responseBoardOuter = AppUtils
						.exchangeStringOddEven(responseBoardOuter);
				String responseBoardOuterBinary = convertBoardBinaryFromHexadecimal(responseBoardOuter);
				int length = responseBoardOuterBinary.length();

				// 外側石の処理
				ArrayList<StoneInfo> exsitingOuterStones = statusManager
						.getOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
				// With no outer stones recorded yet, every set bit is placed. Otherwise only the
				// difference from the recorded set is applied, so stones already shown are not
				// added twice.
				if (exsitingOuterStones == null
						|| exsitingOuterStones.size() == 0) {
					for (int i = 0; i < length; i++) {
						String value = responseBoardOuterBinary.substring(i,
								i + 1);

						if (!value.equals("0")) {
							StoneState outerState;
							int row;
							int col;
							int boardMaxCount = statusManager.getBoardRow()
									* statusManager.getBoardCol();
							// The outer bit string holds two planes of rows*cols bits each: black
							// first, then white. For a 9x9 board, boardMaxCount is 81, so i = 20
							// is black at row 2, col 2, and i = 85 is white at row 0, col 4 (85 -
							// 81 = 4).
							if (i < boardMaxCount) {
								outerState = StoneState.BLACK;
								// This is i % cols. For example, with 9 columns, i = 20 gives row
								// 2 and col 2.
								row = i / statusManager.getBoardCol();
								col = i - (statusManager.getBoardCol() * row);
							} else {
								outerState = StoneState.WHITE;
								row = (i - boardMaxCount)
										/ statusManager.getBoardCol();
								col = (i - boardMaxCount)
										- (statusManager.getBoardCol() * row);
							}
							// The board point itself takes the stone colour. The mark is held
							// separately in the option stone list under the same row and col.
							StoneInfo stone = statusManager.getStone(row, col);
							stone.setState(outerState);
							setStoneImageResource(stone);

							// 外側石配列にセット
							StoneInfo outerStone = new StoneInfo();
							outerStone.setPosition(row, col);
							outerStone.setRect(stone.getRect());
							outerStone.setState(outerState);
							Rect rect = outerStone.getRect();
							// Each mark is an extra ImageView sized to the board point's rect.
							// LEFT|TOP gravity makes the left/top margins act as absolute offsets
							// inside this FrameLayout.
							LayoutParams params = new LayoutParams(
									rect.width(), rect.height());
							params.gravity = Gravity.LEFT | Gravity.TOP;
							params.setMargins(rect.left, rect.top, 0, 0);
							ImageView stoneView = new ImageView(context);
							stoneView.setLayoutParams(params);
							stoneView
									.setImageResource(R.drawable.s3_panda_teacher_stone_outer_mark);
							outerStone.setView(stoneView);
							statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerStone);
						}
					}
				} else {
					String exsitingBoardOuter = createBoardListFromStoneArray(
							exsitingOuterStones, true);
					// The existing stones go through the same odd/even swap and hex-to-binary
					// conversion as the response, so both bit strings use the same order and can
					// be compared index by index.
					exsitingBoardOuter = AppUtils
							.exchangeStringOddEven(exsitingBoardOuter);
					String exsitingBoardOuterBinary = convertBoardBinaryFromHexadecimal(exsitingBoardOuter);

					// This loop reads exsitingBoardOuterBinary at every index of the response, so
					// it must be at least as long as responseBoardOuterBinary or substring throws
					// StringIndexOutOfBoundsException.
					for (int i = 0; i < length; i++) {
						String resValue = responseBoardOuterBinary.substring(i,
								i + 1);
						String exsValue = exsitingBoardOuterBinary.substring(i,
								i + 1);

						// Only positions whose bit changed are touched. A 1 to 0 change removes
						// that outer stone and clears the board point; a 0 to 1 change adds a
						// stone and its mark.
						if (!resValue.equals(exsValue)) {
							StoneState outerState;
							int row;
							int col;
							int boardMaxCount = statusManager.getBoardRow()
									* statusManager.getBoardCol();
							if (i < boardMaxCount) {
								outerState = StoneState.BLACK;
								row = i / statusManager.getBoardCol();
								col = i - (statusManager.getBoardCol() * row);
							} else {
								outerState = StoneState.WHITE;
								row = (i - boardMaxCount)
										/ statusManager.getBoardCol();
								col = (i - boardMaxCount)
										- (statusManager.getBoardCol() * row);
							}

							// Looked up by row and col, so at most one outer stone is expected per
							// point.
							if (resValue.equals("0") && exsValue.equals("1")) {
								// 削除
								StoneInfo removeStone = statusManager
										.getOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
												row, col);
								statusManager.removeOptionStone(
										PandaTeacherStatusManager.OptionStoneType.OUTER, removeStone);
								StoneInfo stone = statusManager.getStone(row,
										col);
								stone.setState(StoneState.SPACE);
							} else if (resValue.equals("1")
									&& exsValue.equals("0")) {
								// 追加
								StoneInfo stone = statusManager.getStone(row,
										col);
								stone.setState(outerState);
								setStoneImageResource(stone);

								// 外側石配列にセット
								StoneInfo outerStone = new StoneInfo();
								outerStone.setPosition(row, col);
								outerStone.setRect(stone.getRect());
								outerStone.setState(outerState);
								Rect rect = outerStone.getRect();
								LayoutParams params = new LayoutParams(
										rect.width(), rect.height());
								params.gravity = Gravity.LEFT | Gravity.TOP;
								params.setMargins(rect.left, rect.top, 0, 0);
								ImageView stoneView = new ImageView(context);
								stoneView.setLayoutParams(params);
								stoneView
										.setImageResource(R.drawable.s3_panda_teacher_stone_outer_mark);
								outerStone.setView(stoneView);
								statusManager.addOptionStone(
										PandaTeacherStatusManager.OptionStoneType.OUTER, outerStone);
							}
						}
					}

				}

				// 参考陣地の処理
				String judgementArea = response.get("board_area");
				judgementArea = AppUtils.exchangeStringOddEven(judgementArea);
				String judgementAreaBinary = convertBoardBinaryFromHexadecimal(judgementArea);
				// length is reused here for the area string, which can differ in length from the
				// outer string.
				length = judgementAreaBinary.length();
				// The area string is a single plane of rows*cols bits with no black/white offset,
				// so the index maps straight to row and col.
				for (int i = 0; i < length; i++) {
					String value = judgementAreaBinary.substring(i, i + 1);

					if (!value.equals("0")) {
						int row = i / statusManager.getBoardCol();
						int col = i - (statusManager.getBoardCol() * row);

						// 参考陣地配列にセット
						StoneInfo areaStone = new StoneInfo();
						areaStone.setPosition(row, col);
						areaStone.setRect(statusManager.getStone(row, col)
								.getRect());
						areaStone.setState(StoneState.SPACE);
						Rect rect = areaStone.getRect();
						LayoutParams params = new LayoutParams(rect.width(),
								rect.height());
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(rect.left, rect.top, 0, 0);
						ImageView stoneView = new ImageView(context);
						stoneView.setLayoutParams(params);
						stoneView
								.setImageResource(R.drawable.s3_panda_teacher_stone_detect_area_mark);
						areaStone.setView(stoneView);
						statusManager.addOptionStone(
								PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA, areaStone);
					}
				}

				// パンダティーチャーステート変更
				updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
			}
		}
	}

}
