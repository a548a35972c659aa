/*
 * Shows the user's account status screen, filled from a single server query. onCreate builds and
 * scales the layout, hides the scroll view and sends one check_status GET request with this
 * activity as its callback. The request callbacks block input and show a connection indicator
 * while the task runs. On reply they split the body with AppUtils.createHashMap on "\r\n" and "=",
 * then fill in the name, rank, experience bar, premium period, answer counts, coins, expiring
 * coins and tickets. Touch, click and back-key handling all check two application-wide flags,
 * server-connecting and input-enable, which these callbacks and the lifecycle methods set.
 */
package solrerel.tsumego;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.BannerManager;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

/**
 * @class MyPageActivity
 * @brief マイページ画面.
 * @note ユーザデータの確認を行うスクリーン.
 */
public class MyPageActivity extends AppBaseActivity implements View.OnClickListener, HttpRequestAsync.AsyncCallback {

	private RelativeLayout				rootLayout;				///< ルートレイアウト.
	private RelativeLayout				baseStatusLayout;		///< ユーザの基本ステータス.
	private ScrollView					scrollView;				///< スクローラービュー.\n状態取得に成功した時に表示させる.
	private TextView					usernameTxt;			///< ユーザ名テキスト.
	private TextView					premiumTxt;				///< プレミアムテキスト.
	private TextView					rankTxt;				///< ランクテキスト.
	private TextView					challengeCountTxt;		///< 挑戦回数テキスト.
	private TextView					correctCountTxt;		///< 正解回数テキスト.
	private TextView					correctRateTxt;			///< 正答率テキスト.
	private TextView					currentCoinTxt;			///< 保持しているコイン数テキスト.
	private TextView					expireCoinValueTxt;		///< 期限付きコイン数テキスト.
	private TextView					expireCoinPurchaseDateTxt;		///< 期限付きコインの購入日テキスト.
	private TextView					expireCoinRemainPeriodTxt;		///< 期限付きコインの残り期間テキスト.
	private TextView					currentTicketTxt;		///< 保持しているチケット数テキスト.
	private TOIButton					returnTopBtn;			///< タイトルへ戻るボタン.
	private TOIButton					coinHistoryBtn;			///< コイン履歴確認ボタン.
	private ProgressBar					expBar;					///< 経験値バー.
	/**
	 * Content root (android.R.id.content), used as the subtree for text scaling, font and Noto
	 * adjustment here, and for drawable cleanup in onDestroy.
	 */
	private ViewGroup					parentView;				///< コンテンツビュー.

	/**
	 * Passed to every error dialog this screen creates, so onDestroy can clean all of them up with
	 * one call.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();	///< ダイアログホルダー.
	/**
	 * Assigned only in onRequestBefore, from the task handed to that callback, and cancelled in
	 * onDestroy.
	 */
	private HttpRequestAsync			statusRequest;			///< 実行中の状態確認リクエスト.

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// ウィンドウ設定.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView; Android throws if a feature is
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_page);

		// UI取得.
		parentView = (ViewGroup)this.findViewById(android.R.id.content);
		rootLayout							= (RelativeLayout)	this.findViewById(R.id.layout_mypage);
		baseStatusLayout					= (RelativeLayout)	this.findViewById(R.id.mypage_base_status_group);
		scrollView							= (ScrollView)		this.findViewById(R.id.mypage_scrollview);
		returnTopBtn						= (TOIButton)		this.findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		coinHistoryBtn						= (TOIButton)		this.findViewById(R.id.mypage_confirm_coin_history_btn);
		coinHistoryBtn.setOnClickListener(this);
		usernameTxt							= (TextView)		this.findViewById(R.id.mypage_name_txt);
		premiumTxt							= (TextView)		this.findViewById(R.id.mypage_premium_txt);
		rankTxt								= (TextView)		this.findViewById(R.id.mypage_rank_txt);
		challengeCountTxt					= (TextView)		this.findViewById(R.id.mypage_challenge_count_txt);
		correctCountTxt						= (TextView)		this.findViewById(R.id.mypage_correct_count_txt);
		correctRateTxt						= (TextView)		this.findViewById(R.id.mypage_correct_rate_txt);
		currentCoinTxt						= (TextView)		this.findViewById(R.id.mypage_current_coin_value_txt);
		expireCoinValueTxt					= (TextView)		this.findViewById(R.id.mypage_expire_coin_value_txt);
		expireCoinPurchaseDateTxt			= (TextView)		this.findViewById(R.id.mypage_expire_coin_purchase_date_txt);
		expireCoinRemainPeriodTxt			= (TextView)		this.findViewById(R.id.mypage_expire_coin_remain_period_txt);
		currentTicketTxt					= (TextView)		this.findViewById(R.id.mypage_current_ticket_value_txt);
		expBar								= (ProgressBar)		this.findViewById(R.id.mypage_exp_bar);

		// ルートレイアウトを画面サイズに合わせる.
		Point matchSize = ((AppGrobals)this.getApplication()).getMatchSize();
		// Forces the root to the application's match size (matchSize.x by matchSize.y) rather than
		// what the layout XML declares.
		android.view.ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
		params.width = matchSize.x;
		params.height = matchSize.y;
		rootLayout.setLayoutParams(params);

		// UIサイズ調整.
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		// Each view is sized from its background drawable scaled by the shared ratio, so the
		// fixed-size artwork lines up on any screen.
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_header_ui),			R.drawable.s_global_header_bg,						ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_header),				R.drawable.s_global_header_title_bg,				ratio);
		AppUtils.setMatchSizeFromReal(this,		baseStatusLayout,									R.drawable.s8_mypage_base_status_bg,				ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_name_title),			R.drawable.s8_mypage_base_field_bg01,				ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_premium_title),		R.drawable.s8_mypage_base_field_bg02,				ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_rank_title),			R.drawable.s8_mypage_base_field_bg01,				ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_exp_title),			R.drawable.s8_mypage_exp_area,						ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_challenge_count_group), R.drawable.s8_mypage_challenge_number_title_bg,	ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_correct_count_group),	R.drawable.s8_mypage_correct_number_title_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_correct_rate_group),	R.drawable.s8_mypage_correct_rate_title_bg,			ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_coin_header_txt),		R.drawable.s8_mypage_pandacoin_header_bg,			ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_current_coin_title_txt), R.drawable.s8_mypage_current_coin_title_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_current_coin_value_txt), R.drawable.s8_mypage_current_coin_value_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_expire_coin_title_txt),	R.drawable.s8_mypage_expire_coin_title_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_expire_coin_value_group), R.drawable.s8_mypage_expire_coin_value_area_bg,	ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_expire_coin_value_txt), R.drawable.s8_mypage_expire_coin_value_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_ticket_header_txt),	R.drawable.s8_mypage_bonus_ticket_header_bg,		ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_current_ticket_title_txt), R.drawable.s8_mypage_current_ticket_title_bg,	ratio);
		AppUtils.setMatchSizeFromReal(this,		this.findViewById(R.id.mypage_current_ticket_value_txt), R.drawable.s8_mypage_current_ticket_value_bg,	ratio);
		AppUtils.setMatchSizeFromReal(this,		returnTopBtn,										R.drawable.s_global_header_btn_l,					ratio);
		AppUtils.setMatchSizeFromReal(this,		coinHistoryBtn,										R.drawable.s8_mypage_btn01_bg,						ratio);		
		// Runs after every size call above and scales text across the whole content tree by the
		// same ratio.
		AppUtils.setAllChildMatchTextSize(this, parentView, ratio);

		// 独自フォント適用.
		Typeface customTypeface	= ((AppGrobals)getApplication()).getTypeface();
		// Applied to every child of the content view; the Noto adjustment that follows works on
		// the same tree.
		AppUtils.setTypefaceAllChild(parentView, customTypeface);

		// 言語固有調整.
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)this.findViewById(android.R.id.content));

		// スクロールビューは状態取得まで非表示.
		scrollView.setVisibility(View.GONE);

		// 状態取得.
		sendRequestCheckStatus();
	}

	@Override
	protected void onResume() {

		// 言語チェック.
		((AppGrobals)getApplication()).checkLocale(this);

		super.onResume();
		// checkLocale runs before super.onResume, so any locale change is handled before the base
		// class resumes.
		DebugLog.d("Call onResume.");
		
	    ((AppGrobals)this.getApplication()).setInputEnable(true);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Input is turned off on pause and back on in onResume; that pair undoes the disable done
		// in onClick and on the back key once the screen returns.
		DebugLog.d("Call onPause.");

		((AppGrobals)this.getApplication()).setInputEnable(false);
	}

	@Override
	protected void onDestroy() {

		DebugLog.d(getClass().getName(), "onDestroy");

		// Dismisses any error dialog held for this screen before its views are torn down.
		mDialogHolder.cleanDialog();
		// A reply that came after this would fill the views released below.
		statusRequest.cancel(false);

		// DrawableをViewから剥がす.
		AppUtils.cleanupView(parentView);		
		// Views are nulled after cleanup so this destroyed activity holds no references to them.
		parentView = null;

		rootLayout							= null;
		baseStatusLayout					= null;
		scrollView							= null;
		usernameTxt							= null;
		premiumTxt							= null;
		rankTxt								= null;
		challengeCountTxt					= null;
		correctCountTxt						= null;
		correctRateTxt						= null;
		currentCoinTxt						= null;
		expireCoinValueTxt					= null;
		expireCoinPurchaseDateTxt			= null;
		expireCoinRemainPeriodTxt			= null;
		currentTicketTxt					= null;
		returnTopBtn						= null;
		coinHistoryBtn						= null;
		expBar								= null;

 		super.onDestroy();
 		
 		// Logs heap usage after super.onDestroy has run.
 		DebugLog.heap();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Returning true consumes the touch, so no child view sees it while a request is running
		// or input is off.
		if( ((AppGrobals)this.getApplication()).isServerConnecting() == true ){
			return true;
		}
		else if( ((AppGrobals)this.getApplication()).isInputEnable() == false ){
			return true;
		}
		else{
			return super.dispatchTouchEvent(ev);
		}		
	}

	@Override
	public void onClick(View view) {

		// 受付チェック
		if (((AppGrobals)this.getApplication()).isServerConnecting() == true) {
			return;
		}
		else if( ((AppGrobals)this.getApplication()).isInputEnable() == false ){
			return ;
		}

		// 効果音.
		((AppGrobals)this.getApplication()).setInputEnable(false);
		SoundEffectPlayer.getInstance().play("ButtonTap");

		if( view.equals(returnTopBtn) == true ){
			// The third argument is passed as true for both destinations; the coin history button
			// is handled the same way below.
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		else if( view.equals(coinHistoryBtn) == true ){
			AppUtils.nextIntent(this, CoinHistoryActivity.class, true);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {

		boolean result = false;
		// With input off, the event goes neither to super nor to views, so the back key does
		// nothing here and false is returned.
		if( ((AppGrobals)this.getApplication()).isInputEnable() == false ){
			result = false;
		}
		else{
			if(ev.getAction() == KeyEvent.ACTION_DOWN) {
				switch(ev.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:{
						// While a request is running, back is consumed (true) but ignored, so the
						// screen stays until the reply or timeout.
						if( ((AppGrobals)this.getApplication()).isServerConnecting() == true ){
							result = true;
						}
						else{
							((AppGrobals)this.getApplication()).setInputEnable(false);
							SoundEffectPlayer.getInstance().play("ButtonTap");

							// Cancels the banner before leaving for the title screen; the return
							// button in onClick does not do this.
							BannerManager.getInstance().cancel();

							AppUtils.nextIntent(this, TitleActivity.class, true);
							result =  true;
						}
					} break;
					default:
						// Only the back key is handled here; every other key-down event and every
						// non-down event takes the normal dispatch.
						result =  super.dispatchKeyEvent(ev);
						break;
				}
			}
			else{
				result =  super.dispatchKeyEvent(ev);
			}			
		}

		return result;
	}

	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		// Keeps the running task so onDestroy can cancel it.
		statusRequest = requestTask;
		((AppGrobals)this.getApplication()).setInputEnable(false);
		((AppGrobals)this.getApplication()).startServerConnectIndicator(MyPageActivity.this);
	}

	@Override
	public void onRequestProgressUpdate(int progress) {

	}

	@Override
	public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {

		// Success only means a body arrived. A body without "END" is treated as incomplete and
		// shown as a server error, code -100.
		if( isSuccess == true ){////////////////////// 受信成功.

			if( result.contains("END") == true ){

				HashMap<String, String> map = AppUtils.createHashMap(result, "\r\n", "=");
				DebugLog.map(map);

				// コマンド別に処理を振り分ける.
				String cmd = map.get("cmd");
				// Only check_status is dispatched. Any other cmd value is ignored, but input is
				// still re-enabled after this block.
				if( cmd.equalsIgnoreCase("check_status") == true ){////////////////////// 状態確認.
					receiveResponseCheckStatus(requestTask, map);
				}
			}
			else{
				// The three boolean flags differ by path: an incomplete body sets the second, a
				// failed receive sets the first, and a timeout sets the third.
				AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, true, false, mDialogHolder);
			}
		}
		else{///////////////////////////////////////// 受信失敗.
			AppUtils.createServerErrorDialog(this, requestTask, -100, null, true, false, false, mDialogHolder);
		}

		((AppGrobals)this.getApplication()).setInputEnable(true);
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(MyPageActivity.this);
	}

	@Override
	public void onRequestTimeOut(HttpRequestAsync requestTask) {
		((AppGrobals)this.getApplication()).setInputEnable(true);
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(MyPageActivity.this);

		// Input is restored before the dialog is created, the reverse of the order used in
		// onRequestFinished.
		AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, false, true, mDialogHolder);
	}

	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		((AppGrobals)this.getApplication()).setInputEnable(true);
		((AppGrobals)this.getApplication()).stopServerConnectIndicator(MyPageActivity.this);
	}

	/**
	 * @brief 状態確認リクエスト送信.
	 */
	private void sendRequestCheckStatus(){

        // This activity is the AsyncCallback, so onRequestBefore, then onRequestFinished,
        // onRequestTimeOut or onRequestCancelled receive this request.
        HttpGetRequestAsync request = new HttpGetRequestAsync(this.getString(R.string.HttpConnect_ServerUrl), this);

    	request.addRequestParam("cmd", "check_status");
    	// Sends four parameters: cmd, the sqn key from AppUtils.createSqnKey, the stored userkey
    	// and the device UID as termkey.
    	request.addRequestParam("sqn", AppUtils.createSqnKey(this));

		// 保存済みのユーザーキーを設定.
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
		// Read from default shared preferences; if nothing is stored under "userkey", the default
		// value is sent.
		String userkey = prefer.getString("userkey", "");
		request.addRequestParam("userkey", userkey);

		// 端末UIDを設定.
		String uid = AppUtils.getAndroidUID(this);
		request.addRequestParam("termkey", uid);

    	request.execute();
	}

	/**
	 * @brief 状態確認受信.
	 * @note 受信して問題なければアカウントのステータス情報を表示する.
	 * エラーならエラーダイアログを出す.
	 * @param [in] request サーバへリクエストを送信したHttpRequestAsyncクラスインスタンス.
	 * @param [in] result サーバから受信した応答結果が入った連想配列.
	 */
	private void receiveResponseCheckStatus(HttpRequestAsync request, HashMap<String, String> result){

		// 受信結果取得.

		// retcodeは0なら成功、それ以外はエラー.
		int retcode = Integer.parseInt(result.get("retcode"));
		// Only retcode selects the branch; errcode is passed to the error dialog unchanged.
		String errcode = result.get("errcode");

		if( retcode == 0 ){

			// ユーザ名.
			String username = result.get("username");
			usernameTxt.setText(username);

			// コイン数.
			String coinValue = result.get("coin");
			String coin	= this.getString(R.string.Mypage_CoinLabelFormatText, coinValue);
			currentCoinTxt.setText(coin);

			// チケット数.
			String ticketValue = result.get("login_ticket");
			String ticket = this.getString(R.string.Mypage_TicketLabelFormatText, ticketValue);
			currentTicketTxt.setText(ticket);

			// ランク.
			String rankInfo = result.get("rank");
			// rank is "name,currentExp,nextExp"; indexes 0 to 2 are read, so fewer fields throw
			// ArrayIndexOutOfBoundsException.
			String rankInfoArray[] = rankInfo.split(",");
			String rankName = rankInfoArray[0];
			rankTxt.setText(rankName);

			// EXP.
			int currentExp = Integer.parseInt(rankInfoArray[1]);
			int nextExp = Integer.parseInt(rankInfoArray[2]);
			// The bar spans current plus next: "X,30,70" gives max 100 and progress 30, so the bar
			// is 30% full.
			expBar.setMax(currentExp + nextExp);
			expBar.setProgress(currentExp);

			// プレミアム期限.
			String premiumInfo = result.get("premium_info");
			String premiumInfoArray[] = premiumInfo.split(",");
			int premiumRemianDayValue = Integer.parseInt(premiumInfoArray[0]);
			// The first premium_info field is a day count, with -1 and -2 as special values. When
			// it is 0 or below (other than those), the code falls back to hours, then minutes.
			if( premiumRemianDayValue == -1 ){
				premiumTxt.setText(this.getString(R.string.Mypage_PremiumLabelNonPremiumText));
			}
			else if( premiumRemianDayValue == -2 ){
				premiumTxt.setText(this.getString(R.string.Mypage_PremiumLabelUnlimitedPremiumText));
			}
			else if( premiumRemianDayValue > 0 ){
				String premiumRemianDay = this.getString(R.string.Mypage_PremiumLabelFormatDayText, premiumRemianDayValue);
				premiumTxt.setText(premiumRemianDay);	
			}
			else if( Integer.parseInt(premiumInfoArray[1]) > 0 ){
				String premiumRemianHour = this.getString(R.string.Mypage_PremiumLabelFormatHourText, Integer.parseInt(premiumInfoArray[1]));
				premiumTxt.setText(premiumRemianHour);	
			}
			else if( Integer.parseInt(premiumInfoArray[2]) > 0 ){
				String premiumRemianMinute = this.getString(R.string.Mypage_PremiumLabelFormatMinuteText, Integer.parseInt(premiumInfoArray[2]));
				premiumTxt.setText(premiumRemianMinute);	
			}

			// 解答状況.
			String answerStatusInfo = result.get("answer_status");
			String answerStatusInfoArray[] = answerStatusInfo.split(",");
			String challengeValue = answerStatusInfoArray[0];
			String challenge = this.getString(R.string.Mypage_AnswerLabelFormatText, challengeValue);
			challengeCountTxt.setText(challenge);
			String correctValue = answerStatusInfoArray[1];
			String correct = this.getString(R.string.Mypage_AnswerLabelFormatText, correctValue);
			correctCountTxt.setText(correct);
			// Stays 0.0 when challenges are 0, so there is no division by zero. Example: "8,6"
			// gives 6 / 8 * 100 = 75.0.
			float correctRateValue = 0.0f;
			if( Integer.parseInt(challengeValue) > 0 ){
				correctRateValue = (Float.parseFloat(correctValue) / Float.parseFloat(challengeValue)) * 100.0f;
			}
			String correctRate = this.getString(R.string.Mypage_CorrectRateLabelFormatText, correctRateValue);
			correctRateTxt.setText(correctRate);

			// 期限付きコイン.
			String expireInfo = result.get("expire");
			// expire is "purchaseDate,coinCount,remainingDays"; the coin count is always shown,
			// even when it is 0.
			String expireInfoArray[] = expireInfo.split(",");
			String expireCoinPurchaseDateValue = expireInfoArray[0];
			String expireCoinValue = expireInfoArray[1];
			String expireCoinRemainDaysValue = expireInfoArray[2];
			String expireCoinPurchaseDate = "";
			String expireCoin = this.getString(R.string.Mypage_ExpireCoinLabelFormatText, expireCoinValue);
			String expireCoinRemainDays = "";
			// With a coin count of 0, the date and remaining-day labels are set to empty strings,
			// so nothing old remains in them.
			if( Integer.parseInt(expireCoinValue) > 0 ){
				expireCoinPurchaseDate = this.getString(R.string.Mypage_ExpireCoinPurchaseDateLabelFormatText, expireCoinPurchaseDateValue);
				expireCoinRemainDays = this.getString(R.string.Mypage_ExpireCoinRemainingDaysLabelFormatText, expireCoinRemainDaysValue);
			}
			expireCoinPurchaseDateTxt.setText(expireCoinPurchaseDate);
			expireCoinValueTxt.setText(expireCoin);
			expireCoinRemainPeriodTxt.setText(expireCoinRemainDays);

			// スクロールビュー表示.
			scrollView.setVisibility(View.VISIBLE);
		}
		else if( retcode < 0 ){
			// Negative and positive retcodes make the same dialog call, passing retcode and
			// errcode with all three flags false.
			AppUtils.createServerErrorDialog(this, request, retcode, errcode, false, false, false, mDialogHolder);		
		}
		else{
			AppUtils.createServerErrorDialog(this, request, retcode, errcode, false, false, false, mDialogHolder);		
		}
	}
}
