/*
 * Runs a paged tutorial with a top page, eight illustrated pages and a final premium step, using
 * one enum value per page. The prev and next buttons move between pages by enum ordinal.
 * updatePage is the only place that switches layouts, loads each page's title, text and number
 * image by building resource names from the ordinal, and starts a looping frame animation on the
 * front image. Pressing next on the last illustrated page sends a GET request for a free premium
 * membership, and the HTTP callbacks parse the reply and then show a completion dialog, leave the
 * screen, or show a server error dialog. Input is gated by the application object's input-enable
 * and server-connecting flags, and the "prev_activity" extra decides where the user goes on
 * leaving.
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
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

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
import solrerel.tsumego.dialog.PandaTutorialCompleteDialog;

public class PandaTutorialActivity extends AppBaseActivity implements View.OnClickListener ,HttpRequestAsync.AsyncCallback  {
	/**
	 * Both delays are used as the start offset of every animation frame, so they set how long each
	 * image stays on screen before the next one appears.
	 */
	private static final long ANIMATION_DELAY_FAST = 500L;//アニメーションの表示を切り替えるインターバル
	private static final long ANIMATION_DELAY_SLOW = 1000L;//アニメーションの表示を切り替えるインターバル
	/**
	 * Frame length in milliseconds, kept at 1 so a frame's time on screen is almost entirely its
	 * start offset.
	 */
	private static final long ANIMATION_DURATION = 1L;
	private RelativeLayout topPageLayout;
	private RelativeLayout pagingLayout;
	private LinearLayout headerUIFromTop;
	private RelativeLayout headerUIFromHelp;
	private TOIButton returnTopBtn;
	private TOIButton returnTopLBtn;
	private TOIButton skipBtn;
	private TOIButton topNextBtn;
	private TOIButton nextBtn;
	private TOIButton prevBtn;
	private TextView titleTxt;
	private TextView descTxt;
	private ImageView contentBg;
	private ImageView contentFront;
	private ImageView titleNumberImg;
	/**
	 * Collects the dialogs opened here (completion and server errors) so onDestroy can clean them
	 * up together.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();

	/**
	 * Declaration order matters: prev/next step by ordinal and ordinals are formatted into
	 * resource names, so PAGE_TOP must stay at 0 and PAGE_1 to PAGE_8 must keep ordinals 1 to 8.
	 */
	private enum PandaTutorialPage {
		PAGE_TOP,
		PAGE_1,
		PAGE_2,
		PAGE_3,
		PAGE_4,
		PAGE_5,
		PAGE_6,
		PAGE_7,
		PAGE_8,
		PAGE_GET_PREMIUM,
	};
	/**
	 * Null until onCreate shows PAGE_TOP; updatePage compares against it to skip repeated updates.
	 */
	private PandaTutorialPage currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_panda_tutorial);

		// The root layout is forced to the size the application computed, so the child sizing
		// below scales from a fixed frame.
		Point matchSize = ((AppGrobals)getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_panda_tutorial);
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);

		topPageLayout = (RelativeLayout)findViewById(R.id.panda_tutorial_top_layout);
		pagingLayout = (RelativeLayout)findViewById(R.id.panda_tutorial_paging_layout);

		headerUIFromTop = (LinearLayout)findViewById(R.id.panda_tutorial_header_ui_from_top);
		headerUIFromHelp = (RelativeLayout)findViewById(R.id.panda_tutorial_header_ui_from_help);
		
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		returnTopLBtn = (TOIButton)findViewById(R.id.return_top_l_btn);
		returnTopLBtn.setOnClickListener(this);
		skipBtn = (TOIButton)findViewById(R.id.panda_tutorial_skip_btn);
		skipBtn.setOnClickListener(this);
		topNextBtn = (TOIButton)findViewById(R.id.panda_tutorial_top_next_btn);
		topNextBtn.setOnClickListener(this);
		nextBtn = (TOIButton)findViewById(R.id.panda_tutorial_next_btn);
		nextBtn.setOnClickListener(this);
		prevBtn = (TOIButton)findViewById(R.id.panda_tutorial_prev_btn);
		prevBtn.setOnClickListener(this);
		titleTxt = (TextView)findViewById(R.id.panda_tutorial_phase_title_txt);
		descTxt = (TextView)findViewById(R.id.panda_tutorial_phase_desc_txt);
		titleNumberImg = (ImageView)findViewById(R.id.panda_tutorial_phase_title_img);
		contentBg = (ImageView)findViewById(R.id.panda_tutorial_paging_content_bg);
		contentFront = (ImageView)findViewById(R.id.panda_tutorial_paging_content_front);

		// This one ratio is used for every drawable-based size below and for all text sizes, so
		// the screen scales as a whole.
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();

		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_tutorial_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_tutorial_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, headerUIFromTop, R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, headerUIFromHelp, R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_tutorial_top_content_top_img), R.drawable.s4_panda_tutorial_top_content_top, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_tutorial_top_message_txt), R.drawable.s4_panda_tutorial_top_content_center, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.panda_tutorial_top_content_bottom_img), R.drawable.s4_panda_tutorial_top_content_bottom, ratio);
		// The title number, background and front views are sized from page 1 drawables, and later
		// pages swap their images into views of that same size.
		AppUtils.setMatchSizeFromReal(this, titleNumberImg, R.drawable.s4_panda_tutorial_phase01_title_number_img, ratio);
		AppUtils.setMatchSizeFromReal(this, contentBg, R.drawable.s4_panda_tutorial_phase01_content_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, contentFront, R.drawable.s4_panda_tutorial_phase01_content_img01, ratio);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnTopLBtn, R.drawable.s_global_header_btn_l, ratio);
		AppUtils.setMatchSizeFromReal(this, skipBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, topNextBtn, R.drawable.s4_panda_tutorial_top_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, nextBtn, R.drawable.s4_panda_tutorial_right_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, prevBtn, R.drawable.s4_panda_tutorial_left_btn_bg, ratio);

		//テキストの大きさを合わせる
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);

		Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), customTypeface);

		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));

		// The visited flag is written only when it is not already set.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isVisited = pref.getBoolean("visited_tutorial",false);
		if(!isVisited){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("visited_tutorial", true);
			editor.commit();
		}
		// free_premium is set by receiveResponsePurchaseFreePremium, so after a claim, later
		// visits show the other top message.
		boolean freePremium = pref.getBoolean("free_premium",false);
		if(freePremium){
			((TextView)findViewById(R.id.panda_tutorial_top_message_txt)).setText(R.string.PandaTutorial_PageTopMessageText_GetFreePremiumTrue);
		}else{
			((TextView)findViewById(R.id.panda_tutorial_top_message_txt)).setText(R.string.PandaTutorial_PageTopMessageText_GetFreePremiumFalse);
		}

		// A TitleActivity caller gets one header variant, and any other caller gets the other.
		Class<?> prevActivity = ActivityTransitionExtra.getInstance().getExtras("prev_activity", getClass());
		if(prevActivity.equals(TitleActivity.class)){
			headerUIFromTop.setVisibility(View.VISIBLE);
			headerUIFromHelp.setVisibility(View.GONE);
		}else{
			headerUIFromTop.setVisibility(View.GONE);
			headerUIFromHelp.setVisibility(View.VISIBLE);
		}

		//トップページを表示
		updatePage(PandaTutorialPage.PAGE_TOP);
	}

	/**
	 * Shows newPage and records it as currentPage; any call with the page already shown does
	 * nothing.
	 */
	private void updatePage(PandaTutorialPage newPage){
		// Because equal pages are skipped, pressing prev on PAGE_TOP passes the same page here and
		// causes no redraw.
		if(currentPage != newPage) {
			if (currentPage == null) {
				DebugLog.i(
						String.format(Locale.getDefault(), "Change PandaTeacherState：[null]->[%s]",
								newPage.name()));
			} else {
				DebugLog.i(
						String.format(Locale.getDefault(), "Change PandaTeacherState：[%s]->[%s]",
								currentPage.name(), newPage.name()));
			}

			currentPage = newPage;

			int resourceId;
			String resourceName;

			//各ページの表示
			if (currentPage == PandaTutorialPage.PAGE_TOP) {
				topPageLayout.setVisibility(View.VISIBLE);
				pagingLayout.setVisibility(View.GONE);
			}else{
				topPageLayout.setVisibility(View.GONE);
				pagingLayout.setVisibility(View.VISIBLE);

				// Only PAGE_1 to PAGE_8 load per-page texts. For example, PAGE_3 formats 3 into
				// each name pattern, and Locale.US keeps that digit in ASCII on any device locale.
				// PAGE_GET_PREMIUM skips this block, so page 8's texts stay under its dialog.
				if(PandaTutorialPage.PAGE_1.ordinal() <= currentPage.ordinal() && currentPage.ordinal() <= PandaTutorialPage.PAGE_8.ordinal()){
					resourceName = String.format(Locale.US, getString(R.string.PandaTutorial_PageTitleIdFormat), currentPage.ordinal());
					// Each built name must match an existing string or drawable, so the format
					// strings and resource names must stay in step with the enum.
					resourceId = getResources().getIdentifier(resourceName, "string", getPackageName());
					titleTxt.setText(resourceId);

					resourceName = String.format(Locale.US, getString(R.string.PandaTutorial_PageMessageIdFormat), currentPage.ordinal());
					resourceId = getResources().getIdentifier(resourceName, "string", getPackageName());
					descTxt.setText(resourceId);

					resourceName = String.format(Locale.US, getString(R.string.PandaTutorial_PageTitleNumberImageIdFormat), currentPage.ordinal());
					resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
					titleNumberImg.setImageResource(resourceId);
				}

				// The running frame loop is cancelled before new images are set, so the old page's
				// chain cannot overwrite them. The listener is cleared first so that cancelling
				// does not trigger another frame.
				if (contentFront.getAnimation() != null) {
					//現在実行中のアニメーションをキャンセル
					contentFront.getAnimation().setAnimationListener(null);
					contentFront.getAnimation().cancel();
				}

				// Only pages 3, 4, 5, 7 and 8 set the next button label; pages 1, 2 and 6 keep the
				// last label set. For example, going back from page 4 to page 3 swaps the judge
				// label for the next label.
				switch (currentPage) {
					case PAGE_1:
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase01_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_SLOW,
								R.drawable.s4_panda_tutorial_phase01_content_img01,
								R.drawable.s4_panda_tutorial_phase01_content_img02,
								R.drawable.s4_panda_tutorial_phase01_content_img03);
						break;
					case PAGE_2:
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase02_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_SLOW,
								R.drawable.s4_panda_tutorial_phase02_content_img01,
								R.drawable.s4_panda_tutorial_phase02_content_img02,
								R.drawable.s4_panda_tutorial_phase02_content_img03);
						break;
					case PAGE_3:
						nextBtn.getTextView().setText(R.string.PandaTutorial_NextButtonText);
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase03_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_FAST,
								R.drawable.s4_panda_tutorial_phase03_content_img01,
								R.drawable.s4_panda_tutorial_phase03_content_img02);
						break;
					case PAGE_4:
						nextBtn.getTextView().setText(R.string.PandaTutorial_JudgeButtonText);
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase04_content_bg);
						// Page 4 shows a single still image; no animation is started, so the loop
						// cancelled above stays stopped.
						contentFront.setImageResource(R.drawable.s4_panda_tutorial_phase04_content_img01);
						break;
					case PAGE_5:
						nextBtn.getTextView().setText(R.string.PandaTutorial_NextButtonText);
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase05_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_FAST,
								R.drawable.s4_panda_tutorial_phase05_content_img01,
								R.drawable.s4_panda_tutorial_phase05_content_img02);
						break;
					case PAGE_6:
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase06_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_FAST,
								R.drawable.s4_panda_tutorial_phase06_content_img01,
								R.drawable.s4_panda_tutorial_phase06_content_img02);
						break;
					case PAGE_7:
						nextBtn.getTextView().setText(R.string.PandaTutorial_NextButtonText);
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase07_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_SLOW,
								R.drawable.s4_panda_tutorial_phase07_content_img01,
								R.drawable.s4_panda_tutorial_phase07_content_img02,
								R.drawable.s4_panda_tutorial_phase07_content_img03,
								R.drawable.s4_panda_tutorial_phase07_content_img04);
						break;
					case PAGE_8:
						// The last page's label matches where transitNextActivity will go:
						// HelpActivity callers are returned to help, and other callers get the
						// make-question label.
						Class<?> prevActivity = ActivityTransitionExtra.getInstance().getExtras("prev_activity", getClass());
						if(prevActivity.equals(HelpActivity.class)) {
							nextBtn.getTextView().setText(R.string.PandaTutorial_ReturnHelpButtonText);
						}else{
							nextBtn.getTextView().setText(R.string.PandaTutorial_MakeQuestionButtonText);
						}
						contentBg.setImageResource(R.drawable.s4_panda_tutorial_phase08_content_bg);
						startContentAnimationWithImageResources(ANIMATION_DURATION, ANIMATION_DELAY_SLOW,
								R.drawable.s4_panda_tutorial_phase08_content_img01,
								R.drawable.s4_panda_tutorial_phase08_content_img02,
								R.drawable.s4_panda_tutorial_phase08_content_img03,
								R.drawable.s4_panda_tutorial_phase08_content_img04,
								R.drawable.s4_panda_tutorial_phase08_content_img05);
						break;
					// This page is reached only from a retcode 0 reply, because next stops
					// stepping at PAGE_8.
					case PAGE_GET_PREMIUM:
						PandaTutorialCompleteDialog dialog = new PandaTutorialCompleteDialog(this);
						mDialogHolder.addDialog(dialog);
						// Both dialog choices dismiss the dialog and leave through
						// transitNextActivity, so cancelling does not keep the user in the
						// tutorial.
						dialog.setOnPandaHelpActionListener(new PandaTutorialCompleteDialog.OnPandaTutorialCompleteActionListener() {
							@Override
							public void pandaTutorialCompleteDialogActionUse(PandaTutorialCompleteDialog dialog) {
								dialog.dismiss();
								transitNextActivity();
							}

							@Override
							public void pandaTutorialCompleteDialogActionCancel(PandaTutorialCompleteDialog dialog) {
								pandaTutorialCompleteDialogActionUse(dialog);
							}
						});
						dialog.show();
						break;
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e){
		boolean result = true;//イベントを無視したい場合は、trueを返す。
		// While a request is running or input is disabled, the touch is consumed without reaching
		// any view.
		if(((AppGrobals)getApplication()).isServerConnecting()){
			//アプリ側から処理を促している場合のイベントを無視する。
		}else if(!((AppGrobals)getApplication()).isInputEnable()){
			//アプリ側で許可していない場合は、イベントを無視する。
		}else{
			//それ以外はイベントを処理する
			result = super.dispatchTouchEvent(e);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if(((AppGrobals)getApplication()).isServerConnecting()){
			//アプリ側から処理を促している場合のイベントを無視する。
		}else if(!((AppGrobals)getApplication()).isInputEnable()){
			//アプリ側で許可していない場合は、イベントを無視する。
		}else{
			//それ以外はイベントを処理する
			SoundEffectPlayer.getInstance().play("ButtonTap");

			// These are separate ifs, but a view matches at most one of them. Input is disabled
			// before leaving so that later taps are dropped until onResume turns it back on.
			if(v.equals(returnTopBtn)||v.equals(returnTopLBtn)){
				((AppGrobals)getApplication()).setInputEnable(false);
				AppUtils.nextIntent(this, TitleActivity.class, true);
			}
			if(v.equals(skipBtn)){
				((AppGrobals)getApplication()).setInputEnable(false);
				transitNextActivity();
			}
			if(v.equals(topNextBtn)){
				updatePage(PandaTutorialPage.PAGE_1);
			}
			if(v.equals(prevBtn)){
				// On PAGE_TOP (ordinal 0) newPage stays unchanged, so updatePage receives the
				// current page and does nothing.
				PandaTutorialPage newPage = currentPage;
				if(currentPage.ordinal() > PandaTutorialPage.PAGE_TOP.ordinal()){
					newPage = PandaTutorialPage.values()[newPage.ordinal()-1];
				}
				updatePage(newPage);
			}
			if(v.equals(nextBtn)){
				PandaTutorialPage newPage = currentPage;
				// Below PAGE_8 this advances by one, for example PAGE_3 (3) to PAGE_4 (4). On
				// PAGE_8 a request is sent instead, and on PAGE_GET_PREMIUM neither branch runs.
				if(currentPage.ordinal() < PandaTutorialPage.PAGE_8.ordinal()){
					newPage = PandaTutorialPage.values()[newPage.ordinal()+1];
					updatePage(newPage);
				}else if(currentPage.ordinal() == PandaTutorialPage.PAGE_8.ordinal()){
					sendRequestPurchaseFreePremium();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		((AppGrobals) getApplication()).checkLocale(this);
		// checkLocale runs before super.onResume, and input is re-enabled afterwards, so a screen
		// that was left with input disabled accepts input again on return.
		super.onResume();
		((AppGrobals)getApplication()).setInputEnable(true);
	}

	@Override
	protected void onPause() {
		// Disabling input on pause blocks touches, clicks and keys while another screen takes
		// over.
		super.onPause();
		((AppGrobals)getApplication()).setInputEnable(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Unlike touches, key events are reported as not consumed (false) when input is disabled.
		if(!((AppGrobals)getApplication()).isInputEnable()){
			//アプリ側から制御している場合
			ret = false;
		}else if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(event.getKeyCode()){
				// Back, on key down, leaves the screen the same way skip does. During a request it
				// is consumed and does nothing, and its key-up goes to super.
				case KeyEvent.KEYCODE_BACK:
					if(((AppGrobals)getApplication()).isServerConnecting()){
						//戻るボタンの処理だが、アプリ側から制御しているときは一切処理しない。
					}else{
						((AppGrobals)getApplication()).setInputEnable(false);
						SoundEffectPlayer.getInstance().play("ButtonTap");
						transitNextActivity();
					}
					break;
				default:
					ret = super.dispatchKeyEvent(event);
					break;
			}
		}else{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {

		DebugLog.d(getClass().getName(), "onDestroy");

		// Dialogs are cleaned before views, and the view fields are then nulled so the destroyed
		// activity no longer holds them.
		mDialogHolder.cleanDialog();
		
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));

		topPageLayout = null;
		pagingLayout = null;
		headerUIFromTop = null;
		headerUIFromHelp = null;
		returnTopBtn = null;
		returnTopLBtn = null;
		skipBtn = null;
		topNextBtn = null;
		nextBtn = null;
		prevBtn = null;
		titleTxt = null;
		descTxt = null;
		contentBg = null;
		contentFront = null;
		titleNumberImg = null;

		super.onDestroy();

		DebugLog.heap();

	}
	
	/*****************************************************
	 * サーバーと通信を行う場合のコールバック
	 *****************************************************/
	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		//通信中インジケーターを出す
		((AppGrobals)getApplication()).startServerConnectIndicator(this);
	}

	/**
	 * No progress is shown here; the indicator started in onRequestBefore is the only sign of a
	 * running request.
	 */
	@Override
	public void onRequestProgressUpdate(int value) {
	}

	/**
	 * A reply is parsed only when the transport succeeded and the body contains "END". The
	 * connection indicator is stopped after each path, whether it parsed or showed a dialog.
	 */
	@Override
	public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {

		/*
		このメソッドが呼ばれた時点でisSuccessがfalseだったり
		結果に"END"が含まれない場合は、サーバに何らかの不具合があった可能が大きいので
		エラーダイアログを表示する。
		 */

		if (isSuccess) {
			if(result.contains("END")){
				// The reply is split into lines on CRLF and each line at "=", so a line
				// "retcode=0" gives key "retcode" with value "0". The command is then chosen by
				// the "cmd" value.
				HashMap<String, String> data = AppUtils.createHashMap(result, "\r\n", "=");
				DebugLog.map(data);
				String cmd = data.get("cmd");
				if (cmd.equalsIgnoreCase("purchase_free_premium")) {
					receiveResponsePurchaseFreePremium(requestTask,data);
				}
			}else{
				// All three transport-level errors pass code -100 with different flag sets:
				// (false, true, false) for a body without END, (true, false, false) for a failed
				// connection, and (false, false, true) for a timeout.
				AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, true, false, mDialogHolder);
			}
			
		} else {// サーバーに接続失敗
			
			AppUtils.createServerErrorDialog(this, requestTask, -100, null, true, false, false, mDialogHolder);
			
		}

		//通信中インジケーターを閉じる
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
	}

	@Override
	public void onRequestTimeOut(HttpRequestAsync requestTask) {
		
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
		
		// The indicator is stopped before the timeout dialog opens, so the two are not shown
		// together.
		AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, false, true, mDialogHolder);
		
	}

	/**
	 * Cancellation only stops the indicator; no dialog is shown and the page stays as it was.
	 */
	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
	}

	/******************************************
	 * ContentAnimationWithImageResource ~ Private Start
	 ******************************************/

	/**
	 * 画像アニメーションを複数のdrawableリソースから作成して開始します。<br>
	 * @param _duration long アニメーションの長さ
	 * @param _delay long 画像を切り替えるまでのディレイ
	 * @param _resources int[] 表示する画像のdrawableリソースID
	 */
	private void startContentAnimationWithImageResources(long _duration, long _delay, int... _resources) {
		// A null or empty array starts nothing, and the front image keeps its current picture.
		if(_resources != null) {
			if(_resources.length > 0) {
				DebugLog.d("最初の画像のアニメーションを開始します。");
				startContentAnimationWithImageResource(_duration, _delay, _resources,0);
			}else{
				DebugLog.d("アニメーションする画像が存在しません。");
			}
		}
	}
	/**
	 * Shows the image at _index, then runs a 1-to-1 scale animation that changes nothing and only
	 * serves as a timer. When it ends, the next frame starts. For example, on page 3 img01 stays
	 * about 501 ms (500 ms offset plus 1 ms), then img02, then img01 again.
	 */
	private void startContentAnimationWithImageResource(long _duration, long _delay, int[] _resources, int _index){
		contentFront.setImageResource(_resources[_index]);
		if (contentFront.getAnimation() != null) {
			//現在実行中のアニメーションをキャンセル
			contentFront.getAnimation().setAnimationListener(null);
			contentFront.getAnimation().cancel();
		}

		ScaleAnimation animation = new ScaleAnimation( 1.0f, 1.0f, 1.0f, 1.0f );
		animation.setDuration( _duration );
		animation.setStartOffset(_delay);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The next frame is started only when the animation reports that it has truly
				// ended.
				if(animation.hasEnded()){
					completedFrameAnimationWithImageResource(_duration,_delay,_resources,_index);
				}
			}
		});
		contentFront.startAnimation(animation);
	}
	/**
	 * The index wraps: with three images the order is 0, 1, 2, 0, and so on. The loop runs until
	 * updatePage or a new start cancels it.
	 */
	private void completedFrameAnimationWithImageResource(long _duration, long _delay, int[] _resources, int _index){
		if(_index < _resources.length -1) {
			//次の画像でアニメーションを実行
			startContentAnimationWithImageResource(_duration, _delay, _resources, _index+1);
		}else{
			//最初の画像でアニメーションを実行
			startContentAnimationWithImageResource(_duration, _delay, _resources, 0);
		}
	}

	/****************************
	 * ContentAnimationWithImageResource ~ Private End
	 ****************************/

	private void transitNextActivity(){
		// Callers that are TitleActivity, or equal to this class, go on to PandaTeacherActivity;
		// any other stored caller, such as help, is returned to.
		Class<?> prevActivity = ActivityTransitionExtra.getInstance().getExtras("prev_activity", getClass());
		if(prevActivity.equals(this.getClass())){
			AppUtils.nextIntent(this, PandaTeacherActivity.class, true);
		}else if(prevActivity.equals(TitleActivity.class)){
			AppUtils.nextIntent(this, PandaTeacherActivity.class, true);
		}else {
			AppUtils.nextIntent(this, prevActivity, true);
		}
	}

	/**
	 * 無料プレミアム会員購入リクエストを送信します。<br>
	 * パンダ先生のチュートリアルモードでプレミアム無料会員を取得するリクエストを送信するときに使用します。
	 */
	private void sendRequestPurchaseFreePremium(){

		// This activity is the callback, so the reply arrives in onRequestFinished. userkey is
		// sent as an empty string when none is stored.
		HttpGetRequestAsync requestTask = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl), this);
		requestTask.addRequestParam("cmd", "purchase_free_premium");
		requestTask.addRequestParam("sqn", AppUtils.createSqnKey(this));
		requestTask.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(this).getString("userkey",""));
		requestTask.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		requestTask.execute();
	}
	/**
	 * 無料プレミアム会員購入のサーバーから返却されたデータのハンドリングを行います。<br>
	 * @param requestTask 送信したリクエスト
	 * @param data サーバーから返却されたデータマップ
	 */

	private void receiveResponsePurchaseFreePremium(HttpRequestAsync requestTask, HashMap<String, String> data){
		// retcode must be present and numeric, or parseInt throws; errcode can be null and is
		// passed to the error dialog as is.
		int retcode = Integer.parseInt(data.get("retcode"));
		String errcode = data.get("errcode");//エラーが発生した時にエラーコードを格納
		if(retcode == 0){

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			// premium_info is stored as returned, and both values are written in one commit before
			// the completion dialog opens.
			editor.putString("premium_info",data.get("premium_info"));
			editor.putBoolean("free_premium",true);
			editor.commit();


			//チュートリアルが既に終了しているのでこのダイアログを出す
			updatePage(PandaTutorialPage.PAGE_GET_PREMIUM);
		}else if(retcode == 21){
			//既に無料会員を取得済みなので、次の画面に遷移する。

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean freePremium = pref.getBoolean("free_premium",false);
			if(!freePremium){//まだ取得履歴が残ってないとき
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("free_premium",true);
				editor.commit();
			}
			transitNextActivity();
		}else if(retcode < 0){
			// Negative codes and any other non-zero code both open the error dialog with the
			// server's retcode and errcode, and the user stays on page 8.
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);


		}else{
			AppUtils.createServerErrorDialog(this, requestTask, retcode, errcode, false, false, false, mDialogHolder);//未知のエラー
		}
	}


}
