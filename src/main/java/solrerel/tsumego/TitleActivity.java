/*
 * Runs the title screen: it scales the layout to the app's match size, fades in three title images
 * one after another, and shows the cached user profile from default shared preferences each time
 * the screen resumes. Taps on the header and the six buttons open other screens; the panda button
 * first sends a "check_proc" GET request, and this activity, as the request callback, picks the
 * next screen or an error dialog from the reply. Two flags on the application object,
 * input-enabled and server-connecting, gate touches, clicks and keys. Taps, back presses and
 * onPause clear input-enabled; onResume and the finished or cancelled request set it again.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.animation.AnimationDescription;
import jp.co.pelbetor.android.animation.AnimationsFinishListener;
import jp.co.pelbetor.android.animation.SequentialAnimationsRunner;
import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.BannerManager;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.LoginBonusManager;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.ServerErrorDaialog;

/**
 * Acts as the click listener for every menu view and as the callback passed into each HTTP request
 * it builds, so all server replies for this screen come back through the onRequest methods below.
 */
public class TitleActivity extends AppBaseActivity implements View.OnClickListener, HttpRequestAsync.AsyncCallback{

	private ViewGroup parentView;
	private RelativeLayout rootLayout;
	private RelativeLayout headerUI;
	private FrameLayout titleAnimArea;
	private TOIButton playGoBtn, usePandaBtn, pandaPremiumBtn, showHomepageBtn, helpBtn, optionBtn;
	private TextView userRankTxt, userCoinTxt, userTicketTxt, userNameTxt, userPremiumTxt;
	private ImageView userCoinImg, userTicketImg, userPremiumBgImg, titleAnimBgImg, titleAnimTsumeImg, titleAnimGoImg, titleAnimPandaImg;
	private ProgressBar progressBar;

	/**
	 * Collects the dialogs opened from this screen (login bonus, server errors, process-check
	 * errors) so that onDestroy can close all of them with one cleanDialog call.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();


	@Override
	@SuppressLint("Recycle")
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window flags switch the screen to fullscreen. requestWindowFeature must run before
		// setContentView, because Android rejects window features once content has been added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_title);

		// The content root is kept so the text size, typeface and cleanup helpers can walk the
		// whole view tree from a single parent.
		parentView = (ViewGroup)findViewById(android.R.id.content);
		rootLayout = (RelativeLayout)findViewById(R.id.layout_title);
		headerUI = (RelativeLayout)findViewById(R.id.title_header_ui);
		titleAnimArea = (FrameLayout)findViewById(R.id.title_anim);

		// A tap on the header is handled like the homepage button and opens MyPageActivity.
		headerUI.setOnClickListener(this);

		playGoBtn = (TOIButton)findViewById(R.id.title_playGo_btn);
		playGoBtn.setOnClickListener(this);
		usePandaBtn = (TOIButton)findViewById(R.id.title_usePanda_btn);
		usePandaBtn.setOnClickListener(this);
		pandaPremiumBtn = (TOIButton)findViewById(R.id.title_pandapremium_btn);
		pandaPremiumBtn.setOnClickListener(this);
		showHomepageBtn = (TOIButton)findViewById(R.id.title_showHomepage_btn);
		showHomepageBtn.setOnClickListener(this);
		helpBtn = (TOIButton)findViewById(R.id.title_help_btn);
		helpBtn.setOnClickListener(this);
		optionBtn = (TOIButton)findViewById(R.id.title_option_btn);
		optionBtn.setOnClickListener(this);

		userRankTxt = (TextView)findViewById(R.id.title_user_rank);
		userCoinTxt = (TextView)findViewById(R.id.title_user_coin);
		userTicketTxt = (TextView)findViewById(R.id.title_user_ticket);
		userNameTxt = (TextView)findViewById(R.id.title_user_name);
		userPremiumTxt = (TextView)findViewById(R.id.title_user_premium_span);

		userCoinImg = (ImageView)findViewById(R.id.title_user_coin_img);
		userTicketImg = (ImageView)findViewById(R.id.title_user_ticket_img);
		userPremiumBgImg = (ImageView)findViewById(R.id.title_user_premium_bg);

		titleAnimBgImg = (ImageView)findViewById(R.id.title_anim_bg);
		titleAnimTsumeImg = (ImageView)findViewById(R.id.title_anim_tsume);
		titleAnimGoImg = (ImageView)findViewById(R.id.title_anim_go);
		titleAnimPandaImg = (ImageView)findViewById(R.id.title_anim_panda);

		progressBar = (ProgressBar)findViewById(R.id.title_progressbar_userexp);

		// Moves the header to the end of its parent's child order, so it is drawn above any
		// sibling that overlaps it and gets touches first.
		headerUI.bringToFront();


		// サイズを補正する
		Point matchSize = ((AppGrobals)this.getApplication()).getMatchSize();

		// Replaces the root layout's width and height with the match size from the application
		// object, so later sizing is relative to that fixed area rather than the raw screen.
		ViewGroup.LayoutParams resizeParams = rootLayout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		rootLayout.setLayoutParams(resizeParams);

		// ログインボーナスの考慮
		LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);

		// バナーの設定
		BannerManager.getInstance().setView(R.id.footer_view);
		// Starts the banner fetch; every screen change in onClick, and the success path of the
		// process check, cancels it first.
		BannerManager.getInstance().postGetBanner(this);

		// 画像系の個別対応
		float ratio = ((AppGrobals)this.getApplication()).getMatchRatio();

		// Each call sizes a view from a drawable's real size times ratio. The animation area and
		// its four image layers all use the same background drawable, so they get identical sizes.
		AppUtils.setMatchSizeFromReal(this, headerUI, R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, userCoinImg, R.drawable.s1_top_pandacoin, ratio);
		AppUtils.setMatchSizeFromReal(this, userTicketImg, R.drawable.s1_top_ticket, ratio);
		AppUtils.setMatchSizeFromReal(this, userPremiumBgImg, R.drawable.s1_top_premium_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, userPremiumTxt, R.drawable.s1_top_premium_bg_limit, ratio);
		AppUtils.setMatchSizeFromReal(this, titleAnimArea, R.drawable.s1_top_anime_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, titleAnimBgImg, R.drawable.s1_top_anime_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, titleAnimTsumeImg, R.drawable.s1_top_anime_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, titleAnimGoImg, R.drawable.s1_top_anime_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, titleAnimPandaImg, R.drawable.s1_top_anime_bg, ratio);

		AppUtils.setMatchSizeFromReal(this, playGoBtn, R.drawable.s1_top_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, usePandaBtn, R.drawable.s1_top_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, pandaPremiumBtn, R.drawable.s1_top_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, showHomepageBtn, R.drawable.s1_top_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, helpBtn, R.drawable.s1_top_help_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, optionBtn, R.drawable.s1_top_option_btn_bg, ratio);

		//---- サイズ補正・フォント変換 ----
		AppUtils.setAllChildMatchTextSize(this, parentView, ratio);

		// The custom typeface is applied to every child of the content root after text sizes are
		// scaled, so each view is converted once.
		Typeface customTypeface = ((AppGrobals)this.getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild(parentView, customTypeface);

		AppUtils.setNotoAdjustmentAllChild( (ViewGroup)this.findViewById(android.R.id.content) );



		// Queues three one-second fades from transparent to opaque, so the Tsume, Go and Panda
		// images appear in that order over about three seconds. The finish listener does nothing.
		SequentialAnimationsRunner anim_runner = new SequentialAnimationsRunner(this);
		anim_runner.add(
				new AnimationDescription() {
					@Override
					protected Animation describe() {
						return new AlphaAnimation(0f,1f);
					}
				}.targetViews(titleAnimTsumeImg).duration(1000),
				new AnimationDescription() {
					@Override
					protected Animation describe() {
						return new AlphaAnimation(0f,1f);
					}
				}.targetViews(titleAnimGoImg).duration(1000),
				new AnimationDescription() {
					@Override
					protected Animation describe() {
						return new AlphaAnimation(0f,1f);
					}
				}.targetViews(titleAnimPandaImg).duration(1000)
				)
		.onFinish(new AnimationsFinishListener() {
			@Override
			protected void exec() {

			}
		});
		anim_runner.start();
	}

	/**
	 * Returning true marks the touch as consumed without calling super, so no view gets it while a
	 * request runs or input is off.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e){

		if(((AppGrobals)this.getApplication()).isServerConnecting()){
			return true;
		}

		if(!((AppGrobals)this.getApplication()).isInputEnable()){
			return true;
		}else{
			return super.dispatchTouchEvent(e);
		}
	}


	/**
	 * After both gates pass, input is switched off at once, so a second tap before the transition
	 * is ignored. It comes back on in onResume or, for the panda button, when the request finishes
	 * or is cancelled.
	 */
	@Override
	public void onClick(View v) {
		if(((AppGrobals)this.getApplication()).isServerConnecting()){
			return;
		}

		if(!((AppGrobals)this.getApplication()).isInputEnable()){
			return;
		}
		((AppGrobals)this.getApplication()).setInputEnable(false);

		SoundEffectPlayer.getInstance().play("ButtonTap");

		if(v.equals(playGoBtn)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, LevelSelectActivity.class, true);

		}else if(v.equals(usePandaBtn)){
			// This branch does not cancel the banner or change screens here; both happen later,
			// and only when the server returns retcode 0.
			sendRequestCheckProc();

		}else if(v.equals(pandaPremiumBtn)){
			BannerManager.getInstance().cancel();
			// Extras are cleared before opening the purchase screen so it does not read values
			// another screen stored.
			ActivityTransitionExtra.getInstance().clearExtras();
			AppUtils.nextIntent(this, PurchaseActivity.class, true);

		}else if(v.equals(showHomepageBtn)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, MyPageActivity.class, true);

		}else if(v.equals(helpBtn)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, HelpActivity.class, true);

		}else if(v.equals(optionBtn)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, OptionActivity.class, true);

		}else if(v.equals(headerUI)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, MyPageActivity.class, true);

		}
	}

	/**
	 * The locale is checked before super.onResume. Input is re-enabled here, which undoes the
	 * disable from onClick, onPause or the back key when the user returns.
	 */
	@Override
	protected void onResume() {

		((AppGrobals)this.getApplication()).checkLocale(this);

		super.onResume();
		((AppGrobals)this.getApplication()).setInputEnable(true);

		// ユーザー情報などの表示
		if(PreferenceManager.getDefaultSharedPreferences(this).contains("userkey")){
			SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(this);
			userNameTxt.setText(data.getString("username", ""));
			userRankTxt.setText(data.getString("rank", ""));
			userCoinTxt.setText(Integer.toString(data.getInt("coin", 0)));
			userTicketTxt.setText(Integer.toString(data.getInt("login_ticket", 0)));

			// premium_info is split on commas into days, hours and minutes. Examples: "3,0,0"
			// shows the day label with 3; "0,5,0" shows the hour label with 5; "0,0,20" shows the
			// minute label with 20. A first field of -1 shows the non-premium label and -2 the
			// unlimited label. With "0,0,0" the text and background are left as they were.
			String[] premiumInfoArray = data.getString("premium_info", "").split(",");
			int remainingDay = Integer.parseInt(premiumInfoArray[0]);
			if(remainingDay > 0){
				// premium_infoが1以上の場合(プレミアム日付カウントダウン)
				userPremiumTxt.setText(this.getString(R.string.Title_PremiumLabelFormatDayText, remainingDay));
				userPremiumTxt.setBackgroundResource(R.drawable.s1_top_premium_bg_limit);

			}else{
				// 残り日数が0以下の場合(プレミアム時分カウントダウン)
				int remainingHour = Integer.parseInt(premiumInfoArray[1]);

				// The hour field is parsed before the -1 and -2 checks, so premium_info must hold
				// at least two fields whenever the first is 0 or less.
				if(remainingDay == -1){
					// premium_infoが-1の場合(プレミアム未登録)
					userPremiumTxt.setText(this.getString(R.string.Title_PremiumLabelNonPremiumText));
					userPremiumTxt.setBackgroundResource(R.drawable.s1_top_premium_bg_noregist);

				}else if(remainingDay == -2){
					// premium_infoが-2の場合(プレミアム無制限)
					userPremiumTxt.setText(this.getString(R.string.Title_PremiumLabelUnlimitedPremiumText));
					userPremiumTxt.setBackgroundResource(R.drawable.s1_top_premium_bg_limit);

				}else if(remainingHour > 0){
					userPremiumTxt.setText(this.getString(R.string.Title_PremiumLabelFormatHourText, remainingHour));
					userPremiumTxt.setBackgroundResource(R.drawable.s1_top_premium_bg_limit);

				}else {

					int remainingMinute = Integer.parseInt(premiumInfoArray[2]);
					if(remainingMinute > 0){
						// 残り分数が1以上の場合(プレミアム分カウントダウン)
						userPremiumTxt.setText(this.getString(R.string.Title_PremiumLabelFormatMinuteText, remainingMinute));
						userPremiumTxt.setBackgroundResource(R.drawable.s1_top_premium_bg_limit);
					}

				}
			}

			// Experience is stored as strings and parsed here. The bar's maximum is exp plus
			// next_exp; for exp "30" and next_exp "70" the maximum is 100 and the progress is 30.
			int currentExp = Integer.parseInt(data.getString("exp", ""));
			int nextExp = Integer.parseInt(data.getString("next_exp", ""));
			progressBar.setMax(currentExp + nextExp);
			progressBar.setProgress(currentExp);
		}
	}

	/**
	 * Disabling input while paused makes the touch and key gates drop events until onResume
	 * enables it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((AppGrobals)this.getApplication()).setInputEnable(false);
	}

	/**
	 * While input is off this returns false without calling super, so the key is reported as
	 * unhandled and nothing in the activity sees it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(!((AppGrobals)this.getApplication()).isInputEnable()){
			return false;
		}else{
			// On back-key down the key is always consumed. It is silently dropped during a
			// request; otherwise input is locked, the tap sound plays and a finish intent is sent.
			// Other keys go to the default dispatch.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_BACK:
					if(((AppGrobals)this.getApplication()).isServerConnecting()){
						return true;
					}
					((AppGrobals)this.getApplication()).setInputEnable(false);
					SoundEffectPlayer.getInstance().play("ButtonTap");
					AppUtils.sendFinishIntent(this);
					return true;
				}
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onDestroy() {

		// Teardown order: close the held dialogs, clean up the view tree, cancel any login bonus
		// work, drop every view reference, then call super and log the heap.
		DebugLog.d(this.getClass().getName(),"onDestroy");

		mDialogHolder.cleanDialog();

		// すべてのレイアウトをクリーンアップする
		AppUtils.cleanupView(parentView);

		LoginBonusManager.getInstance().cancel(false);

		parentView = null;
		rootLayout = null;
		headerUI = null;
		titleAnimArea = null;
		playGoBtn = null;
		usePandaBtn = null;
		pandaPremiumBtn = null;
		showHomepageBtn = null;
		helpBtn = null;
		optionBtn = null;
		userRankTxt = null;
		userCoinTxt = null;
		userTicketTxt = null;
		userNameTxt = null;
		userPremiumTxt = null;
		userCoinImg = null;
		userTicketImg = null;
		userPremiumBgImg = null;
		titleAnimBgImg = null;
		titleAnimTsumeImg = null;
		titleAnimGoImg = null;
		titleAnimPandaImg = null;
		progressBar = null;

		super.onDestroy();

		DebugLog.heap();

	}

	/**
	 * サーバー通信のリクエスト事前処理
	 */
	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		// Logs which command is starting and shows the connecting indicator. isServerConnecting
		// then blocks touches, clicks and back presses until the indicator stops.
		String cmd = requestTask.getRequestParamForName("cmd");
		DebugLog.d(String.format(Locale.getDefault(),"start request task. cmd = %s", cmd));
		((AppGrobals)this.getApplication()).startServerConnectIndicator(TitleActivity.this);
	}

	/**
	 * プログレスバーの更新(今のところは使用せず)
	 */
	@Override
	public void onRequestProgressUpdate(int values) {
	}

	/**
	 * サーバー通信のリクエスト後処理
	 */
	@Override
	public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {
		// The response is parsed only when isSuccess is true and the body contains "END".
		// Otherwise one of two error dialogs is shown.
		if(isSuccess){
			if(result.contains("END")){
				// The body is split into lines on CRLF and each line into key and value on "=",
				// giving a map with keys such as cmd, retcode and errcode.
				HashMap<String, String> response = AppUtils.createHashMap(result, "\r\n", "=");
				DebugLog.map(response);

				String cmd = response.get("cmd");
				// Only check_proc replies are handled; a reply with any other cmd is logged and
				// otherwise ignored.
				if(cmd.equalsIgnoreCase("check_proc")){
					receiveResponseCheckProc(requestTask, response);
				}
			}else{
				// This dialog is shown for a body without "END". Below, the same error code is
				// used with different flags when isSuccess is false.
				AppUtils.createServerErrorDialog(TitleActivity.this, requestTask, -100, null, false, true, false, mDialogHolder);
			}
		}else{
			// A failed request shows the same -100 error as a body without "END", but with the
			// first flag set instead of the second. After either branch input is re-enabled and
			// the indicator stopped.
			AppUtils.createServerErrorDialog(TitleActivity.this, requestTask, -100, null, true, false, false, mDialogHolder);
		}
		((AppGrobals)this.getApplication()).setInputEnable(true);
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(TitleActivity.this);
	}

	/**
	 * サーバー通信のタイムアウト処理
	 */
	@Override
	public void onRequestTimeOut(HttpRequestAsync requestTask) {
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(TitleActivity.this);
		// The timeout dialog uses error -100 with only the third flag set. Here the indicator is
		// stopped, but input-enabled is not changed.
		AppUtils.createServerErrorDialog(TitleActivity.this, requestTask, -100, null, false, false, true, mDialogHolder);
	}

	/**
	 * サーバー通信のキャンセル処理
	 */
	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		((AppGrobals)this.getApplication()).setInputEnable(true);
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(TitleActivity.this);
	}

	/**
	 * 「プロセス確認」を送信する
	 */
	private void sendRequestCheckProc(){
		// Builds a GET to the server URL from string resources, with this activity as callback. It
		// sends the command, a sequence key, the stored userkey (empty if none) and the device id.
		// execute runs it asynchronously, and onRequestBefore fires first.
		HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl), TitleActivity.this);
		request.addRequestParam("cmd", "check_proc");
		request.addRequestParam("sqn", AppUtils.createSqnKey(TitleActivity.this));
		request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(this).getString("userkey", "") );
		request.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		request.execute();
	}

	/**
	 * 「プロセス確認」のレスポンスを受信する
	 * @param request
	 * @param response
	 */
	private void receiveResponseCheckProc(final HttpRequestAsync request, final HashMap<String, String> response){
		// retcode 0 continues to the panda screens. 81 shows the process-not-running dialog, and
		// 82 and 83 show the same maintenance dialog. Any other value, negative or positive, goes
		// to the generic server error dialog with retcode and errcode.
		final int retcode = Integer.parseInt(response.get("retcode"));
		final String errcode = response.get("errcode");

		if(retcode == 0){
			BannerManager.getInstance().cancel();
			// The visited_tutorial flag chooses the destination: PandaTeacherActivity once the
			// tutorial has been seen, otherwise PandaTutorialActivity.
			boolean isVisited = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("visited_tutorial", false);
			if(isVisited){
				AppUtils.nextIntent(TitleActivity.this, PandaTeacherActivity.class, true);

			}else{
				// Records this class as prev_activity so the tutorial screen can read which screen
				// opened it.
				ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
				AppUtils.nextIntent(this, PandaTutorialActivity.class, true);
			}

		}else if(retcode == 81){
			ServerErrorDaialog dialog = new ServerErrorDaialog(this,
					getString(R.string.ServerError_TsumegoProcessNotRunningError),
					getString(R.string.ServerError_ButtonValue_Return)
					);
			// The dialog is registered before it is shown, so onDestroy can close it if the
			// activity ends while it is open.
			mDialogHolder.addDialog(dialog);

			// Both the button and cancel only dismiss the dialog; cancel delegates to the positive
			// handler, and the user stays on the title screen.
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();

		}else if(retcode == 82){
			ServerErrorDaialog dialog = new ServerErrorDaialog(this,
					getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
					getString(R.string.ServerError_ButtonValue_Return)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();

		}else if(retcode == 83){
			ServerErrorDaialog dialog = new ServerErrorDaialog(this,
					getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
					getString(R.string.ServerError_ButtonValue_Return)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();

		}else if(retcode < 0){
			AppUtils.createServerErrorDialog(TitleActivity.this, request, retcode, errcode, false, false, false, mDialogHolder);

		}else{
			AppUtils.createServerErrorDialog(TitleActivity.this, request, retcode, errcode, false, false, false, mDialogHolder);
		}
	}


}
