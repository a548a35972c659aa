/*
 * Shows one of several full-screen notice panels, chosen by a command string given at
 * construction: a login-bonus notice with the stored ticket count, a registration-complete notice
 * with a name, or a restore-complete notice. onCreate hides both panels, then reveals and sizes
 * the one the command selects and wires its single button. Last, it scales text and applies the
 * app typeface across the whole content. A tap plays a sound and then either dismisses the dialog
 * or reports the command to the listener.
 */
package solrerel.tsumego.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.pelbetor.android.common.Utils;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class AgreeZeroDialog extends Dialog implements View.OnClickListener {

    /**
     * When null, a tap dismisses the dialog; when set, the dialog stays open and the listener gets
     * the command string.
     */
    private OnAgreeActionListener listener;
    /**
     * The default "" matches no branch, so the one-argument constructor leaves both panels hidden
     * and registers no button listener.
     */
    private String initCmd = "";
    /**
     * The LoginBonus and RegistSuccess branches read params[0], so those commands need at least
     * one argument; IssueSuccess reads none.
     */
    private String[] params;
    private Point dispSize;
    private Context context = null;

    public AgreeZeroDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AgreeZeroDialog(Context context, String cmd, String... args ) {
        super(context);
        this.context = context;
        this.initCmd = cmd;
        this.params = args;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The display size feeds each branch's window size. The panel inside is sized separately
        // from the app's match size.
        this.dispSize = Utils.getDisplaySize(this.context);

        setContentView(R.layout.dialog_agree_zero);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCancelable(false);


        // Both panels start hidden and each branch reveals one. If no command matches, nothing is
        // shown and no tap can reach onClick.
        this.findViewById(R.id.layout_loginbonus).setVisibility(View.GONE);
        this.findViewById(R.id.layout_register_success).setVisibility(View.GONE);

        // The context must be an Activity whose Application is AppGrobals, or these casts throw a
        // ClassCastException.
        float ratio = ((AppGrobals)((Activity) this.context).getApplication()).getMatchRatio();
        Typeface customTypeface = ((AppGrobals)((Activity) this.context).getApplication()).getTypeface();
        String str;

        if (this.initCmd == "LoginBonus") {

            // サイズ指定
            this.getWindow().setLayout(dispSize.x, dispSize.y);

            Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

            RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_loginbonus);

            layout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
            resizeParams.width = matchSize.x;
            resizeParams.height= matchSize.y;
            layout.setLayoutParams(resizeParams);

            // メッセージ
            ((TextView) this.findViewById(R.id.purchase_desc_buy_coin_txt)).setText(this.params[0]);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            // If the preference is missing, the count defaults to 0; the value is formatted into
            // the string resource.
            int ticketNum = sp.getInt("login_ticket", 0);
            str = this.context.getString(R.string.LoginBonus_CurrentTicketText,ticketNum);

            ((TextView) this.findViewById(R.id.question_add_currentnum_txt)).setText(str);

            // ボタンのイベント登録
            ((TOIButton) this.findViewById(R.id.purchase_desc_pandacoin_purchase_btn)).setOnClickListener(this);

            AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.question_add_pandacoin_title), R.drawable.s0_loginbonus_ticket_img, ratio);
            AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.question_add_currentnum_txt), R.drawable.s0_loginbonus_curent_ticket_area_bg, ratio);
            // The button is scaled from its drawable's real size times the match ratio, as in the
            // other dialogs.
            AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.purchase_desc_pandacoin_purchase_btn), R.drawable.s_global_lightbox_btn03_bg, ratio);

        }




        else if (this.initCmd == "RegistSuccess") {

            this.getWindow().setLayout(dispSize.x, dispSize.y);

            Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

            RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_register_success);
            layout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
            resizeParams.width = matchSize.x;
            resizeParams.height= matchSize.y;
            layout.setLayoutParams(resizeParams);

            // 文言
            ((TextView) this.findViewById(R.id.register_success_header)).setText(R.string.AgreeZero_RegisterCompleteHeaderText);
            ((TextView) this.findViewById(R.id.register_success_registname)).setText(this.params[0]);
            AppUtils.setTypefaceTextView((TextView) this.findViewById(R.id.register_success_header), customTypeface);
            AppUtils.setTypefaceTextView((TextView) this.findViewById(R.id.register_success_registname), customTypeface);

            //イベント
            ((TOIButton) this.findViewById(R.id.register_success_ok_btn)).setOnClickListener(this);

            //レイアウト
            AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.register_success_ok_btn), R.drawable.s_global_lightbox_btn03_bg, ratio);

        }




        else if (this.initCmd == "IssueSuccess") {

            this.getWindow().setLayout(dispSize.x, dispSize.y);

            Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

            // Reuses the registration panel with a different header. INVISIBLE hides the name but,
            // unlike GONE, keeps its space, so the layout matches the registration case.
            RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_register_success);
            layout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
            resizeParams.width = matchSize.x;
            resizeParams.height= matchSize.y;
            layout.setLayoutParams(resizeParams);

            // 文言
            ((TextView) this.findViewById(R.id.register_success_header)).setText(R.string.AgreeZero_RestoreCompleteHeaderText);
            AppUtils.setTypefaceTextView((TextView) this.findViewById(R.id.register_success_header), customTypeface);
            this.findViewById(R.id.register_success_registname).setVisibility(View.INVISIBLE);

            //イベント
            ((TOIButton) this.findViewById(R.id.register_success_ok_btn)).setOnClickListener(this);

            //レイアウト
            AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.register_success_ok_btn), R.drawable.s_global_lightbox_btn03_bg, ratio);

        }





        // Runs for every command, after the branch has set its texts, so scaling and typeface
        // reach the text just set.
        AppUtils.setAllChildMatchTextSize(this.context, (ViewGroup) this.findViewById(android.R.id.content),  ratio);
        AppUtils.setTypefaceAllChild((ViewGroup) this.findViewById(android.R.id.content), customTypeface);
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) this.findViewById(android.R.id.content));
    }

    @Override
    public void onClick(View v) {

        SoundEffectPlayer.getInstance().play("ButtonTap");

        if(this.listener == null){
            this.dismiss();
            // Drops the context reference once the dialog has closed itself.
            this.context = null;
        }else{
            // Both possible buttons map to the single positive callback; initCmd tells the
            // listener which panel was shown.
            if (v.getId() == R.id.purchase_desc_pandacoin_purchase_btn || v.getId() == R.id.register_success_ok_btn) {
                this.listener.AgreeZeroDialogSelectPositive(this, this.initCmd);
            }
        }

    }

    public void setOnAgreeListener(OnAgreeActionListener listener){

        this.listener = listener;
    }

    public interface OnAgreeActionListener{
        void AgreeZeroDialogSelectPositive(AgreeZeroDialog dialog, String cmdstr);
    }



}
