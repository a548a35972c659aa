/*
 * Process-wide static map from string keys to soft references of bitmaps, so the garbage collector
 * can reclaim cached images when memory is low.
 */
package solrerel.tsumego.common;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * イメージ画像キャッシュ
 * Bitmapのみ対応
 */
public class ImageCache
{
	private static HashMap<String, SoftReference<Bitmap>> cache =
		new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * 指定したキーのBitmapが既にキャッシュされていないか確認。
	 * また有効なイメージがキャッシュされている場合は取得する。
	 * @param key
	 * @return
	 */
	public static Bitmap getBitmapCache(String key)
	{
		// Returns null when the key is absent or its bitmap has already been collected.
		Bitmap bitmap = null;
		if(cache.containsKey(key))
		{
			SoftReference<Bitmap> ref = cache.get(key);
			if(ref != null)
			{
				bitmap = ref.get();
			}
		}
		
		return bitmap;
	}
	
	/**
	 * 指定したキーでBitmapをキャッシュする
	 * @param key
	 * @param bitmap
	 */
	public static void setBitmapCache(String key, Bitmap bitmap)
	{
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}
}
