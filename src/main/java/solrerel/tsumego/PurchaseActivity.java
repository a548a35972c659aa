/*
 * Shows a purchase menu with a return button and two purchase buttons, and starts a login-bonus
 * check and a banner load when created. A tap on either purchase button stores a display value and
 * this class in the shared ActivityTransitionExtra singleton, then moves to
 * PurchaseDescriptionActivity. The return button and the back key clear those extras and go to
 * TitleActivity instead. Each accepted tap disables input before acting, so further taps are
 * dropped until input is enabled again, as onResume does.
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

public class PurchaseActivity extends AppBaseActivity 
	implements View.OnClickListener {
	
	/**
	 * Holder shared with the login-bonus check and released through cleanDialog in onDestroy.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();	// Dialog保持用.
	
	private TOIButton returnTopBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 画面をフルスクリーン表示にします.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトルを非表示にします.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Content is set after requestWindowFeature, the order Android requires for window
		// features.
		setContentView(R.layout.activity_purchase);
		
		// 画面サイズ設定.
		Point matchSize = ((AppGrobals)getApplication()).getMatchSize();
		
		// レイアウトサイズ設定.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_purchase);
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width 	= matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);
		
		// 戻るボタン.
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		// The purchase buttons are not kept in fields, so onClick tells them apart by view id,
		// while the return button is matched by reference.
		returnTopBtn.setOnClickListener(this);
		
		// コイン購入ボタン.
		((TOIButton)findViewById(R.id.purchase_coin_btn)).setOnClickListener(this);
		// プレミアム購入ボタン.
		((TOIButton)findViewById(R.id.purchase_premium_btn)).setOnClickListener(this);
		
		// ログインボーナスを確認.
		LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);
		
		// バナー表示.
		BannerManager.getInstance().setView(R.id.footer_view);
		// バナーを取得(表示).
		BannerManager.getInstance().postGetBanner(this);

		// 画面サイズで見た目調整.
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		
		// ヘッダー部.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_header_ui), R.drawable.s_global_header_bg, ratio);
		// ヘッダー部.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_header), R.drawable.s_global_header_title_bg, ratio);
		// 戻るButton.
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, ratio);
		
		// コイン購入ボタン.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_coin_btn), R.drawable.s5_purchase_top_btn01_bg, ratio);
		// プレミアム購入ボタン.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_premium_btn), R.drawable.s5_purchase_top_btn02_bg, ratio);
		
		// ボタン内文言調整.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);
		
		// フォント変更.
		Typeface tf = ((AppGrobals)getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), tf);
		// フォントサイズ調整.
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Consuming the event keeps it from every child view while the app is connecting or while
		// input is disabled.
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
		
		// A blocked click does nothing. Otherwise input is disabled before any branch, so a second
		// tap during the transition is already dropped by dispatchTouchEvent.
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			// サーバ接続中は何もさせない.
			
		} else if (!((AppGrobals)getApplication()).isInputEnable()) {
			// 入力不可なら何もさせない.
			
		} else {
			// 入力禁止.
			((AppGrobals)getApplication()).setInputEnable(false);
			
			// 効果音再生.
			SoundEffectPlayer.getInstance().play("ButtonTap");
			
			// 戻るボタン.
			if (v.equals(returnTopBtn)) {
				// バナー非表示.
				BannerManager.getInstance().cancel();
								
				// 遷移先に渡すデータを消去.
				ActivityTransitionExtra.getInstance().clearExtras();
				
				// 画面遷移.
				AppUtils.nextIntent(this, TitleActivity.class, true);
				
			// コイン購入ボタン.
			} else if (v.getId() == R.id.purchase_coin_btn) {
				// バナー非表示.
				BannerManager.getInstance().cancel();
				
				// 遷移先のIntentにデータ格納.
				ActivityTransitionExtra.getInstance().putExtras("showItemList", 1);
				// The two purchase buttons differ only in the showItemList value, 1 here and 11
				// for premium; prev_activity passes this class on to the description screen.
				ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
				
				// 画面遷移.
				AppUtils.nextIntent(this, PurchaseDescriptionActivity.class, true);
				
			// プレミアム購入ボタン.
			} else if (v.getId() == R.id.purchase_premium_btn) {
				// バナー非表示.
				BannerManager.getInstance().cancel();
				
				// 遷移先のIntentにデータ格納.
				ActivityTransitionExtra.getInstance().putExtras("showItemList", 11);
				ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
				
				// 画面遷移.
				AppUtils.nextIntent(this, PurchaseDescriptionActivity.class, true);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// 言語設定.
		((AppGrobals)getApplication()).checkLocale(this);
		
		// Input is re-enabled only after super.onResume, and onPause disables it again.
		super.onResume();
		
		// 入力許可.
		((AppGrobals)getApplication()).setInputEnable(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// 入力禁止.
		((AppGrobals)getApplication()).setInputEnable(false);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// With input disabled, the key is reported as unhandled and does not reach super.
		if (!((AppGrobals)getApplication()).isInputEnable()) {
			// 入力不可なら何もさせない.
			return false;
		}

		// Only the back key's ACTION_DOWN is handled here; it follows the same path as the return
		// button, including clearing the extras.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:

                    // While the app is connecting, the back key is consumed and nothing else
                    // happens.
                    if (((AppGrobals)getApplication()).isServerConnecting()) {
                        // サーバ接続中は何もさせない.
                        return true;
                    }
                    
                    // 入力禁止.
                    ((AppGrobals)getApplication()).setInputEnable(false);
                    SoundEffectPlayer.getInstance().play("ButtonTap");

                    // バナー非表示.
                    BannerManager.getInstance().cancel();
                    
    				// 遷移先に渡すデータを消去.
    				ActivityTransitionExtra.getInstance().clearExtras();
                    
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
		// Dialogs are released first, then the views are cleaned and the login-bonus loader is
		// cancelled, all before the button reference is nulled and super.onDestroy runs.
		DebugLog.d(getClass().getName(), "onDestroy");

		// Dialog解放.
		mDialogHolder.cleanDialog();
		
    	// Viewオブジェクトを解放.
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));

		// ログインボーナスLoaderをアボート.
		LoginBonusManager.getInstance().cancel(false);

		// その他インスタンスを解放.
		returnTopBtn = null;
		
		super.onDestroy();
		
		// メモリ確認ログ.
    	DebugLog.heap();
	}
}
