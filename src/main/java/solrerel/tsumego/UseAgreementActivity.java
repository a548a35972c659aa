/*
 * Shows a full-screen use-agreement screen sized to the application's matched dimensions, with one
 * header button leading to the title screen and another back to the help screen. Input is gated by
 * a flag shared on the application object: onResume turns it on, while onPause, each click that
 * passes the guards and an accepted back press turn it off before navigating, so repeated taps
 * during a transition are dropped. Touches are also swallowed while the application reports a
 * server connection, and onDestroy tears down the view tree.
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

public class UseAgreementActivity extends AppBaseActivity implements View.OnClickListener {
    private TOIButton returnTopBtn;
    private TOIButton returnPrevBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is made full screen and untitled; requestWindowFeature has to run before
        // setContentView or Android throws.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_use_agreement);

        // Forces the root layout to the shared matched size, so the screen keeps the same frame as
        // the application's other screens.
        Point size = ((AppGrobals) getApplication()).getMatchSize();
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_activity_use_agreement);
        ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
        mainLayoutParams.width = size.x;
        mainLayoutParams.height = size.y;
        mainLayout.setLayoutParams(mainLayoutParams);

        returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
        returnTopBtn.setOnClickListener(this);
        returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
        returnPrevBtn.setOnClickListener(this);

        // Each header piece and button is sized from its background drawable and the shared ratio,
        // then text across the whole content tree is scaled by the same ratio.
        float ratio = ((AppGrobals) getApplication()).getMatchRatio();
        AppUtils.setMatchSizeFromReal(this, findViewById(R.id.use_agreement_activity_header_ui), R.drawable.s_global_header_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, findViewById(R.id.use_agreement_activity_header), R.drawable.s_global_header_title_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_l, ratio);
        AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_btn02_bg, ratio);
        AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), ratio);

        Typeface typeFace = ((AppGrobals) getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), typeFace);
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the touch, so no child view sees it while connecting or while
        // input is off.
        if (((AppGrobals) getApplication()).isServerConnecting()) return true;
        if (!((AppGrobals) getApplication()).isInputEnable()) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        // Checked again here as well as in dispatchTouchEvent; input is switched off before
        // navigation so a second tap cannot start a second transition.
        if (((AppGrobals) getApplication()).isServerConnecting()) return;
        if (!((AppGrobals) getApplication()).isInputEnable()) return;
        ((AppGrobals) getApplication()).setInputEnable(false);
        SoundEffectPlayer.getInstance().play("ButtonTap");

        // The two buttons are distinct views, so at most one branch runs.
        if (v.equals(returnTopBtn)) {
            AppUtils.nextIntent(this, TitleActivity.class, true);
        }
        if (v.equals(returnPrevBtn)) {
            AppUtils.nextIntent(this, HelpActivity.class, true);
        }
    }

    @Override
    protected void onResume() {
        ((AppGrobals) getApplication()).checkLocale(this);
        // checkLocale runs before super.onResume, and input is only re-enabled once the screen is
        // resumed.
        super.onResume();
        ((AppGrobals) getApplication()).setInputEnable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppGrobals) getApplication()).setInputEnable(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With input off, key events are reported unhandled and are not passed on to the default
        // handling.
        if (!((AppGrobals) getApplication()).isInputEnable()) return false;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back is consumed but ignored during a server connection; otherwise it
                        // goes to the help screen, the same target as returnPrevBtn.
                        if (((AppGrobals) getApplication()).isServerConnecting()) return true;
                        ((AppGrobals) getApplication()).setInputEnable(false);
                        SoundEffectPlayer.getInstance().play("ButtonTap");
                        AppUtils.nextIntent(this, HelpActivity.class, true);
                        return true;
                }
                break;
        }

        // Key-up events and every key other than back fall through to the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        DebugLog.d(this.getClass().getName(), "onDestroy");
        // Views are cleaned up and the button fields cleared before super.onDestroy so the
        // activity keeps no view references.
        AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
        returnTopBtn = null;
        returnPrevBtn = null;
        super.onDestroy();
        DebugLog.heap();
    }
}
