/*
 * Static helpers for density conversion, screen size, the app's version name, network state,
 * point-in-rectangle tests and removing a list's head.
 */
package jp.co.pelbetor.android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * 汎用ユーティリティ
 */
public class Utils {

	/**
	 * dpをpxに変換する
	 */
	public static float DPtoPX(Context context, float dp) {
		// Multiplies by the display density: at density 2.0, 16 dp becomes 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * pxをdpに変換する
	 */
	public static float PXtoDP(Context context, float px) {
		// Inverse of DPtoPX: at density 2.0, 32 px becomes 16 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 画面サイズ(px)を取得する
	 */
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// getSize fills the passed Point with the default display's width and height in pixels.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * アプリのバージョン名を取得する
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string rather than null when the package is not found, so callers can use
			// the result directly.
			return "";
		}
	}

	/**
	 * ネットワークに接続しているか
	 */
	public static boolean isNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo may return null when no network is active; that case counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * 点が矩形内にあるか。includeEdgeがfalseなら辺上は含まない
	 */
	public static boolean isInBounds(Rect rect, Point point, boolean includeEdge) {
		// For the rectangle (0,0)-(10,10), the point (10,5) is inside only when includeEdge is
		// true; (5,5) is inside either way.
		if (includeEdge) {
			return point.x >= rect.left && point.x <= rect.right && point.y >= rect.top && point.y <= rect.bottom;
		}
		return point.x > rect.left && point.x < rect.right && point.y > rect.top && point.y < rect.bottom;
	}

	/**
	 * リストの先頭要素を取り除いて返す。空ならnull
	 */
	public static Object shiftArrayList(ArrayList<?> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		// remove(0) shifts the remaining elements down, so each call costs time in proportion to
		// the list length.
		return list.remove(0);
	}
}
