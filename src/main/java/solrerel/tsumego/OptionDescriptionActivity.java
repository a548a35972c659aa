/*
 * Shows the description and setting control for one option, picked by a number passed through
 * ActivityTransitionExtra, and applies switch changes to default SharedPreferences or to the sound
 * player. onCreate reveals one section of a shared layout, seeds its switch and backgrounds from
 * stored values, then scales and restyles every view. Touches, clicks and key presses are gated by
 * the application-wide server-connecting and input-enable flags; actions clear input-enable before
 * they start and completion callbacks set it again. The freeze section sends a freeze_account GET
 * request and shows the returned key in a field held fixed to that key. The notify switch runs an
 * asynchronous chain of a Play Services check, GCM register or unregister and an assign_push_token
 * request, with isRegistWait carrying the chosen direction between steps, and every dialog opened
 * goes into mDialogHolder for cleanup in onDestroy.
 */
package solrerel.tsumego;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync.AsyncCallback;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.SlideSwitch;
import solrerel.tsumego.common.SlideSwitch.OnCheckedChangeListener;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.AgreeDialog;
import solrerel.tsumego.dialog.AgreeDialog.OnAgreeActionListener;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.ServerErrorDaialog.OnServerErrorActionListener;
import solrerel.tsumego.gcm.utils.GcmHelper;
import solrerel.tsumego.gcm.utils.GcmHelper.OnCheckPlayServiceFinishedListener;
import solrerel.tsumego.gcm.utils.GcmHelper.OnGcmRegistrationEventFinishedListener;

/**
 * オプション説明画面を構成するActivity<br>
 * 選択されたオプションの説明と設定の表示を行う
 */
public class OptionDescriptionActivity extends AppBaseActivity
		implements
			OnClickListener,
			OnFocusChangeListener,
			OnCheckedChangeListener,
			OnCheckPlayServiceFinishedListener,
			OnGcmRegistrationEventFinishedListener {

	private TOIButton returnTopBtn; // トップ画面に戻るボタン
	private TOIButton returnPrevBtn; // 前画面(オプション一覧)に戻るボタン
	private TextView headerTxt; // ヘッダーテキスト
	private SlideSwitch volumeSwitch; // 音量調整スイッチ
	private SlideSwitch tapSwitch; // タップ設定スイッチ
	private SlideSwitch timelimitSwitch; // 時間制限スイッチ
	private SlideSwitch notifySwitch; // PUSH通知スイッチ
	private ImageView timelimitDescImg; // 時間制限説明画像
	/**
	 * Also the text CustomTextWatcher forces the key field back to; it is filled from the
	 * "frozen_key" preference in onCreate and replaced by the server value after a successful
	 * freeze request.
	 */
	private String freezeId; // 凍結ID
	/**
	 * Selects which section onCreate reveals: 0 volume, 1 tap, 2 time limit, 4 freeze, 5 push
	 * notify.
	 */
	private int number; // オプション番号
	// GCM関連
	private GcmHelper gcmHelper;
	/**
	 * Set by onCheckedChanged when the notify switch moves, then read in
	 * onCheckPlayServiceFinished to choose between registering (true) and unregistering (false)
	 * with GCM.
	 */
	private boolean isRegistWait;

	/**
	 * Collects every dialog this screen creates, including those built through
	 * AppUtils.createServerErrorDialog, so onDestroy can release them with cleanDialog.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();

	/**
	 * 生成時の処理<br>
	 * 加工等を行う
	 *
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature to run before setContentView adds content, so this
		// must stay above the setContentView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Viewの設定
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_option_desc);

		// 画面サイズ最適化
		Point displaySize = ((AppGrobals) getApplication()).getMatchSize();
		// The root layout is forced to the application's match size, and child views are then
		// scaled by the match ratio, so the layout keeps its proportions on any display.
		RelativeLayout descLayout = (RelativeLayout) findViewById(R.id.layout_option_desc);
		ViewGroup.LayoutParams resizeParams = descLayout.getLayoutParams();
		resizeParams.width = displaySize.x;
		resizeParams.height = displaySize.y;
		descLayout.setLayoutParams(resizeParams);

		// トップページ戻るボタン
		returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		// 前画面(オプション一覧)に戻るボタン
		returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);

		headerTxt = (TextView) findViewById(R.id.option_desc_header);

		// 選択番目の取得
		number = ActivityTransitionExtra.getInstance().getExtras("option_select", 0);

		// オプションの選択内容を設定
		float xyRatio = ((AppGrobals) getApplication()).getMatchRatio();
		// Only the matching section is made visible and only its switch field is assigned; the
		// other switch fields stay null. A number with no case here makes no section visible, and
		// the header keeps whatever text the layout gives it.
		switch (number) {
			case 0 : {
				findViewById(R.id.option_desc_volume).setVisibility(View.VISIBLE);
				headerTxt.setText(R.string.OptionDescription_Category01_VolumeTitle);
				volumeSwitch = (SlideSwitch) findViewById(R.id.option_desc_volume_btn);
				volumeSwitch.setOnCheckedChangeListener(this);
				volumeSwitch.setScale(xyRatio);
				// 初期状態を設定
				if (SoundEffectPlayer.getInstance().currentVolume() == 0.0f) {
					// Only an exact 0.0f volume counts as off; any other value, for example 0.5f,
					// takes the else branch and shows the switch on.
					volumeSwitch.setInitChecked(false);
					volumeSwitch.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					findViewById(R.id.option_desc_volume_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat01_content_bg_off);
				} else {
					volumeSwitch.setInitChecked(true);
					volumeSwitch.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
					findViewById(R.id.option_desc_volume_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat01_content_bg_on);
				}
				// The off background is the size reference in both states, so the on and off
				// images are drawn at the same size.
				AppUtils.setMatchSizeFromReal(this,
						findViewById(R.id.option_desc_volume_content_area),
						R.drawable.s7_option_cat01_content_bg_off, xyRatio);
				break;
			}
			case 1 : {
				findViewById(R.id.option_desc_tap).setVisibility(View.VISIBLE);
				headerTxt.setText(R.string.OptionDescription_Category02_TapTitle);
				tapSwitch = (SlideSwitch) findViewById(R.id.option_desc_tap_btn);
				tapSwitch.setOnCheckedChangeListener(this);
				tapSwitch.setScale(xyRatio);
				// 初期タップ状態を設定
				boolean doubleTapFlg = PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("double_tap", true);
				// "double_tap" defaults to true when the key is absent, so a fresh install shows
				// this switch on; when on, the L label is black and the R label gray, and the
				// reverse when off.
				if (doubleTapFlg) {
					tapSwitch.setInitChecked(true);
					tapSwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
					((TextView) findViewById(R.id.option_desc_tap_R)).setTextColor(Color.GRAY);
					((TextView) findViewById(R.id.option_desc_tap_L)).setTextColor(Color.BLACK);
				} else {
					tapSwitch.setInitChecked(false);
					tapSwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					((TextView) findViewById(R.id.option_desc_tap_R)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.option_desc_tap_L)).setTextColor(Color.GRAY);
				}
				AppUtils.setMatchSizeFromReal(this,
						findViewById(R.id.option_desc_tap_content_area),
						R.drawable.s7_option_cat02_content_bg, xyRatio);
				break;
			}
			case 2 : {
				findViewById(R.id.option_desc_timelimit).setVisibility(View.VISIBLE);
				headerTxt.setText(R.string.OptionDescription_Category03_TimelimitTitle);
				timelimitSwitch = (SlideSwitch) findViewById(R.id.option_desc_timelimit_btn);
				timelimitSwitch.setOnCheckedChangeListener(this);
				timelimitSwitch.setScale(xyRatio);
				timelimitDescImg = (ImageView) findViewById(R.id.option_desc_timelimit_desc_img);
				// "show_timelimit" also defaults to true; the description image and content area
				// each swap between on and off drawables to match.
				boolean showTimelimitFlg = PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("show_timelimit", true);
				if (showTimelimitFlg) {
					timelimitSwitch.setInitChecked(true);
					timelimitSwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
					timelimitDescImg
							.setBackgroundResource(R.drawable.s7_option_cat03_desc_img_on);
					findViewById(R.id.option_desc_timelimit_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat03_content_bg_on);
				} else {
					timelimitSwitch.setInitChecked(false);
					timelimitSwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					timelimitDescImg
							.setBackgroundResource(R.drawable.s7_option_cat03_desc_img_off);
					findViewById(R.id.option_desc_timelimit_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat03_content_bg_off);
				}
				AppUtils.setMatchSizeFromReal(this,
						findViewById(R.id.option_desc_timelimit_content_area),
						R.drawable.s7_option_cat03_content_bg_off, xyRatio);
				// The description image is sized from its off drawable in both states, like the
				// content area above.
				AppUtils.setMatchSizeFromReal(this, timelimitDescImg,
						R.drawable.s7_option_cat03_desc_img_off, xyRatio);
				break;
			}
			case 4 : {
				findViewById(R.id.option_desc_freeze).setVisibility(View.VISIBLE);
				headerTxt.setText(R.string.OptionDescription_Category05_IssueTitle);
				EditText frozenKeyArea = (EditText) findViewById(R.id.option_desc_freeze_id);
				// An empty string means no freeze key has been issued yet; the field is then left
				// as the layout defines it and gets no watcher or focus listener.
				freezeId = PreferenceManager.getDefaultSharedPreferences(this).getString(
						"frozen_key", "");
				if (!freezeId.equals("")) {
					findViewById(R.id.option_desc_freeze_id).setVisibility(View.VISIBLE);
					// The text is set before the watcher is attached, so this initial fill never
					// reaches CustomTextWatcher.
					frozenKeyArea.setText(freezeId);
					frozenKeyArea.addTextChangedListener(new CustomTextWatcher());
					frozenKeyArea.setOnFocusChangeListener(this);
				}
				// The issue button gets its listener whether or not a key exists, so a key can be
				// requested again from this screen.
				findViewById(R.id.option_desc_freeze_btn).setOnClickListener(this);
				AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_desc_freeze_btn),
						R.drawable.s7_option_issue_btn_bg, xyRatio);
				AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_desc_freeze_id),
						R.drawable.s7_option_cat05_frozenkey_area, xyRatio);
				break;
			}
			case 5 : {
				findViewById(R.id.option_desc_notify).setVisibility(View.VISIBLE);
				headerTxt.setText(R.string.OptionDescription_Category06_NotifyTitle);
				notifySwitch = (SlideSwitch) findViewById(R.id.option_desc_notify_btn);
				notifySwitch.setOnCheckedChangeListener(this);
				notifySwitch.setScale(xyRatio);
				// "push_notify" defaults to true, so the switch shows on until a GCM or server
				// step writes false.
				boolean notifyFlg = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
						"push_notify", true);
				if (notifyFlg) {
					notifySwitch.setInitChecked(true);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_on);
				} else {
					notifySwitch.setInitChecked(false);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_off);
				}
				AppUtils.setMatchSizeFromReal(this,
						findViewById(R.id.option_desc_notify_content_area),
						R.drawable.s7_option_cat06_content_bg_off, xyRatio);
				break;
			}
		}

		// 画面サイズに最適化
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_desc_header_ui),
				R.drawable.s_global_header_bg, xyRatio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_desc_header),
				R.drawable.s_global_header_title_bg, xyRatio);

		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, xyRatio);
		AppUtils
				.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s, xyRatio);
		// Text sizes of every child under the content root are scaled by the same ratio used for
		// view sizes above.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content),
				xyRatio);

		// フォントを設定
		Typeface typeface = ((AppGrobals) getApplication()).getTypeface();
		// The typeface and the Noto adjustment are applied to every child under the content root
		// after sizing is finished.
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), typeface);
		AppUtils.setNotoAdjustmentAllChild(((ViewGroup) findViewById(android.R.id.content)));

		// Built from the application context; it is used only by the push notify flow, which
		// starts from onCheckedChanged.
		gcmHelper = new GcmHelper(getApplicationContext());
		gcmHelper.enableDebugLogging(true);
	}

	/**
	 * 通信処理中または入力無効中はタッチイベントを無視する
	 *
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the touch as consumed, so no child view sees it while a request is
		// running or input is disabled.
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			return true;
		}
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// 通信中は何も動作しない
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			// The first accepted click clears input-enable, so another tap before the next screen
			// opens or a response arrives is dropped by dispatchTouchEvent.
			return;
		}
		if (((AppGrobals) getApplication()).isInputEnable()) {
			((AppGrobals) getApplication()).setInputEnable(false);
		} else {
			return;
		}
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// Buttons are matched by identity; the freeze button is looked up again because it is not
		// kept in a field.
		if (v.equals(returnTopBtn)) {

			AppUtils.nextIntent(this, TitleActivity.class, true);

		} else if (v.equals(returnPrevBtn)) {

			AppUtils.nextIntent(this, OptionActivity.class, true);

		} else if (v.equals(findViewById(R.id.option_desc_freeze_btn))) {

			// Input stays disabled here until the request's finished callback enables it again.
			requestFreezeAccount(this);
		}
	}

	/**
	 * Appが再起動した時に再びタッチを有効にする
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {

		// アプリ上で言語変更した場合を考慮して言語設定変更
		((AppGrobals) getApplication()).checkLocale(this);

		// The locale check runs before super.onResume, and input is enabled again after it,
		// undoing the disable set by a click or the back key.
		super.onResume();
		((AppGrobals) getApplication()).setInputEnable(true);
	}

	/**
	 * Appが停止にした時に再び入力を無効にする
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Input is disabled when the screen leaves the foreground and enabled again only by
		// onResume or a request callback.
		super.onPause();
		((AppGrobals) getApplication()).setInputEnable(false);
	}

	/**
	 * Sends a freeze_account GET request with cmd, sqn, userkey and termkey to the server URL; the
	 * callback stores the returned key, shows an error dialog for the returned retcode, or reports
	 * connection failure or timeout.
	 */
	private void requestFreezeAccount(Context context) {

		HttpGetRequestAsync httpRequest;
		httpRequest = new HttpGetRequestAsync(context.getString(R.string.HttpConnect_ServerUrl),
				new AsyncCallback() {

					@Override
					public void onRequestFinished(HttpRequestAsync request, boolean result,
							String httpData) {
						// If the request fails, a connection error dialog with code -100 is shown;
						// in the finished callback input is enabled and the indicator stopped at
						// the end whichever branch runs.
						if (result) {
							// A response without "END" shows no dialog and changes nothing except
							// the input flag and the indicator at the end of this callback.
							if (httpData.contains("END")) {
								// 応答を要素に分割しハッシュマップに格納する
								HashMap<String, String> hashMap = AppUtils.createHashMap(httpData,
										"\r\n", "=");

								// パケットの判定
								String cmd = hashMap.get("cmd");
								// A cmd other than freeze_account produces the unknown-packet
								// dialog with code -100 and the second flag true.
								if (cmd.equals("freeze_account")) {
									int retcode = Integer.parseInt(hashMap.get("retcode"));
									String errcode = hashMap.get("errcode");

									// retcode 0 is success: the key is saved, shown and guarded; 1
									// and 2 get their own dialogs; any other value goes to
									// AppUtils.createServerErrorDialog with its errcode and all
									// three flags false.
									if (retcode == 0) {

										// 返りにきた情報を設定する
										String frozenKey = hashMap.get("frozen_key");
										PreferenceManager.getDefaultSharedPreferences(context)
												.edit().putString("frozen_key", frozenKey).commit();
										// freezeId is updated before setText, so a watcher already
										// on the field sees text equal to freezeId and does not
										// revert it.
										freezeId = frozenKey;
										((Activity) context).findViewById(R.id.option_desc_freeze_id)
												.setVisibility(View.VISIBLE);
										((EditText) (((Activity) context)
												.findViewById(R.id.option_desc_freeze_id)))
												.setText(frozenKey);
										((EditText) (((Activity) context)
												.findViewById(R.id.option_desc_freeze_id)))
												.addTextChangedListener(new CustomTextWatcher());
										((EditText) (((Activity) context)
												.findViewById(R.id.option_desc_freeze_id)))
												.setOnFocusChangeListener((OnFocusChangeListener) context);

									} else if (retcode == 1) {
										// Error: すでに凍結IDが登録されている
										String message = context
												.getString(R.string.ServerError_AlreadyResumeRequested);
										String buttonStr = context
												.getString(R.string.ServerError_ButtonValue_Return);

										// retcode 1 shows the already-requested message, and both
										// buttons only dismiss, leaving the user on this screen.
										ServerErrorDaialog dialog = new ServerErrorDaialog(context,
												message, buttonStr);
										mDialogHolder.addDialog(dialog);
										// 終了のアクションを設定
										dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(
													ServerErrorDaialog dialog) {
												dialog.dismiss();
											}

											@Override
											public void ServerErrorSelectCancel(
													ServerErrorDaialog dialog) {
												dialog.dismiss();
											}
										});

										dialog.show();

									} else if (retcode == 2) {
										// Error: 凍結解除できないアカウント
										String message = context
												.getString(R.string.ServerError_CanNotResumeRequestedAccount);
										String buttonStr = context
												.getString(R.string.ServerError_ButtonValue_Return);

										// retcode 2 shows the cannot-resume message, and both
										// buttons dismiss and open LogoActivity.
										ServerErrorDaialog dialog = new ServerErrorDaialog(context,
												message, buttonStr);
										mDialogHolder.addDialog(dialog);
										// 終了のアクションを設定
										dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(
													ServerErrorDaialog dialog) {
												dialog.dismiss();
												// ロゴ画面に戻す
												AppUtils.nextIntent((Activity) context,
														LogoActivity.class, true);
											}

											@Override
											public void ServerErrorSelectCancel(
													ServerErrorDaialog dialog) {
												dialog.dismiss();
												// ロゴ画面に戻す
												AppUtils.nextIntent((Activity) context,
														LogoActivity.class, true);
											}
										});

										dialog.show();

									} else {
										// 該当するエラーダイアログを生成
										if (retcode < 0) {
											AppUtils.createServerErrorDialog(context, request,
													retcode, errcode, false, false, false,
													mDialogHolder);
										} else {
											AppUtils.createServerErrorDialog(context, request,
													retcode, errcode, false, false, false,
													mDialogHolder);
										}
									}

								} else {
									// Error 不明なパケット
									AppUtils.createServerErrorDialog(context, request,
											-100, null, false, true, false,
											mDialogHolder);
								}
							}
						} else {
							// Error サーバ接続失敗
							AppUtils.createServerErrorDialog(context, request,
									-100, null, true, false, false, mDialogHolder);
						}

						((AppGrobals) getApplication()).setInputEnable(true);
						((AppGrobals) ((Activity) context).getApplication())
								.stopServerConnectIndicator(context);
					}

					// On timeout the indicator is stopped and the error dialog gets code -100 with
					// the third flag true.
					@Override
					public void onRequestTimeOut(HttpRequestAsync request) {
						((AppGrobals) ((Activity) context).getApplication())
								.stopServerConnectIndicator(context);
						AppUtils.createServerErrorDialog(context, request, -100,
								null, false, false, true, mDialogHolder);
					}

					@Override
					public void onRequestProgressUpdate(int progress) {

					}

					@Override
					public void onRequestCancelled(HttpRequestAsync request) {
						((AppGrobals) ((Activity) context).getApplication())
								.stopServerConnectIndicator(context);
					}

					// Starts the connecting indicator before the request goes out; the finished,
					// timeout and cancelled callbacks stop it.
					@Override
					public void onRequestBefore(HttpRequestAsync request) {
						((AppGrobals) ((Activity) context).getApplication())
								.startServerConnectIndicator(context);
					}
				});

		// The userkey falls back to an empty string when no "userkey" preference is stored.
		httpRequest.addRequestParam("cmd", "freeze_account");
		httpRequest.addRequestParam("sqn", AppUtils.createSqnKey(context));
		httpRequest.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		httpRequest.addRequestParam("termkey", AppUtils.getAndroidUID(context));

		httpRequest.execute();
	}

	/**
	 * キーイベントを取得する
	 *
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 入力無効中はキーイベントを処理しない
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			// While input is disabled the key is reported as not handled and is not passed to
			// super.
			return false;
		}

		// Only ACTION_DOWN is acted on; up events and other actions go straight to the default
		// handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}

		switch (event.getKeyCode()) {
			// Back acts like the previous-screen button: input is disabled, the tap sound plays
			// and OptionActivity opens, and true consumes the key.
			case KeyEvent.KEYCODE_BACK : {
				// 通信中はなにもしない
				if (((AppGrobals) getApplication()).isServerConnecting()) {
					// During a request the back key is consumed and ignored, so the screen cannot
					// be left mid-request.
					return true;
				}

				// キー入力無効化
				((AppGrobals) getApplication()).setInputEnable(false);
				// ボタン効果音再生
				SoundEffectPlayer.getInstance()
						.play("ButtonTap");

				AppUtils.nextIntent(this, OptionActivity.class, true);
				return true;
			}
			default : {
				break;
			}
		}

		// Keys other than back are left to the default handling.
		return super.dispatchKeyEvent(event);

	}

	// ========================================
	// スイッチボタンのメソッド
	// ========================================
	/**
	 * @see solrerel.tsumego.common.SlideSwitch.OnCheckedChangeListener#onCheckedChanged
	 *      (solrerel.tsumego.common.SlideSwitch, boolean)
	 */
	@Override
	public void onCheckedChanged(final SlideSwitch slideSwitch, final boolean isChecked) {

		// スイッチのデザインを変更
		if (isChecked) {
			// The right-hand frame marks on and the left-hand frame marks off, matching the
			// drawables onCreate picks.
			slideSwitch.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
		} else {
			slideSwitch.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
		}

		// Switches are told apart by identity; the fields of hidden sections are null, so only the
		// visible section's branch can match.
		if (slideSwitch.equals(volumeSwitch)) {

			// 音量設定の場合、音量調整とUIの変更を行う
			if (isChecked) {
				// Volume is set to full or to 0.0f; onCreate later reads any value other than 0.0f
				// as on.
				SoundEffectPlayer.getInstance().setVolume(1.0f);
				findViewById(R.id.option_desc_volume_content_area)
						.setBackgroundResource(R.drawable.s7_option_cat01_content_bg_on);
			} else {
				SoundEffectPlayer.getInstance().setVolume(0.0f);
				findViewById(R.id.option_desc_volume_content_area)
						.setBackgroundResource(R.drawable.s7_option_cat01_content_bg_off);
			}

		} else if (slideSwitch.equals(tapSwitch)) {
			// タップ設定の場合、設定値とUIを変更する
			if (isChecked) {
				// The preference is committed at once; the L label is enabled and shown black
				// while R is grayed and disabled.
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("double_tap", true).commit();
				findViewById(R.id.option_desc_tap_L).setEnabled(true);
				((TextView) findViewById(R.id.option_desc_tap_R)).setTextColor(Color.GRAY);
				((TextView) findViewById(R.id.option_desc_tap_L)).setTextColor(Color.BLACK);
				findViewById(R.id.option_desc_tap_R).setEnabled(false);
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("double_tap", false).commit();
				((TextView) findViewById(R.id.option_desc_tap_R)).setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.option_desc_tap_L)).setTextColor(Color.GRAY);
				findViewById(R.id.option_desc_tap_R).setEnabled(true);
			}

		} else if (slideSwitch.equals(timelimitSwitch)) {
			// 時間制限の場合、設定値とUIを変更する
			if (isChecked) {
				// Writes "show_timelimit" and swaps both the description image and the content
				// background to match.
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("show_timelimit", true).commit();
				timelimitDescImg.setBackgroundResource(R.drawable.s7_option_cat03_desc_img_on);
				findViewById(R.id.option_desc_timelimit_content_area)
						.setBackgroundResource(R.drawable.s7_option_cat03_content_bg_on);
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("show_timelimit", false).commit();
				timelimitDescImg.setBackgroundResource(R.drawable.s7_option_cat03_desc_img_off);
				findViewById(R.id.option_desc_timelimit_content_area)
						.setBackgroundResource(R.drawable.s7_option_cat03_content_bg_off);
			}

		} else if (slideSwitch.equals(notifySwitch)) {
			// PUSH通知の場合
			if (isChecked) {
				// Only the direction is recorded here; "push_notify" is written later, after GCM
				// and the server reply.
				isRegistWait = true;
			} else {
				isRegistWait = false;
			}

			((AppGrobals) getApplication()).setInputEnable(false);
			((AppGrobals) getApplication()).startServerConnectIndicator(this);
			// Input is disabled and the indicator started before the check, so the screen stays
			// blocked while the result arrives asynchronously in onCheckPlayServiceFinished.
			gcmHelper.checkPlayServices(this);
		}
	}

	// =========================================
	// テキストカスタムチェックメソッド
	// =========================================
	public class CustomTextWatcher implements TextWatcher {
		/**
		 * Holds the last text seen after an edit; it is only compared with freezeId.
		 */
		private String afterText = "";

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit that leaves text different from freezeId writes freezeId back. That setText
			// fires this callback again, which now sees equal text and stops; e.g. key "AB12"
			// edited to "AB12X" is reset to "AB12" after one extra round.
			afterText = s.toString();

			// 凍結IDと一致しない場合は、凍結IDのテキストに戻す
			if (!afterText.equals(freezeId)) {
				((EditText) findViewById(R.id.option_desc_freeze_id)).setText(freezeId);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	/**
	 * テキストボックスのフォーカスが変化した時に、キーボードを非表示にさせる
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// フォーカス変化時にキーボードを消す
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden whether the field gains or loses focus; HIDE_NOT_ALWAYS leaves it
		// up if the user opened it explicitly.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// ========================================
	// GCM関連
	// ========================================
	@Override
	public void onCheckPlayServiceFinished(String result) {
		// GooglePlayServiceが利用可能かチェック
		if (result == "PLAY_SERVICES_OK") {

			// Only when the user turned notify on does the register path run; turning it off goes
			// to unregister.
			if (isRegistWait) {
				// 登録IDが保存されていない場合はGCMへの登録処理を行う
				String regid = gcmHelper.getRegisterIdFromPreferences();
				// With no saved registration id, GCM registration runs and its result arrives in
				// onGcmRegisterFinished; with an id, the token goes straight to the server.
				if (regid == null) {
					gcmHelper.registerToGcm(this);
				} else {
					DebugLog.d(String.format("ragistration id:[%s]", regid));
					// アプリサーバーと通信しプッシュトークン保持
					sendRequestAssignPushToken(this, regid);
				}
			} else {
				// The result arrives in onGcmUnregisterFinished, which also enables input and
				// stops the indicator.
				gcmHelper.unregisterToGcm(this);
			}

		} else {

			((AppGrobals) getApplication()).setInputEnable(true);
			((AppGrobals) getApplication()).stopServerConnectIndicator(this);

			// Before this dialog, input is enabled and the indicator stopped, since the notify
			// chain ends here.
			AgreeDialog dialog = new AgreeDialog(this);
			mDialogHolder.addDialog(dialog);

			// The message is set only for the two failure results shown; any other non-OK result
			// leaves the dialog's default message.
			if (result == "PLAY_SERVICES_UNSUPPORT") {
				dialog.setMessage(getString(R.string.ServerError_GooglePlayServiceUnavailableError));
			} else if (result == "PLAY_SERVICES_NG") {
				dialog.setMessage(getString(R.string.ServerError_GooglePlayServiceIsUserRecoverableError));
			}
			dialog.setOnAgreeListener(new OnAgreeActionListener() {

				@Override
				public void AgreeDialogSelectPositive(AgreeDialog dialog) {
					// Both buttons do the same: close the dialog, write "push_notify" false and
					// show the switch and content area as off.
					dialog.cancel();
					// スイッチの状態復旧
					PreferenceManager.getDefaultSharedPreferences(dialog.context).edit()
							.putBoolean("push_notify", false).commit();
					notifySwitch.setChecked(false);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_off);
				}

				@Override
				public void AgreeDialogSelectCancel(AgreeDialog dialog) {
					dialog.cancel();
					// スイッチの状態復旧
					PreferenceManager.getDefaultSharedPreferences(dialog.context).edit()
							.putBoolean("push_notify", false).commit();
					notifySwitch.setChecked(false);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_off);
				}
			});

			dialog.show();
		}
	}

	@Override
	public void onGcmRegisterFinished(String result, String registerId) {
		// On success with a non-null id the token is sent; input stays disabled until the token
		// request's finished callback enables it.
		if (result == "REGISTRATION_SUCCESS") {

			if (registerId != null) {
				DebugLog.d(String.format("ragistration id:[%s]", registerId));
				// アプリサーバーと通信しプッシュトークン保持
				sendRequestAssignPushToken(this, registerId);
			}

		} else {

			((AppGrobals) getApplication()).setInputEnable(true);
			((AppGrobals) getApplication()).stopServerConnectIndicator(this);

			String message = getString(R.string.ServerError_GcmRegidtrationFailed);
			String buttonStr = getString(R.string.ServerError_ButtonValue_Retry);
			// Registration failure offers a retry, with input enabled and the indicator stopped
			// just before.
			ServerErrorDaialog dialog = new ServerErrorDaialog(this, message, buttonStr);
			mDialogHolder.addDialog(dialog);

			// 終了のアクションを設定
			dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
				// Retry registers again using the dialog's context as the listener, which must be
				// an OnGcmRegistrationEventFinishedListener such as this activity.
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					// GCM登録再試行
					gcmHelper.registerToGcm((OnGcmRegistrationEventFinishedListener) dialog.context);
					dialog.dismiss();
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					// スイッチの状態戻す
					dialog.cancel();
					// Cancel only puts the switch and background back to off; the preference is
					// not written here.
					notifySwitch.setChecked(false);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_l);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_off);
				}
			});

			dialog.show();
		}
	}

	@Override
	public void onGcmUnregisterFinished(String result) {
		// On the success result "push_notify" becomes false and the background switches to off; in
		// both branches input is enabled and the indicator stopped afterwards.
		if (result == "REGISTRATION_SUCCESS") {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("push_notify", false).commit();
			findViewById(R.id.option_desc_notify_content_area)
					.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_off);
		} else {
			String message = getString(R.string.ServerError_GcmRegidtrationFailed);
			String buttonStr = getString(R.string.ServerError_ButtonValue_Retry);
			// Unregister failure offers a retry of the unregister call.
			ServerErrorDaialog dialog = new ServerErrorDaialog(this, message, buttonStr);
			mDialogHolder.addDialog(dialog);

			// 終了のアクションを設定
			dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					// GCM登録解除再試行
					gcmHelper.unregisterToGcm((OnGcmRegistrationEventFinishedListener) dialog.context);
					dialog.dismiss();
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					// スイッチの状態戻す
					dialog.cancel();
					// Cancel puts the switch and background back to on, since unregistering did
					// not complete.
					notifySwitch.setChecked(true);
					notifySwitch
							.setFrameBackgroundResource(R.drawable.s_global_toggle_base_large_r);
					findViewById(R.id.option_desc_notify_content_area)
							.setBackgroundResource(R.drawable.s7_option_cat06_content_bg_on);
				}
			});

			dialog.show();
		}

		((AppGrobals) getApplication()).setInputEnable(true);
		((AppGrobals) getApplication()).stopServerConnectIndicator(this);
	}

	// サーバーにプッシュ通知トークンを送信する
	private void sendRequestAssignPushToken(final Context context, String token) {

		HttpGetRequestAsync httpRequest;
		httpRequest = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl),
				new AsyncCallback() {

					@Override
					public void onRequestBefore(HttpRequestAsync request) {
						// 実装なし
					}

					@Override
					public void onRequestFinished(HttpRequestAsync request, boolean result,
							String httpData) {
						// A failed request shows the connection error dialog with code -100; input
						// is enabled and the indicator stopped at the end of this callback
						// whichever branch runs.
						if (result) {
							if (httpData.contains("END")) {
								// 応答を要素に分割しハッシュマップに格納する
								HashMap<String, String> hashMap = AppUtils.createHashMap(httpData,
										"\r\n", "=");

								// パケットの判定
								String cmd = hashMap.get("cmd");
								// A cmd other than assign_push_token shows no dialog.
								if (cmd.equals("assign_push_token")) {
									int retcode = Integer.parseInt(hashMap.get("retcode"));
									String errcode = hashMap.get("errcode");

									// This is the only place in this class that writes
									// "push_notify" as true.
									if (retcode == 0) {
										PreferenceManager.getDefaultSharedPreferences(context)
												.edit().putBoolean("push_notify", true).commit();
										findViewById(R.id.option_desc_notify_content_area)
												.setBackgroundResource(
														R.drawable.s7_option_cat06_content_bg_on);
									} else if (retcode == 1) {
										// Error 予期しないエラー
										String message = getString(R.string.ServerError_UnexpectedError);
										String buttonStr = getString(R.string.ServerError_ButtonValue_Exit);

										// retcode 1 (unexpected error) and retcode 2 (unsupported)
										// both show an exit dialog whose buttons dismiss and send
										// the app finish intent.
										ServerErrorDaialog dialog = new ServerErrorDaialog(context,
												message, buttonStr);
										mDialogHolder.addDialog(dialog);

										// 終了のアクションを設定
										dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
												dialog.dismiss();
												// アプリ終了イベントを送信
												AppUtils.sendFinishIntent(context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
												dialog.dismiss();
												// アプリ終了イベントを送信
												AppUtils.sendFinishIntent(context);
											}
										});

										dialog.show();

									} else if (retcode == 2) {
										// Error 未対応
										String message = getString(R.string.ServerError_UnsupportedError);
										String buttonStr = getString(R.string.ServerError_ButtonValue_Exit);

										ServerErrorDaialog dialog = new ServerErrorDaialog(context,
												message, buttonStr);
										mDialogHolder.addDialog(dialog);

										// 終了のアクションを設定
										dialog.setOnServerErrorActionListener(new OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
												dialog.dismiss();
												// アプリ終了イベントを送信
												AppUtils.sendFinishIntent(context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
												dialog.dismiss();
												// アプリ終了イベントを送信
												AppUtils.sendFinishIntent(context);
											}
										});

										dialog.show();

									} else {
										// 該当するエラーダイアログを生成
										if (retcode < 0) {
											// Any other retcode, negative or positive, goes to
											// AppUtils.createServerErrorDialog with its errcode
											// and all three flags false.
											AppUtils.createServerErrorDialog(context, request,
													retcode, errcode, false, false, false,
													mDialogHolder);
										} else {
											AppUtils.createServerErrorDialog(context, request,
													retcode, errcode, false, false, false,
													mDialogHolder);
										}
									}

								}
							}
						} else {
							// Error サーバ接続失敗
							AppUtils.createServerErrorDialog(context, request,
									-100, null, true, false, false, mDialogHolder);
						}

						((AppGrobals) getApplication()).setInputEnable(true);
						((AppGrobals) ((Activity) context).getApplication())
								.stopServerConnectIndicator(context);
					}

					// On timeout the indicator is stopped and the error dialog gets code -100 with
					// the third flag true.
					@Override
					public void onRequestTimeOut(HttpRequestAsync request) {
						((AppGrobals) ((Activity) context).getApplication())
								.stopServerConnectIndicator(context);
						// Error サーバ応答なし
						AppUtils.createServerErrorDialog(context, request, -100,
								null, false, false, true, mDialogHolder);
					}

					@Override
					public void onRequestProgressUpdate(int progress) {
						// 実装なし
					}

					// No indicator is started in onRequestBefore for this request, so cancel has
					// nothing to stop.
					@Override
					public void onRequestCancelled(HttpRequestAsync request) {
						// 実装なし
					}
				});

		httpRequest.addRequestParam("cmd", "assign_push_token");
		httpRequest.addRequestParam("sqn", AppUtils.createSqnKey(this));
		httpRequest.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(this)
				.getString("userkey", ""));
		httpRequest.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		// The push token is the GCM registration id from either the saved preference or a fresh
		// registration.
		httpRequest.addRequestParam("push_token", token);
		httpRequest.addRequestParam("os", "android");

		httpRequest.execute();
	}

	/**
	 * オブジェクトの破棄<br>
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		DebugLog.d(this.getClass().getName(), "onDestroy");

		// Dialogs are cleaned before the views are released, so none stays attached to this
		// activity.
		mDialogHolder.cleanDialog();

		// バインドされたビットマップを解除
		AppUtils.cleanupView((ViewGroup) findViewById(android.R.id.content));

		// The view fields are nulled after cleanupView so this instance holds no references to
		// released views.
		returnTopBtn = null;
		returnPrevBtn = null;
		headerTxt = null;
		volumeSwitch = null;
		tapSwitch = null;
		timelimitSwitch = null;
		notifySwitch = null;
		timelimitDescImg = null;

		super.onDestroy();
		// Heap state is logged after super.onDestroy so the log reflects the released views.
		DebugLog.heap();
	}

}
