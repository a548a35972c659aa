/*
 * Shows a server error message with either one wide positive button or a positive/negative pair,
 * plus a close button. The constructors store the text and the button orientation. onCreate builds
 * the layout from them, sizing the window to the match width and to a height scaled from the
 * background bitmap's aspect ratio. A null negative text selects the single-button layout. Clicks
 * go to OnServerErrorActionListener by view id, and the dialog dismisses itself only when no
 * listener is set. OnServerErrorDialogInitActionListener is called once at the end of onCreate, so
 * it sees fully configured views.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;

public class ServerErrorDaialog extends Dialog implements View.OnClickListener {
	public Context context;

	public String dialogName;

	// アクションリスナー
	private OnServerErrorActionListener listener;
	/**
	 * Read only at the end of onCreate, so it must be registered before the dialog is first shown
	 * for the callback to fire.
	 */
	private OnServerErrorDialogInitActionListener initListener;

	// ボタン表示文字
	public String positiveButtonText = "";
	public String negativeButtonText = "";

	// ボタン配置
	private int confirmButtonOrientation = 0;

	// メッセージ
	private String message = "";
	private TextView messageTxt;

	// コンストラクタ
	public ServerErrorDaialog(Context ctx, String Message, String PositiveButtonText, String NegativeButtonText, int Orientation) {
		super(ctx);
		context = ctx;
		message = Message;
		positiveButtonText = PositiveButtonText;
		negativeButtonText = NegativeButtonText;
		// Passed unchanged to LinearLayout.setOrientation, so it should be LinearLayout.HORIZONTAL
		// or LinearLayout.VERTICAL; it is used only when a negative text is given.
		confirmButtonOrientation = Orientation;
	}

	// コンストラクタ（決定ボタンのみ指定）
	public ServerErrorDaialog(Context ctx, String Message, String PositiveButtonText) {
		// A null negative text makes onCreate hide the button group and show the single wide
		// positive button.
		this(ctx, Message, PositiveButtonText, null);
	}

	// コンストラクタ（ボタン左右配置）
	public ServerErrorDaialog(Context ctx, String Message, String PositiveButtonText, String NegativeButtonText) {
		// Two-button form, with the positive and negative buttons laid out side by side.
		this(ctx, Message, PositiveButtonText, NegativeButtonText, LinearLayout.HORIZONTAL);
	}

	/**
	 * ダイアログ生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_server_error);

		// Dialogクラス生成時にタイトルバー非表示にしている場合、背景が黒枠外になってしまい外側ビュー透過しないため背景透過
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// バックボタンは無視
		setCancelable(false);

		// 画面サイズ取得
		AppGrobals grobals = (AppGrobals) ((Activity) context).getApplication();
		Point size = grobals.getMatchSize();

		// 幅設定
		ImageView backGround = (ImageView) findViewById(R.id.servererror_dialog_bg);
		Bitmap sampleBitmap = ((BitmapDrawable) backGround.getDrawable()).getBitmap();
		// 幅に合わせるので、幅を固定にする. 高さは画像をリニアに縮小した相対サイズで算出
		int lay_width = size.x;
		// The float cast keeps the ratio fractional. For example, a width of 720 and an 800x500
		// bitmap give 720 * 0.625 = 450.
		int lay_height = (int) (lay_width * ((float) sampleBitmap.getHeight() / sampleBitmap.getWidth()));

		// ダイアログのサイズを調整
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_dialog_servererror);
		ViewGroup.LayoutParams prms = layout.getLayoutParams();
		prms.width = lay_width;
		prms.height = lay_height;
		layout.setLayoutParams(prms);
		getWindow().setLayout(lay_width, lay_height);


		// メッセージを設定
		messageTxt = (TextView) findViewById(R.id.servererror_dialog_message_txt);
		// The message is applied here from the field; later changes go through setMessage, which
		// updates this view once it exists.
		messageTxt.setText(message);

		// ボタンサイズ設定
		float ratio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();

		AppUtils.setMatchSizeFromReal(context, backGround, R.drawable.s_global_lightbox_bg, ratio);
		AppUtils.setMatchSizeFromReal(context, findViewById(R.id.servererror_dialog_cancel_btn), R.drawable.s_global_lightbox_cancel_btn, ratio);

		AppUtils.setAllChildMatchTextSize(context, (ViewGroup) findViewById(android.R.id.content), ratio);

		// フォント設定
		Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), tf);
		// The Noto position adjustment runs only when the application supplies a typeface.
		if(tf != null){
			// Noto系フォント使用時の位置微調整
			AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
		}

		// 閉じるボタン
		((ImageButton) findViewById(R.id.servererror_dialog_cancel_btn)).setOnClickListener(this);

		// 次に進むボタン
		if (negativeButtonText == null) {
			// Single-button path: the group holding the small positive button and the negative
			// button is removed from layout, and the large positive button is used instead.
			findViewById(R.id.servererror_dialog_confirm_button_group).setVisibility(View.GONE);
			findViewById(R.id.servererror_dialog_positive_btn_l).setVisibility(View.VISIBLE);

			((Button) findViewById(R.id.servererror_dialog_positive_btn_l)).setOnClickListener(this);
			((Button) findViewById(R.id.servererror_dialog_positive_btn_l)).setText(positiveButtonText);

			// ボタン枠のサイズ補正
			RelativeLayout.LayoutParams prmsButtons = (RelativeLayout.LayoutParams) findViewById(R.id.servererror_dialog_positive_btn_l).getLayoutParams();
			// The button frame takes the background's layout-param width, which
			// setMatchSizeFromReal has already set above. This line must therefore stay after that
			// sizing call.
			prmsButtons.width = backGround.getLayoutParams().width;
			findViewById(R.id.servererror_dialog_positive_btn_l).setLayoutParams(prmsButtons);
		} else {
			LinearLayout buttonGroup = (LinearLayout) findViewById(R.id.servererror_dialog_confirm_button_group);
			// Two-button path: the stored orientation decides whether the positive and negative
			// buttons sit side by side or stacked.
			buttonGroup.setOrientation(confirmButtonOrientation);
			buttonGroup.setVisibility(View.VISIBLE);
			findViewById(R.id.servererror_dialog_positive_btn_l).setVisibility(View.GONE);

			// 次に進むボタン
			((Button) findViewById(R.id.servererror_dialog_positive_btn_s)).setOnClickListener(this);
			((Button) findViewById(R.id.servererror_dialog_positive_btn_s)).setText(positiveButtonText);

			// キャンセルボタン
			((Button) findViewById(R.id.servererror_dialog_negative_btn)).setOnClickListener(this);
			((Button) findViewById(R.id.servererror_dialog_negative_btn)).setText(negativeButtonText);

			// ボタン枠のサイズ補正
			RelativeLayout.LayoutParams prmsButtons = (RelativeLayout.LayoutParams) findViewById(R.id.servererror_dialog_confirm_button_group).getLayoutParams();
			// The button group is stretched to the background width in the same way as the single
			// button.
			prmsButtons.width = backGround.getLayoutParams().width;
			findViewById(R.id.servererror_dialog_confirm_button_group).setLayoutParams(prmsButtons);
		}

		// Called last so that the listener can adjust any view after all text, sizes and
		// visibilities are final.
		if (initListener != null) initListener.onDialogOnCreated(this);
	}

	/**
	 * 各クリックイベント
	 */
	@Override
	public void onClick(View view) {
		// 効果音
		SoundEffectPlayer.getInstance().play("ButtonTap");

		OnServerErrorActionListener l = listener;
		if (l == null) {
			dismiss();
		} else {
			// Both positive buttons map to the positive callback. The close button and the
			// negative button both map to the cancel callback, and any other view is ignored.
			if (view.getId() == R.id.servererror_dialog_positive_btn_l || view.getId() == R.id.servererror_dialog_positive_btn_s) {
				// Positiveボタンタップ
				l.ServerErrorSelectPositive(ServerErrorDaialog.this);
			} else if (view.getId() == R.id.servererror_dialog_cancel_btn || view.getId() == R.id.servererror_dialog_negative_btn) {
				// キャンセルボタン
				l.ServerErrorSelectCancel(ServerErrorDaialog.this);
			}
		}
	}

	/**
	 * アクションリスナーセット
	 */
	public void setOnServerErrorActionListener(OnServerErrorActionListener l) {
		listener = l;
	}

	public void setOnServerErrorDialogInitActionListener(OnServerErrorDialogInitActionListener l) {
		initListener = l;
	}

	/**
	 * リスナーインターフェース
	 */
	public interface OnServerErrorActionListener {
		public void ServerErrorSelectPositive(ServerErrorDaialog dialog);

		public void ServerErrorSelectCancel(ServerErrorDaialog dialog);
	}

	public interface OnServerErrorDialogInitActionListener {
		public void onDialogOnCreated(ServerErrorDaialog dialog);
	}

	/**
	 * メッセージ変更
	 */
	public void setMessage(String Message) {
		message = Message;
		// Before onCreate the text view does not exist yet, so only the field changes and onCreate
		// applies it later.
		if (messageTxt != null) messageTxt.setText(message);
	}

}
