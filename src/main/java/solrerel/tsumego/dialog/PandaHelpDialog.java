/*
 * Shows a titled help message with a close button and a cancel icon in a transparent, title-less
 * window. Its height follows the background bitmap's aspect ratio at the app's match width.
 * onCreate fills the title and message, keeps references to both buttons, and scales sizes, text
 * and typeface from the AppGrobals application. A tap plays a sound and then dismisses the dialog,
 * or, if a listener is set, matches the tapped view against the stored buttons and calls the
 * matching callback.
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

public class PandaHelpDialog extends Dialog implements View.OnClickListener {

    private OnPandaHelpActionListener listener;
    private String title = "";
    private TextView titleTxt;
    private String message = "";
    private TextView messageTxt;
    /**
     * Both buttons are kept as fields so onClick can match the tapped view by object rather than
     * by id.
     */
    private TOIButton closeBtn;
    private ImageButton cancelBtn;
    public String dialogName;
    public Context context = null;

    public PandaHelpDialog(Context context, String title, String message) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public PandaHelpDialog(Context context) {
        this(context, "","");
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_panda_help);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The context must be an Activity whose Application is AppGrobals, or this cast throws a
        // ClassCastException.
        Point matchSize = ((AppGrobals)((Activity) this.context).getApplication()).getMatchSize();

        // 背景画像の縦横比に合わせてダイアログの大きさを決める
        ImageView bgImg = (ImageView)this.findViewById(R.id.panda_help_dialog_bg);
        Bitmap bitmap = ((BitmapDrawable)bgImg.getDrawable()).getBitmap();

        int dialogHeight;
        // Example: matchSize.x 1080 with a 500x750 bitmap gives 1080 * 1.5 = 1620. Without the
        // float cast, the integer division 750/500 would yield 1 and a height of 1080.
        dialogHeight = (int)(matchSize.x * (bitmap.getHeight() / (float)bitmap.getWidth()));

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_panda_help);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height= dialogHeight;
        layout.setLayoutParams(resizeParams);

        this.getWindow().setLayout(matchSize.x, dialogHeight);

        // Back and outside touches are ignored, so the dialog closes only through onClick or the
        // caller.
        this.setCancelable(false);

        // タイトル,メッセージ
        this.titleTxt = ((TextView) this.findViewById(R.id.panda_help_dialog_title_txt));
        this.titleTxt.setText(this.title);
        this.messageTxt = ((TextView) this.findViewById(R.id.panda_help_dialog_message_txt));
        this.messageTxt.setText(this.message);

        // ボタンのイベント登録
        this.closeBtn = (TOIButton) this.findViewById(R.id.panda_help_dialog_positive_btn);
        this.closeBtn.setOnClickListener(this);
        this.cancelBtn = (ImageButton) this.findViewById(R.id.panda_help_dealog_cancel_btn);
        this.cancelBtn.setOnClickListener(this);


        float ratio = ((AppGrobals)((Activity) this.context).getApplication()).getMatchRatio();

        AppUtils.setMatchSizeFromReal(this.context, findViewById(R.id.panda_help_dialog_bg), R.drawable.s3_panda_teacher_help_lightbox_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, this.closeBtn, R.drawable.s3_panda_teacher_help_lightbox_close_btn_bg, ratio);
        AppUtils.setMatchSizeFromReal(this.context, this.cancelBtn, R.drawable.s_global_lightbox_cancel_btn, ratio);

        AppUtils.setAllChildMatchTextSize(this.context, (ViewGroup) this.findViewById(android.R.id.content),  ratio);
        Typeface customTypeface = ((AppGrobals)((Activity) this.context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) this.findViewById(android.R.id.content), customTypeface);
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) this.findViewById(android.R.id.content));

        // Runs after the background is scaled, so the close button is stretched to the
        // background's resulting width.
        RelativeLayout.LayoutParams resizeButtonsParams = (RelativeLayout.LayoutParams) this.closeBtn.getLayoutParams();
        resizeButtonsParams.width = bgImg.getLayoutParams().width;
        this.closeBtn.setLayoutParams(resizeButtonsParams);

    }

    @Override
    public void onClick(View v) {

        SoundEffectPlayer.getInstance().play("ButtonTap");

        // Without a listener, either button dismisses the dialog; with one, the dialog stays open
        // and the callback must close it.
        if(this.listener == null){
            this.dismiss();
        }else{
            // The fields are assigned in onCreate, and clicks can only occur after that, so both
            // references are set by the time this runs.
            if (v.equals(this.closeBtn)){
                this.listener.pandaHelpDialogActionSelectPositive(this);
            } else if(v.equals(this.cancelBtn)){
                this.listener.pandaHelpDialogActionSelectCancel(this);
            }
        }

    }

    /**
     * Overloads Dialog.setTitle: a String argument selects this version, which updates only the
     * custom title view and not the window title. Before onCreate, the text is stored for later.
     */
    public void setTitle(String title){
        this.title = title;
        if(this.titleTxt != null){
            this.titleTxt.setText(this.title);
        }
    }

    public void setMessage(String message){
        this.message = message;
        // Until onCreate has run, messageTxt is null and the message is applied only when the view
        // is built.
        if(this.messageTxt != null){
            this.messageTxt.setText(this.message);
        }
    }

    public void setOnPandaHelpActionListener(OnPandaHelpActionListener listener){

        this.listener = listener;
    }

    public interface OnPandaHelpActionListener{
        void pandaHelpDialogActionSelectPositive(PandaHelpDialog dialog);
        void pandaHelpDialogActionSelectCancel(PandaHelpDialog dialog);
    }

}
