/*
 * Restores a user's account from a key typed into a text field. The restore button sends the key
 * to the server; on success, local preferences are replaced by a fresh set holding the returned
 * user key, and a dialog then leads to the logo screen. A callback shows a server-connecting
 * indicator while the request runs, maps each return code to a dialog, and unlocks input; every
 * dialog is registered in a DialogHolder that onDestroy cleans. Back and the return button go to
 * whichever of the create-user or option screens was stored as "prev_activity".
 */
package solrerel.tsumego;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.AgreeZeroDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;

public class ResumeActivity extends AppBaseActivity
	implements View.OnClickListener, View.OnFocusChangeListener {

	/** 直前に処理したActivityクラスの情報格納 */
	private Class<?> prevActivity;
	/** ダイアログ保管クラス */
	private DialogHolder mDialogHolder = new DialogHolder();
	/** 入力テキストの長さ制限（AppUtils.getByteで計算した値） */
	private int TEXT_MAX_LENGTH = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン表示にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_resume);

		// 別のActivityが格納した前回Activityクラスの情報を取得
		prevActivity = ActivityTransitionExtra.getInstance().getExtras("prev_activity", getClass());
		// 画面を、取得した解像度での表示に対応したサイズにする
		Point matchSize = ((AppGrobals) getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_resume);
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);
		// 各パーツのサイズを合わせる
		final float ratio = ((AppGrobals) getApplication()).getMatchRatio();

		// Button設定
		((TOIButton)findViewById(R.id.resume_resume_btn)).setOnClickListener(this);
		((TOIButton)findViewById(R.id.resume_return_btn)).setOnClickListener(this);
		
		
		// テキストエリア設定
		((EditText)findViewById(R.id.resume_input_id)).setOnFocusChangeListener(this);
		((EditText) findViewById(R.id.resume_input_id)).addTextChangedListener(new CustomTextWatcher());
		
		// サブタイトルなどのテキストサイズを修正する
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);
		// フォント変更
		final Typeface mTypeface = ((AppGrobals) getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), mTypeface);
		// Notoフォント対策（文字列の上下調整）
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
	}

	@Override
	protected void onResume() {
		// ロケール設定のチェック
		((AppGrobals) getApplication()).checkLocale(this);
		super.onResume();
		// ボタンを有効状態に戻す
		((AppGrobals) getApplication()).setInputEnable(true);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// タッチ禁止状態の設定
		((AppGrobals) getApplication()).setInputEnable(false);
	}

	/**
	 * 入力されたIDに関するユーザーデータをサーバーから復旧する
	 * @param context コンテキスト
	 * @param frozen_key ユーザーのフローズンID
	 */
	private void requestRestore(final Context context, String frozen_key) {
		// The callback below captures context and mDialogHolder; every dialog it opens is
		// registered in that holder, which onDestroy cleans.
		final HttpGetRequestAsync request = new HttpGetRequestAsync(
			context.getString(R.string.HttpConnect_ServerUrl),
			new HttpRequestAsync.AsyncCallback() {
				@Override
				public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess,
						String response) {
					// ネット接続エラー以外の判定
					if (isSuccess) {
						// データ終端判定。サーバからのレスポンスが途中で切れていないか確認
						if (response.contains("END")) {
							// サーバ通信後の結果を取得
							HashMap<String, String> dataHolder = AppUtils.createHashMap(response, "\r\n", "=");
							DebugLog.map(dataHolder);
							// commandが一致しているか確認
							if (dataHolder.get("cmd").equals("restore")) {
								int retcode = Integer.parseInt(dataHolder.get("retcode"));
								String errcode = dataHolder.get("errcode");
								// サーバー通信の判定
								if (retcode == 0) {
									// 成功した場合
									SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
									// アプリ側データを削除する前にロケールコードを保存しておく
									String language_code = pref.getString("language_code", "en");
									String send_language_code = pref.getString("send_language_code", "en");
									String country_code = pref.getString("country_code", "");
									// レスポンスから新しいユーザーキーを取得
									String new_userkey = dataHolder.get("userkey");

									// 本体ローカルデータの削除
									SharedPreferences.Editor pmEditor = pref.edit();
									// The wipe is committed on its own first, so the values put
									// afterwards on the same editor are written by the later
									// commit onto an empty store.
									pmEditor.clear().commit();

									// デフォルト値
									// サーバから取得したuserkeyをセット
									pmEditor.putString("userkey", new_userkey);
									// その他の値を再設定
									pmEditor.putBoolean("double_tap", true);
									pmEditor.putBoolean("show_timelimit", true);
									pmEditor.putBoolean("push_notify", true);
									pmEditor.putFloat("volume", (float) 1.0);
									pmEditor.putBoolean("visited_tutorial", false);
									pmEditor.putBoolean("free_premium", false);
									// 保存しておいたロケールを適用
									pmEditor.putString("language_code", language_code);
									pmEditor.putString("send_language_code", send_language_code);
									pmEditor.putString("country_code", country_code);
									pmEditor.commit();

									// On success the only way onward is the dialog's positive
									// choice, which dismisses the dialog and moves to
									// LogoActivity.
									AgreeZeroDialog userInfoDialog = new AgreeZeroDialog(context, "IssueSuccess");
									// ダイアログホルダーに登録
									mDialogHolder.addDialog(userInfoDialog);

									// アラートダイアログが選択されたときの動作
									userInfoDialog.setOnAgreeListener(new AgreeZeroDialog.OnAgreeActionListener() {
										public void AgreeZeroDialogSelectPositive(AgreeZeroDialog dialog, String SelectedValue) {
											// ダイアログを自分で保管している場合はこの行が必要
											dialog.dismiss();
											// ロゴ画面へ
											AppUtils.nextIntent((Activity) context, LogoActivity.class, true);
										}
									});
									userInfoDialog.show();
									
									
								} else if (retcode == 1) {
									// 復旧キーが異動要求されていない場合
									ServerErrorDaialog dialog = new ServerErrorDaialog(context,
										context.getString(R.string.ServerError_NotResumeRequested),
										context.getString(R.string.ServerError_ButtonValue_Return));
									mDialogHolder.addDialog(dialog);
									dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
										public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
											dialog.dismiss();
										}
										
										public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
											// キャンセル時も同じ処理
											ServerErrorSelectPositive(dialog);
										}
									});
									dialog.show();
								} else if (retcode == 2) {
									// 一致するアカウントが見つからない場合
									ServerErrorDaialog dialog = new ServerErrorDaialog(context,
										context.getString(R.string.ServerError_NotFoundMatchAccount),
										context.getString(R.string.ServerError_ButtonValue_Return));
									mDialogHolder.addDialog(dialog);
									dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
										public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
											dialog.dismiss();
										}
										
										public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
											// キャンセル時も同じ処理
											ServerErrorSelectPositive(dialog);
										}
									});
									dialog.show();
								} else if (retcode == 3) {
									// 既にこの異動IDは復帰済みとなっている場合
									ServerErrorDaialog dialog = new ServerErrorDaialog(context,
										context.getString(R.string.ServerError_AlreadyRestoreCompleted),
										context.getString(R.string.ServerError_ButtonValue_Return));
									mDialogHolder.addDialog(dialog);
									dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
										public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
											dialog.dismiss();
										}
										
										public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
											// キャンセル時も同じ処理
											ServerErrorSelectPositive(dialog);
										}
									});
									dialog.show();
								} else if (retcode < 0) {
									// サーバの設定エラー
									AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode,
										false, false, false, mDialogHolder);
								} else {
									// その他のエラー
									AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode,
										false, false, false, mDialogHolder);
								}
							}
						} else {
							// レスポンスが途中で切れている
							AppUtils.createServerErrorDialog(context, requestTask, -100,
								null, false, true, false, mDialogHolder);
						}
					} else {
						// ネット回線問題
						AppUtils.createServerErrorDialog(context, requestTask, -100,
							null, true, false, false, mDialogHolder);
					}

					// タッチイベント許可
					((AppGrobals) getApplication()).setInputEnable(true);
					// サーバと通信中状態インジケータの停止
					((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				}

				@Override
				public void onRequestProgressUpdate(int status) {
				}

				@Override
				public void onRequestBefore(HttpRequestAsync requestTask) {
					// サーバ接続待ち時にサーバ通信中状態のインジケータ表示を始める
					((AppGrobals) ((Activity) context).getApplication()).startServerConnectIndicator(context);
				}

				@Override
				public void onRequestCancelled(HttpRequestAsync requestTask) {
					// サーバと通信中状態インジケータの停止
					((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				}

				@Override
				public void onRequestTimeOut(HttpRequestAsync requestTask) {
					// サーバと通信中状態インジケータの停止
					((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
					// タイムアウトのエラーダイアログを表示
					AppUtils.createServerErrorDialog(context, requestTask, -100,
						null, false, false, true, mDialogHolder);
				}
			});

		// サーバー通信
		request.addRequestParam("cmd", "restore");
		// sqn, termkey and frozen_key are always sent; userkey is sent only when one is already
		// stored, so a device with no key still sends the request.
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		String user_key = PreferenceManager.getDefaultSharedPreferences(this).getString("userkey", "");
		if(!user_key.equals("")) {
			request.addRequestParam("userkey", user_key);
		}
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("frozen_key", frozen_key);
		// リクエスト送信
		request.execute();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// サーバーと通信中か否か
		if (((AppGrobals) getApplication()).isServerConnecting() == true) return true;
		// タッチ禁止か否か
		if (((AppGrobals) getApplication()).isInputEnable() == false) return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		// サーバーと通信中か否か
		if (((AppGrobals) getApplication()).isServerConnecting() == true) return;
		// タッチ禁止か否か
		if (((AppGrobals) getApplication()).isInputEnable() == false) return;
		// ボタン音
		SoundEffectPlayer.getInstance().play("ButtonTap");

		if (v.getId() == R.id.resume_resume_btn) {
			// 復旧ボタンを押した時の処理
			String frozen_key = ((EditText)findViewById(R.id.resume_input_id)).getText().toString();
			// An empty field sends nothing and input stays unlocked; setText("") only resets the
			// field.
			if (!frozen_key.equals("")) {
				// キーボードを非表示にする
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden and input locked before the request starts; the callback
				// unlocks input once a finished reply arrives.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// タッチ禁止状態の設定
				((AppGrobals) getApplication()).setInputEnable(false);
				// サーバー通信の開始（終了処理はリスナー内での処理）
				requestRestore(this, frozen_key);
			} else {
				((EditText)findViewById(R.id.resume_input_id)).setText("");
			}
		} else if (v.getId() == R.id.resume_return_btn) {
			// タッチ禁止状態の設定
			((AppGrobals) getApplication()).setInputEnable(false);

			// 戻るボタンで前の画面へ
			if (prevActivity.equals(CreateUserActivity.class)) {
				AppUtils.nextIntent(this, CreateUserActivity.class, true);
			} else if (prevActivity.equals(OptionActivity.class)) {
				AppUtils.nextIntent(this, OptionActivity.class, true);
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus loss on the key field hides the soft keyboard.
		if (!hasFocus) {
			// キーボードを非表示にする
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Keeps the field's text from just before each edit, so an over-limit edit is undone as a
	 * whole. For example, if a paste makes AppUtils.getByte return 21, which is over the limit of
	 * 20, the field goes back to its earlier value instead of being cut to 20. The setText call in
	 * afterTextChanged fires this watcher again with the earlier text.
	 */
	public class CustomTextWatcher implements TextWatcher {
		// テキストの変化前後を保持
		private String beforeText = "";
		private String afterText = "";
		
		public String getAfterText() {
			return this.afterText;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			afterText = s.toString();
			if (AppUtils.getByte(afterText) > TEXT_MAX_LENGTH) {
				// 変更後の文字列が制限値を超えているなら、フィールドを変更前の文字に戻す
				((EditText)findViewById(R.id.resume_input_id)).setText(beforeText);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// 変更前の文字列をbeforeTextに保存する
			beforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * KeyEventのオーバーライド
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// タッチ禁止か否か
		if (((AppGrobals) getApplication()).isInputEnable() == false) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			// With input locked, the key was already refused before this point without reaching
			// the superclass. Only Back on key-down is handled, following the same routing as the
			// return button, and while a request runs it is consumed with no action.
			case KeyEvent.KEYCODE_BACK:
				// サーバーと通信中か否か
				if(((AppGrobals)getApplication()).isServerConnecting()) return true;
				// タッチ禁止状態の設定
				((AppGrobals) getApplication()).setInputEnable(false);
				// ボタン音
				SoundEffectPlayer.getInstance().play("ButtonTap");

				// 戻るボタンで前の画面へ
				if (prevActivity.equals(CreateUserActivity.class)) {
					AppUtils.nextIntent(this, CreateUserActivity.class, true);
				} else if (prevActivity.equals(OptionActivity.class)) {
					AppUtils.nextIntent(this, OptionActivity.class, true);
				}

				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onDestroy() {
		DebugLog.d(getClass().getName(), "onDestroy");
		// ダイアログ解除
		mDialogHolder.cleanDialog();
		// ビューのインスタンス削除
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
		super.onDestroy();
		DebugLog.heap();
	}
}
