/*
 * Shows a fixed completion dialog with one "use" button and one cancel button, and reports which
 * was tapped to a listener. In onCreate the window is sized to the match width of AppGrobals, and
 * its height is scaled from the background bitmap's aspect ratio. Each view is then scaled by the
 * match ratio, and the application typeface and Noto adjustment are applied to the whole content
 * tree. The listener may be set before or after show, because it is read only when a button is
 * clicked.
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

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class PandaTutorialCompleteDialog extends Dialog implements View.OnClickListener {
	public Context context;

	public String dialogName;

	// アクションリスナー
	private OnPandaTutorialCompleteActionListener listener;

	// 各種ボタン
	private TOIButton useBtn;
	private ImageButton cancelBtn;

	// コンストラクタ
	public PandaTutorialCompleteDialog(Context ctx) {
		super(ctx);
		context = ctx;
	}

	/**
	 * ダイアログ生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_panda_tutorial_complete);

		// Dialogクラス生成時にタイトルバー非表示にしている場合、背景が黒枠外になってしまい外側ビュー透過しないため背景透過
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 画面サイズ取得
		AppGrobals grobals = (AppGrobals) ((Activity) context).getApplication();
		// The context must be an Activity whose Application is AppGrobals; otherwise the casts
		// here and below throw ClassCastException.
		Point size = grobals.getMatchSize();

		// 幅設定
		ImageView backGround = (ImageView) findViewById(R.id.panda_tutorial_complete_dialog_bg);
		Bitmap sampleBitmap = ((BitmapDrawable) backGround.getDrawable()).getBitmap();
		// 幅に合わせるので、幅を固定にする. 高さは画像をリニアに縮小した相対サイズで算出
		int lay_width = size.x;
		// The float cast avoids integer division of height by width. For example, a width of 1080
		// and a 600x400 bitmap give 1080 * 0.6667 = 720, where integer division would give 0.
		int lay_height = (int) (lay_width * ((float) sampleBitmap.getHeight() / sampleBitmap.getWidth()));

		// ダイアログのサイズを調整
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_panda_tutorial_complete);
		ViewGroup.LayoutParams prms = layout.getLayoutParams();
		prms.width = lay_width;
		prms.height = lay_height;
		layout.setLayoutParams(prms);
		// Both the root layout's params and the window are given the same size, so the transparent
		// window does not draw larger or smaller than the content.
		getWindow().setLayout(lay_width, lay_height);

		// バックボタンは無視
		setCancelable(false);

		// 各種ボタン
		useBtn = ((TOIButton) findViewById(R.id.panda_tutorial_complete_dialog_use_btn));
		useBtn.setOnClickListener(this);
		cancelBtn = ((ImageButton) findViewById(R.id.panda_tutorial_complete_dialog_cancel_btn));
		cancelBtn.setOnClickListener(this);

		// ボタンサイズ設定
		float ratio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();

		AppUtils.setMatchSizeFromReal(context, findViewById(R.id.panda_tutorial_complete_dialog_bg), R.drawable.s4_panda_tutorial_complete_lightbox_bg, ratio);
		AppUtils.setMatchSizeFromReal(context, findViewById(R.id.panda_tutorial_complete_dialog_title_txt), R.drawable.s4_panda_tutorial_complete_lightbox_title_img, ratio);
		AppUtils.setMatchSizeFromReal(context, findViewById(R.id.panda_tutorial_complete_dialog_middle_title_img), R.drawable.s4_panda_tutorial_complete_lightbox_middle_title_img, ratio);
		AppUtils.setMatchSizeFromReal(context, useBtn, R.drawable.s_global_lightbox_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(context, cancelBtn, R.drawable.s_global_lightbox_cancel_btn, ratio);
		AppUtils.setAllChildMatchTextSize(context, (ViewGroup) findViewById(android.R.id.content), ratio);
		// フォント設定
		Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), tf);

		// Noto系フォント使用時の位置微調整
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
	}

	/**
	 * 各クリックイベント
	 */
	@Override
	public void onClick(View view) {
		// 効果音
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// With no listener registered, any tap just closes the dialog after the tap sound.
		OnPandaTutorialCompleteActionListener l = listener;
		if (l == null) {
			dismiss();
		} else {
			// Buttons are matched by object identity against the fields set in onCreate. When a
			// listener exists the dialog never dismisses itself, so closing is left to the
			// listener.
			if (view.equals(useBtn)) {
				// 使用
				l.pandaTutorialCompleteDialogActionUse(PandaTutorialCompleteDialog.this);
			} else if (view.equals(cancelBtn)) {
				// キャンセル
				l.pandaTutorialCompleteDialogActionCancel(PandaTutorialCompleteDialog.this);
			}
		}
	}

	/**
	 * アクションリスナーセット
	 */
	public void setOnPandaHelpActionListener(OnPandaTutorialCompleteActionListener l) {
		// Replaces any earlier listener, and null brings back the dismiss-on-tap behaviour.
		listener = l;
	}

	/**
	 * リスナーインターフェース
	 */
	public interface OnPandaTutorialCompleteActionListener {
		public void pandaTutorialCompleteDialogActionUse(PandaTutorialCompleteDialog dialog);

		public void pandaTutorialCompleteDialogActionCancel(PandaTutorialCompleteDialog dialog);
	}

}
