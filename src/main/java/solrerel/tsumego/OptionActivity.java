/*
 * Shows the options menu screen. It sizes the layout to the app's match size, sends all seven
 * buttons to one click handler, and starts the login bonus check and the banner fetch. Touches,
 * clicks and the back key all check two flags on the application object: input enabled and server
 * connecting. onResume turns input on, onPause turns it off, and any accepted click turns it off
 * before leaving. Option buttons pass a number under "option_select" to the description screen,
 * and the return button and back key go to the title screen.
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

public class OptionActivity extends AppBaseActivity implements View.OnClickListener{
	private TOIButton returnTopBtn;

	/**
	 * Given to the login bonus check so it can show dialogs; onDestroy clears them through
	 * cleanDialog.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature before setContentView, so these window calls must
		// stay above the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_option);

		// The root layout takes the application's match size instead of its XML size, and the
		// ratio below scales the children to fit it.
		Point matchSize = ((AppGrobals) getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_option);
		android.view.ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);

		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		findViewById(R.id.option_volume_btn).setOnClickListener(this);
		findViewById(R.id.option_tap_btn).setOnClickListener(this);
		findViewById(R.id.option_issue_id_btn).setOnClickListener(this);
		findViewById(R.id.option_resume_btn).setOnClickListener(this);
		findViewById(R.id.option_timelimit_btn).setOnClickListener(this);
		findViewById(R.id.option_notify_btn).setOnClickListener(this);

			LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);

		BannerManager.getInstance().setView(R.id.footer_view);
		BannerManager.getInstance().postGetBanner(this);

		// Each header and button is sized from its drawable's real size times this ratio, so all
		// buttons share the same background size.
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_volume_btn), R.drawable.s7_option_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_tap_btn), R.drawable.s7_option_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_issue_id_btn), R.drawable.s7_option_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_resume_btn), R.drawable.s7_option_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_timelimit_btn), R.drawable.s7_option_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.option_notify_btn), R.drawable.s7_option_btn01_bg, ratio);

		// Text sizes, typeface and font adjustment run over the whole content tree, so they reach
		// every child view, not just the ones named above.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);

		Typeface typeFace = ((AppGrobals)getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content), typeFace);

		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the touch without passing it to any view, which blocks all taps
		// while a server call runs or input is off.
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			return true;
		}
		if (!((AppGrobals)getApplication()).isInputEnable()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v){
		// Input is checked again here, then turned off, so a quick second tap cannot start a
		// second transition; onResume turns it back on.
		if (((AppGrobals)getApplication()).isServerConnecting()||!((AppGrobals)getApplication()).isInputEnable()) {
			return;
		}
		((AppGrobals)getApplication()).setInputEnable(false);
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// This is a plain if rather than part of the chain below, so it is checked against every
		// clicked view.
		if(v.equals(returnTopBtn)){
			BannerManager.getInstance().cancel();
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		// "option_select" values: volume 0, tap 1, time limit 2, issue ID 4, notify 5. Each branch
		// cancels the banner request before leaving.
		if (v.getId()==R.id.option_volume_btn) {
			BannerManager.getInstance().cancel();
			ActivityTransitionExtra.getInstance().putExtras("option_select", 0);
			AppUtils.nextIntent(this, OptionDescriptionActivity.class, true);
		} else if (v.getId()==R.id.option_tap_btn) {
	   		BannerManager.getInstance().cancel();
	    	ActivityTransitionExtra.getInstance().putExtras("option_select", 1);
			AppUtils.nextIntent(this, OptionDescriptionActivity.class, true);
		} else if (v.getId()==R.id.option_timelimit_btn) {
    		BannerManager.getInstance().cancel();
			ActivityTransitionExtra.getInstance().putExtras("option_select", 2);
			AppUtils.nextIntent(this, OptionDescriptionActivity.class, true);
		} else if (v.getId()==R.id.option_notify_btn) {
	   		BannerManager.getInstance().cancel();
	    	ActivityTransitionExtra.getInstance().putExtras("option_select", 5);
			AppUtils.nextIntent(this, OptionDescriptionActivity.class, true);
		} else if (v.getId()==R.id.option_issue_id_btn) {
	   		BannerManager.getInstance().cancel();
	    	ActivityTransitionExtra.getInstance().putExtras("option_select", 4);
			AppUtils.nextIntent(this, OptionDescriptionActivity.class, true);
		} else if (v.getId()==R.id.option_resume_btn) {
    		BannerManager.getInstance().cancel();
	    	// The resume screen gets this activity's class under "prev_activity" instead of an
	    	// "option_select" number.
	    	ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
	    	AppUtils.nextIntent(this, ResumeActivity.class, true);
		}
	}

	@Override
	protected void onResume() {
		((AppGrobals)getApplication()).checkLocale(this);
		super.onResume();
		((AppGrobals)getApplication()).setInputEnable(true);
	}

	@Override
	protected void onPause(){
		// Input stays off while the screen is paused, so the touch, click and key handlers ignore
		// events until onResume.
		super.onPause();
		((AppGrobals)getApplication()).setInputEnable(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Returning false without calling super drops the key, so the back key does nothing while
		// input is off.
		if (!((AppGrobals)getApplication()).isInputEnable()) {
			return false;
		}
    	switch (event.getAction()) {
    	case KeyEvent.ACTION_DOWN:
    		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// While connecting, the back press is consumed and does nothing; otherwise it acts
				// like the return button.
				if (((AppGrobals)getApplication()).isServerConnecting()) {
					return true;
				}
				((AppGrobals)getApplication()).setInputEnable(false);
				SoundEffectPlayer.getInstance().play("ButtonTap");
				BannerManager.getInstance().cancel();
	    		AppUtils.nextIntent(this, TitleActivity.class, true);
				return true;
			}
    		break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy(){
		DebugLog.d(this.getClass().getName(), "onDestroy");
		// Dialogs and views are released and the bonus check cancelled before super.onDestroy,
		// while the content view can still be found.
		mDialogHolder.cleanDialog();
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
		returnTopBtn = null;
		LoginBonusManager.getInstance().cancel(false);

		super.onDestroy();

		DebugLog.heap();
	}

}
