/*
 * Shows a non-cancelable, full-screen agreement dialog whose only way out is its agree button. The
 * constructor reads the display size, which onCreate uses for the window, while the inner layout
 * is sized to the match size from the AppGrobals application. A tap on agree plays the tap sound,
 * clears the stored context and cancels the dialog.
 */
package solrerel.tsumego.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import jp.co.pelbetor.android.common.Utils;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class UseAgreementDialog extends Dialog implements
        View.OnClickListener {

    public Context context;

    private TOIButton agreeBtn;

    private Point dispSize;

    public UseAgreementDialog(Context _context) {
        super(_context);
        context = _context;
        // Read once here and reused by onCreate for the window size.
        dispSize = Utils.getDisplaySize(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //背後をタッチさせないようにするための処理
        this.setCancelable(false);

        setContentView(R.layout.dialog_use_agreement);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window spans the full display, which can be larger than the match-sized layout
        // below, and its transparent background lets the area outside that layout show through.
        getWindow().setLayout(dispSize.x, dispSize.y);

        // ウインドウのサイズをマッチに合わせる
        Point matchSize = ((AppGrobals) ((Activity) context).getApplication()).getMatchSize();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_dialog_use_agreement);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height = matchSize.y;
        layout.setLayoutParams(resizeParams);

        agreeBtn = (TOIButton) findViewById(R.id.use_agreement_dialog_agree_btn);
        agreeBtn.setOnClickListener(this);

        // レイアウト調整（実機サイズからマッチに合わせて変換）
        float matchRatio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();
        // Only the agree button is rescaled here, from the real size of its background drawable.
        AppUtils.setMatchSizeFromReal(context, findViewById(R.id.use_agreement_dialog_agree_btn), R.drawable.s_global_btn01_bg, matchRatio);
        // テキストのサイズを変換
        AppUtils.setAllChildMatchTextSize(context, (ViewGroup) findViewById(android.R.id.content), matchRatio);
        // フォントの変換
        Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), tf);
        // 縦中央位置調整(Noto JP)
        AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        //SEサウンドの再生
        SoundEffectPlayer.getInstance().play("ButtonTap");

        // Only agreeBtn has this listener registered, so this branch is the only path out.
        // cancel() is used so that a cancel listener set by the caller runs as well as any dismiss
        // listener.
        if (v.equals(agreeBtn)) {
            // Drops the reference to the activity before closing.
            context = null;
            this.cancel();
        }
    }

}
