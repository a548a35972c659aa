/*
 * Shows a full-screen tips dialog made of a header that switches between a waiting and a completed
 * state, a content panel inflated from one of three tip layouts, and next/cancel buttons. The
 * constructor already inflates the content panel, so its title, message and image can be set
 * before show. onCreate attaches the panel inside the content area after sizing everything.
 * changeContentsType and changeHeaderType can swap the panel or the header while the dialog is
 * visible. Button taps go to OnTipsActionListener, and the dialog closes itself only when no
 * listener is set.
 */
package solrerel.tsumego.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrerel.tsumego.R;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

public class TipsDialog extends Dialog implements View.OnClickListener {
    public Context context;

    public String dialogName;

    // アクションリスナー
    private OnTipsActionListener listener;

    // 各種ボタン
    private TOIButton nextBtn;
    private TOIButton cancelBtn;

    // ヘッダ要素
    private TipsHeaderType headerType;
    /**
     * Both headers exist in the layout at once, and only their visibility is switched by
     * headerType.
     */
    private RelativeLayout waitingHeader;
    private RelativeLayout completedHeader;

    // コンテンツ要素
    private TipsLayoutType layoutType;
    /**
     * contentsArea is the fixed container from tips_main, and contents is the inflated tip layout
     * placed inside it; contents exists from construction, contentsArea only after onCreate.
     */
    private RelativeLayout contentsArea;
    private RelativeLayout contents;
    private TextView titleView;
    private TextView messageView;
    private ImageView imageView;

    /**
     * Kept in fields because every re-inflation in getContentsLayout writes them into the new
     * title and message views.
     */
    private String title = "";
    private String message = "";

    // コンストラクタ
    public TipsDialog(Context ctx, TipsLayoutType layoutType, String Title, String Message) {
        super(ctx);
        context = ctx;
        title = Title;
        message = Message;
        // Every dialog starts with the waiting header; changeHeaderType switches it later.
        headerType = TipsHeaderType.Waiting;
        this.layoutType = layoutType;
        // Inflating here needs the context to be an Activity (for its LayoutInflater and
        // AppGrobals) and makes the view references valid before show.
        getContentsLayout(layoutType);
    }

    // コンストラクタ（タイトル・メッセージは空）
    public TipsDialog(Context ctx, TipsLayoutType layoutType) {
        this(ctx, layoutType, "", "");
    }

    /**
     * ダイアログ生成
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tips_main);

        // Dialogクラス生成時にタイトルバー非表示にしている場合、背景が黒枠外になってしまい外側ビュー透過しないため背景透過
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 画面サイズ取得
        AppGrobals grobals = (AppGrobals) ((Activity) context).getApplication();
        Point size = grobals.getMatchSize();

        // ダイアログのサイズを調整
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_tips_main);
        ViewGroup.LayoutParams prms = layout.getLayoutParams();
        prms.width = size.x;
        prms.height = size.y;
        layout.setLayoutParams(prms);
        // Unlike the other dialogs, this one takes the full match size in both width and height.
        getWindow().setLayout(size.x, size.y);

        // バックボタンは無視
        setCancelable(false);

        // ヘッダ部分
        waitingHeader = (RelativeLayout) findViewById(R.id.tips_waiting_header);
        completedHeader = (RelativeLayout) findViewById(R.id.tips_completed_header);
        // The waiting header becomes INVISIBLE and so keeps its space, while the completed header
        // is GONE when hidden.
        if (headerType == TipsHeaderType.Completed) {
            waitingHeader.setVisibility(View.INVISIBLE);
            completedHeader.setVisibility(View.VISIBLE);
        } else {
            waitingHeader.setVisibility(View.VISIBLE);
            completedHeader.setVisibility(View.GONE);
        }

        // コンテンツ部分
        contentsArea = (RelativeLayout) findViewById(R.id.tips_contents_area);
        // With Non the whole content area is hidden and emptied, and the attach step at the end of
        // onCreate is skipped.
        if (layoutType == TipsLayoutType.Non) {
            contentsArea.setVisibility(View.GONE);
            contentsArea.removeAllViews();
        } else {
            contentsArea.setVisibility(View.VISIBLE);
            // Re-inflates only when no content view is currently held.
            if (contents == null && layoutType.ordinal() > TipsLayoutType.Non.ordinal() && layoutType.ordinal() < TipsLayoutType.values().length) {
                getContentsLayout(layoutType);
            }
        }

        // 各種ボタン
        nextBtn = ((TOIButton) findViewById(R.id.tips_next_btn));
        nextBtn.setOnClickListener(this);
        cancelBtn = ((TOIButton) findViewById(R.id.tips_cancel_btn));
        cancelBtn.setOnClickListener(this);

        // ボタンサイズ設定
        float ratio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();

        AppUtils.setMatchSizeFromReal(context, findViewById(R.id.tips_main_bg), R.drawable.s_global_tips_main_bg, ratio);
        AppUtils.setMatchSizeFromReal(context, contentsArea, R.drawable.s_global_tips_contents_bg, ratio);
        AppUtils.setMatchSizeFromReal(context, nextBtn, R.drawable.s_global_tips_btn01_bg, ratio);
        AppUtils.setMatchSizeFromReal(context, cancelBtn, R.drawable.s_global_tips_btn01_bg, ratio);
        AppUtils.setAllChildMatchTextSize(context, (ViewGroup) findViewById(android.R.id.content), ratio);

        // フォント設定
        Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
        AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), tf);

        // Noto系フォント使用時の位置微調整
        AppUtils.setNotoAdjustmentAllChild(waitingHeader);
        // Only the headers get the Noto adjustment here, because getContentsLayout already applied
        // it to the content panel.
        AppUtils.setNotoAdjustmentAllChild(completedHeader);

        // Attached after the size pass above, since getContentsLayout has already sized it.
        if (layoutType != TipsLayoutType.Non) contentsArea.addView(contents);
    }

    // コンテンツレイアウト取得
    private void getContentsLayout(TipsLayoutType tipsType) {
        // The layout is chosen from the layoutType field, which the constructor and
        // changeContentsType both assign before calling. Non and any other value not matched below
        // keep the tips_0 default.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        // コンテンツ取得
        int contentsId = R.layout.tips_0;
        if (layoutType == TipsLayoutType.Type0) contentsId = R.layout.tips_0;
        else if (layoutType == TipsLayoutType.Type1) contentsId = R.layout.tips_1;
        else if (layoutType == TipsLayoutType.Type2) contentsId = R.layout.tips_2;
        // The layout is inflated without a parent, so its layout params are built and set
        // explicitly on the next lines.
        contents = (RelativeLayout) inflater.inflate(contentsId, null);
        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contents.setLayoutParams(prms);
        titleView = (TextView) contents.findViewById(R.id.title);
        titleView.setText(title);
        messageView = (TextView) contents.findViewById(R.id.message);
        messageView.setText(message);
        imageView = (ImageView) contents.findViewById(R.id.image);

        // サイズ調整
        float ratio = ((AppGrobals) ((Activity) context).getApplication()).getMatchRatio();

        AppUtils.setMatchSizeFromReal(context, contents.findViewById(R.id.tips_contents_bg), R.drawable.s_global_tips_contents_bg, ratio);

        // Only Type1 and Type2 size the image, each from its own area drawable; imageView is null
        // in a layout with no R.id.image view.
        if (imageView != null) {
            if (layoutType == TipsLayoutType.Type1) {
                AppUtils.setMatchSizeFromReal(context, imageView, R.drawable.s_global_tips_type1_image_area, ratio);
            } else if (layoutType == TipsLayoutType.Type2) {
                AppUtils.setMatchSizeFromReal(context, imageView, R.drawable.s_global_tips_type2_image_area, ratio);
            }
        }

        Typeface tf = ((AppGrobals) ((Activity) context).getApplication()).getTypeface();
        AppUtils.setAllChildMatchTextSize(context, contents, ratio);
        AppUtils.setTypefaceAllChild(contents, tf);
        AppUtils.setNotoAdjustmentAllChild(contents);
    }

    /**
     * 各クリックイベント
     */
    @Override
    public void onClick(View view) {
        // 効果音
        SoundEffectPlayer.getInstance().play("ButtonTap");

        // Next maps to tipsActionEnded and cancel to tipsActionCancel. With no listener any tap
        // only dismisses the dialog.
        OnTipsActionListener l = listener;
        if (l == null) {
            dismiss();
        } else {
            if (view.getId() == R.id.tips_next_btn) {
                l.tipsActionEnded(TipsDialog.this);
            } else if (view.getId() == R.id.tips_cancel_btn) {
                l.tipsActionCancel(TipsDialog.this);
            }
        }
    }

    /**
     * メッセージ変更
     */
    public void setTipsTitle(String Title) {
        title = Title;
        // Before inflation the title lives only in the field, which getContentsLayout applies
        // later.
        if (titleView != null) titleView.setText(title);
    }

    public void setMessage(String Message) {
        message = Message;
        if (messageView != null) messageView.setText(message);
    }

    /**
     * The bitmap is not kept in a field, so after changeContentsType inflates a new panel it must
     * be set again.
     */
    public void setImageBitmap(Bitmap Image) {
        if (imageView != null) {
            imageView.setImageBitmap(Image);
        }
    }

    /**
     * Title and message carry over to the new panel through their fields. Before onCreate,
     * contentsArea is null, so the new panel is only inflated and onCreate attaches it later.
     */
    public void changeContentsType(TipsLayoutType contentsType) {
        layoutType = contentsType;
        // 現在のコンテンツを破棄
        if (contents != null) {
            // The old panel's children are cleared and the reference dropped, and the panel itself
            // is detached by the removeAllViews on contentsArea below.
            contents.removeAllViews();
            contents = null;
        }

        if (layoutType == TipsLayoutType.Non) {
            if (contentsArea != null) {
                contentsArea.setVisibility(View.GONE);
                contentsArea.removeAllViews();
            }
        } else {
            getContentsLayout(layoutType);
            if (contentsArea != null) {
                contentsArea.setVisibility(View.VISIBLE);
                contentsArea.removeAllViews();
                contentsArea.addView(contents);
            }
        }
    }

    public void changeHeaderType(TipsHeaderType headerType) {
        // Views are touched only when the type actually changes and both headers have been found.
        // Before onCreate the new value is just stored, and onCreate applies it.
        if (this.headerType != headerType) {
            this.headerType = headerType;
            if (waitingHeader != null && completedHeader != null) {
                if (headerType == TipsHeaderType.Completed) {
                    waitingHeader.setVisibility(View.INVISIBLE);
                    completedHeader.setVisibility(View.VISIBLE);
                } else {
                    waitingHeader.setVisibility(View.VISIBLE);
                    completedHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * アクションリスナーセット
     */
    public void setOnTipsActionListener(OnTipsActionListener l) {
        listener = l;
    }

    /**
     * リスナーインターフェース
     */
    public interface OnTipsActionListener {
        public void tipsActionEnded(TipsDialog dialog);

        public void tipsActionCancel(TipsDialog dialog);
    }

    // ヘッダタイプ
    public enum TipsHeaderType {
        Waiting, Completed;
    }

    // レイアウトタイプ定義
    public enum TipsLayoutType {
        Non, Type0, Type1, Type2;

        /**
         * Maps -1, 0, 1 and 2 to Non, Type0, Type1 and Type2. Any other value, for example 5, also
         * gives Non.
         */
        public static TipsLayoutType getType(int typeValue) {
            TipsLayoutType retType = Non;
            switch (typeValue) {
                case -1:
                    retType = Non;
                    break;
                case 0:
                    retType = Type0;
                    break;
                case 1:
                    retType = Type1;
                    break;
                case 2:
                    retType = Type2;
                    break;
                default:
                    retType = Non;
                    break;
            }

            return retType;
        }
    }

}
