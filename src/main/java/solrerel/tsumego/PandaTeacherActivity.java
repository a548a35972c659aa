/*
 * Drives a multi-step board-editing screen whose phases PandaTeacherView reports through
 * onUpdatePandaState, and each report rebuilds the header texts and the visible buttons in
 * updateUI. The view also reports a calculation result through onReceiveCalcQuestionResult. The
 * activity keeps that code and message in fields until the SET_USER_HANDLE_INPUT phase reads them
 * to pick its title and message. Taps flow the other way: onClick updates the black/white
 * selection look and forwards each accepted click to the view. Touch, click and key handling all
 * check the application-wide server-connecting and input-enable flags, which onResume and onPause
 * switch on and off.
 */
package solrerel.tsumego;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.pelbetor.android.common.DebugLog;

import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.BannerManager;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class PandaTeacherActivity extends AppBaseActivity 
	implements View.OnClickListener, PandaTeacherView.OnPandaTeacherEventListener {
	
	/**
	 * Board view that holds the editing phases; it calls back into this activity and receives
	 * every click that passes the input guards.
	 */
	private PandaTeacherView pandaTeacherView;
	/**
	 * Group with the black, white and alternate stone buttons; updateUI hides it with INVISIBLE
	 * rather than GONE, so it keeps its space in the layout while hidden.
	 */
	private LinearLayout colorButtonsLayout;
	/**
	 * Footer group, made visible only in the SET_USER_HANDLE_INPUT phase.
	 */
	private LinearLayout confirmUILayout;
	private TOIButton returnTopBtn;
	private TOIButton clearBoardBtn;
	private TOIButton prevPhaseBtn;
	private TOIButton nextPhaseBtn;
	private TOIButton retouchBtn;
	private TOIButton judgeBtn;
	private ImageButton putStoneBlackBtn;
	private ImageButton putStoneWhiteBtn;
	private ImageButton putStoneAlternatelyBtn;
	private ImageButton helpBtn;
	private TOIButton recoveryDefaultBtn;
	private TOIButton recoveryPrevBtn;
	private TOIButton reJudgeBtn;
	private TextView titleTxt;
	private TextView messageTxt;
	
	/**
	 * Last accepted result code, always within 1 to 50 when held; -1 means no result is held, and
	 * both onCreate and the JUDGING_QUESTION phase set it back to -1.
	 */
	private int calcQuestionResultCode;
	/**
	 * Message paired with calcQuestionResultCode; updateUI passes it as the format argument of the
	 * result title.
	 */
	private String calcQuestionResultMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 画面をフルスクリーン表示にします.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトルを非表示にします.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Content is set only after requestWindowFeature, because Android requires window features
		// to be requested before setContentView.
		setContentView(R.layout.activity_panda);
		
		colorButtonsLayout = (LinearLayout)findViewById(R.id.panda_color_buttons_group);
		
		pandaTeacherView = (PandaTeacherView)findViewById(R.id.panda_playboard);
		// The listener is registered before initializePandaTeacher runs at the end of onCreate, so
		// any phase callback the view makes during initialization reaches this activity.
		pandaTeacherView.setOnPandaTeacherEventListener(this);
		
		confirmUILayout = (LinearLayout)findViewById(R.id.panda_footer_confirm_buttons_group);

		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		
		clearBoardBtn = (TOIButton)findViewById(R.id.panda_clear_btn);
		clearBoardBtn.setOnClickListener(this);
		
		prevPhaseBtn = (TOIButton)findViewById(R.id.panda_prev_btn);
		prevPhaseBtn.setOnClickListener(this);
		
		retouchBtn = (TOIButton)findViewById(R.id.panda_retouch_btn);
		retouchBtn.setOnClickListener(this);
		
		nextPhaseBtn = (TOIButton)findViewById(R.id.panda_next_btn);
		nextPhaseBtn.setOnClickListener(this);
		
		judgeBtn = (TOIButton)findViewById(R.id.panda_judge_btn);
		judgeBtn.setOnClickListener(this);
		
		putStoneBlackBtn = (ImageButton)findViewById(R.id.panda_black_btn);
		putStoneBlackBtn.setOnClickListener(this);
		
		putStoneWhiteBtn = (ImageButton)findViewById(R.id.panda_white_btn);
		putStoneWhiteBtn.setOnClickListener(this);
		
		putStoneAlternatelyBtn = (ImageButton)findViewById(R.id.panda_alternately_btn);
		putStoneAlternatelyBtn.setOnClickListener(this);
		
		helpBtn = (ImageButton)findViewById(R.id.panda_help_btn);
		helpBtn.setOnClickListener(this);
		
		recoveryDefaultBtn = (TOIButton)findViewById(R.id.panda_recovery_default_btn);
		recoveryDefaultBtn.setOnClickListener(this);
		
		recoveryPrevBtn = (TOIButton)findViewById(R.id.panda_recovery_prev_btn);
		recoveryPrevBtn.setOnClickListener(this);
		
		reJudgeBtn = (TOIButton)findViewById(R.id.panda_rejudge_btn);
		reJudgeBtn.setOnClickListener(this);
		
		titleTxt = (TextView)findViewById(R.id.panda_title_txt);
		messageTxt = (TextView)findViewById(R.id.panda_message_txt);
		
		// 画面サイズ設定(レイアウトサイズ設定).
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_panda);
		// The root layout is forced to the app-wide match size, and each view below is then sized
		// from its drawable with the same ratio.
		Point matchSize = ((AppGrobals)getApplication()).getMatchSize();
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width 	= matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);
		
		// 画面サイズで見た目調整.
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		
		// ヘッダー部.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_header_ui), R.drawable.s_global_header_bg, ratio);
		
		// フッダー部.
		AppUtils.setMatchSizeFromReal(this, confirmUILayout, R.drawable.s3_panda_teacher_footer_bg, ratio);
		
		// ヘッダー部.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_header), R.drawable.s_global_header_title_bg, ratio);
		
		// 戻るButton.
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, ratio);
		// クリアボタン .
		AppUtils.setMatchSizeFromReal(this, clearBoardBtn, R.drawable.s3_panda_teacher_clear_btn_bg, ratio);
		// 戻るボタン.
		AppUtils.setMatchSizeFromReal(this, prevPhaseBtn, R.drawable.s3_panda_teacher_left_btn_bg, ratio);
		// 再編集ボタン.
		AppUtils.setMatchSizeFromReal(this, retouchBtn, R.drawable.s3_panda_teacher_left_btn_bg, ratio);
		// 次へボタン .
		AppUtils.setMatchSizeFromReal(this, nextPhaseBtn, R.drawable.s3_panda_teacher_right_btn_bg, ratio);
		// 判定ボタン.
		AppUtils.setMatchSizeFromReal(this, judgeBtn, R.drawable.s3_panda_teacher_right_btn_bg, ratio);
		// 黒色ボタン.
		AppUtils.setMatchSizeFromReal(this, putStoneBlackBtn, R.drawable.s3_panda_teacher_black_btn, ratio);
		// 白色ボタン.
		AppUtils.setMatchSizeFromReal(this, putStoneWhiteBtn, R.drawable.s3_panda_teacher_white_btn, ratio);
		//　石置き交代ボタン.
		AppUtils.setMatchSizeFromReal(this, putStoneAlternatelyBtn, R.drawable.s3_panda_teacher_alternately_btn, ratio);
		// 操作説明ボタン.
		AppUtils.setMatchSizeFromReal(this, helpBtn, R.drawable.s3_panda_teacher_help_btn, ratio);
		//　問題の初期配置に戻すボタン.
		AppUtils.setMatchSizeFromReal(this, recoveryDefaultBtn, R.drawable.s3_panda_teacher_default_board_btn_bg, ratio);
		// 編集直前に戻すボタン.
		AppUtils.setMatchSizeFromReal(this, recoveryPrevBtn, R.drawable.s3_panda_teacher_prev_board_btn_bg, ratio);
		// やり直すボタン.
		AppUtils.setMatchSizeFromReal(this, reJudgeBtn, R.drawable.s3_panda_teacher_rejudge_btn_bg, ratio);
		
		// ボタン内文言調整.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);
		
		// フォント変更.
		Typeface tf = ((AppGrobals)getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), tf);
		
		// フォントサイズ調整.
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
		
		// 初期化.
		calcQuestionResultCode = -1;

		// The view is started only after the listeners, the sizing, the fonts and the -1 result
		// marker are all in place.
		pandaTeacherView.initializePandaTeacher();
	}
	
	@Override
	protected void onResume() {
		// 言語設定.
		((AppGrobals)getApplication()).checkLocale(this);
		
		// The locale is checked before super.onResume, and input is enabled only after it, undoing
		// what onPause does.
		super.onResume();
		
		// 入力許可.
		((AppGrobals)getApplication()).setInputEnable(true);
	}
	
	@Override
	protected void onPause() {
		// With input disabled, dispatchTouchEvent, onClick and dispatchKeyEvent drop everything
		// until the next onResume.
		super.onPause();
		
		// 入力禁止.
		((AppGrobals)getApplication()).setInputEnable(false);
	}
	
	// ===========================
	// PandaTeacherView.OnPandaTeacherEventListener 実装
	// ===========================
	
	@Override
	public void onUpdatePandaState(PandaTeacherState state) {
		
		// Entering INPUT_QUESTION always restores black as the selected colour. Black becomes
		// non-clickable and shows its selected image, while white and alternate become clickable
		// again with their plain images.
		switch (state) {
		
			case INPUT_QUESTION:
				// 最初だけ黒を選択状態にする.
				putStoneBlackBtn.setClickable(false);
				putStoneWhiteBtn.setClickable(true);
				putStoneAlternatelyBtn.setClickable(true);
				putStoneBlackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
				putStoneWhiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
				putStoneAlternatelyBtn.setBackgroundResource(R.drawable.s3_panda_teacher_alternately_btn);
				break;
			
			default:
				break;
		}
		
		// Runs for every state after the colour reset, so the texts and visibility always follow
		// the reported phase.
		updateUI(state);
	}
	
	/**
	 * Result report from the view. Codes outside 1 to 50, for example 0 or 51, are ignored and
	 * leave the code and message held earlier unchanged.
	 */
	@Override
	public void onReceiveCalcQuestionResult(int resultCode, String resultMessage) {
		
		// 有効な結果コードのみ保持する.
		if (1 <= resultCode && resultCode <= 50) {
			
			calcQuestionResultCode = resultCode;
			calcQuestionResultMessage = resultMessage;
		}
	}
	
	// ===========================
	// 実装
	// ===========================
	
	private void updateUI(PandaTeacherState state) {
		
		// 一度更新してすべてのUIを非表示にする.
		confirmUILayout.setVisibility(View.GONE);
		// Every call first hides all phase controls, so each case below turns on only what its own
		// phase needs.
		colorButtonsLayout.setVisibility(View.INVISIBLE);
		clearBoardBtn.setVisibility(View.GONE);
		prevPhaseBtn.setVisibility(View.GONE);
		nextPhaseBtn.setVisibility(View.GONE);
		retouchBtn.setVisibility(View.GONE);
		judgeBtn.setVisibility(View.GONE);
		
		// 状態に応じて表示するUIを切り替える.
		switch (state) {
		
			case INPUT_QUESTION:

				titleTxt.setText(R.string.PandaTeacher_InputQuestionTitleText);
				messageTxt.setText(R.string.PandaTeacher_InputQuestionMessageText);
				
				clearBoardBtn.setVisibility(View.VISIBLE);
				nextPhaseBtn.setVisibility(View.VISIBLE);
				colorButtonsLayout.setVisibility(View.VISIBLE);
				break;
			
			case SELECT_TARGET_STONE:
				
				titleTxt.setText(R.string.PandaTeacher_SelectTargetStoneTitleText);
				messageTxt.setText(R.string.PandaTeacher_SelectTargetStoneMessageText);
				
				prevPhaseBtn.setVisibility(View.VISIBLE);
				nextPhaseBtn.setVisibility(View.VISIBLE);
				break;
			
			case SELECT_INNER_STONE:
				titleTxt.setText(R.string.PandaTeacher_SelectInnerStoneTitleText);
				messageTxt.setText(R.string.PandaTeacher_SelectInnerStoneMessageText);
				
				prevPhaseBtn.setVisibility(View.VISIBLE);
				nextPhaseBtn.setVisibility(View.VISIBLE);
				break;
			
			case CONFIRM_DEFORMED_EXTERNAL_STONE:
				titleTxt.setText(R.string.PandaTeacher_ConfirmDeformedExternalStoneTitleText);
				messageTxt.setText(R.string.PandaTeacher_ConfirmDeformedExternalStoneMessageText);
				
				retouchBtn.setVisibility(View.VISIBLE);
				judgeBtn.setVisibility(View.VISIBLE);
				break;
			
			// Keeps the title and message from the previous phase and clears the held result, so
			// the following SET_USER_HANDLE_INPUT phase uses only a code reported after this
			// point.
			case JUDGING_QUESTION:
				retouchBtn.setVisibility(View.VISIBLE);
				judgeBtn.setVisibility(View.VISIBLE);
				
				// 一応ここで計算結果を初期値に戻しておく.
				calcQuestionResultCode = -1;
				break;
			
			// Title and message are chosen independently from the held code. Code 6 or 7 gives the
			// no-hand title, and any other code gives the title formatted with the held message;
			// code 1 or 5 gives the no-confirmation text. For example, code 5 yields the formatted
			// title with the no-confirmation text, and code 6 yields the no-hand title with the
			// standard text.
			case SET_USER_HANDLE_INPUT:
				
				String title;
				// 結果コードに応じてタイトルを切り替える.
				if (calcQuestionResultCode == 6 ||
					calcQuestionResultCode == 7) {
					title = this.getString(R.string.PandaTeacher_SetUserHandleInputTitleText_NoHand);
				} else {
					title = this.getString(R.string.PandaTeacher_SetUserHandleInputTitleText,
							calcQuestionResultMessage);
				}
								
				// 結果コードに応じて文言を切り替える.
				String msg;
				if (calcQuestionResultCode == 1 || 
					calcQuestionResultCode == 5) {
					msg = this.getString(R.string.PandaTeacher_SetUserHandleInputMessageText_NoConfirmation);
				} else {
					msg = this.getString(R.string.PandaTeacher_SetUserHandleInputMessageText);
				}
				titleTxt.setText(title);
				messageTxt.setText(msg);
				// This is the only phase that shows the footer group.
				confirmUILayout.setVisibility(View.VISIBLE);
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Returning true consumes the touch without passing it to any child view, so no button
		// sees it while the app is connecting or while input is disabled.
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			// サーバ接続中は何もさせない.
			return true;
			
		} else if (!((AppGrobals)getApplication()).isInputEnable()) {
			
			// 入力不可なら何もさせない.
			return true;
		
		} else {
			// その他の場合はButtonのイベントを通知させる.
			return super.dispatchTouchEvent(ev);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// The flags are checked again at click time; a blocked click does nothing at all, with no
		// sound and no forwarding to the view.
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			// サーバ接続中は何もさせない.
		
		} else if (!((AppGrobals)getApplication()).isInputEnable()) {
			// 入力不可なら何もさせない.
			
		} else {
			// 効果音再生.
			SoundEffectPlayer.getInstance().play("ButtonTap");
			
			// 戻るボタン.
			if (v.equals(returnTopBtn)) {
				// バナー非表示.
				BannerManager.getInstance().cancel();
				
				// 入力禁止.
				((AppGrobals)getApplication()).setInputEnable(false);
				
				// 画面遷移.
				AppUtils.nextIntent(this, TitleActivity.class, true);
			}
			
			//　「黒」ボタン.
			if (v.equals(putStoneBlackBtn)) {
				// The selected colour button is made non-clickable so it cannot fire again. The
				// return-button branch above does not end this chain, so every accepted click, the
				// return and alternate buttons included, still reaches pandaTeacherView.onClick
				// below.
				putStoneBlackBtn.setClickable(false);
				putStoneWhiteBtn.setClickable(true);
				putStoneBlackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
				putStoneWhiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
			
			// 「白」ボタン.
			} else if (v.equals(putStoneWhiteBtn)) {
				// Mirror of the black branch: white becomes selected and non-clickable, and black
				// becomes tappable again.
				putStoneBlackBtn.setClickable(true);
				putStoneWhiteBtn.setClickable(false);
				putStoneBlackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn);
				putStoneWhiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn_selected);
			}
			
			// PandaTeacherViewに通知.
			pandaTeacherView.onClick(v);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// With input disabled, the key is reported as unhandled and never reaches super, so no
		// default key handling runs either.
		if (!((AppGrobals)getApplication()).isInputEnable()) {
			// 入力不可なら何もさせない.
			return false;
		}
		
		// Only the ACTION_DOWN of the back key is intercepted; its ACTION_UP and all other keys go
		// on to super.dispatchKeyEvent.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                	
                    if (((AppGrobals)getApplication()).isServerConnecting()) {
                        // サーバ接続中は何もさせない.
                        return true;
                    }
                    
                    // 入力禁止.
                    ((AppGrobals)getApplication()).setInputEnable(false);
                    // Input is disabled before the transition starts, so later taps and keys are
                    // dropped, and returning true keeps this down event from the default handling.
                    SoundEffectPlayer.getInstance().play("ButtonTap");

                    // バナー非表示.
                    BannerManager.getInstance().cancel();
                    
                    // 画面遷移.
                    AppUtils.nextIntent(this, TitleActivity.class, true);
                    
                    return true;
                default:
                    break;
            }
        }
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		
		DebugLog.d(getClass().getName(), "onDestroy");

		// Viewオブジェクトを解放.
		pandaTeacherView.destroyPandaTeacher();
		
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
		pandaTeacherView = null;
		colorButtonsLayout = null;
		confirmUILayout = null;
		returnTopBtn = null;
		clearBoardBtn = null;
		prevPhaseBtn = null;
		retouchBtn = null;
		nextPhaseBtn = null;
		judgeBtn = null;
		putStoneBlackBtn = null;
		putStoneWhiteBtn = null;
		putStoneAlternatelyBtn = null;
		helpBtn = null;
		recoveryDefaultBtn = null;
		recoveryPrevBtn = null;
		reJudgeBtn = null;
		titleTxt = null;
		messageTxt = null;
		
		super.onDestroy();
		
		// メモリ確認ログ.
    	DebugLog.heap();
	}
}
