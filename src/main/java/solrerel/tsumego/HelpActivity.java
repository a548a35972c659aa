/*
 * Builds the help menu screen: onCreate inflates the layout and wires twelve views to one click
 * listener. It then scales the header and menu buttons by the app-wide match size and ratio, and
 * stretches the menu list and its divider lines to the scaled button width. Taps and the back key
 * share one gate kept in the application object: nothing passes while a server call runs or input
 * is disabled. The first accepted action disables input before moving on, so a second tap cannot
 * start another transition. Most menu entries hand a category string through the
 * ActivityTransitionExtra singleton to HelpDiscriptionActivity.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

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

public class HelpActivity extends AppBaseActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private RelativeLayout headerUI;
    private TOIButton returnTopBtn;

    /**
     * Menu buttons, told apart in onClick by comparing the tapped view with these fields; all
     * except pandaTeacherBtn, useAgreementBtn and licenseBtn send a help_category value that the
     * description screen checks.
     */
    private Button optionBtn;
    private Button mypageBtn;
    private Button tsumegoBtn;
    private Button pandacoinBtn;
    private Button rankBtn;
    private Button pandaTeacherBtn;
    private Button premiumBtn;
    private Button solrerelBtn;
    private Button useAgreementBtn;
    private Button licenseBtn;
    private Button contactBtn;


    private TextView headerTxt;

    private ViewGroup parentView;

    /**
     * Collects dialogs opened by the login bonus check started in onCreate; onDestroy clears them
     * through cleanDialog.
     */
    private DialogHolder mDialogHolder = new DialogHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フルスクリーンにする
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトルバーを隠す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView has to follow requestWindowFeature, because Android rejects window
        // features once content has been set.
        setContentView(R.layout.activity_help);

        // parentView is the framework content root, the tree that the typeface pass walks and that
        // onDestroy cleans up.
        this.parentView = (ViewGroup)this.findViewById(android.R.id.content);
        this.rootLayout = (RelativeLayout) findViewById(R.id.layout_help);
        this.headerUI = (RelativeLayout) findViewById(R.id.help_header_ui);

        this.returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
        this.returnTopBtn.setOnClickListener(this);

        this.optionBtn = (Button) findViewById(R.id.help_list_option_btn);
        this.optionBtn.setOnClickListener(this);

        this.mypageBtn = (Button) findViewById(R.id.help_list_mypage_btn);
        this.mypageBtn.setOnClickListener(this);

        this.tsumegoBtn = (Button) findViewById(R.id.help_list_tsumego_btn);
        this.tsumegoBtn.setOnClickListener(this);

        this.pandacoinBtn = (Button) findViewById(R.id.help_list_pandacoin_btn);
        this.pandacoinBtn.setOnClickListener(this);

        this.rankBtn = (Button) findViewById(R.id.help_list_rank_btn);
        this.rankBtn.setOnClickListener(this);

        this.pandaTeacherBtn = (Button) findViewById(R.id.help_list_panda_teacher_btn);
        this.pandaTeacherBtn.setOnClickListener(this);

        this.premiumBtn = (Button) findViewById(R.id.help_list_premium_btn);
        this.premiumBtn.setOnClickListener(this);

        this.solrerelBtn = (Button) findViewById(R.id.help_list_solrerel_btn);
        this.solrerelBtn.setOnClickListener(this);

        this.useAgreementBtn = (Button) findViewById(R.id.help_list_use_agreement_btn);
        this.useAgreementBtn.setOnClickListener(this);

        this.licenseBtn = (Button) findViewById(R.id.help_list_license_btn);
        this.licenseBtn.setOnClickListener(this);

        this.contactBtn = (Button) findViewById(R.id.help_list_contact_btn);
        this.contactBtn.setOnClickListener(this);

        this.headerTxt = (TextView) findViewById(R.id.help_header);

        //画面サイズ適用
        Point size = ((AppGrobals)getApplication()).getMatchSize();
        ViewGroup.LayoutParams rootParams = this.rootLayout.getLayoutParams();
        // Pins the root layout to the match size kept in the application object; the per-view
        // scaling below uses the matching ratio from the same object.
        rootParams.width = size.x;
        rootParams.height = size.y;
        this.rootLayout.setLayoutParams(rootParams);

        // Starts the login bonus check with this screen's dialog holder; onDestroy cancels the
        // check and clears the dialogs.
        LoginBonusManager.getInstance().postLoginBonusCheck(this, this.mDialogHolder);

        // The footer view is given to the banner singleton before postGetBanner; every tap and
        // back press that leaves the screen cancels the banner first.
        BannerManager.getInstance().setView(R.id.footer_view);
        BannerManager.getInstance().postGetBanner(this);

        float ratio = ((AppGrobals) getApplication()).getMatchRatio();
        //UIサイズ変更
        AppUtils.setMatchSizeFromReal(this, this.headerUI, R.drawable.s_global_header_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, this.headerTxt, R.drawable.s_global_header_title_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, this.returnTopBtn, R.drawable.s_global_header_btn_l, ratio);
        // All eleven menu buttons are scaled from the same drawable, so they share one width,
        // which the menu list and divider lines copy from optionBtn below.
        AppUtils.setMatchSizeFromReal(this, this.optionBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.mypageBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.tsumegoBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.pandacoinBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.rankBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.pandaTeacherBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.premiumBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.solrerelBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.useAgreementBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.licenseBtn, R.drawable.s6_help_list_btn, ratio);
        AppUtils.setMatchSizeFromReal(this, this.contactBtn, R.drawable.s6_help_list_btn, ratio);
        // Text size, typeface and Noto adjustment each run over the whole content tree after the
        // per-view sizing.
        AppUtils.setAllChildMatchTextSize(this, (ViewGroup)this.findViewById(android.R.id.content), ratio);

        //フォントの変更
        Typeface typeface = ((AppGrobals) getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild(this.parentView, typeface);

        AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));


        //メニューリストの幅を、ボタンに合わせる
        ViewGroup.LayoutParams params = findViewById(R.id.help_menu_list).getLayoutParams();
        // Reads optionBtn's width, so this block depends on the sizing call above and has to stay
        // after it.
        params.width = this.optionBtn.getLayoutParams().width;
        findViewById(R.id.help_menu_list).setLayoutParams(params);


        //区切り線の幅も、ボタンに合わせる
        String HELP_MENU_LINE_STR = "help_list_line%02d";
        // Divider ids run from help_list_line00 up to the category count read from a string
        // resource, one line more than categories: with a count of 3, num is 4 and ids
        // help_list_line00 to help_list_line03 are resized. parseInt throws on a non-number, and
        // each looked-up view is used at once, so every id in the range has to exist in the
        // layout.
        int num = Integer.parseInt(getString(R.string.Help_Category_Num)) + 1;
        for (int i = 0; i < num; i++) {
            // Locale.US keeps the %02d padding in ASCII digits whatever the device locale, so the
            // name matches the resource id.
            String lineName = String.format(Locale.US, HELP_MENU_LINE_STR, i);
            // getIdentifier resolves the id by name at run time and returns 0 when no such id
            // exists.
            int      id         = getResources().getIdentifier(lineName, "id", getPackageName());
            ViewGroup.LayoutParams line_params = findViewById(id).getLayoutParams();
            line_params.width = this.optionBtn.getLayoutParams().width;
            findViewById(id).setLayoutParams(line_params);
        }

    }

    /**
     * 通信処理中・入力不可の間はタッチをブロックする.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so while a server call runs or input is disabled no
        // touch reaches any view of this screen.
        if (((AppGrobals) getApplication()).isServerConnecting()) {
            return true;
        }
        if (!((AppGrobals) getApplication()).isInputEnable()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Repeats the touch gate, then disables input at once, so later taps return early until some
     * onResume enables it again. Each view registered in onCreate has a branch below.
     */
    @Override
    public void onClick(View v) {
        // 処理中はタップをブロックする.
        if (((AppGrobals) getApplication()).isServerConnecting()) {
            return;
        }
        if(!((AppGrobals) getApplication()).isInputEnable())
            return;
        ((AppGrobals) getApplication()).setInputEnable(false);

        SoundEffectPlayer.getInstance().play("ButtonTap");
        BannerManager.getInstance().cancel();
        // 画面遷移
        if (v.equals(this.returnTopBtn)) {
            AppUtils.nextIntent(this, TitleActivity.class, true);
            return;
        }else if(v.equals(this.optionBtn)){
            // The category reaches HelpDiscriptionActivity through the shared singleton; that
            // screen falls back to option when nothing is stored, and each string here must match
            // one it checks or it shows no section.
            ActivityTransitionExtra.getInstance().putExtras("help_category","option");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.mypageBtn)){
            ActivityTransitionExtra.getInstance().putExtras("help_category","mypage");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.tsumegoBtn)){
            ActivityTransitionExtra.getInstance().putExtras("help_category","tsumego");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.pandacoinBtn)){
            BannerManager.getInstance().cancel();
            ActivityTransitionExtra.getInstance().putExtras("help_category","pandacoin");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.rankBtn)){
            BannerManager.getInstance().cancel();
            ActivityTransitionExtra.getInstance().putExtras("help_category","rank");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.pandaTeacherBtn)){
            // The tutorial gets this class under prev_activity instead of a help category.
            ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
            AppUtils.nextIntent(this, PandaTutorialActivity.class, true);
            return;
        }else if(v.equals(this.premiumBtn)){
            ActivityTransitionExtra.getInstance().putExtras("help_category","premium");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.solrerelBtn)){
            ActivityTransitionExtra.getInstance().putExtras("help_category","solrerel");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }else if(v.equals(this.useAgreementBtn)){
            AppUtils.nextIntent(this, UseAgreementActivity.class, true);
            return;
        }else if(v.equals(this.licenseBtn)){
            AppUtils.nextIntent(this, LicenseActivity.class, true);
            return;
        }else if(v.equals(this.contactBtn)){
            ActivityTransitionExtra.getInstance().putExtras("help_category","contact");
            AppUtils.nextIntent(this, HelpDiscriptionActivity.class, true);
            return;
        }

    }

    @Override
    protected void onResume() {
        ((AppGrobals) getApplication()).checkLocale(this);
        // The locale check runs before the superclass resumes; input is enabled only after, and
        // onPause disables it again, so events pass only while this screen is in front.
        super.onResume();
        ((AppGrobals) getApplication()).setInputEnable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppGrobals) getApplication()).setInputEnable(false);
    }

    /**
     * ハードウェアキーの処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // 入力出来ない時はキー入力を凍結する.
        if(!((AppGrobals) getApplication()).isInputEnable())
            return false;

        // With input disabled the method has already returned false without asking the superclass.
        // Only ACTION_DOWN of back is intercepted: during a server call it is consumed and does
        // nothing, otherwise it mirrors the return-to-top tap. Other keys and actions go to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // 戻るボタン
                case KeyEvent.KEYCODE_BACK:
                    // 通信処理中は何もせずにキーを消費する
                    if (((AppGrobals) getApplication()).isServerConnecting()) {

                    } else {
                        ((AppGrobals) getApplication()).setInputEnable(false);
                        SoundEffectPlayer.getInstance().play("ButtonTap");
                        BannerManager.getInstance().cancel();
                        AppUtils.nextIntent(this, TitleActivity.class, true);
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {

        // Dialogs are cleared, the view tree cleaned up and the login bonus check cancelled before
        // the field references are dropped and the superclass destroys the activity.
        DebugLog.d(this.getClass().getName(), "onDestroy");
        this.mDialogHolder.cleanDialog();
        AppUtils.cleanupView(this.parentView);
        LoginBonusManager.getInstance().cancel(false);


        this.parentView = null;
        this.rootLayout = null;
        this.headerUI = null;
        this.returnTopBtn = null;

        this.optionBtn = null;
        this.mypageBtn = null;
        this.tsumegoBtn = null;
        this.pandacoinBtn = null;
        this.rankBtn = null;
        this.pandaTeacherBtn = null;
        this.premiumBtn = null;
        this.solrerelBtn = null;
        this.useAgreementBtn = null;
        this.licenseBtn = null;
        this.contactBtn = null;


        this.headerTxt = null;

        super.onDestroy();
        DebugLog.heap();
    }
}
