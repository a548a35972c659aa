/*
 * Builds a yes/cancel dialog with no title bar and a transparent window. It is sized from the
 * app-wide match size and the aspect ratio of its background image. onCreate builds the views,
 * shows the stored message, wires both buttons and scales sizes, text and typeface from values
 * held by the AppGrobals application. A tap plays a sound and then either dismisses the dialog or
 * hands it to the listener, which decides whether to close it.
 */
package solrerel.tsumego.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class AgreeDialog extends Dialog implements View.OnClickListener {

    /**
     * When null, any button tap only dismisses the dialog; when set, taps are forwarded and the
     * dialog stays open until the listener closes it.
     */
    private OnAgreeActionListener listener;
    private String message = "";
    private TextView messageTxt;
    public String dialogName;
    public Context context = null;

    public AgreeDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    public AgreeDialog(Context context) {
        this(context, "");
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_agree);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The context must be an Activity whose Application is AppGrobals; any other context fails
        // here with a ClassCastException.
        Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

        // 背景画像の縦横比に合わせてダイアログの大きさを決める
        ImageView bgImg = (ImageView)this.findViewById(R.id.agree_dialog_bg);
        // The background drawable must be a BitmapDrawable, since its pixel size supplies the
        // aspect ratio.
        Bitmap bitmap = ((BitmapDrawable)bgImg.getDrawable()).getBitmap();

        int dialogHeight;
        // The float cast avoids integer division, which would give 0 for any bitmap wider than it
        // is tall. Example: matchSize.x 720 with a 600x400 bitmap gives 720 * 0.6667 = 480.
        dialogHeight = (int)(matchSize.x * (bitmap.getHeight() / (float)bitmap.getWidth()));

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_agree);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height= dialogHeight;
        layout.setLayoutParams(resizeParams);

        // The window gets the same size as the root layout, so the transparent window exactly
        // frames the background.
        this.getWindow().setLayout(matchSize.x, dialogHeight);


        // The back key and outside touches cannot close it; only onClick or the caller's own
        // dismiss call can.
        this.setCancelable(false);

        // メッセージ
        this.messageTxt = ((TextView) this.findViewById(R.id.agree_dialog_message_txt));
        this.messageTxt.setText(this.message);

        // ボタンのイベント登録
        ((TOIButton) this.findViewById(R.id.agree_dialog_positive_btn)).setOnClickListener(this);
        ((ImageButton)this.findViewById(R.id.agree_dialog_cancel_btn)).setOnClickListener(this);


        float ratio = ((AppGrobals)((Activity) this.context).getApplication()).getMatchRatio();

        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.agree_dialog_bg), R.drawable.s_global_lightbox_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.agree_dialog_positive_btn), R.drawable.s_global_lightbox_btn03_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.agree_dialog_cancel_btn), R.drawable.s_global_lightbox_cancel_btn, ratio);

        AppUtils.setAllChildMatchTextSize(this.context, (ViewGroup) this.findViewById(android.R.id.content),  ratio);
        Typeface customTypeface = ((AppGrobals)((Activity) this.context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) this.findViewById(android.R.id.content), customTypeface);
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) this.findViewById(android.R.id.content));

        TOIButton okBtn = (TOIButton) this.findViewById(R.id.agree_dialog_positive_btn);
        RelativeLayout.LayoutParams resizeButtonsParams = (RelativeLayout.LayoutParams) okBtn.getLayoutParams();
        // This runs after setMatchSizeFromReal has handled bgImg, so the button takes whatever
        // width that call left on the background.
        resizeButtonsParams.width = bgImg.getLayoutParams().width;
        okBtn.setLayoutParams(resizeButtonsParams);
    }

    @Override
    public void onClick(View v) {

        // The sound plays on every tap, before either branch runs.
        SoundEffectPlayer.getInstance().play("ButtonTap");

        if(this.listener == null){
            this.dismiss();
        }else{
            if (v.getId() == R.id.agree_dialog_positive_btn) {
                // This branch does not dismiss; the callback receives the dialog so it can close
                // it itself.
                this.listener.AgreeDialogSelectPositive(this);
            } else if(v.getId() == R.id.agree_dialog_cancel_btn){
                this.listener.AgreeDialogSelectCancel(this);
            }
        }

    }

    public void setMessage(String message){
        this.message = message;
        // Before onCreate, messageTxt is null, so the text is only stored; onCreate applies it
        // when the view is built.
        if(this.messageTxt != null){
            this.messageTxt.setText(this.message);
        }
    }

    public void setOnAgreeListener(OnAgreeActionListener listener){

        this.listener = listener;
    }

    public interface OnAgreeActionListener{
        void AgreeDialogSelectPositive(AgreeDialog dialog);
        void AgreeDialogSelectCancel(AgreeDialog dialog);
    }



}
