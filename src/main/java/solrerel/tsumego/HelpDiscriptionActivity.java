/*
 * Shows one help category chosen on the help menu. onCreate inflates a layout holding every
 * category section and scales the header, sub content area and link buttons by the app-wide match
 * ratio. It then reads help_category from the ActivityTransitionExtra singleton and sets that
 * section visible under its header string. The link buttons lead to other screens, the purchase
 * description, or an external browser for the home page and for a contact page whose URL carries
 * the saved user key and encoded user name. Input follows the same application-wide gate as the
 * help menu: blocked during server calls, disabled by the first accepted tap or back press, and
 * re-enabled in onResume.
 */
package solrerel.tsumego;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.pelbetor.android.common.DebugLog;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class HelpDiscriptionActivity extends AppBaseActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private LinearLayout headerUI;
    private TOIButton returnTopBtn;
    private TOIButton returnPrevBtn;
    private TOIButton optionBtn;
    private TOIButton mypageBtn;
    private TOIButton rankBtn;
    private TOIButton premiumBtn;
    private TOIButton solrerelBtn;

    /**
     * Opens the same screen as mypageBtn.
     */
    private TOIButton premiumInMypageBtn;

    private TOIButton contactBtn;
    private TextView headerTxt;

    private ViewGroup parentView;
    /**
     * Set once in onCreate from the shared singleton and not read again after the section is
     * chosen.
     */
    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // フルスクリーンにする
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトルバーを隠す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView has to follow requestWindowFeature, which Android rejects once content is
        // set.
        setContentView(R.layout.activity_help_desc);

        this.parentView = (ViewGroup) this.findViewById(android.R.id.content);
        this.rootLayout = (RelativeLayout) findViewById(R.id.layout_help_desc);
        this.headerUI = (LinearLayout) findViewById(R.id.help_desc_header_ui);

        this.returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
        this.returnTopBtn.setOnClickListener(this);

        this.returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
        this.returnPrevBtn.setOnClickListener(this);

        this.optionBtn = (TOIButton) findViewById(R.id.help_desc_content_option_btn);
        this.optionBtn.setOnClickListener(this);

        this.mypageBtn = (TOIButton) findViewById(R.id.help_desc_content_mypage_btn);
        this.mypageBtn.setOnClickListener(this);

        this.premiumInMypageBtn = (TOIButton) findViewById(R.id.help_desc_content_premium_in_mypage_btn);
        this.premiumInMypageBtn.setOnClickListener(this);

        this.rankBtn = (TOIButton) findViewById(R.id.help_desc_content_rank_btn);
        this.rankBtn.setOnClickListener(this);

        this.premiumBtn = (TOIButton) findViewById(R.id.help_desc_content_premium_btn);
        this.premiumBtn.setOnClickListener(this);

        this.solrerelBtn = (TOIButton) findViewById(R.id.help_desc_content_solrerel_btn);
        this.solrerelBtn.setOnClickListener(this);

        this.contactBtn = (TOIButton) findViewById(R.id.help_desc_content_contact_btn);
        this.contactBtn.setOnClickListener(this);


        this.headerTxt = (TextView) findViewById(R.id.help_desc_header);

        //画面サイズ適用
        Point size = ((AppGrobals)getApplication()).getMatchSize();
        // The root layout takes the match size from the application object before the per-view
        // scaling uses the matching ratio.
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        rootLayout.setLayoutParams(params);

        float ratio = ((AppGrobals) getApplication()).getMatchRatio();

        //UIサイズ変更
        AppUtils.setMatchSizeFromReal(this, this.headerUI, R.drawable.s_global_header_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, this.headerTxt, R.drawable.s_global_header_title_bg, ratio);

        // The sub content area and its image are looked up by id here and not kept in fields, so
        // onDestroy has no reference of theirs to drop.
        AppUtils.setMatchSizeFromReal(this, this.findViewById(R.id.help_desc_sub_content_area), R.drawable.s6_help_desc_premium_content_area_bg, ratio);
        AppUtils.setMatchSizeFromReal(this, this.findViewById(R.id.help_desc_sub_content_img), R.drawable.s6_help_desc_premium_content_img, ratio);
        AppUtils.setMatchSizeFromReal(this, this.returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
        AppUtils.setMatchSizeFromReal(this, this.returnPrevBtn, R.drawable.s_global_header_btn_s, ratio);

        // All seven link buttons share one background drawable and are scaled alike.
        AppUtils.setMatchSizeFromReal(this, this.optionBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.mypageBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.premiumInMypageBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.rankBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.premiumBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.solrerelBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        AppUtils.setMatchSizeFromReal(this, this.contactBtn, R.drawable.s6_help_desc_btn01_bg, ratio);

        // Text size, typeface and Noto adjustment each walk the whole content tree after the
        // per-view sizing.
        AppUtils.setAllChildMatchTextSize(this, this.parentView, ratio);

        //フォントの変更
        Typeface typeface = ((AppGrobals) getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild(this.parentView, typeface);

        AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));


        //ヘルプカテゴリ取得処理及び表示処理
        category = ActivityTransitionExtra.getInstance().getExtras("help_category","option");

        // The default of option means a start with nothing stored shows the option section. The
        // eight names match what HelpActivity stores; any other value matches no branch, leaving
        // the header text as laid out and no section made visible.
        if(category.equals("option")){
            headerTxt.setText(R.string.HelpDescription_Category00_Header);
            (findViewById(R.id.help_desc_content_option)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("mypage")){
            headerTxt.setText(R.string.HelpDescription_Category01_Header);
            (findViewById(R.id.help_desc_content_mypage)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("tsumego")){
            headerTxt.setText(R.string.HelpDescription_Category02_Header);
            (findViewById(R.id.help_desc_content_tsumego)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("pandacoin")){
            headerTxt.setText(R.string.HelpDescription_Category03_Header);
            (findViewById(R.id.help_desc_content_pandacoin)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("rank")){
            headerTxt.setText(R.string.HelpDescription_Category04_Header);
            (findViewById(R.id.help_desc_content_rank)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("premium")){
            headerTxt.setText(R.string.HelpDescription_Category06_Header);
            (findViewById(R.id.help_desc_content_premium)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("solrerel")){
            headerTxt.setText(R.string.HelpDescription_Category07_Header);
            (findViewById(R.id.help_desc_content_solrerel)).setVisibility(View.VISIBLE);
        }
        else if(category.equals("contact")){
            headerTxt.setText(R.string.HelpDescription_Category09_Header);
            (findViewById(R.id.help_desc_content_contact)).setVisibility(View.VISIBLE);
        }

    }

    /**
     * 通信処理中・入力不可の間はタッチをブロックする.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Consumes every touch while a server call runs or input is disabled, so no view sees it.
        if (((AppGrobals) getApplication()).isServerConnecting()) {
            return true;
        }
        if (!((AppGrobals) getApplication()).isInputEnable()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Disables input before acting, so a double tap starts one transition. The browser branches
     * leave input disabled as well; onResume enables it again when the user comes back.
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
        // 画面遷移
        if (v.equals(this.returnTopBtn)) {
            AppUtils.nextIntent(this, TitleActivity.class, true);
        }else if(v.equals(this.returnPrevBtn)) {
            AppUtils.nextIntent(this, HelpActivity.class, true);
        }else if(v.equals(this.optionBtn)) {
            AppUtils.nextIntent(this, OptionActivity.class, true);
        }else if(v.equals(this.mypageBtn)) {
            AppUtils.nextIntent(this, MyPageActivity.class, true);
        }else if(v.equals(this.premiumInMypageBtn)) {
            AppUtils.nextIntent(this, MyPageActivity.class, true);
        }else if(v.equals(this.rankBtn)) {
            AppUtils.nextIntent(this, RankActivity.class, true);
        }else if(v.equals(this.premiumBtn)) {
            // PurchaseDescriptionActivity gets this class as prev_activity plus a showItemList
            // value through the shared singleton.
            ActivityTransitionExtra.getInstance().putExtras("prev_activity", this.getClass());
            ActivityTransitionExtra.getInstance().putExtras("showItemList", 11);
            AppUtils.nextIntent(this, PurchaseDescriptionActivity.class, true);
        }else if(v.equals(this.solrerelBtn)){
            // The home page URL comes from a string resource and opens through ACTION_VIEW, so the
            // system picks the app that handles the link.
            Uri uri = Uri.parse(getString(R.string.Global_SolrerelHomePageUrl));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            AppUtils.nextIntent(this, intent, false);
        }else if(v.equals(this.contactBtn)){

            // The contact URL is the resource base followed by userkey and username query
            // parameters read from default shared preferences: with key k1 and name a b it ends in
            // ?userkey=k1&username=a%20b. Missing preferences default to empty strings, giving
            // ?userkey=&username=.
            StringBuffer contactUrl = new StringBuffer(getString(R.string.HttpConnect_ContactPageURL));
            String key = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("userkey", "");
            // The username is encoded once, so a space becomes %20.
            String username = AppUtils.urlEncodeRFC3986(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("username", ""), "UTF-8");
            contactUrl.append("?userkey=");
            contactUrl.append(key);
            contactUrl.append("&username=");
            contactUrl.append(username);

            Uri uri = Uri.parse(contactUrl.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            AppUtils.nextIntent(this, intent, false);
        }
    }

    @Override
    protected void onResume() {
        ((AppGrobals) getApplication()).checkLocale(this);
        // The locale check runs before the superclass resumes; input is enabled only after, and
        // onPause disables it again.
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
        // Only ACTION_DOWN of back is handled: during a server call it is consumed and does
        // nothing, otherwise it disables input, plays the tap sound and returns to the help menu
        // rather than the title screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // 戻るボタン
                case KeyEvent.KEYCODE_BACK:
                    // 通信処理中は何もせずにキーを消費する
                    if (((AppGrobals) getApplication()).isServerConnecting()) {

                    } else {
                        ((AppGrobals) getApplication()).setInputEnable(false);
                        SoundEffectPlayer.getInstance().play("ButtonTap");
                        AppUtils.nextIntent(this, HelpActivity.class, true);
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        DebugLog.d(this.getClass().getName(), "onDestroy");
        // Cleans up the content tree before dropping the field references; unlike the help menu
        // there is no dialog holder or login bonus check to release here.
        AppUtils.cleanupView(this.parentView);
        parentView = null;
        rootLayout = null;
        headerUI = null;
        returnTopBtn = null;
        returnPrevBtn = null;
        optionBtn = null;
        mypageBtn = null;
        premiumInMypageBtn = null;
        rankBtn = null;
        premiumBtn = null;
        solrerelBtn = null;
        contactBtn = null;
        headerTxt = null;

        super.onDestroy();
        DebugLog.heap();
    }
}
