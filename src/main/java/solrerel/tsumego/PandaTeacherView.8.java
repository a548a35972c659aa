package solrerel.tsumego;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.DownloadImage;
import solrerel.tsumego.common.DownloadImageCallback;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.ImageCache;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.common.TipsInfo;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.TipsDialog;

public class PandaTeacherView extends FrameLayout
        implements View.OnClickListener, HttpRequestAsync.AsyncCallback,
        TipsDialog.OnTipsActionListener {

	// role variable
	//------------------------------------------
	private Context context;
	/**
	 * Collects the error dialogs opened by this view.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();
	
	private PlayRecord record;
	
	// member variable
	//------------------------------------------
	// 状態管理オブジェクト
	private PandaTeacherStatusManager statusManager;

	private ArrayList<StoneInfo> movelist;
	
	// Tips
	private ArrayList<TipsInfo> tipsInfos;
	private TipsDialog tipsView;
	/**
	 * Index into tipsInfos of the tip currently shown; it always stays within the list.
	 */
	private int currentTipsIndex;
	
	/**
	 * Set when an abort of the question calculation has been requested; it filters calculation
	 * responses in onRequestFinished.
	 */
	private boolean isRequestedCalcQuestionAboart;
	
	// TipsImage
	private DownloadImage downloadImage;
	
	private Handler sendFuncHandler;
	/**
	 * Posted on sendFuncHandler every 33 seconds to rotate the tips shown in tipsView.
	 */
	private Runnable switchTipsContentsFunc;

	/**
	 * 「POST_MOVELIST」リクエスト受信
	 * @param request HTTPリクエスト
	 * @param response レスポンス辞書型オブジェクト
	 */
	private void receiveResponsePostMovelist(HttpRequestAsync request, HashMap<String,String> response) {
		// 返却値チェック
		int retcode = Integer.parseInt(response.get("retcode"));
		String errcode = response.get("errcode");
		// parseInt throws if retcode is missing or not numeric, before any branch runs.
		if (retcode == 0) {
			// result が 0 ならサーバーの着手を盤上に置き、正の値なら終局として処理
			int result = Integer.parseInt(response.get("result"));
			// Only 0 places the server's move; a positive value ends the game, and a negative
			// value does nothing.
			if (result == 0) {
				// サーバーが返却した現在の全着手の配列から、既存の着手リストを引いて差分の着手を取得
				String responseMovelist = response.get("movelist");
				String exsitingMovelist = createMovelistStringFromStoneArray(movelist);
				// The server returns the whole move list, so removing the known moves leaves only
				// the new move. It is read as two characters: the column at index 0 and the row at
				// index 1. If fewer than two characters remain, charAt throws.
				String differenceMovelist = responseMovelist.replace(exsitingMovelist, "");
				
				// サーバーが返却してきた着手の現在の盤上の石の状態を更新
				char rowChar = differenceMovelist.charAt(1);
				char colChar = differenceMovelist.charAt(0);
				int row = AppUtils.changeAlphabetToPoint(rowChar, 1, 10, 8);
				int col = AppUtils.changeAlphabetToPoint(colChar, 2, 10, 8);
				StoneInfo stone = statusManager.getStone(row, col);

				// 取得した着手の行・列指標を使って、着手を盤上にセット
				StoneState state = null;
				// Both characters upper case means black and both lower case means white. With
				// mixed case, state stays null and setState receives null.
				if (Character.isUpperCase(rowChar) && Character.isUpperCase(colChar)) {
					state = StoneState.BLACK;
				}
				else if(Character.isLowerCase(rowChar) && Character.isLowerCase(colChar)){
					state = StoneState.WHITE;
				}
				// The move is written to the record before the stone's state and image change.
				record.saveRecord(row, col);
				stone.setState(state);

				// 盤上に石のセット
				setStoneImageResource(stone);
				startPutStoneAnimation(stone);
			}
			else if(result > 0){
				updateGameState(GameState.END);
			}
		}
		else if (retcode == 1) {
			// 呼び出している盤面番号が不正
			
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_ThisQuestionIdIsInvalid)
					, context.getString(R.string.ServerError_ButtonValue_Ok));
			// Each error dialog is registered with mDialogHolder before it is shown.
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					
					// 外側の石画像をペチャペチャにする処理を開始
					updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					// Cancel does the same as OK, so both buttons lead to the deformed outer stone
					// state.
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		} else if (retcode == 2){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_ThisQuestionIdIsInvalid)
					, context.getString(R.string.ServerError_ButtonValue_Ok));
			// Code 2 is handled exactly like code 1.
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(
						ServerErrorDaialog dlg) {
					dlg.dismiss();
					
					// 外側の石画像をペチャペチャにする処理を開始
					updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		} else if (retcode == 3){
			// プレミアム限定
			
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_PremiumPeriodEnded)
					, context.getString(R.string.ServerError_ButtonValue_PurchasePremium)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					// The casts here and for getApplication require context to be an Activity.
					AppUtils.nextIntent((Activity)context, PurchaseActivity.class, true);
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					// Unlike the other codes, code 3 gives two different paths: purchase on OK,
					// title screen on cancel.
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
			});
			dialog.show();
		}
		else if (retcode == 11){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_UnexpectedError)
					, context.getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					// Codes 11 and 12 close the app from either button.
					AppUtils.sendFinishIntent(context);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 12){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_UnexpectedError)
					, context.getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.sendFinishIntent(context);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 81){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessNotRunningError)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					// Codes 81, 82 and 83 all return to the title screen from either button; 82
					// and 83 show the same message.
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 82){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 83){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode < 0){
			// Negative codes and any unlisted code go to the same generic error dialog.
			AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
		}
		else {
			AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
		}
	}

	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		String requestCmd = requestTask.getRequestParamForName("cmd");
		DebugLog.d(String.format(Locale.getDefault()
				,"start request task. cmd = %s", requestCmd));

		// 通信中は画面操作を無効にする
		setEnabled(false);

		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを表示する
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			AppGrobals g = (AppGrobals)((Activity)context).getApplication();
			g.startServerConnectIndicator(context);
		}
	}

	@Override
	public void onRequestFinished(HttpRequestAsync request, boolean isSuccess, String result) {
		if (isSuccess) {
			// A body without END is treated as broken data, and no command handler runs for it.
			if (result.contains("END")) {
				// create response map object
				HashMap<String,String> responseMap = AppUtils.createHashMap(result, "\r\n", "=");
				DebugLog.map(responseMap);
				// check response command
				String cmd = responseMap.get("cmd");
				// Responses whose cmd matches none of these branches are ignored without any
				// dialog.
				if (cmd.equals("arrange_board")) { // 盤面展開
					receiveResponseArrangeBoard(request, responseMap);
				} else if (cmd.equals("get_tips")) { // ヒントの取得
					receiveResponseGetTips(request, responseMap);
				} else if (cmd.equals("calc_question") || cmd.equals("check_calc_question") || cmd.equals("abort_calc_question")) { // 問題計算 or 問題計算中判定 or 問題計算中断
					// Once an abort has been requested, only the abort_calc_question response is
					// handled. Late calc_question and check_calc_question replies are logged and
					// dropped so they cannot restart the calculation flow.
					if (isRequestedCalcQuestionAboart) {
						if (cmd.equals("abort_calc_question")) {
							receiveResponseCalcQuestion(request, responseMap);
						}
						else {
							String msg = String.format("手動で問題計算の中断要求が行われたため、[%s]のレスポンスの処理を行いませんでした。", cmd);
							DebugLog.d(msg);
						}
					} else {
						receiveResponseCalcQuestion(request, responseMap);
					}
				} else if (cmd.equals("post_movelist")) { // 着手リスト送信
					receiveResponsePostMovelist(request, responseMap);
				}
			} else {
				// データが壊れている
				AppUtils.createServerErrorDialog(context, request, -100, null, false, true, false, mDialogHolder);
			}
		} else {
			// 何らかの理由によりデータが取得できなかった場合にも、エラーダイアログを表示する
			AppUtils.createServerErrorDialog(context, request, -100, null, true, false, false, mDialogHolder);
		}
		
		// 通信終了後、画面操作を有効に戻す
		setEnabled(true);
		
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = request.getRequestParamForName("cmd");
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			AppGrobals g = (AppGrobals)((Activity)context).getApplication();
			g.stopServerConnectIndicator(context);
		}
	}

	@Override
	public void onRequestTimeOut(HttpRequestAsync request) {
		// エラーダイアログを表示
		AppUtils.createServerErrorDialog(context, request, -100, null, false, false, true, mDialogHolder);
		
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = request.getRequestParamForName("cmd");
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			AppGrobals g = (AppGrobals)((Activity)context).getApplication();
			g.stopServerConnectIndicator(context);
		}
	}

	@Override
	public void onRequestProgressUpdate(int percent) {
		
	}

	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = requestTask.getRequestParamForName("cmd");
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			AppGrobals g = (AppGrobals)((Activity)context).getApplication();
			g.stopServerConnectIndicator(context);
		}
	}

	/**
	 * ヒントの画像を取得
	 * @param tipsInfos　ヒントの情報配列
	 */
	private void startDownloadTipsImages(ArrayList<TipsInfo> tipsInfos) {
		// 処理開始時に、通信中アイコン表示を開始
		AppGrobals g = (AppGrobals)((Activity)context).getApplication();
		g.startServerConnectIndicator(context);
		
		int size = tipsInfos.size();
		// With an empty list no download starts, and completeDownloadTipsImages is never reached.
		if (size > 0) {
			DebugLog.i(String.format(Locale.getDefault(), ">> 計 %d 件の Tips 画像を取得します。", size));
			startDownloadTipsImage(tipsInfos, 0);
		}
	}
	
	/**
	 * 任意のヒント情報を取得
	 * @param tipsInfos ヒントの情報の配列
	 * @param index 任意のヒントのインデックス
	 */
	private void startDownloadTipsImage(final ArrayList<TipsInfo> tipsInfos, final int index) {
		// Images are fetched one at a time. The next index starts only when this one completes,
		// whether it came from the cache or the network.
		final String imageUrl = tipsInfos.get(index).getImageUrl();
		
		// キャッシュに該当のURLが保存されている場合は、キャッシュから。していない場合はサーバーから取得する
		Bitmap bitmap = ImageCache.getBitmapCache(imageUrl);
		if (bitmap == null) {
			// キャッシュに画像が無い場合は、ダウンロード処理を走らせる
			DownloadImage downloadImage = new DownloadImage(new DownloadImageCallback() {
				
				@Override
				public void onProgressUpdate(int progress) {
				}
				
				@Override
				public void onPreExecute() {
				}
				
				@Override
				public void onPostExecute(ArrayList<byte[]> result) {
					int resultLen = result.size();
					// An empty result or null bytes falls back to the text-only layout, and the
					// chain still continues to the next tip.
					if (resultLen > 0) {
						byte[] imageByte = result.get(0);
						if (imageByte == null) {
							// 取得した画像データが null だった時の処理
							DebugLog.i("　 - 画像サイズが null です。");
							tipsInfos.get(index).setLayoutType(TipsDialog.TipsLayoutType.Type0);
						} else {
							DebugLog.i(String.format(Locale.getDefault(), "　 - 画像サイズは %d です。", imageByte.length));
							// 受け取った画像をbyte配列からBitmapへ変換
							Bitmap bitmap = AppUtils.ByteToBitmap(imageByte);
							
							// キャッシュにBitmapを保存
							ImageCache.setBitmapCache(imageUrl, bitmap);
							
							// ヒント情報にBitmapをセット
							tipsInfos.get(index).setBitmap(bitmap);
						}
					} else {
						// 取得結果が存在しない場合の処理
						DebugLog.i(String.format("　 - 取得結果が存在しません。", index, imageUrl));
						tipsInfos.get(index).setLayoutType(TipsDialog.TipsLayoutType.Type0);
					}
					completeDownloadTipsImage(tipsInfos, index);
				}
				
				@Override
				public void onCancelled() {
				}
			});
			downloadImage.execute(imageUrl);
			DebugLog.i(String.format(Locale.getDefault(), ">> %d 個目の画像URL[%s] - 取得開始", index, imageUrl));
		} else {
			DebugLog.i(String.format(Locale.getDefault(), ">> %d 個目の画像URL[%s] - キャッシュに存在あり", index, imageUrl));
			
			// ヒント情報にキャッシュのBitmapをセット
			tipsInfos.get(index).setBitmap(bitmap);
			
			completeDownloadTipsImage(tipsInfos, index);
		}
	}
	
	/**
	 * 取得済みのtipsのインデックスを更新し、すべてのtipsが取得済みかを判定
	 * @param tipsInfos ヒントの情報の配列
	 * @param index 取得済みのヒントのインデックス
	 */
	private void completeDownloadTipsImage(ArrayList<TipsInfo> tipsInfos, int index) {
		DebugLog.i(String.format(Locale.getDefault(),"　 - %d 個目の画像取得完了。", index));
		// The last index ends the chain; every earlier index starts the following download.
		if (index < tipsInfos.size() - 1) {
			startDownloadTipsImage(tipsInfos, index + 1);
		} else {
			completeDownloadTipsImages(tipsInfos);
		}
	}
	
	/**
	 * 全画像取得完了時のメイン処理
	 * @param tipsInfos ヒントの情報の配列
	 */
	private void completeDownloadTipsImages(ArrayList<TipsInfo> tipsInfos) {
		DebugLog.i(String.format(Locale.getDefault(),"計 %d件のTips画像の取得が完了しました。", tipsInfos.size()));
		
		// The index is reset before the first tip is drawn, because changeTipsContents reads
		// tipsInfos at this index.
		currentTipsIndex = 0;
		
		// ヒント表示処理を開始
		changeTipsContents();
		tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
		// The dialog is shown first, then the calculation request is sent, and only then is the
		// first tip switch scheduled.
		tipsView.show();
		
		// 外側の変形した石を隠す
		hideDeformedOuterStones();
		
		// 処理完了時に、通信中アイコンを非表示
		((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
		
		// 問題計算リクエストを送信
		sendRequestCalcQuestion();
		
		// 33秒後にTipsの切り替え処理を開始
		sendFuncHandler.postDelayed(switchTipsContentsFunc, 33 * 1000);
	}
	
	private void changeTipsContents() {
		TipsInfo info = tipsInfos.get(currentTipsIndex);
		TipsDialog.TipsLayoutType type = info.getLayoutType();
		String title = info.getTitle();
		String text = info.getText();
		
		// 画像付きレイアウトでも画像が無ければ画像なしのレイアウトで表示する
		if (type.ordinal() > TipsDialog.TipsLayoutType.Type0.ordinal()) {
			Bitmap bitmap = info.getBitmap();
			if (bitmap == null) {
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Type0);
			}
			else {
				tipsView.changeContentsType(type);
				tipsView.setImageBitmap(bitmap);
			}
			tipsView.setTipsTitle(title);
			tipsView.setMessage(text);
		} else {
			tipsView.changeContentsType(type);
			tipsView.setTipsTitle(title);
			tipsView.setMessage(text);
		}
	}
	
	/**
	 * コンテンツ切り替え
	 */
	private void switchTipsContents() {
		// The tips cycle forever. After the last one the index wraps back to 0.
		if (currentTipsIndex < tipsInfos.size() - 1) {
			DebugLog.i(String.format(Locale.getDefault(), "Tipsコンテンツの切り替え[%d]->[%d]", currentTipsIndex, currentTipsIndex + 1));
			currentTipsIndex++;
		} else {
			DebugLog.i(String.format(Locale.getDefault(), "Tipsコンテンツの切り替え[%d]->[%d]", currentTipsIndex, 0));
			currentTipsIndex = 0;
		}
		
		changeTipsContents();
		
		// Each run schedules the next one 33 seconds later, so the cycle keeps going until the
		// callback is removed from sendFuncHandler.
		sendFuncHandler.postDelayed(switchTipsContentsFunc, 33 * 1000);
	}
	
	private String convertBoardHexadecimalFromBinary(String boardBinary) {
		// Every 4 characters give one hex digit; leftover characters beyond a multiple of 4 are
		// dropped. For example, "10110011" gives "B3", and "101100111" also gives "B3". Any
		// character other than 0 or 1 makes parseInt throw.
		int count = boardBinary.length() / 4;
		
		ArrayList<String> fourBitBinaryArray = new ArrayList<String>(count);
		for (int i = 0 ; i < count ; i++) {
			int start = i * 4;
			int end = start + 4;
			String str = boardBinary.substring(start, end);
			fourBitBinaryArray.add(str);
		}
		
		// 4bit毎に分割したbinary値を16進数へ変換
		StringBuffer hexadecimalBuffer = new StringBuffer();
		for (String binary4bit  : fourBitBinaryArray) {
			int fourBitBinary = Integer.parseInt(binary4bit, 2);
			String hexadecimal = Integer.toHexString(fourBitBinary);
			// Only the digits a to f are upper-cased, so the output uses 0-9 and A-F.
			hexadecimal = hexadecimal.toUpperCase(Locale.getDefault());
			hexadecimalBuffer.append(hexadecimal);
		}
		
		String hexadecimal = hexadecimalBuffer.toString();
		DebugLog.d(String.format(Locale.getDefault(), "ConvertBoardHexadecimal : %s", hexadecimal));
		return hexadecimal;
	}
}
