/*
 * Mutable data holder for one tip: a TipsDialog layout type, a title, body text, an image URL and
 * a Bitmap. Each field has a plain getter and setter with no checks, and every field starts as
 * null.
 */
package solrerel.tsumego.common;

import android.graphics.Bitmap;

import solrerel.tsumego.dialog.TipsDialog;

/**
 * Tips 1件分のデータ
 */
public class TipsInfo
{
	private TipsDialog.TipsLayoutType layoutType;
	private String title;
	private String text;
	private String imageUrl;
	/**
	 * Stored separately from imageUrl; nothing in this class loads the image or keeps the two
	 * fields consistent.
	 */
	private Bitmap bitmap;

	public void setLayoutType(TipsDialog.TipsLayoutType layoutType)
	{
		this.layoutType = layoutType;
	}

	public TipsDialog.TipsLayoutType getLayoutType()
	{
		return this.layoutType;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return this.text;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public String getImageUrl()
	{
		return this.imageUrl;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap()
	{
		return this.bitmap;
	}
}
