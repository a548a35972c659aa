/*
 * Shows the level selection screen, lets the user open a level's package list or a trial question,
 * and returns to the title screen from the header button or the back key. onCreate builds a
 * full-screen layout sized to the application's match size and scales each view by its match
 * ratio. It registers this activity as the click listener for every button, starts the login bonus
 * check and requests a footer banner. A single input-enabled flag on the application object gates
 * touches, clicks and keys: onResume sets it, onPause clears it, and every handled click or back
 * press clears it before navigating. A click hands its choice to the next screen by storing values
 * in the ActivityTransitionExtra singleton before calling AppUtils.nextIntent.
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
import android.widget.RelativeLayout;

import jp.co.pelbetor.android.common.DebugLog;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.BannerManager;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.LoginBonusManager;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

//--------------------------------------------------------------------------
//   レベルセレクト画面
//--------------------------------------------------------------------------
public class LevelSelectActivity extends AppBaseActivity implements View.OnClickListener
{
	//	フィールド変数
	private RelativeLayout			beginnerBtn;		//	レベル選択初級ボタン
	private RelativeLayout			mediumBtn;			//	レベル選択中級ボタン
	private RelativeLayout			seniorBtn;			//	レベル選択上級ボタン
	private RelativeLayout			proBtn;				//	レベル選択プロボタン
	private TOIButton				returnTopBtn;		//	タイトルへ戻るボタン
	/**
	 * Passed to the login bonus check so that any dialogs it opens can be released in onDestroy.
	 */
	private DialogHolder			mDialogHolder = new DialogHolder();
	private TOIButton				tryBeginnerBtn;		//	初級お試し版回答ボタン
	private TOIButton				tryMediumBtn;		//	中級お試し版回答ボタン
	private TOIButton				trySeniorBtn;		//	上級お試し版回答ボタン

	//		アクティビティの生成. 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// フルスクリーン対応
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android accepts window features only before content is added, so this call must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* レイアウトを設定 */
		this.setContentView(R.layout.activity_level_select);

		/* レイアウト全体のサイズ調整 */
		Point pt = ((AppGrobals)getApplication()).getMatchSize();
		// The root layout is forced to the application's match size in pixels, so all children are
		// laid out inside that fixed area rather than the full screen.
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_level_select);
		ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
		params.width = pt.x;
		params.height = pt.y;
		mainLayout.setLayoutParams(params);

		/* タイトルへ戻るボタン */
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		
		/* レベルセレクトボタン */
		beginnerBtn = (RelativeLayout)findViewById(R.id.levelselect_beginner_btn);
		beginnerBtn.setOnClickListener(this);
		mediumBtn = (RelativeLayout)findViewById(R.id.levelselect_medium_btn);
		mediumBtn.setOnClickListener(this);
		seniorBtn = (RelativeLayout)findViewById(R.id.levelselect_senior_btn);
		seniorBtn.setOnClickListener(this);
		proBtn = (RelativeLayout)findViewById(R.id.levelselect_pro_btn);
		proBtn.setOnClickListener(this);

		/* お試し版回答ボタン */
		tryBeginnerBtn = (TOIButton)findViewById(R.id.level_select_biginner_trial_btn);
		tryBeginnerBtn.setOnClickListener(this);
		tryMediumBtn = (TOIButton)findViewById(R.id.level_select_medium_trial_btn);
		tryMediumBtn.setOnClickListener(this);
		trySeniorBtn = (TOIButton)findViewById(R.id.level_select_senior_trial_btn);
		trySeniorBtn.setOnClickListener(this);

		/* フッター広告枠 */
		findViewById(R.id.footer_view).setOnClickListener(this);

		/* ログインボーナス情報を取得 */
		LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);

		/* 広告情報を取得 */
		BannerManager.getInstance().setView(R.id.footer_view);
		// The footer view id is given to the banner manager before the banner request is posted,
		// so the request knows which view to fill.
		BannerManager.getInstance().postGetBanner(this);

		
		// Each view below is sized from the given drawable resource together with this shared
		// ratio, which keeps the buttons in the proportions of their artwork on any screen.
		float scale = ((AppGrobals)getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.level_select_header_ui), R.drawable.s_global_header_bg, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.level_select_header), R.drawable.s_global_header_title_bg, scale);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, scale);
		AppUtils.setMatchSizeFromReal(this, beginnerBtn, R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, mediumBtn, R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, seniorBtn, R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, proBtn, R.drawable.s2_level_btn02_bg, scale);
		// The inner image of each level button gets the same drawable as its container, so the two
		// stay the same size.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_beginner_btn_img), R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_medium_btn_img), R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_senior_btn_img), R.drawable.s2_level_btn01_bg, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_pro_btn_img), R.drawable.s2_level_btn02_bg, scale);
		AppUtils.setMatchSizeFromReal(this, tryBeginnerBtn, R.drawable.s2_level_trial_btn_bg, scale);
		AppUtils.setMatchSizeFromReal(this, tryMediumBtn, R.drawable.s2_level_trial_btn_bg, scale);
		AppUtils.setMatchSizeFromReal(this, trySeniorBtn, R.drawable.s2_level_trial_btn_bg, scale);

		// The left and right text areas of each level button are sized from their own area
		// drawables, with the pro button using the 02 set like its background.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_beginner_btn_left_txt), R.drawable.s2_level_btn01_txt_left_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_beginner_btn_right_txt), R.drawable.s2_level_btn01_txt_right_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_medium_btn_left_txt), R.drawable.s2_level_btn01_txt_left_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_medium_btn_right_txt), R.drawable.s2_level_btn01_txt_right_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_senior_btn_left_txt), R.drawable.s2_level_btn01_txt_left_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_senior_btn_right_txt), R.drawable.s2_level_btn01_txt_right_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_pro_btn_left_txt), R.drawable.s2_level_btn02_txt_left_area, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.levelselect_pro_btn_right_txt), R.drawable.s2_level_btn02_txt_right_area, scale);
		
		// Text sizes are scaled across the whole content tree with the same ratio as the views,
		// after the individual view sizing.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), scale);

		//	Typefaceを設定
		Typeface typeface = ((AppGrobals)getApplication()).getTypeface();
		// The typeface comes from the application object and is applied to every child of the
		// content view, so text set later by code would not get it.
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), typeface);
		
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));	
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the touch, so nothing on the screen receives it while a server
		// request is running or input is disabled.
		if(((AppGrobals)getApplication()).isServerConnecting()) return true;	//	通信中はタッチ無効
		if(!((AppGrobals)getApplication()).isInputEnable()) return true;	//	タッチの無効状態設定時はタッチ無効
		return super.dispatchTouchEvent(ev);
	}
	
	
	//		クリックリスナー(ボタンの処理)
	@Override
	public void onClick(View v) {
		// The same guards are repeated here because a click can still arrive from a touch that was
		// dispatched before either flag changed.
		if(((AppGrobals)getApplication()).isServerConnecting()) return;	//	通信中はクリック無効
		if(!((AppGrobals)getApplication()).isInputEnable()) return;		//	クリックの無効状態設定時はクリック無効
		((AppGrobals)getApplication()).setInputEnable(false);
		//	クリック音再生
		SoundEffectPlayer.getInstance().play("ButtonTap");
		
		// At most one branch matches; each cancels the pending banner request and stores the level
		// code under "level_select", for example "01" for beginner through "04" for pro, before
		// opening the package selection screen.
		if(v.equals(beginnerBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PackageSelect画面へ
			ActivityTransitionExtra.getInstance().putExtras("level_select", "01");
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
		else if(v.equals(mediumBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PackageSelect画面へ
			ActivityTransitionExtra.getInstance().putExtras("level_select", "02");
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
		else if(v.equals(seniorBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PackageSelect画面へ
			ActivityTransitionExtra.getInstance().putExtras("level_select", "03");
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
		else if(v.equals(proBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PackageSelect画面へ
			ActivityTransitionExtra.getInstance().putExtras("level_select", "04");
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
		else if(v.equals(tryBeginnerBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PlayGo画面へ(問題01)
			ActivityTransitionExtra.getInstance().putExtras("level_select", "01");
			// A trial button also stores a question id read from string resources and this class
			// under "prev_activity", then goes straight to the play screen with that level code.
			ActivityTransitionExtra.getInstance().putExtras("question_select", getString(R.string.Level_TrialQuesionId01));
			ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
			AppUtils.nextIntent(this, PlayGoActivity.class, true);
		}
		else if(v.equals(tryMediumBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PlayGo画面へ(問題02)
			ActivityTransitionExtra.getInstance().putExtras("level_select", "02");
			ActivityTransitionExtra.getInstance().putExtras("question_select", getString(R.string.Level_TrialQuesionId02));
			ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
			AppUtils.nextIntent(this, PlayGoActivity.class, true);
		}
		else if(v.equals(trySeniorBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	PlayGo画面へ(問題03)
			ActivityTransitionExtra.getInstance().putExtras("level_select", "03");
			ActivityTransitionExtra.getInstance().putExtras("question_select", getString(R.string.Level_TrialQuesionId03));
			ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
			AppUtils.nextIntent(this, PlayGoActivity.class, true);
		}
		
		// Checked separately from the chain above; since a view equals only itself, this still
		// runs only for the header button.
		if(v.equals(returnTopBtn)) {
			//	広告リクエスト中断
			BannerManager.getInstance().cancel();
			//	タイトル画面へ戻る
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
	}

    @Override
    protected void onResume() {
		((AppGrobals)getApplication()).checkLocale(this);
        // Input is enabled only once this screen is resumed, which also undoes the disable done by
        // the click that led away from it if the user comes back.
        super.onResume();
        ((AppGrobals)getApplication()).setInputEnable(true);		
    }

    @Override
    protected void onPause() {
        // Disabling input while paused drops any touches or keys delivered during the transition
        // to another screen.
        super.onPause();
        ((AppGrobals)getApplication()).setInputEnable(false);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = false;
		// With input disabled the key is dropped and false is returned without calling super, so
		// no default key handling happens either.
		if(!((AppGrobals)getApplication()).isInputEnable()) result = false;	//	クリックの無効状態設定時はクリック無効
		else
		{ 
			int keyCode = event.getKeyCode();
			switch (event.getAction())
			{
			case KeyEvent.ACTION_DOWN:
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:	//	戻るキーでタイトル画面へ戻る
		    		// While a server request runs, back is consumed and does nothing.
		    		if(((AppGrobals)getApplication()).isServerConnecting()) return true;	//	通信中はクリック無効
					((AppGrobals)getApplication()).setInputEnable(false);
					//	クリック音再生
					SoundEffectPlayer.getInstance().play("ButtonTap");
					//	広告リクエスト中断
					BannerManager.getInstance().cancel();
					// Back acts like the header button: sound, banner cancel, then the title
					// screen.
					AppUtils.nextIntent(this, TitleActivity.class, true);
					return true;	
				default:
					break;
				}
				break;
			}
			// Any other key, and every action other than key down including the back key's up
			// event, gets default handling.
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
    @Override
    protected void onDestroy() {
    	DebugLog.d(this.getClass().getName(), "onDestroy");
    	// The dialog holder's dialogs are cleaned and the view tree is released before the login
    	// bonus check is cancelled.
    	mDialogHolder.cleanDialog();
		AppUtils.cleanupView((ViewGroup) findViewById(android.R.id.content));
		LoginBonusManager.getInstance().cancel(false);

		// The button references are dropped so the destroyed activity's views are not kept through
		// its fields.
		returnTopBtn = null;
		beginnerBtn = null;
		mediumBtn = null;
		seniorBtn = null;
		proBtn = null;
		tryBeginnerBtn = null;
		tryMediumBtn = null;
		trySeniorBtn = null;
		
        super.onDestroy();
		// Heap state is logged after super.onDestroy has finished.
		DebugLog.heap();
	}
}
