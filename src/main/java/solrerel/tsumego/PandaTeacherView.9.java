package solrerel.tsumego;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * @brief パンダ先生View
 */
public class PandaTeacherView extends FrameLayout
		implements View.OnClickListener, HttpRequestAsync.AsyncCallback, TipsDialog.OnTipsActionListener {
	/** イベント用リスナー */
	public interface OnPandaTeacherEventListener {
		/** パンダの状態更新時に発火します */
		void onUpdatePandaState(PandaTeacherState state);
		/** 計算完了時に発火 */
		void onReceiveCalcQuestionResult(int result, String message);
	}

	private enum PandaTeacherConfirmationMode {
		NONSELECT,
		WRONG,
		CORRECT
	}

	private ArrayList<StoneInfo> movelist;

	private Context context;
	private DialogHolder mDialogHolder = new DialogHolder();
	private PandaTeacherStatusManager statusManager;

	@Override
	protected void onDetachedFromWindow() {
		// Viewがデタッチされる際に表示中のダイアログを破棄する
		this.mDialogHolder.cleanDialog();

		// Dialogs are cleaned before the superclass detaches, while the view is still attached.
		super.onDetachedFromWindow();
	}

	/**
	 * Expands each hex digit into exactly 4 binary digits, left-padded with zeros, so "3A" becomes
	 * "00111010". A non-hex character makes parseInt throw NumberFormatException, and an empty
	 * string gives an empty result.
	 */
	private String convertBoardBinaryFromHexadecimal(String str) {
		StringBuffer binaryFromHexBuffer = new StringBuffer();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			String stt = str.substring(i, i + 1);
			int ibin = Integer.parseInt(stt, 16);
			String bin = Integer.toBinaryString(ibin);
			StringBuffer buff = new StringBuffer();
			int curLen = bin.length();
			// Pads toBinaryString's output, which drops leading zeros, so every digit keeps its
			// 4-bit width.
			for (int c = curLen; c < 4; c++) {
				buff.append("0");
			}
			buff.append(bin);
			bin = buff.toString();
			binaryFromHexBuffer.append(bin);
		}

		String binaryFromHex = binaryFromHexBuffer.toString();
		DebugLog.d(String.format(Locale.getDefault(), "ConvertBoardBinary : %s", binaryFromHex));

		return binaryFromHex;
	}

	private String createBoardListFromStoneArray(ArrayList<StoneInfo> stonelist,
			boolean splitBlackAndWhite) {
		String binary = null;
		String boardStr = null;

		if ((stonelist != null) && (stonelist.size() != 0)) {
			// Split mode builds one bitmap per colour. A stone that is neither black nor white
			// sets no bit in either.
			if (splitBlackAndWhite) {
				ArrayList<StoneInfo> blackStoneList = new ArrayList<StoneInfo>();
				ArrayList<StoneInfo> whiteStoneList = new ArrayList<StoneInfo>();

				for (StoneInfo stone : stonelist) {
					StoneState st = stone.getState();
					if (st == StoneState.BLACK) {
						blackStoneList.add(stone);
					} else if (st == StoneState.WHITE) {
						whiteStoneList.add(stone);
					}
				}

				StringBuffer blackBoardBinaryBuffer = new StringBuffer();
				StringBuffer whiteBoardBinaryBuffer = new StringBuffer();
				for (int row = 0; row < this.statusManager.getBoardRow(); row++) {
					for (int col = 0; col < this.statusManager.getBoardCol(); col++) {
						blackBoardBinaryBuffer.append("0");
						whiteBoardBinaryBuffer.append("0");
					}
				}
				for (StoneInfo stone : blackStoneList) {
					// The bit index is row-major: row * column count + col. With 9 columns, row 2
					// col 3 sets bit 21. A stone outside the board makes replace throw.
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					blackBoardBinaryBuffer.replace(target, target + 1, "1");
				}
				for (StoneInfo stone : whiteStoneList) {
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					whiteBoardBinaryBuffer.replace(target, target + 1, "1");
				}
				String binaryBlack = blackBoardBinaryBuffer.toString();
				String binaryWhite = whiteBoardBinaryBuffer.toString();

				// 盤面2進数を16進数の文字列に変換
				String str_dataBlack = convertBoardHexadecimalFromBinary(binaryBlack);
				String str_dataWhite = convertBoardHexadecimalFromBinary(binaryWhite);

				// Black's hex comes first and white's second, and the odd/even exchange is applied
				// to the joined string.
				String str2 = String.valueOf(str_dataBlack) + str_dataWhite;

				// 偶数と奇数を入れ替える
				boardStr = AppUtils.exchangeStringOddEven(str2);
			} else {
				// Without splitting, every stone sets its bit whatever its colour.
				StringBuffer boardBinaryBuffer = new StringBuffer();
				for (int row = 0; row < this.statusManager.getBoardRow(); row++) {
					for (int col = 0; col < this.statusManager.getBoardCol(); col++) {
						boardBinaryBuffer.append("0");
					}
				}
				for (StoneInfo stone : stonelist) {
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					boardBinaryBuffer.replace(target, target + 1, "1");
				}
				binary = boardBinaryBuffer.toString();

				// 盤面2進数を16進数の文字列に変換
				String str_data = convertBoardHexadecimalFromBinary(binary);

				// 偶数と奇数を入れ替える
				boardStr = AppUtils.exchangeStringOddEven(str_data);
			}
		} else {
			// An empty or null list still yields a full-size all-zero board. The length is in bits
			// and is doubled when split, so it matches the two-bitmap layout. No odd/even exchange
			// is applied on this path.
			int length = (this.statusManager.getBoardRow() * this.statusManager.getBoardCol());

			if (splitBlackAndWhite) {
				length *= 2;
			}

			StringBuffer boardBinaryBuffer = new StringBuffer();
			for (int i = 0; i < length; i++) {
				boardBinaryBuffer.append("0");
			}
			binary = boardBinaryBuffer.toString();

			// 盤面2進数を16進数の文字列に変換
			String str_data = convertBoardHexadecimalFromBinary(binary);

			boardStr = str_data;
		}

		DebugLog.d(String.format(Locale.getDefault(), "CreateBoardList : %s", boardStr));

		return boardStr;
	}

	/**
	 * 着手履歴からパンダ先生に送信する着手履歴文字列を生成します
	 * @param stonelist 石情報
	 * @return 着手履歴文字列
	 */
	private String createMovelistStringFromStoneArray(ArrayList<StoneInfo> stonelist) {
		StringBuffer buffer = new StringBuffer();

		for (StoneInfo stone : this.movelist) {
			int row = stone.getRow();
			int col = stone.getCol();

			// Only BLACK maps to 1; every other state, including empty, maps to 2.
			int flg;
			if (stone.getState() == StoneState.BLACK) {
				flg = 1;
			} else {
				flg = 2;
			}

			String str = AppUtils.changePointToAlphabet(row, col, flg);

			DebugLog.v(String.format(Locale.getDefault(), "movelist stone row = %d, col = %d, state = %s -> str = %s",
					row, col, stone.getState().name(), str));

			buffer.append(str);
		}

		String movelistStr = buffer.toString();

		DebugLog.v(String.format(Locale.getDefault(), "CreateMovelist : %s", movelistStr));

		return movelistStr;
	}

	/** 計算結果によるパンダ先生の発言を取得する */
	private String createPandaTeacherResultMessage(int result, PlayerState last_player,
			StoneState tsumego_player) {
		// Stays null for codes with no message in the current case, for any code outside 1 to 7,
		// and when the tsumego player is neither black nor white.
		String result_str = null;
		// 手番が黒
		if (last_player == PlayerState.BLACK) {
			// 詰碁プレイヤーが黒
			if (tsumego_player == StoneState.BLACK) {
				// When the turn and the tsumego player are the same colour, only codes 1, 2, 3 and
				// 6 give a message, with 1 and 2 sharing one text.
				switch (result) {
				case 1:
				case 2:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code2);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code3);
					break;

				case 6:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code6);
					break;

				case 4:
				case 5:
				case 7:
					break;
				}
			} // 詰碁プレイヤーが白
			else if (tsumego_player == StoneState.WHITE) {
				// When they differ, only codes 3, 4, 5 and 7 give a message, with 4 and 5 sharing
				// one text.
				switch (result) {
				case 4:
				case 5:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code5);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code3);
					break;

				case 7:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code7);
					break;

				case 1:
				case 2:
				case 6:
					break;
				}
			}
		} // 手番が白
		else {
			// 詰碁プレイヤーが黒
			if (tsumego_player == StoneState.BLACK) {
				switch (result) {
				case 4:
				case 5:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code5);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code3);
					break;

				case 7:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code7);
					break;

				case 1:
				case 2:
				case 6:
					break;
				}
			} // 詰碁プレイヤーが白
			else if (tsumego_player == StoneState.WHITE) {
				switch (result) {
				case 1:
				case 2:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code2);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code3);
					break;

				case 6:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code6);
					break;

				case 4:
				case 5:
				case 7:
					break;
				}
			}
		}

		return result_str;
	}

}
