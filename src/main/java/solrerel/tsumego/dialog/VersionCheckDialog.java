/*
 * Shows a non-cancelable, full-screen dialog with a version message, one button that opens this
 * app's store page and one that closes the dialog. Layout follows the same steps as the other
 * dialogs here: the window at display size, the inner layout at the match size, then button, text
 * size, font and Noto adjustments from AppUtils. The message is passed to the constructor and
 * applied to the text view in onCreate.
 */
package solrerel.tsumego.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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

public class VersionCheckDialog extends Dialog implements
        View.OnClickListener {

    private TOIButton transitGooglePlayBtn;
    private TOIButton noActionBtn;
    Context context;
    private TextView messageTxt;
    Point dispSize;
    /**
     * Null when the dialog is built with the one-argument constructor; onCreate passes it to the
     * text view as is.
     */
    private String message;

    public VersionCheckDialog(Context _context, String _message) {
        super(_context);
        context = _context;
        dispSize = Utils.getDisplaySize(context);
        message = _message;
    }

    public VersionCheckDialog(Context _context) {
        super(_context);
        context = _context;
        dispSize = Utils.getDisplaySize(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version_check);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window fills the display, and the match-sized layout below sits inside it.
        getWindow().setLayout(dispSize.x, dispSize.y);

        // The back key and outside taps are ignored; only the two buttons act.
        this.setCancelable(false);

        // ウインドウのサイズをマッチに合わせる
        Point matchSize = ((AppGrobals) ((Activity) context).getApplication()).getMatchSize();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_dialog_version_check);
        ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
        resizeParams.width = matchSize.x;
        resizeParams.height = matchSize.y;
        layout.setLayoutParams(resizeParams);

        messageTxt = (TextView) findViewById(R.id.version_check_message);
        messageTxt.setText(this.message);

        transitGooglePlayBtn = (TOIButton) findViewById(R.id.version_check_transit_btn);
        transitGooglePlayBtn.setOnClickListener(this);

        noActionBtn = (TOIButton) findViewById(R.id.version_check_cancel_btn);
        noActionBtn.setOnClickListener(this);

        // レイアウト調整（実機サイズからマッチに合わせて変換）
        float matchRatio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();
        AppUtils.setMatchSizeFromReal(context, transitGooglePlayBtn, R.drawable.s_global_btn03_bg, matchRatio);
        // Both buttons share the same background drawable, so they get the same scaled size.
        AppUtils.setMatchSizeFromReal(context, noActionBtn, R.drawable.s_global_btn03_bg, matchRatio);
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

        Uri uri;
        Intent intent;
        if (v.equals(transitGooglePlayBtn)) {
            uri = Uri.parse("market://details?id=" + context.getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // The dialog is not closed here; only the cancel button closes it.
            context.startActivity(intent);
        } else if (v.equals(noActionBtn)) {
            // Drops the activity reference, then cancel() closes the dialog and notifies any
            // cancel listener.
            context = null;
            this.cancel();
        }
    }
}
