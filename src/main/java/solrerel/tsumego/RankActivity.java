/*
 * Shows the rank table screen, sized to the resolution held in AppGrobals, with two header buttons
 * that leave it: one goes to the title screen and one goes back to the help page for the "rank"
 * category. Touch, click and key handling all check the application-wide server-connecting and
 * input-enable flags. onResume turns input on, and onPause, each button press and the Back key
 * turn it off, so a quick second tap or key press is dropped while the next screen opens.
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
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class RankActivity extends AppBaseActivity implements View.OnClickListener {

	/** ヘルプへ戻るボタン */
	private TOIButton returnPrevBtn;
	/** TOPボタン */
	private TOIButton returnTopBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン表示にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rank);

		// 画面を、取得した解像度での表示に対応したサイズにする
		Point matchSize = ((AppGrobals) getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_rank);
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		// The root layout is given the size computed by AppGrobals, so every child is laid out
		// inside the resolved screen size rather than the raw window.
		layout.setLayoutParams(resizeParams);

		// Topへ戻るボタン
		returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		// ヘルプへ戻るボタン
		returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);

		// 各パーツのサイズを合わせる
		final float ratio = ((AppGrobals) getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.rank_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.rank_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.rank_table), R.drawable.s10_rank_table, ratio);

		// ボタンのサイズを合わせる
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s, ratio);
		// Text sizing, typeface and the Noto adjustment walk the whole content tree, so they must
		// run after setContentView has created every view.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);
		final Typeface mTypeface = ((AppGrobals) getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), mTypeface);
		// Notoフォント対策（文字列の上下調整）
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// サーバーと通信中か否か
		if(((AppGrobals)getApplication()).isServerConnecting() == true) return true;
		// タッチ禁止か否か
		if(((AppGrobals)getApplication()).isInputEnable() == false) return true;
		// Returning true above consumes the touch, so no view on the screen receives it while a
		// server request is running or input is locked.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		// サーバーと通信中か否か
		if(((AppGrobals)getApplication()).isServerConnecting() == true) return;
		// タッチ禁止か否か
		if(((AppGrobals)getApplication()).isInputEnable() == false) return;
		// ボタンタップイベントを禁止にする
		((AppGrobals)getApplication()).setInputEnable(false);
		// ボタン音
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// Input was locked just above, so a second tap that arrives before the next screen appears
		// is rejected by the guard checks at the top.
		if(v.equals(returnTopBtn)) {
			// TOP画面へ
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		if(v.equals(returnPrevBtn)) {
			// ヘルプへ戻る
			ActivityTransitionExtra.getInstance().putExtras("help_category", "rank");
			AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
		}
	}
	@Override
	protected void onResume() {
		// ロケール設定のチェック
		((AppGrobals)getApplication()).checkLocale(this);
		super.onResume();
		// ボタンを有効状態に戻す
		((AppGrobals)getApplication()).setInputEnable(true);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// タッチ禁止状態の設定
		((AppGrobals)getApplication()).setInputEnable(false);
	}
	/**
	 * KeyEventのオーバーライド
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// タッチ禁止か否か
		if(((AppGrobals)getApplication()).isInputEnable() == false) return false;
		// With input locked, the method returns false before this point without calling the
		// superclass, so no view gets the key. Only key-down is handled, and Back then does the
		// same as the help button; while a request runs, Back is consumed with no action.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// サーバーと通信中か否か
				if(((AppGrobals)getApplication()).isServerConnecting()) return true;
				// タッチ禁止状態の設定
				((AppGrobals)getApplication()).setInputEnable(false);
				// ボタン音
				SoundEffectPlayer.getInstance().play("ButtonTap");
				
				// ヘルプへ戻る
				ActivityTransitionExtra.getInstance().putExtras("help_category", "rank");
				AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onDestroy() {
		DebugLog.d(getClass().getName(), "onDestroy");
		// ビューのインスタンス削除
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
		// The button fields are cleared after the view cleanup, so the destroyed activity keeps no
		// references to them.
		returnTopBtn = null;
		returnPrevBtn = null;
		super.onDestroy();
		DebugLog.heap();
	}

}
