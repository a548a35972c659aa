/*
 * A switch view drawn from a single frame bitmap scaled by a factor. A tap flips the checked flag
 * and reports it to the listener. setChecked and setInitChecked change the flag silently. Layout
 * size follows the bitmap's size times the scale, or the default measurement when no bitmap is
 * set.
 */
package solrerel.tsumego.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * オン/オフ切替スイッチ
 * 枠画像(setFrameBackgroundResource)を拡大率(setScale)のサイズで表示し、タップで状態を反転してリスナーに通知する。
 */
public class SlideSwitch extends View
{
	public interface OnCheckedChangeListener
	{
		void onCheckedChanged(SlideSwitch view, boolean isChecked);
	}

	private OnCheckedChangeListener listener;
	/**
	 * Multiplies the bitmap's pixel size when measuring; 1.0 keeps it as decoded.
	 */
	private float scale = 1.0f;
	private boolean isChecked;
	private Bitmap frame;

	public SlideSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Makes the view clickable, so a tap reaches performClick and toggles the switch.
		setClickable(true);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
		requestLayout();
	}

	/**
	 * 初期状態を設定する(リスナーは呼ばない)
	 */
	public void setInitChecked(boolean isChecked)
	{
		// Unlike setChecked, this does not call invalidate(), so nothing redraws until something
		// else triggers a draw.
		this.isChecked = isChecked;
	}

	/**
	 * 状態を設定する(リスナーは呼ばない)
	 */
	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
		invalidate();
	}

	public void setFrameBackgroundResource(int drawableId)
	{
		this.frame = BitmapFactory.decodeResource(getResources(), drawableId);
		requestLayout();
		invalidate();
	}

	@Override
	public boolean performClick()
	{
		// The flag is flipped before super.performClick(), so an attached OnClickListener already
		// sees the new state; the checked-change listener is called after it.
		isChecked = !isChecked;
		super.performClick();
		if (listener != null)
		{
			listener.onCheckedChanged(this, isChecked);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (frame == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// For a 100x40 bitmap at scale 1.5, the view measures 150x60; the parent's measure specs
		// are ignored whenever a bitmap is set.
		setMeasuredDimension(Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (frame != null)
		{
			// A null source rectangle draws the whole bitmap stretched to the view's full current
			// bounds.
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
