/*
 * Shows the license screen, which has only two ways out: the header button to the title screen and
 * a second button or the back key to the help screen. onCreate sets up a full-screen layout sized
 * and scaled from the application's match size and ratio, and uses the same typeface and text
 * scaling as the other screens. A shared input-enabled flag on the application object, set in
 * onResume and cleared in onPause and before each navigation, blocks touches, clicks and keys
 * while a server request runs or a transition is under way.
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

import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

//--------------------------------------------------------------------------
//   ライセンス画面
//--------------------------------------------------------------------------
public class LicenseActivity extends AppBaseActivity implements View.OnClickListener
{
	//	フィールド変数
	private TOIButton				returnTopBtn;		//	タイトルへ戻るボタン
	private TOIButton				returnPrevBtn;		//	前の画面へ戻るボタン
	
	//		アクティビティの生成. 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// フルスクリーン対応
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, since Android rejects window features once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* レイアウトを設定 */
		this.setContentView(R.layout.activity_license);

		/* レイアウト全体のサイズ調整 */
		Point pt = ((AppGrobals)getApplication()).getMatchSize();
		// The root layout is forced to the application's match size so the screen fits the same
		// fixed area as the others.
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_license);
		ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
		params.width = pt.x;
		params.height = pt.y;
		mainLayout.setLayoutParams(params);

		/* タイトルへ戻るボタン */
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		/* 前の画面へ戻るボタン */
		returnPrevBtn = (TOIButton)findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);

		
		float scale = ((AppGrobals)getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.license_header_ui), R.drawable.s_global_header_bg, scale);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.license_header), R.drawable.s_global_header_title_bg, scale);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, scale);
		// The previous-screen button is sized from a different drawable than the header button.
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_btn02_bg, scale);
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), scale);

		//	Typefaceを設定
		Typeface typeface = ((AppGrobals)getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), typeface);
		
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(((AppGrobals)getApplication()).isServerConnecting()) return true;	//	通信中はタッチ無効
		if(!((AppGrobals)getApplication()).isInputEnable()) return true;	//	タッチの無効状態設定時はタッチ無効
		return super.dispatchTouchEvent(ev);
	}
	
	//		クリックリスナー(ボタンの処理)
	@Override
	public void onClick(View v) {
		// Checked again here because a click can be delivered from a touch that was dispatched
		// before the flag changed.
		if(((AppGrobals)getApplication()).isServerConnecting()) return;	//	通信中はクリック無効
		if(!((AppGrobals)getApplication()).isInputEnable()) return;	//	クリックの無効状態設定時はクリック無効
		((AppGrobals)getApplication()).setInputEnable(false);
		//	クリック音再生
		SoundEffectPlayer.getInstance().play("ButtonTap");
		
		// Two separate checks; a view equals only itself, so at most one navigation runs per
		// click.
		if(v.equals(returnTopBtn)) {
			//	タイトル画面へ戻る
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		if(v.equals(returnPrevBtn)) {
			//	ヘルプ画面へ戻る
			AppUtils.nextIntent(this, HelpActivity.class, true);
		}

	}

    @Override
    protected void onResume() {
		((AppGrobals)getApplication()).checkLocale(this);
        super.onResume();
        ((AppGrobals)getApplication()).setInputEnable(true);		
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppGrobals)getApplication()).setInputEnable(false);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = false;
		// With input disabled the key is dropped and super is not called, so default back handling
		// cannot run either.
		if(!((AppGrobals)getApplication()).isInputEnable()) result = false;	//	クリックの無効状態設定時はクリック無効
		else
		{ 
			int keyCode = event.getKeyCode();
			switch (event.getAction())
			{
			case KeyEvent.ACTION_DOWN:
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:	//	戻るキーでヘルプ画面へ戻る
		    		// While a server request runs, back is consumed with no navigation.
		    		if(((AppGrobals)getApplication()).isServerConnecting()) return true;	//	通信中はクリック無効
					((AppGrobals)getApplication()).setInputEnable(false);
					//	クリック音再生
					SoundEffectPlayer.getInstance().play("ButtonTap");
					// Unlike the header button, the back key always goes to the help screen rather
					// than the title screen.
					AppUtils.nextIntent(this, HelpActivity.class, true);
					return true;	
				default:
					break;
				}
				break;
			}
			// Other keys and non-down actions, including the back key's release, fall through to
			// default handling.
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}
	
    @Override
    protected void onDestroy() {
    	DebugLog.d(this.getClass().getName(), "onDestroy");
		// The view tree is released and the button fields are cleared before super.onDestroy runs.
		AppUtils.cleanupView((ViewGroup) findViewById(android.R.id.content));
		returnTopBtn = null;
		returnPrevBtn = null;
    	super.onDestroy();
		DebugLog.heap();
	}
}
