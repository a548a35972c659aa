/*
 * Runs the startup sequence behind the logo screen. It downloads font files, asks the server
 * whether this app version may run, and then either logs in or sends a new user to account
 * creation. After login it turns in-app purchases into server coin credits, optionally registers
 * for push messages, and opens the title screen. Each stage is started from the callback of the
 * stage before it, so control moves through the HTTP callbacks (onRequestFinished dispatches on
 * the response's cmd value), the billing helper callbacks and the push helper callbacks. The
 * isDuringInit flag keeps onResume from starting the sequence twice, and mDialogHolder collects
 * every dialog so onDestroy can clear them.
 */
package solrerel.tsumego;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpPostRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.DownloadFontResource;
import solrerel.tsumego.common.DownloadFontResourceCallback;
import solrerel.tsumego.dialog.AgreeZeroDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.UseAgreementDialog;
import solrerel.tsumego.dialog.VersionCheckDialog;
import solrerel.tsumego.gcm.utils.GcmHelper;
import solrerel.tsumego.iab.v3.utils.IabHelper;
import solrerel.tsumego.iab.v3.utils.IabResult;
import solrerel.tsumego.iab.v3.utils.Inventory;
import solrerel.tsumego.iab.v3.utils.Purchase;

public class LogoActivity extends AppBaseActivity implements
		AgreeZeroDialog.OnAgreeActionListener, HttpRequestAsync.AsyncCallback,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnConsumeFinishedListener, GcmHelper.OnCheckPlayServiceFinishedListener , GcmHelper.OnGcmRegistrationEventFinishedListener {

	private RelativeLayout rootLayout;
	private TextView connectTxt;
	private ViewGroup parentView;
	/**
	 * True while the startup chain runs, and onResume starts the chain only when it is false.
	 * Branches that hand off to another screen reset it, so a later resume restarts from the font
	 * download.
	 */
	private boolean isDuringInit;
	/**
	 * Each dialog this screen creates is registered here, so onDestroy can clean them all with one
	 * call.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();
	private GcmHelper gcmHelper;

	/******************************************************************
	 * In-App Billing 変数
	 *************************************************************************/
	private IabHelper iabHelper;
	/**
	 * Inventory from the last successful query. onConsumeFinished reads purchases from it after
	 * the query callback has returned.
	 */
	private Inventory userInventory = null;
	/**
	 * SKUs still waiting to be consumed. Each successful consume removes its SKU, and an empty
	 * list ends the consume loop.
	 */
	private List<String> ownedItemSkus = null;
	/**
	 * Number of purchase_pandacoin requests sent by checkUnverifiedPurchaseObjects. It is compared
	 * with getResponsedNum to detect when every pending item has an answer.
	 */
	private int requestItemNum = 0;
	/**
	 * Counts purchase_pandacoin responses with retcode 0 or 1 only; error responses leave it
	 * unchanged, so the total never reaches requestItemNum after an error.
	 */
	private int getResponsedNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which is why this precedes the
		// layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logo);
		parentView = (ViewGroup) this.findViewById(android.R.id.content);
		rootLayout = (RelativeLayout) this.findViewById(R.id.layout_logo);
		connectTxt = (TextView) this.findViewById(R.id.logo_connect_message_txt);

		// The root layout is sized to the application's matched size rather than the window, and
		// the message text is scaled by the matching ratio.
		Point displaySize = ((AppGrobals) getApplication()).getMatchSize();
		ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
		layoutParams.width = displaySize.x;
		layoutParams.height = displaySize.y;
		rootLayout.setLayoutParams(layoutParams);
		float displayRatio = ((AppGrobals) getApplication()).getMatchRatio();
		AppUtils.setMatchTextSize(this, connectTxt, displayRatio);
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) this.findViewById(android.R.id.content));
		
		// Cleared here so the first onResume starts the chain.
		isDuringInit = false;
		
		gcmHelper = new GcmHelper(getApplicationContext());
		
		gcmHelper.enableDebugLogging(true);
	}

	@Override
	protected void onResume() {
		((AppGrobals) getApplication()).checkLocale(this);
		super.onResume();
		DebugLog.d("Call onResume.");
		((AppGrobals) getApplication()).setInputEnable(true);
		// Guards against restarting the chain when the screen resumes mid-sequence, for example
		// after a dialog or the progress window.
		if (!isDuringInit) {
			isDuringInit = true;
			// The connecting message stays hidden until the fonts are applied in onPostExecute,
			// which makes it visible.
			connectTxt.setVisibility(View.INVISIBLE);
			requestFontResource();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While input is disabled, dispatchKeyEvent drops every key.
		DebugLog.d("Call onPause.");
		((AppGrobals) getApplication()).setInputEnable(false);

	}

	@Override
	protected void onDestroy() {
		DebugLog.d(this.getClass().getName(), "onDestroy");
		// Dialogs and views are released before super.onDestroy.
		mDialogHolder.cleanDialog();
		AppUtils.cleanupView(parentView);
		parentView = null;
		rootLayout = null;
		connectTxt = null;
		super.onDestroy();
		DebugLog.heap();
		// The process kills itself after teardown, so destroying this activity ends the whole app
		// process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false without calling super ignores the key entirely.
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				// Back is swallowed while a server request is in flight, so the user cannot leave
				// mid-request.
				if (((AppGrobals) getApplication()).isServerConnecting()) {
					return true;
				}

				((AppGrobals) getApplication()).setInputEnable(false);
				AppUtils.sendFinishIntent(this);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Starts the connection indicator for every request; it is stopped again in the finished,
	 * timeout and cancelled callbacks.
	 */
	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		((AppGrobals) getApplication()).startServerConnectIndicator(this);
	}

	@Override
	public void onRequestProgressUpdate(int requestFileCount) {
	}

	/**
	 * Common completion point for all four commands sent from this screen. A successful body is
	 * parsed and routed by its cmd value to the matching receiveResponse method. A body without
	 * END, a failed request and a timeout each show the shared error dialog with code -100, and
	 * each sets a different one of its three flags.
	 */
	@Override
	public void onRequestFinished(HttpRequestAsync requestTask,
			boolean isSuccess, String response) {
		if (isSuccess) {
			if (response.contains("END")) {
				// The body is read as CRLF-separated key=value lines. For example,
				// "cmd=login\r\nretcode=0\r\nEND" yields cmd mapped to login and retcode mapped to
				// 0.
				HashMap<String, String> map = AppUtils.createHashMap(response,
						"\r\n", "=");
				DebugLog.map(map);
				// A cmd value not listed here is ignored, but the indicator is still stopped
				// below.
				String cmd = map.get("cmd");
				if (cmd.equalsIgnoreCase("check_version")) {
					receiveResponseVersionCheck(requestTask, map);
				} else if (cmd.equalsIgnoreCase("login")) {
					receiveResponseLogin(requestTask, map);
				} else if (cmd.equalsIgnoreCase("purchase_pandacoin")) {
					receiveResponsePurchasePandacoin(requestTask, map);
				} else if (cmd.equalsIgnoreCase("assign_push_token")) {
					receiveResponseAssignPushToken(requestTask, map);
				}
			} else {
				// Response without terminator
				AppUtils.createServerErrorDialog(this, requestTask, -100, null,
						false, true, false, mDialogHolder);
			}
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, -100, null,
					true, false, false, mDialogHolder); // Request failed
		}
		((AppGrobals) getApplication()).stopServerConnectIndicator(this);
	}

	@Override
	public void onRequestTimeOut(HttpRequestAsync requestTask) {
		((AppGrobals) getApplication()).stopServerConnectIndicator(this);
		AppUtils.createServerErrorDialog(this, requestTask, -100, null, false,
				false, true, mDialogHolder); // Time-Out
	}

	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		((AppGrobals) getApplication()).stopServerConnectIndicator(this);
	}

	/**
	 * Asks the server whether the installed version name may run; the answer goes to
	 * receiveResponseVersionCheck. The language sent is the stored send_language_code, or "en"
	 * when none is stored.
	 */
	public void sendRequestVersionCheck() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				getString(R.string.HttpConnect_ServerUrl), this);
		
		request.addRequestParam("cmd", "check_version");
		request.addRequestParam("sqn", AppUtils.createSqnKey(this));
		String currentVersion = Utils.getVersionName(getApplicationContext());
		request.addRequestParam("version", currentVersion);
		request.addRequestParam("os", "android");
		
		String launchLanguage = PreferenceManager.getDefaultSharedPreferences(
				this).getString("send_language_code", "en");
		request.addRequestParam("language", launchLanguage);
		// termkey is the device identifier from AppUtils. It is sent with every command from this
		// screen, alongside the stored userkey where the command carries one.
		request.addRequestParam("termkey",
				 AppUtils.getAndroidUID(getApplicationContext()));
		request.execute();
	}
		
	/**
	 * Final stage of the chain. With push_notify on (true when the preference is unset), it checks
	 * Play services, and the callback continues toward push token registration. Otherwise it
	 * clears isDuringInit and opens the title screen.
	 */
	private void transitTitle(){
		boolean isNotificationEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("push_notify", true);
		if(isNotificationEnabled){
			gcmHelper.checkPlayServices(this);
		}else{
			isDuringInit = false;
			AppUtils.nextIntent(this, TitleActivity.class, false);
		}
	}
	
	/**
	 * checkUserCreated calls this only when userkey is stored, so on that path the empty default
	 * is not sent.
	 */
	private void sendRequestLogin() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				getString(R.string.HttpConnect_ServerUrl), this);
		
		request.addRequestParam("cmd", "login");
		request.addRequestParam("sqn", AppUtils.createSqnKey(this));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(this).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		
		String launchLanguage = PreferenceManager.getDefaultSharedPreferences(
				this).getString("send_language_code", "en");
		request.addRequestParam("language", launchLanguage);
		request.execute();
	}

	/************************************************************
	 * 購入したアイテムで未送信のものがあるかチェック
	 ***********************************************************/
	private void checkUnverifiedPurchaseObjects() {

		// Each entry in purchaseObjects is a uniquekey that onConsumeFinished recorded and the
		// server has not yet confirmed. With no entries the chain goes straight to transitTitle.
		// Otherwise one request per entry is sent and counted. An entry is removed only when the
		// server answers 0 or 1, so items with error replies stay stored for a later run.
		SharedPreferences prefer = getSharedPreferences("purchaseObjects",
				Context.MODE_PRIVATE);
		if (prefer.getAll().keySet().size() <= 0) {
			transitTitle();
		} else {
			for (String key : prefer.getAll().keySet()) {
				String uniquekey = prefer.getString(key, "");
				// アイテムを送信
				sendRequestPurchasePandacoin(uniquekey);
				// Counted per request sent; receiveResponsePurchasePandacoin compares its response
				// count against this total.
				requestItemNum++;
			}
		}
	}

	/************************************************************
	 * pandacoin追加リクエスト
	 ***********************************************************/
	private void sendRequestPurchasePandacoin(String uniquekey) {
		// This command is sent as POST, unlike the other requests here, and carries the stored
		// purchase's uniquekey.
		HttpPostRequestAsync request = new HttpPostRequestAsync(
				getString(R.string.HttpConnect_ServerUrl), this);
		
		request.addRequestParam("cmd", "purchase_pandacoin");
		request.addRequestParam("sqn", AppUtils.createSqnKey(this));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(this).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		request.addRequestParam("uniquekey", uniquekey);
		request.addRequestParam("os", "android");

		DebugLog.v("Request Uniquekey : " + uniquekey);

		request.execute();
	}
	
	/*****************************************************************
	 * Send request assign push token.
	 * @param token
	 */
	private void sendRequestAssignPushToken(String token){
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				getString(R.string.HttpConnect_ServerUrl), this);
		
		request.addRequestParam("cmd", "assign_push_token");
		request.addRequestParam("sqn", AppUtils.createSqnKey(this));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(this).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		request.addRequestParam("push_token", token);
		request.addRequestParam("os", "android");
		
		request.execute();
	}

	/**
	 * retcode 0 continues to checkUserCreated. A retcode of 1 or 10 shows the server's message,
	 * and cancelling that dialog also continues, so these codes are notices rather than stops. A
	 * retcode of 2 forces the app to exit. Any other value goes to the shared error dialog with
	 * the server's retcode and errcode.
	 */
	private void receiveResponseVersionCheck(HttpRequestAsync requestTask,
			HashMap<String, String> map) {
		int retcode = Integer.parseInt(map.get("retcode"));
		String errcode = map.get("errcode");
		if (retcode == 0) {
			checkUserCreated();
		} else if (retcode == 1 || retcode == 10) {
			// Converts the server's line markers, so "Update<BR>available" is shown on two lines.
			String covertMessage = map.get("message").replaceAll("<BR>", "\n");
			createVersionDialog(covertMessage);
		} else if (retcode == 2) {
			ServerErrorDaialog dialog = new ServerErrorDaialog(
					this,
					getString(R.string.ServerError_UnsupportedError),
					getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			// Both buttons end the app, because cancel just delegates to the positive handler.
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
					AppUtils.sendFinishIntent(dialog.context);
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(this, requestTask, retcode,
					errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, retcode,
					errcode, false, false, false, mDialogHolder);
		}
	}

	/**
	 * On retcode 0, stores the profile values and fills in default flags. It then either shows the
	 * login bonus or goes straight to billing setup. Other codes go to the shared error dialog.
	 */
	private void receiveResponseLogin(HttpRequestAsync requestTask, HashMap<String, String> map) {
		int retcode = Integer.parseInt(map.get("retcode"));
		String errcode = map.get("errcode");
		if (retcode == 0) {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("userkey", map.get("userkey"));
			edit.putString("username", map.get("username"));
			edit.putInt("coin", Integer.parseInt(map.get("coin")));
			edit.putInt("login_ticket",Integer.parseInt(map.get("login_ticket")));
			edit.putString("premium_info", map.get("premium_info"));
			
			// rank packs three comma-separated values. For example, "3,150,300" stores rank "3",
			// exp "150" and next_exp "300".
			String[] rankInfo = map.get("rank").split(",");
			edit.putString("rank", rankInfo[0]);
			edit.putString("exp", rankInfo[1]);
			edit.putString("next_exp", rankInfo[2]);

			// Push通知フラグ
			if (!pref.contains("push_notify")) {
				edit.putBoolean("push_notify", true);
			}

			// 初回チュートリアルフラグ
			if (!pref.contains("visited_tutorial")) {
				edit.putBoolean("visited_tutorial", false);
			}

			// 無料期間フラグ
			if (!pref.contains("free_premium")) {
				edit.putBoolean("free_premium", false);
			}

			// サーバーが無料期間を返した場合はフラグを立てる
			if (map.containsKey("free_premium")
					&& map.get("free_premium").equals("1")) {
				edit.putBoolean("visited_tutorial", true);
				edit.putBoolean("free_premium", true);
			}

			// Committed synchronously, before any dialog or billing step reads these values.
			edit.commit();

			// A positive bonus shows a dialog whose confirmation, in
			// AgreeZeroDialogSelectPositive, continues to iabInit. Zero or less continues at once.
			if (Integer.parseInt(map.get("login_bonus")) > 0) {
				AgreeZeroDialog dialog = new AgreeZeroDialog(this,"LoginBonus", map.get("login_bonus"));
				mDialogHolder.addDialog(dialog);
				dialog.setOnAgreeListener(this);
				dialog.show();
			} else {
				iabInit();
			}
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);
		}
	}

	/**
	 * retcode 0 also stores the new coin total. Both 0 and 1 delete the stored entry whose value
	 * matches the returned uniquekey (case-insensitive) and count one response.
	 */
	private void receiveResponsePurchasePandacoin(HttpRequestAsync requestTask, HashMap<String, String> map) {
		int retcode = Integer.parseInt(map.get("retcode"));
		String errcode = map.get("errcode");
		if (retcode == 0) {
			SharedPreferences.Editor defEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			defEditor.putInt("coin", Integer.parseInt(map.get("coin")));
			defEditor.commit();

			String resUniquekey = map.get("uniquekey");
			SharedPreferences prefer = getSharedPreferences("purchaseObjects",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefer.edit();
			for (String key : prefer.getAll().keySet()) {
				if (resUniquekey.equalsIgnoreCase(prefer.getString(key, ""))) {
					editor.remove(key);
					editor.commit();
				}
			}

			getResponsedNum++;
			// With three pending items, transitTitle runs on the third response that has retcode 0
			// or 1.
			if (requestItemNum == getResponsedNum) {
				transitTitle();
			}

		} else if (retcode == 1) {
			String resUniquekey = map.get("uniquekey");
			SharedPreferences prefer = getSharedPreferences("purchaseObjects",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefer.edit();
			for (String key : prefer.getAll().keySet()) {
				if (resUniquekey.equalsIgnoreCase(prefer.getString(key, ""))) {
					editor.remove(key);
					editor.commit();
				}
			}

			getResponsedNum++;
			if (requestItemNum == getResponsedNum) {
				transitTitle();
			}
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);
		}
	}
	
	/**
	 * retcode 0 opens the title screen. retcode 1 (unexpected error) and 2 (unsupported) both show
	 * a dialog whose buttons exit the app. Other codes use the shared error dialog.
	 */
	private void receiveResponseAssignPushToken(HttpRequestAsync requestTask,
			HashMap<String, String> map) {
		int retcode = Integer.parseInt(map.get("retcode"));
		String errcode = map.get("errcode");
		if (retcode == 0) {
			isDuringInit = false;
			AppUtils.nextIntent(this, TitleActivity.class, false);

		} else if (retcode == 1) {
			ServerErrorDaialog dialog = new ServerErrorDaialog(this,
					getString(R.string.ServerError_UnexpectedError),
					getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
					AppUtils.sendFinishIntent(dialog.context);
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();
		} else if (retcode == 2) {
			ServerErrorDaialog dialog = new ServerErrorDaialog(this,
					getString(R.string.ServerError_UnsupportedError),
					getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
					AppUtils.sendFinishIntent(dialog.context);
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(this, requestTask, retcode,
					errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, retcode,
					errcode, false, false, false, mDialogHolder);
		}
	}

	/**
	 * Cancelling the version notice resumes the chain at checkUserCreated.
	 */
	private void createVersionDialog(String message) {
		VersionCheckDialog dialog = new VersionCheckDialog(this, message);
		mDialogHolder.addDialog(dialog);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				checkUserCreated();
			}
		});
		dialog.show();
	}

	/**
	 * A stored userkey means an account exists, so login follows. Otherwise isDuringInit is
	 * cleared and the use agreement is shown; cancelling it opens the account creation screen.
	 */
	private void checkUserCreated() {
		if (PreferenceManager.getDefaultSharedPreferences(this).contains("userkey")) {
			sendRequestLogin();
		} else {
			isDuringInit = false;
			UseAgreementDialog agreementDialog = new UseAgreementDialog(this);
			mDialogHolder.addDialog(agreementDialog);
			agreementDialog.show();
			agreementDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AppUtils.nextIntent(LogoActivity.this, CreateUserActivity.class, false);
				}
			});
		}
	}
	
	/**
	 * Only the login bonus dialog is created with cmd "LoginBonus", so its confirmation resumes
	 * the chain at billing setup. Any other cmd just dismisses the dialog.
	 */
	@Override
	public void AgreeZeroDialogSelectPositive(AgreeZeroDialog dialog,String cmd) {
		if (cmd == "LoginBonus") {
			dialog.dismiss();
			iabInit();
		} else {
			dialog.dismiss();
		}
	}
	
	/************************************************************
	 * アプリ内課金 初期化処理
	 ***********************************************************/
	public void iabInit() {

		// パッケージ名がcom.exampleから始まる場合はエラーとする
		if (getPackageName().startsWith("com.example")) {
			// Startup stops with this exception while the package name still begins with
			// com.example.
			throw new RuntimeException(
					"パッケージ名が[com.example]から始まらないように変更してください。");
		}

		// IAB初期化
		DebugLog.d(getPackageName(), "Creating IAB helper.");
		iabHelper = new IabHelper(this);

		// デバッグログを有効化
		iabHelper.enableDebugLogging(true);

		// IAB初期化完了のイベントリスナーをセット
		DebugLog.d(getPackageName(), "アプリ内課金のセットアップを開始します。");
		// The setup result arrives in onIabSetupFinished.
		iabHelper.startSetup(this);
	}

	// IAB初期化処理後に開始
	@Override
	public void onIabSetupFinished(IabResult result) {
		DebugLog.d(getPackageName(), "アプリ内課金のセットアップが終了しました。");

		// Each outcome leads either to the inventory query or to checkUnverifiedPurchaseObjects,
		// so stored items are still sent when billing is unavailable.
		if (!result.isSuccess()) {
			DebugLog.e(getPackageName(),
					("アプリ内課金のセットアップに問題が発生しました : " + result));
			checkUnverifiedPurchaseObjects();
			return;
		} else if (iabHelper == null) {
			checkUnverifiedPurchaseObjects();
		} else {
			DebugLog.d(getPackageName(), "アプリ内課金のセットアップに成功しました。");
			DebugLog.d(getPackageName(), "在庫(所有アイテム)の存在を照会します。");
			iabHelper.queryInventoryAsync(this);
		}
	}

	// 全所有アイテムの照会処理
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		DebugLog.d(getPackageName(), "所有アイテムの照会が終了しました。");

		// Each failure case falls through to sending already-stored items. With owned SKUs, the
		// first SKU that has a Purchase is consumed; the rest are handled one at a time from
		// onConsumeFinished.
		if (iabHelper == null) {
			checkUnverifiedPurchaseObjects();
		} else if (result.isFailure()) {
			DebugLog.e(getPackageName(), "所有アイテム照会処理は失敗です : " + result);
			checkUnverifiedPurchaseObjects();
		} else if (inventory == null) {
			checkUnverifiedPurchaseObjects();
		} else {
			DebugLog.d(getPackageName(), "所有アイテム照会処理は成功です : " + result);
			userInventory = inventory;
			ownedItemSkus = inventory.getAllOwnedSkus();
			int ownedItemNum = ownedItemSkus.size();
			if (ownedItemNum > 0) {
				DebugLog.d(getPackageName(), "所有しているアイテムは「" + ownedItemNum + "」件です。");
				for (String sku : ownedItemSkus) {
					Purchase consumeItem = userInventory.getPurchase(sku);
					if (consumeItem != null) {
						DebugLog.d(getPackageName(), "管理対象外アイテム[ " + sku
								+ " ]を所持しています。消費処理を行います。");
						iabHelper.consumeAsync(consumeItem, this);
						// Only one consume is started at a time; the loop continues from
						// onConsumeFinished.
						break;
					}
				}
			} else {
				DebugLog.d(getPackageName(), "所有しているアイテムはありません。");
				checkUnverifiedPurchaseObjects();
			}
		}
	}

	// 全所有アイテムの消費処理
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// After a successful consume, a purchase whose payload matches a stored request payload is
		// recorded for the server, and the next owned SKU is consumed. Once the list is empty, the
		// stored items are sent.
		DebugLog.d(getPackageName(), "Consumption finished. Purchase: "
				+ purchase + ", result: " + result);

		if (iabHelper == null) {
			checkUnverifiedPurchaseObjects();
			return;
		} else if (result.isSuccess()) {
			DebugLog.d(getPackageName(), "消費に成功しました。");

			// 今回消費したものを削除
			ownedItemSkus.remove(purchase.getSku());

			// ペイロードを検証
			if (verifyDeveloperPayload(purchase)) {
				DebugLog.d(getPackageName(), "ペイロードの検証に成功しました。");

				// uniquekey作成
				String uniquekey = (purchase.getSignature())
						+ (purchase.getOriginalJson());

				SharedPreferences prefer = getSharedPreferences(
						"purchaseObjects", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefer.edit();

				// uniquekeyを未送信アイテムセットに追加
				String mapKey = (String) ("purchaseObject_" + prefer.getAll()
						.size());
				editor.putString(mapKey, uniquekey);
				editor.commit();
			} else {
				DebugLog.e(getPackageName(),
						"ペイロードの検証に失敗しました。消費したアイテムは不正の疑いがあります。");
			}

			// 次のitemがあれば再処理
			if (ownedItemSkus.size() != 0) {
				DebugLog.d(getPackageName(), "所有アイテムに残りがあります。イベントリから取り出し、消費を行います。");

				for (String sku : ownedItemSkus) {
					Purchase consumeItem = userInventory.getPurchase(sku);
					if (consumeItem != null) {
						DebugLog.d(getPackageName(), "管理対象外アイテム[ " + sku
								+ " ]を所持しています。消費処理を行います。");
						iabHelper.consumeAsync(consumeItem, this);
						break;
					}
				}
			} else {
				DebugLog.d(getPackageName(),
						"全ての所有アイテムの消費が終了しました。アイテムの検証を開始します。");
				checkUnverifiedPurchaseObjects();
			}
		} else {
			// A failed consume is retried at once with the same purchase, with no retry limit.
			DebugLog.e(getPackageName(), "消費に失敗しました: " + result);
			// 消費を再試行
			iabHelper.consumeAsync(purchase, this);
		}
		DebugLog.d(getPackageName(), "End consumption flow.");
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase purchase) {
		// The match ignores case. A matched entry is removed, so each stored payload verifies at
		// most one purchase; with no stored payloads, the result is false.
		boolean flg = false;
		// このペイロードとオリジナルのペイロードが一致するか検証
		String currentItemPayload = purchase.getDeveloperPayload();

		// 送信済みペイロードが格納されているsharedを調査
		SharedPreferences prefer = getSharedPreferences("requestPayload",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefer.edit();

		for (String key : prefer.getAll().keySet()) {
			if (currentItemPayload.equalsIgnoreCase(prefer.getString(key, ""))) {
				editor.remove(key);
				editor.commit();
				flg = true;
				break;
			}
		}
		return flg;
	}

	@Override
	public void onCheckPlayServiceFinished(String result) {
		// A registration id saved in preferences is reused. Without one, the app registers, and
		// the result comes back in onGcmRegisterFinished.
		if(result == "PLAY_SERVICES_OK"){
			String regId = gcmHelper.getRegisterIdFromPreferences();
			if(regId == null){
				gcmHelper.registerToGcm(this);
			}else{
				
				// show regId.
				String message = String.format("ragistration id:[%s]", regId);
				DebugLog.d(message);
				
				sendRequestAssignPushToken(regId);
			}
		
		}else{
			// Push 通知非対応エラー
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("push_notify", false).commit();
			isDuringInit = false;
			AppUtils.nextIntent(this, TitleActivity.class, false);
		}	
	}

	@Override
	public void onGcmRegisterFinished(String result, String registerId) {
		// A successful registration sends its id to the server, whose reply is handled in
		// receiveResponseAssignPushToken. Any other result opens the title screen directly.
		if( result == "REGISTRATION_SUCCESS"){
			if(registerId != null){
				// show regId.
				String message = String.format("ragistration id:[%s]", registerId);
				DebugLog.d(message);
				
				sendRequestAssignPushToken(registerId);
			}
		
		}else{
			isDuringInit = false;
			AppUtils.nextIntent(this, TitleActivity.class, false);
		}
	}

	@Override
	public void onGcmUnregisterFinished(String result) {
		
	}

	/**
	 * Downloads each name in font_resources from the font base URL behind a progress dialog that
	 * cannot be cancelled. On completion it applies the application's typeface to every view and
	 * starts the version check. On cancel it only dismisses the dialog and starts no further step.
	 */
	private void requestFontResource() {
		String baseUrl = getResources().getString(R.string.HttpConnect_FontUrl);
		String[] fontResources = getResources().getStringArray(R.array.font_resources);
		final int resFileNum = fontResources.length;
		final ProgressDialog dialog = new ProgressDialog(LogoActivity.this);
		mDialogHolder.addDialog(dialog);
		DownloadFontResource downloadFont = new DownloadFontResource(
				new DownloadFontResourceCallback() {
					@Override
					public void onProgressUpdate(int requestFileCount) {
						dialog.setProgress(requestFileCount);
					}

					@Override
					public void onPreExecute() {
						dialog.setTitle(getString(R.string.Global_DownloadProgressDialog_TitleText));
						dialog.setMessage(getString(R.string.Global_DownloadProgressDialog_MessageText));
						dialog.setMax(resFileNum);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.setCancelable(false);
						// The second setMax replaces the file count set above, so progress is
						// measured against 100.
						dialog.setMax(100);
						dialog.setProgress(1);
						dialog.show();
					}

					@Override
					public void onPostExecute(List<File> result) {
						((AppGrobals) getApplication())
								.stopServerConnectIndicator(LogoActivity.this);
						dialog.dismiss();
						Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
						AppUtils.setTypefaceAllChild(parentView, customTypeface);
						connectTxt.setVisibility(View.VISIBLE);
						sendRequestVersionCheck();
					}

					@Override
					public void onCancelled() {
						((AppGrobals) getApplication())
								.stopServerConnectIndicator(LogoActivity.this);
						dialog.dismiss();
					}
				}, baseUrl, this);
		downloadFont.execute(fontResources);
	}

}
