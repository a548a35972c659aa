/*
 * Builds a three-way choice dialog (positive, negative and a cancel icon) with no title bar and a
 * transparent window. Its height follows the background image's aspect ratio at the app's match
 * width. onCreate builds and scales the views, sets the button row's orientation chosen at
 * construction, and then signals the listener that the views exist. Taps play a sound and are
 * either routed to one of three listener callbacks or, with no listener, simply dismiss the
 * dialog.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private OnConfirmActionListener listener;
    private String message = "";
    private TextView messageTxt;
    /**
     * The value goes straight to LinearLayout.setOrientation, so callers should pass
     * LinearLayout.HORIZONTAL or VERTICAL.
     */
    private int buttonsOrientation = LinearLayout.HORIZONTAL;
    public String dialogName;
    public Context context = null;


    public ConfirmDialog(Context context, String message, int buttonOrientation) {
        super(context);
        this.context = context;
        this.message = message;
        this.buttonsOrientation = buttonOrientation;
    }

    public ConfirmDialog(Context context) {
        // Both shorter constructors delegate here with a horizontal button row and, for this one,
        // an empty message.
        this(context, "", LinearLayout.HORIZONTAL);
        this.context = context;
    }

    public ConfirmDialog(Context context, String message) {
        this(context, message, LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The context must be an Activity whose Application is AppGrobals; anything else throws a
        // ClassCastException in these casts.
        Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

        // 背景画像の縦横比に合わせてダイアログの大きさを決める
        ImageView bgImg = (ImageView)this.findViewById(R.id.confirm_dialog_bg);
        Bitmap bitmap = ((BitmapDrawable)bgImg.getDrawable()).getBitmap();

        int dialogHeight;
        // The float cast keeps the ratio fractional. Example: matchSize.x 1080 with an 800x600
        // background bitmap gives 1080 * 0.75 = 810.
        dialogHeight = (int)(matchSize.x * (bitmap.getHeight() / (float)bitmap.getWidth()));

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_confirm);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height= dialogHeight;
        layout.setLayoutParams(resizeParams);

        this.getWindow().setLayout(matchSize.x, dialogHeight);



        // Not cancelable, so only a button tap or the caller can close the dialog.
        this.setCancelable(false);

        // メッセージ
        this.messageTxt = ((TextView) this.findViewById(R.id.confirm_dialog_message_txt));
        this.messageTxt.setText(this.message);

        // ボタンのイベント登録
        ((TOIButton) this.findViewById(R.id.confirm_dialog_positive_btn)).setOnClickListener(this);
        ((TOIButton) this.findViewById(R.id.confirm_dialog_negative_btn)).setOnClickListener(this);
        ((ImageButton)this.findViewById(R.id.confirm_dialog_cancel_btn)).setOnClickListener(this);


        float ratio = ((AppGrobals)((Activity) this.context).getApplication()).getMatchRatio();

        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.confirm_dialog_bg), R.drawable.s_global_lightbox_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.confirm_dialog_positive_btn), R.drawable.s_global_btn03_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.confirm_dialog_negative_btn), R.drawable.s_global_btn03_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.confirm_dialog_cancel_btn), R.drawable.s_global_lightbox_cancel_btn, ratio);

        AppUtils.setAllChildMatchTextSize(this.context, (ViewGroup) this.findViewById(android.R.id.content),  ratio);
        Typeface customTypeface = ((AppGrobals)((Activity) this.context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) this.findViewById(android.R.id.content), customTypeface);
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) this.findViewById(android.R.id.content));

        LinearLayout buttonLayout = (LinearLayout)this.findViewById(R.id.confirm_dialog_buttons_group);

        RelativeLayout.LayoutParams resizeButtonsParams = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
        // Runs after the background has been scaled, so the button row spans the background's
        // resulting width.
        resizeButtonsParams.width = bgImg.getLayoutParams().width;
        buttonLayout.setLayoutParams(resizeButtonsParams);

        // Set after the buttons are sized; the vertical setting stacks the positive and negative
        // buttons.
        buttonLayout.setOrientation(this.buttonsOrientation);

        // Fires only if the listener was set before the dialog was first shown, because onCreate
        // runs during the first show; it lets the caller adjust views that now exist.
        if(this.listener != null){
            this.listener.ConfirmDialogInited(this);
        }



    }

    @Override
    public void onClick(View v) {

        SoundEffectPlayer.getInstance().play("ButtonTap");

        // With no listener, every button just closes the dialog; with one, nothing is dismissed
        // here and the callback decides.
        if(this.listener == null){
            this.dismiss();
        }else{
            if (v.getId() == R.id.confirm_dialog_positive_btn) {
                this.listener.ConfirmDialogSelectPositive(this);
            } else if (v.getId() == R.id.confirm_dialog_negative_btn) {
                this.listener.ConfirmDialogSelectNegative(this);
            } else if(v.getId() == R.id.confirm_dialog_cancel_btn){
                this.listener.ConfirmDialogSelectCancel(this);
            }
        }

    }

    public void setMessage(String message){
        this.message = message;
        // Before onCreate, the text is only stored and applied when the view is built; afterwards
        // it updates the shown view at once.
        if(this.messageTxt != null){
            this.messageTxt.setText(this.message);
        }
    }

    public void setOnConfirmListener(OnConfirmActionListener listener){

        this.listener = listener;
    }

    public interface OnConfirmActionListener{
        void ConfirmDialogInited(ConfirmDialog dialog);
        void ConfirmDialogSelectPositive(ConfirmDialog dialog);
        void ConfirmDialogSelectNegative(ConfirmDialog dialog);
        void ConfirmDialogSelectCancel(ConfirmDialog dialog);
    }



}
