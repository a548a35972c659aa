/*
 * A RelativeLayout that inflates an image-plus-text layout and acts as a button with an optional
 * pressed image. init reads its XML attributes by index. The touch and key dispatch methods swap
 * in the highlight image on press and restore the normal one on release or cancel. They also fire
 * the stored click listener themselves. Image resources use -1 for unset, and each image setter
 * also fills the other slot while it is still -1.
 */
package solrerel.tsumego.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrerel.tsumego.R;

public class TOIButton extends RelativeLayout {
	//イメージ
	private ImageView imageView;
	//テキスト
	private TextView textView;
	//クリックリスナー
	private View.OnClickListener listener;
	//ハイライトを変更するボタンか
	private boolean isHighlightable = false;
	//通常時の画像
	private int normalImageRes = -1;
	//押されたときの画像
	private int highlightImageRes = -1;

	public TOIButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TOIButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TOIButton(Context context) {
		super(context);
		init(context, null);
	}

	
	private void init(Context context, AttributeSet attrs)
	{	
		// In the layout editor nothing is inflated, so imageView and textView stay null and both
		// getters return null there.
		if( isInEditMode() == false )
		{
			//レイアウトを読み込み、自身に設定
			View view = LayoutInflater.from(context).inflate(R.layout.toi_button_layout, this);
			
			//イメージを参照する
			imageView = (ImageView)view.findViewById(R.id.image);
			//テキスト
			textView = (TextView)view.findViewById(R.id.text);

			if(attrs != null)
			{
				//パラメータを取得する
				TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.TOIButton);
				//テキストを設定する
				String text = tArray.getString(0);
				textView.setText(text);
				//テキストカラーを設定する
				int textColor = tArray.getColor(1, Color.BLACK);
				textView.setTextColor(textColor);
				//テキストサイズを設定する
				float defValue = 54.0f; //デフォルトの値
				float textSize = tArray.getDimension(2, defValue);
				// The dimension is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid
				// scaling it twice; without the attribute the text is 54 px.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				//パディングを取得する
				//全体のパディングを各辺のデフォルト値にする
				int padding = tArray.getDimensionPixelSize(3, 0);
				int[] padElement = new int[]
						{
						padding, padding, padding, padding
						};

				// Each side attribute overrides the overall padding for that side only: with
				// padding 8 px and only index 5 set to 2 px, the text gets left 8, top 2, right 8,
				// bottom 8.
				padElement[0] = tArray.getDimensionPixelSize(4, padElement[0]);
				padElement[1] = tArray.getDimensionPixelSize(5, padElement[1]);
				padElement[2] = tArray.getDimensionPixelSize(6, padElement[2]);
				padElement[3] = tArray.getDimensionPixelSize(7, padElement[3]);
				textView.setPadding(padElement[0], padElement[1], padElement[2], padElement[3]);

				//srcタグが指定されている画像
				int rId = tArray.getResourceId(8, -1);
				if(rId != -1)
				{
					// A src image serves as both the normal and the pressed image unless index 10
					// or 11 below replaces one of them.
					imageView.setImageResource(rId);
					//通常時の画像として設定
					normalImageRes = rId;
					//ハイライト時の画像として設定
					highlightImageRes = rId;
				}

				//背景に設定されている画像
				rId = tArray.getResourceId(9, -1);
				if(rId != -1)
				{
					imageView.setBackgroundResource(rId);
				}

				//ノーマル時の画像指定
				rId = tArray.getResourceId(10, -1);
				if( rId != -1 )
				{
					//決まっていれば設定しておく
					normalImageRes = rId;
				}

				//ハイライト時の画像指定
				rId = tArray.getResourceId(11, -1);
				if( rId != -1 )
				{
					//決まっていれば設定する
					highlightImageRes = rId;
				}

				//クリックしたときにハイライトするかを設定する
				boolean isHighlightable = tArray.getBoolean(12, false);
				this.isHighlightable = isHighlightable;
				// recycle hands the TypedArray back to the framework, so it must not be read after
				// this.
				tArray.recycle();
			}
		}
	}

	//テキストの各ビューを取得する
	public TextView getTextView()
	{
		return textView;		
	}

	//イメージビューを取得する
	public ImageView getImageView()
	{
		return imageView;
	}

	//テキストにパディングを設定する
	public void setTextPadding(int left, int top, int right, int bottom)
	{
		if(textView != null) textView.setPadding(left, top, right, bottom);
	}

	//イメージにリソース画像を設定する
	public void setImageViewSrcResource(int resId)
	{
		imageView.setImageResource(resId);
	}

	//イメージにドレワブル画像を設定する
	public void setImageViewSrcDrawable(Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
	}

	//イメージにリソース画像を設定する
	public void setImageViewBackgroundResource(int resId)
	{
		imageView.setBackgroundResource(resId);
	}

	//イメージにドレワブル画像を設定する
	@SuppressWarnings("deprecation")
	public void setImageViewBackgroundDrawable(Drawable drawable)
	{
		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < 16)
		{//API16未満だったら
			imageView.setBackgroundDrawable(drawable);
		}
		else
		{//API16以上だったら
			imageView.setBackground(drawable);
		}
	}
	
	//クリックしたときにハイライトするかを設定する
	public void setHighlightable(boolean value)
	{
		//ハイライトするかを設定する
		this.isHighlightable = value;
	}
	
	//ノーマル時の画像を設定する
	public void setNormalImageResource(int resouce)
	{
		this.normalImageRes = resouce;
		
		//ハイライト時の画像がまだ設定されていないようだったらこれを設定しておく
		if( highlightImageRes == -1 )
		{
			// Filling the unset slot means the press and release swaps still have an image when
			// only one was given.
			highlightImageRes = resouce;
		}
	}
	
	//ハイライト時の画像を設定する
	public void setHighlightImageResource(int resource)
	{
		this.highlightImageRes = resource;
		
		//ノーマル時の画像がまだ設定されていないようだったら
		if( normalImageRes == -1 )
		{
			normalImageRes = resource;
		}
	}

	//クリックリスナーを設定する
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		// The listener is kept here rather than passed to View, so clicks are raised only by the
		// dispatch methods below.
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP)
		{
			//ハイライトしていたら
			if(isHighlightable == true)
			{
				//指定されていて、設定されていたら戻す。
				if( normalImageRes != -1 ) imageView.setImageResource(normalImageRes);
			}

			// A finger lifted outside the view restores the image but does not click.
			if(listener != null && isInBounds(ev.getX(), ev.getY()) == true)
			{
				//リスナーに通知
				listener.onClick(TOIButton.this);
			}
		}
		else if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			//ハイライトさせるボタンだったら
			if(isHighlightable == true)
			{
				// 画像を押したときの画像に設定する
				if( highlightImageRes != -1 ) imageView.setImageResource(highlightImageRes);
			}
		}
		else if(ev.getAction() == MotionEvent.ACTION_CANCEL)
		{
			//ハイライトさせるボタンだったら
			if(isHighlightable == true)
			{
				//指定されていて、設定されていたな元に戻す
				if( normalImageRes != -1 ) imageView.setImageResource(normalImageRes);
			}
		}

		// The event is still passed on, so child views and the framework keep their normal
		// handling.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A cancelled key release fails this test and falls to the last branch, which only
		// restores the image.
		if( event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() &&
				(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
				event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
		{
			//ハイライトさせるボタンだったら
			if(isHighlightable == true)
			{
				//指定されていて、設定されていたら元に戻す
				if( normalImageRes != -1 ) imageView.setImageResource(normalImageRes);
			}

			if(listener != null)
			{
				//リスナーに通知する
				listener.onClick(TOIButton.this);
			}
		}
		else if( event.getAction() == KeyEvent.ACTION_DOWN &&
				(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
				event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
		{
			//ハイライトさせるボタンだったら
			if(isHighlightable == true)
			{
				//画像を押したときの画像に設定する
				if( highlightImageRes != -1 ) imageView.setImageResource(highlightImageRes);
			}
		}
		else if( event.isCanceled() )
		{
			//ハイライトさせるボタだったら
			if(isHighlightable == true)
			{
				//指定されていて、設定されていたら戻す
				if( normalImageRes != -1 ) imageView.setImageResource(normalImageRes);
			}
		}

		return super.dispatchKeyEvent(event);
	}	

	//ボタン内に存在しているかを判定する
	private boolean isInBounds(float x, float y) {
		// Coordinates are relative to this view, and the edges count as inside: x may range from 0
		// to getWidth inclusive.
		return !(x < 0) && !(y < 0) && !(x > getWidth()) && !(y > getHeight());
	}
}
