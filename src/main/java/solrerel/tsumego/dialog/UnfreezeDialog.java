/*
 * Shows a fixed-size dialog that displays the key saved under "frozen_key" in the default shared
 * preferences, with unfreeze, exit and cancel buttons. onCreate sets the window to the match width
 * and takes the height from the background bitmap's aspect ratio. It then loads the key into a
 * text field that reverts any edit. Clicks go through onClick to an OnUnfreezeActionListener set
 * with setOnUnfreezeActionListener, and with no listener any button just dismisses the dialog.
 * Because the dialog is not cancelable, these buttons are the only way it closes.
 */
package solrerel.tsumego.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class UnfreezeDialog extends Dialog implements
        View.OnClickListener {

    public String dialogName;
    public Context context;

    private TOIButton unfreezeBtn;
    private TOIButton exitBtn;
    private ImageButton cancelBtn;

    private EditText keyArea;

    /**
     * Key read from preferences in onCreate, or an empty string when none is stored; it is also
     * the value the text watcher restores.
     */
    private String frozenKey;

    /**
     * Null until setOnUnfreezeActionListener is called; onClick checks it before dispatching.
     */
    private OnUnfreezeActionListener listener;

    public UnfreezeDialog(Context _context) {
        super(_context);
        context = _context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unfreeze);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // ウインドウのサイズをマッチに合わせる
        Point matchSize = ((AppGrobals) ((Activity) context).getApplication()).getMatchSize();

        ImageView bgImg = (ImageView) findViewById(R.id.unfreeze_dialog_bg);
        Bitmap bitmap = ((BitmapDrawable) bgImg.getDrawable()).getBitmap();
        // Keeps the background image's proportions at the match width: a match width of 640 with a
        // 600x450 bitmap gives 640 * (450 / 600) = 480. The background view's drawable must be a
        // BitmapDrawable, or the cast fails.
        int dialogHeight = (int) (matchSize.x * ((float) bitmap.getHeight() / (float) bitmap.getWidth()));

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_unfreeze);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height = dialogHeight;
        layout.setLayoutParams(resizeParams);

        // Sizes the window as well as the root layout, so the dialog is exactly the computed size.
        getWindow().setLayout(matchSize.x, dialogHeight);

        // The back key and outside taps do not close the dialog; only the buttons do.
        this.setCancelable(false);

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.frozenKey = mPref.getString("frozen_key", "");
        keyArea = (EditText) findViewById(R.id.unfreeze_input_frozenkey_area);
        keyArea.setText(this.frozenKey);
        // 入力欄は編集不可：内容が変わったら元のキーに戻す
        keyArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String afterText = s.toString();
                // Resetting the text fires this watcher again, but the second pass sees text equal
                // to frozenKey and stops, so the reset does not loop.
                if (!afterText.equals(frozenKey)) {
                    keyArea.setText(frozenKey);
                }
            }
        });

        this.unfreezeBtn = (TOIButton) findViewById(R.id.unfreeze_dialog_unfreeze_btn);
        this.unfreezeBtn.setOnClickListener(this);

        this.exitBtn = (TOIButton) findViewById(R.id.unfreeze_dialog_exit_btn);
        this.exitBtn.setOnClickListener(this);

        this.cancelBtn = (ImageButton) findViewById(R.id.unfreeze_dealog_cancel_btn);
        this.cancelBtn.setOnClickListener(this);

        // レイアウト調整（実機サイズからマッチに合わせて変換）
        float matchRatio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();
        AppUtils.setMatchSizeFromReal(context, findViewById(R.id.unfreeze_dialog_bg), R.drawable.s_global_unfreeze_lightbox_bg, matchRatio);
        AppUtils.setMatchSizeFromReal(context, unfreezeBtn, R.drawable.s_global_lightbox_btn01_bg, matchRatio);
        AppUtils.setMatchSizeFromReal(context, exitBtn, R.drawable.s_global_lightbox_btn02_bg, matchRatio);
        AppUtils.setMatchSizeFromReal(context, cancelBtn, R.drawable.s_global_lightbox_cancel_btn, matchRatio);
        // テキストのサイズを変換
        AppUtils.setAllChildMatchTextSize(context, (ViewGroup) findViewById(android.R.id.content), matchRatio);
        // フォントの変換
        Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), tf);
        // 縦中央位置調整(Noto JP)
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onClick(View v) {
        SoundEffectPlayer.getInstance().play("ButtonTap");

        // With no listener every button, including unfreeze, only dismisses. With a listener this
        // method leaves the dialog open, and closing it is up to the callback.
        if (listener == null) {
            dismiss();
        } else if (v.equals(this.unfreezeBtn)) {
            listener.unfreezeDialogActionUnfreeze(this);
        } else if (v.equals(this.exitBtn)) {
            // Exit and the cancel icon both report cancel, so the listener cannot tell them apart.
            listener.unfreezeDialogActionCancel(this);
        } else if (v.equals(this.cancelBtn)) {
            listener.unfreezeDialogActionCancel(this);
        }
    }

    public void setOnUnfreezeActionListener(
            OnUnfreezeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks receive the dialog so the implementer can dismiss it.
     */
    public interface OnUnfreezeActionListener {
        public void unfreezeDialogActionUnfreeze(final UnfreezeDialog dialog);
        public void unfreezeDialogActionCancel(final UnfreezeDialog dialog);
    }

}
