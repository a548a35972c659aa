/*
 * Static helpers shared by the app's screens: moving between activities and broadcasting an
 * app-wide finish action, making hashes, random codes and sequence keys, converting strings,
 * dates, bytes and bitmaps, and mapping board letters to indices and back. createServerErrorDialog
 * turns a failed request into a dialog whose button label decides whether to retry, exit, open the
 * contact page or, for code -4, offer an unfreeze. The recursive view helpers walk a ViewGroup
 * tree to rescale text, toggle enabled state, drop drawables, shift padding for the Noto font and
 * apply a typeface. State is shared only through the default SharedPreferences keys "prev_sqn",
 * "userkey", "username", "language_code" and "country_code", plus the three static locales.
 */
package solrerel.tsumego.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpPostRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.R;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.UnfreezeDialog;

/**
 * ユーティリティクラスです。アプリ全体で使用する処理をまとめたクラスになります。
 */
public class AppUtils {
	
	/**
	 * Compared in both setNotoAdjustment overloads next to the built-in Locale constants; Locale
	 * equality needs language and country to match, so these catch the MO, HK and SG country codes
	 * under Chinese.
	 */
	private static Locale LOCALE_ZH_MO = new Locale("zh","MO");
	private static Locale LOCALE_ZH_HK = new Locale("zh", "HK");
	private static Locale LOCALE_ZH_SZ = new Locale("zh", "SG");

	/**
	 * @brief AndroidUIDの値を返す
	 * @param context App側のコンテキスト
	 * @return MD5 のHash値を返す
	 */
	public static String getAndroidUID(Context context) {
		// Joins the telephony device id, subscriber id and Wi-Fi MAC text; string concatenation
		// writes a null part as "null", so a hash is still produced when a value is missing.
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = telManager.getDeviceId();
		String SubscriberID = telManager.getSubscriberId();
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifimanager.getConnectionInfo().getMacAddress();
		String bt = IMEI + SubscriberID + macAddress;
		// The same three inputs give the same hash, so the ID stays stable across calls while
		// those device values do.
		return md5(bt);
	}

	/**
	 * @brief MD5の生成を行う
	 * @param s 数値に置き換えたい文字する
	 * @return MD5 のHash値を返す
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // getBytes() uses the platform default charset, so non-ASCII input depends on that
	        // charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF moves a negative byte into 0..255 before conversion, e.g. -1
	            // becomes 255 and "ff"; each byte adds one or two hex digits, so 0x0A adds just
	            // "a".
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when the runtime has no MD5 provider; callers then get an empty string
	    // instead of an exception.
	    return "";
	}
	
	/**
	 * @brief 次のアクティビティに遷移
	 * @param activity 現在を管理するActivity
	 * @param nextIntent 次のIntent
	 * @param finishFlag true：現在のActivityを 終了する / false：終了しない
	 */
	public static void nextIntent(Activity activity, Intent nextIntent,boolean finishFlag){
		// 次のActivityへ移行
		activity.startActivity(nextIntent);
		// Finishing after startActivity takes the current screen off the back stack, so Back does
		// not return to it.
		if(finishFlag){
			activity.finish();
		}
		// Both calls only ask for a collection; the runtime may ignore them.
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * @brief 次のアクティビティに遷移
	 * @param activity 現在を管理するActivity
	 * @param nextClass 次に移動するActivityのクラス
	 * @param finishFlag true：現在のActivityを 終了する / false：終了しない
	 */
	public static void nextIntent(Activity activity, Class<?> nextClass,boolean finishFlag){
		// 次のActivityへ移行
		Intent nextIntent = new Intent(activity.getApplicationContext(),nextClass);
		activity.startActivity(nextIntent);
		if(finishFlag){
			activity.finish();
		}
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * @brief 次のアクティビティに遷移<b>(パラメータを持つ場合に使用する)</b>
	 * @param activity 現在を管理するActivity
	 * @param nextClass 次に移動するActivityのクラス
	 * @param finishFlag true：現在のActivityを 終了する / false：終了しない
	 * @param parameter パラメータについて（Mapのキーを putExtra のキーとして使用し、Mapの値を putExtra の値として使用する） 
	 */
	public static void nextIntent(
			Activity activity,
			Class<?> nextClass,
			boolean finishFlag,
			Map<String,Integer> parameter){
		// 次のActivityへ移行
		Intent nextIntent = new Intent(activity.getApplicationContext(),nextClass);
		// 引数を持っていく
		for(Map.Entry<String, Integer> e : parameter.entrySet()) {
			// Each map key becomes an extra name holding its Integer value; an empty map starts
			// the activity with no extras, and a null map throws before anything starts.
			nextIntent.putExtra(e.getKey(), e.getValue());
		}
		activity.startActivity(nextIntent);
		if(finishFlag){
			activity.finish();
		}
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * @brief 終了通知を送信します。
	 * @param context App側のコンテキスト
	 */
	public static void sendFinishIntent(Context context){
		Intent intent = new Intent();
		// Receivers must register for this exact action string; LocalBroadcastManager delivers
		// only to receivers registered with it in this process.
		intent.setAction("solrerel.tsumego.APP_FINISH_ACTION");
		// The application context is used so every activity reaches the same manager instance.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}
	
	/**
	 * @brief SecureRandomを使用して、大文字・小文字数値のみのNumericCodeを生成する
	 * @param digit NumericCodeの桁数 
	 * @return 生成したNumericCodeの値 
	 * @see java.security.SecureRandom
	 */
	@SuppressLint("TrulyRandom")
	public static String createRandomAlphaNumeric(int digit){
		// Each character first picks one of three classes with equal chance, then a character
		// inside it, so about a third of the characters are digits even though there are only ten;
		// digit 4 could give "a7Qz". A digit of 0 returns an empty string, and a negative value
		// throws NegativeArraySizeException.
		SecureRandom random = new SecureRandom();
		char pass[] = new char[digit];
		for (int k = 0; k < pass.length; k++) {
			int p;
			switch (random.nextInt(3)) {
			case 0:
				p = random.nextInt(26) + 97; // 英小文字
				pass[k] = (char) p;
				break;
			case 1:
				p = random.nextInt(26) + 65; // 英大文字
				pass[k] = (char) p;
				break;
			case 2:
				p = random.nextInt(10) + 48; // 数字
				pass[k] = (char) p;
				break;
			default:
				pass[k] = 'a';
				break;
			}

		}

		return new String(pass);
	}
	
	/**
	 * @brief 文字列を指定した文字数ごとに分割する
	 * @param string 変換する文字列
	 * @param splitLength 分割する長さ
	 * @return 変換した配列
	 */
	public static List<String> splitStringEveryLength(String string, int splitLength){
        // Example: "abcdefg" with length 3 gives ["abc", "def", "g"]; an empty string gives an
        // empty list, while null gives null rather than a list.
        if(string != null){
            char[] splitValues = string.toCharArray();
            List<String> splitResult = new ArrayList<String>();
            StringBuilder ref = new StringBuilder();

            for (char s : splitValues) {
                ref.append(s);
                // The buffer is emptied after each full chunk, so its length reaches a multiple of
                // splitLength only at the chunk size; a splitLength of 0 throws
                // ArithmeticException here on the first character.
                if((ref.length() % splitLength) == 0){
                    splitResult.add(ref.toString());
                    ref.delete(0, ref.length());
                }
            }
            // Adds the shorter tail left over when the length is not a multiple of splitLength.
            if(ref.length() > 0){
                splitResult.add(ref.toString());
                ref.delete(0, ref.length());
            }
            return splitResult;
        }
        else{
            return null;
        }
    }
	   
    /**
     * 文字列を２文字ずつ区切って前後を入れ替える
     * @param baseString 基準となる文字列
     */
    public static String exchangeStringOddEven(String baseString){
        // 偶数にする
        int getDigit = baseString.length();
        // An odd length leaves the last character outside the swap range, so "abcde" becomes
        // "badce"; an empty string comes back empty and null throws.
        if( (getDigit % 2) != 0 ){
            getDigit = getDigit - 1;
        }
        
        // 作業用のバッファ
        StringBuilder buf = new StringBuilder(baseString);
        for(int i = 0; i < getDigit; i = i + 2){
            int nowIndex = i;
            int nextIndex = i + 1;
            // Both characters are read from the unchanged baseString rather than buf, so each swap
            // uses the original pair.
            String nowString = baseString.substring(nowIndex,nowIndex + 1);
            String nextString = baseString.substring(nextIndex,nextIndex + 1);
            buf.replace(nowIndex,nowIndex + 1,nextString);
            buf.replace(nextIndex,nextIndex + 1,nowString);
        }
        
        return buf.toString();
    }
    
	/**
	 * @brief 数値を2桁ゼロ埋めしたStringを返す<br>
	 * (例) 
	 * <pre>
	 * 0  → 00
	 * 1  → 01
	 * 10 → 10
	 * 11 → 11
	 * </pre>
	 * @param number 数値に置き換えたい値 
	 * @return 置き換えたString
	 */
	@SuppressLint("DefaultLocale")
	public static String INTtoSTRING(int number){
		// Pads to at least two digits: 5 gives "05", 123 stays "123", and -5 is already two
		// characters, so it stays "-5".
		return String.format("%1$02d", number);
	}
	
	/**
	 * @brief URLEncodeして返す RFC3986に則って<br>
	 * "*"　→　"%2A"<br>
	 * "+"　→　"%20"<br>
	 * の置き換えを行う
	 * @param str URLEncodeする値 
	 * @param charset エンコーディング名
	 * @return 置き換えた値
	 */
	public static String urlEncodeRFC3986(String str, String charset){
        String result = str;
        try {
            // URLEncoder writes a space as "+" and leaves "*" unencoded, so these replacements
            // give the RFC 3986 forms; a literal "+" in the input was already encoded as "%2B" and
            // is untouched. Example: "a b*" becomes "a%20b%2A".
            result = URLEncoder.encode(str, charset);
            result = result.replace("*", "%2A");
            result = result.replace("+", "%20");
 
        } catch (UnsupportedEncodingException e) {
            // On an unknown charset name the caller gets the input back unencoded.
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * @brief 現在の時間を返す
	 * @return 現在の時間のLong値を返す
	 */
	public static long getNowTime(){
		// Milliseconds since the epoch, the same value System.currentTimeMillis gives.
		Calendar calender = Calendar.getInstance();
		return calender.getTimeInMillis();
	}
	
	/**
	 * @brief StringからLongTimeに変換
	 * @param strDate Date型（文字列指定）
	 * @return 変換したLong値
	 */
	public static long StringToLongTime(String strDate){
		// yyyy/MM/dd 形式
		String[] strDates = strDate.split("/");
		// Expects three slash-separated integers, year/month/day; fewer parts throw
		// ArrayIndexOutOfBoundsException and non-numbers NumberFormatException. clear() zeroes the
		// time fields, so the result is midnight of that day in the default time zone.
		Calendar calender = Calendar.getInstance();
		calender.clear();
		// 月を指定すると、0～11の値となるため、一月ずらす0は1月を表す
		calender.set(Integer.parseInt(strDates[0]), Integer.parseInt(strDates[1])-1, Integer.parseInt(strDates[2]));
		return calender.getTimeInMillis();
	}
	
	/**
	 * @brief 現在の時間から●ヶ月後の日付を返す
	 * @param addMonth 加算させる月
	 * @return 現在の日時から加算させた日付のLong値を返す
	 */
	public static long getAddMonthTime(int addMonth){
		Calendar calender = Calendar.getInstance();
		// Calendar.add clamps the day when the target month is shorter, so one month after the
		// 31st lands on that month's last day; a negative addMonth goes back.
		calender.add(Calendar.MONTH, addMonth);
		return calender.getTimeInMillis();
	}
	
	/**
	 * @brief 2つの日付時間のDay単位での差分を取得する
	 * @param date1 日付
	 * @param date2 日付
	 * @return 指定した2つの日付のDay単位での差分を返す
	 */
	public static long differenceDate(long date1,long date2){
		// 1日の時間を設定
		long one_date_time = 1000 * 60 * 60 * 24;
		// 日付間の差分を計算
		long diffDate = (date1 - date2) / one_date_time;
		// One day is 86,400,000 ms and the division truncates toward zero, so 36 hours apart gives
		// 1 and -36 hours gives -1; the result is positive when date1 is later.
		return diffDate;
	}
	
	/**
	 * @brief 2つの日付時間のHOUR単位での差分を取得する
	 * @param date1 日付
	 * @param date2 日付
	 * @return 指定した2つの日付のHour単位での差分を返す
	 */
	public static long differenceHour(long date1,long date2){
		// 1時間の時間を設定
		long one_date_time = 1000 * 60 * 60;
		// 日付間の差分を計算
		long diffDate = (date1 - date2) / one_date_time;
		// Same truncation with 3,600,000 ms per hour: 90 minutes apart gives 1, and 59 minutes
		// gives 0.
		return diffDate;
		
	}
	
	/**
	 * @brief 日付（yyyy/MM/dd）を取得する
	 * @param time Dateを示すLong型の値
	 * @return 取得した日付
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTime(long time){
		// カレンダークラスを作成
		Calendar calender = Calendar.getInstance();
		// カレンダークラスをクリア
		calender.clear();
		// カレンダー日付を設定
		calender.setTimeInMillis(time);
		// setTimeInMillis sets every field, so the earlier clear() leaves no trace; formatting
		// uses the default time zone, so a value from StringToLongTime maps back to the same
		// "yyyy/MM/dd" text in that zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(calender.getTime());
	}
	
	/**
	 * @brief シーケンスキーを作成する
	 * @param context App側のコンテキスト
	 * @return 作成したシーケンス
	 */
	public static String createSqnKey(Context context){
		// The key handed out last is kept under "prev_sqn" so the next key can be made to differ
		// from it.
		String prev_sqnString = PreferenceManager.getDefaultSharedPreferences(context).getString("prev_sqn", "");
		int range = 10000000;
		String sqnValue;
		// 前回と同じ値にならないように生成する
		do{
			// Values run from 0 to 9,999,999 without zero padding, so keys are one to seven digits
			// long; the loop rejects only a repeat of the immediately previous key, not older
			// ones.
			int mRan = (int)(Math.random()*range);
			sqnValue = String.valueOf(mRan);
		}
		while(prev_sqnString.equalsIgnoreCase(sqnValue));
		// commit() writes synchronously, so the stored key is current before the value is
		// returned.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prev_sqn", sqnValue).commit();
		
		return sqnValue;
	}
	
	/**
	 * @brief 座標を表すアルファベットを盤面上のインデックスに変換する
	 * @param oneshot 変換するアルファベット
	 * @param state 1：行方向 / 2：列方向
	 * @param rowSize 行数
	 * @param colSize 列数
	 * @return 変換したインデックス
	 */
	public static int changeAlphabetToPoint(char oneshot, int state, int rowSize, int colSize) {
		// For state 1 the letters A to J become row indices; with rowSize 10, A gives 0, B gives 1
		// and J gives 9. For state 2, A to H count from the far column; with colSize 8, A gives 7
		// and H gives 0. Any other letter, or a state other than 1 or 2, returns 0.
		int oneShotPoint = 0;
		
		if (state == 1) {
			switch (oneshot) {
			case 'A':
			case 'a':
				oneShotPoint = rowSize - rowSize;
				break;
			case 'B':
			case 'b':
				oneShotPoint = rowSize - 9;
				break;
			case 'C':
			case 'c':
				oneShotPoint = rowSize - 8;
				break;
			case 'D':
			case 'd':
				oneShotPoint = rowSize - 7;
				break;
			case 'E':
			case 'e':
				oneShotPoint = rowSize - 6;
				break;
			case 'F':
			case 'f':
				oneShotPoint = rowSize - 5;
				break;
			case 'G':
			case 'g':
				oneShotPoint = rowSize - 4;
				break;
			case 'H':
			case 'h':
				oneShotPoint = rowSize - 3;
				break;
			case 'I':
			case 'i':
				oneShotPoint = rowSize - 2;
				break;
			case 'J':
			case 'j':
				oneShotPoint = rowSize - 1;
				break;
			}
		} else if (state == 2) {
			switch (oneshot) {
			case 'A':
			case 'a':
				oneShotPoint = colSize - 1;
				break;
			case 'B':
			case 'b':
				oneShotPoint = colSize - 2;
				break;
			case 'C':
			case 'c':
				oneShotPoint = colSize - 3;
				break;
			case 'D':
			case 'd':
				oneShotPoint = colSize - 4;
				break;
			case 'E':
			case 'e':
				oneShotPoint = colSize - 5;
				break;
			case 'F':
			case 'f':
				oneShotPoint = colSize - 6;
				break;
			case 'G':
			case 'g':
				oneShotPoint = colSize - 7;
				break;
			case 'H':
			case 'h':
				oneShotPoint = colSize - 8;
				break;
			}
		}
		
		return oneShotPoint;
	}
	
	public static String changePointToAlphabet(int row, int col, int color) {
		// The column letter comes first, then the row letter: row 2, col 0, color 1 gives "HC",
		// and color 2 gives "hc". An index out of range or another color adds nothing, so the
		// result can be one letter or empty. With colSize 8 and rowSize 10, changeAlphabetToPoint
		// maps these letters back to the same indices.
		StringBuffer retStr = new StringBuffer();
		
		// 列(0～7)をH～Aに、行(0～9)をA～Jに変換する（color 1：大文字 / 2：小文字）
		if (col == 0) {
			if (color == 1) { retStr.append("H"); }
			else if (color == 2) { retStr.append("h"); }
		} else if (col == 1) {
			if (color == 1) { retStr.append("G"); }
			else if (color == 2) { retStr.append("g"); }
		} else if (col == 2) {
			if (color == 1) { retStr.append("F"); }
			else if (color == 2) { retStr.append("f"); }
		} else if (col == 3) {
			if (color == 1) { retStr.append("E"); }
			else if (color == 2) { retStr.append("e"); }
		} else if (col == 4) {
			if (color == 1) { retStr.append("D"); }
			else if (color == 2) { retStr.append("d"); }
		} else if (col == 5) {
			if (color == 1) { retStr.append("C"); }
			else if (color == 2) { retStr.append("c"); }
		} else if (col == 6) {
			if (color == 1) { retStr.append("B"); }
			else if (color == 2) { retStr.append("b"); }
		} else if (col == 7) {
			if (color == 1) { retStr.append("A"); }
			else if (color == 2) { retStr.append("a"); }
		} 
		
		if (row == 0) {
			if (color == 1) { retStr.append("A"); }
			else if (color == 2) { retStr.append("a"); }
		} else if (row == 1) {
			if (color == 1) { retStr.append("B"); }
			else if (color == 2) { retStr.append("b"); }
		} else if (row == 2) {
			if (color == 1) { retStr.append("C"); }
			else if (color == 2) { retStr.append("c"); }
		} else if (row == 3) {
			if (color == 1) { retStr.append("D"); }
			else if (color == 2) { retStr.append("d"); }
		} else if (row == 4) {
			if (color == 1) { retStr.append("E"); }
			else if (color == 2) { retStr.append("e"); }
		} else if (row == 5) {
			if (color == 1) { retStr.append("F"); }
			else if (color == 2) { retStr.append("f"); }
		} else if (row == 6) {
			if (color == 1) { retStr.append("G"); }
			else if (color == 2) { retStr.append("g"); }
		} else if (row == 7) {
			if (color == 1) { retStr.append("H"); }
			else if (color == 2) { retStr.append("h"); }
		} else if (row == 8) {
			if (color == 1) { retStr.append("I"); }
			else if (color == 2) { retStr.append("i"); }
		}  else if (row == 9) {
			if (color == 1) { retStr.append("J"); }
			else if (color == 2) { retStr.append("j"); }
		} 
		
		return retStr.toString();
	}
	
	/**
	 * @brief 「-（数値）」のレスポンスに対してダイアログの生成を行ないます
	 * @param context App側のコンテキスト
	 * @param requestTask 現在使用しているHTTP接続タスク
	 * @param retcode サーバーから取得したエラーコード
	 * @param errcode 表示用のエラーコード
	 * @param isConnectError 接続のエラーか否かの返り値
	 * @param isEndNotFound レスポンスの終端が見つからなかったか否か
	 * @param isTimeout タイムアウトを検出しました
	 * @param dialogHolder　生成したダイアログを保持するホルダ
	 */
	public static void createServerErrorDialog(
			final Context context,
			final HttpRequestAsync requestTask,
			int retcode,
			String errcode,
			boolean isConnectError,
			boolean isEndNotFound,
			boolean isTimeout,
			final DialogHolder dialogHolder){
        // エラーが出た際の処理
		// ボタン値・表示内容を変更する
		String displayMessage = "";
		// The label picked here is later compared with the same resource strings to choose the
		// button's action, so the label and the action stay tied together.
		String buttonValue = "";
		// With no flag set, the server retcode picks the message; otherwise the flags are checked
		// in the order end-not-found, timeout, connect error, and only the first true one counts.
		if(!isConnectError && !isEndNotFound && !isTimeout){
			// 場合ごとによって、ボタンの値・表示内容を変える
			if(retcode == -1){
				// エラーコード：-1「アプリの終了」
				displayMessage = context.getString(R.string.ServerError_UnexpectedError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Exit);
			}
			else if(retcode == -2){
				// エラーコード：-2「アプリの終了」
				displayMessage = context.getString(R.string.ServerError_UnexpectedError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Exit);
			}
			else if(retcode == -3){
				// エラーコード：-3「お問い合わせのURLに遷移する」
				displayMessage = context.getString(R.string.ServerError_UnknownError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Contact);
			}
			else if(retcode == -4){
				// エラーコード：-4 凍結解除ダイアログを表示するため、ここでは何もしない
			}
			else if(retcode == -5){
				// エラーコード：-5「アプリの終了」
				displayMessage = context.getString(R.string.ServerError_UnexpectedError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Exit);
			}
			else if(retcode == -6){
				// -6エラーコード：サーバーとの（読み取り中の）接続がタイムアウトしました。
				displayMessage = context.getString(R.string.ServerError_TimeoutError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Retry);
			}
			else if(retcode == -7){
				// エラー処理が完遂されていない場合のエラー
				displayMessage = context.getString(R.string.ServerError_ProcessNotCompletedError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Retry);
			}
			else if(retcode == -11){
				// サーバー側のログインエラー
				displayMessage = context.getString(R.string.ServerError_ForceLogoutError);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Exit);
			}
			else{
				// 未知のエラーコード：「アプリの終了」
				displayMessage = String.format(context.getString(R.string.ServerError_DisplayErrorCode),errcode);
				buttonValue = context.getString(R.string.ServerError_ButtonValue_Exit);
			}
		}
		else if(isEndNotFound){
			// サーバーからレスポンス中にエラーが出ました。
			displayMessage = context.getString(R.string.ServerError_ResponseFailedError);
			// 「リトライ」以外選べない
			buttonValue = context.getString(R.string.ServerError_ButtonValue_Retry);
		}
		else if(isTimeout){
			// 接続タイムアウトが出ました。
			displayMessage = context.getString(R.string.ServerError_ConnectTimeoutError);
			// 「リトライ」以外選べない
			buttonValue = context.getString(R.string.ServerError_ButtonValue_Retry);
		}
		else if(isConnectError){
			// サーバーの接続に失敗しました。
			displayMessage = context.getString(R.string.ServerError_ConnectError);
			// 「リトライ」以外選べない
			buttonValue = context.getString(R.string.ServerError_ButtonValue_Retry);
		}
		// エラーダイアログを表示
		if(retcode == -4){
			// This branch is chosen on retcode alone, even when a connection flag is set, and
			// shows the unfreeze dialog instead of the message built above.
			UnfreezeDialog dialog = new UnfreezeDialog(context);
			if(dialogHolder != null){
				dialogHolder.addDialog(dialog);
			}
			dialog.setOnUnfreezeActionListener(new UnfreezeDialog.OnUnfreezeActionListener() {
				
				@Override
				public void unfreezeDialogActionUnfreeze(UnfreezeDialog dialog) {
					// The restore request is sent through the Application, so context must be an
					// Activity whose Application is AppGrobals, or the casts throw.
					dialog.dismiss();
					// 解凍リクエスト送信する
					((AppGrobals)((Activity)context).getApplication()).sendRequestAndReceiveResponseRestore(context,dialogHolder);
				}
				
				@Override
				public void unfreezeDialogActionCancel(UnfreezeDialog dialog) {
					dialog.dismiss();
					
					// 終了
					AppUtils.sendFinishIntent(context);
				}
			});
			dialog.show();	
		}
		else{
			// Every code except -4 shows this dialog, with the message and label chosen above.
			ServerErrorDaialog dialog = new ServerErrorDaialog(context,displayMessage,buttonValue); 
			if(dialogHolder != null){
				dialogHolder.addDialog(dialog);
			}
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
					// The action follows the label text, so a label other than Retry, Exit or
					// Contact makes the press do nothing, not even dismiss.
					if(dialog.positiveButtonText.equals(context.getString(R.string.ServerError_ButtonValue_Retry))){
						dialog.dismiss();
						// 再接続を行う
						HttpRequestAsync retryRequest = null;
						// A new request object is built from the old URL, callback and parameters
						// instead of re-running requestTask; getClass().equals matches only that
						// exact class.
						if(requestTask.getClass().equals(HttpGetRequestAsync.class)){
							retryRequest = new HttpGetRequestAsync(((HttpGetRequestAsync)requestTask).getUrl(),requestTask.getAsyncCallback());
							retryRequest.setRequestParams(requestTask.getRequestParams());
						}
						else if(requestTask.getClass().equals(HttpPostRequestAsync.class)){
							retryRequest = new HttpPostRequestAsync(requestTask.getUrl(),requestTask.getAsyncCallback());
							retryRequest.setRequestParams(requestTask.getRequestParams());
						}

						
						// リトライ可能か否かをチェックし、リトライ可能だった場合にリトライ処理を行う
						if(((AppGrobals)((Activity)context).getApplication()).checkRetryCount(retryRequest.getRequestParamForName("sqn"))){
							retryRequest.execute();
						}
						else{
							// リトライ上限に達した場合は終了ダイアログを表示する
					        ServerErrorDaialog shutdownDialog = new ServerErrorDaialog(context,
					        		context.getString(R.string.ServerError_UnexpectedError),
					        		context.getString(R.string.ServerError_ButtonValue_Exit));
					        if(dialogHolder != null){
					        	dialogHolder.addDialog(shutdownDialog);
							}
					        // Both buttons of this dialog broadcast the finish action.
					        shutdownDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
								
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
									dialog.dismiss();
									// 終了
									AppUtils.sendFinishIntent(context);
								}
								
								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
									ServerErrorSelectPositive(dialog);
								}
							});
					        shutdownDialog.show();
						}
					}
					else if(dialog.positiveButtonText.equals(context.getString(R.string.ServerError_ButtonValue_Exit))){
						dialog.dismiss();
						// 終了
						AppUtils.sendFinishIntent(context);
					}
					else if(dialog.positiveButtonText.equals(context.getString(R.string.ServerError_ButtonValue_Contact))){
						// URLEncodeした値を事前作成する
				    	StringBuffer baseUri = new StringBuffer(context.getString(R.string.HttpConnect_ContactPageURL));
				    	// Example: userkey "k1" and username "a b" give "?userkey=k1&username=a+b"
				    	// after the contact URL, because URLEncoder writes a space as "+"; userkey
				    	// is appended as stored.
				    	String userkey = PreferenceManager.getDefaultSharedPreferences(context).getString("userkey", "");
				    	String username = null;
				    	try {
							username = URLEncoder.encode(
									PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				    	baseUri.append("?");
				    	baseUri.append("userkey=").append(userkey);
				    	baseUri.append("&");
				    	baseUri.append("username=").append(username);
				    	String openUri = baseUri.toString();
						Uri uri = Uri.parse(openUri);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// The contact page opens in a viewing activity, and the current activity
						// is finished.
						AppUtils.nextIntent((Activity) context,intent,true);
					}
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
					// Cancel runs the same path as the positive button, so closing the dialog
					// still retries, exits or opens the contact page.
					ServerErrorSelectPositive(dialog);
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * @brief 検証処理、文字列の値から半角英数字・全角英数字・ひらがな・カタカナを許可する
	 * @param name 検証対象の文字列
	 * @return true：正常な値文字列 / false：異常な値の文字列
	 */
	public static boolean checkLegalText(String name){
		int i;
		int length;
		char code;
		boolean legal;
		
		// An empty string returns true and null throws; the first character outside the listed
		// ranges, such as a space or punctuation, returns false at once.
		length = name.length();
		for (i = 0; i < length; i++) {
			code = name.charAt(i);
			if ((('0' <= code) && ('9' >= code)) // 0 HALF NUM
					|| (('A' <= code) && ('Z' >= code)) // A HALF ALPHA
					|| (('a' <= code) && ('z' >= code)) // a HALF ALPHA
					|| (('ぁ' <= code) && ('ん' >= code)) // a HIRAGANA
					|| (('ァ' <= code) && ('ヶ' >= code)) // a KATAKANA
					|| (('０' <= code) && ('９' >= code)) // ０ FULL NUM
					|| (('Ａ' <= code) && ('Ｚ' >= code)) // A FULL ALPHA
					|| (('ａ' <= code) && ('ｚ' >= code))) {
			} else {
				legal = false;
				return legal;
			}
		}
		
		legal = true;
		return legal;
	}
	
	/**
	 * @brief byte[]型をString型に変換します
	 * @param argBytes 変換前のbyte[]型変数
	 * @return 変換後のString型変数
	 */
	public static String bytesToHexString(byte[] argBytes) {
		StringBuffer buffer = new StringBuffer();
		// Each byte adds exactly two hex digits, so the output is twice the array length; an empty
		// array gives "".
		for (int byteIndex = 0; byteIndex < argBytes.length; byteIndex++) {
			buffer.append(byteToHexString(argBytes[byteIndex]));
		}
		return buffer.toString();
	}

	/**
	 * @brief byte型をString型に変換します
	 * @param argByte 変換前のbyte型変数
	 * @return 変換後のString型変数
	 */
	public static String byteToHexString(byte argByte) {
		int wrkValue;
		String result;

		wrkValue = argByte;
		// Adding 256 moves a negative byte into 0..255: -1 becomes 255, "ff".
		if (wrkValue < 0) {
			wrkValue += 256;
		}
		result = Integer.toHexString(wrkValue);
		// A single hex digit gets a leading zero: 10 gives "a", then "0a".
		if (result.length() < 2) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * @brief 検証処理、文字列の値から半角の英数字を許可する
	 * @param id 検証対象の文字列
	 * @return true：正常な値文字列 / false：異常な値の文字列
	 */
	public static boolean checkLegalId(String id) {
		int i;
		int length;
		char code;
		boolean legal;

		length = id.length();
		for (i = 0; i < length; i++) {
			code = id.charAt(i);
			// Only ASCII letters and digits pass, so the full-width and kana forms accepted by
			// checkLegalText are rejected here; an empty string passes.
			if ((('0' <= code) && ('9' >= code)) // 0 HALF NUM
					|| (('A' <= code) && ('Z' >= code)) // A HALF ALPHA
					|| (('a' <= code) && ('z' >= code))) {
			} else {
				legal = false;
				return legal;
			}
		}
		legal = true;
		return true;
	}

	/**
	 * @brief バイト数を返すデフォルトメソッド
	 * @param value 検証対象の文字列
	 * @return バイト数
	 */
	public static int getByte(String value) {
		// In Shift_JIS a kana takes two bytes and an ASCII letter one, so "あa" counts as 3.
		return getByte(value, "Shift_JIS");
	}

	/**
	 * @brief バイト数を返します
	 * @param value 検証対象の文字列
	 * @param enc 指定する文字コード
	 * @return バイト数
	 */
	public static int getByte(String value, String enc) {
		// A result of 0 means empty or null input, or an unsupported charset name; callers cannot
		// tell these apart.
		if (value == null || value.length() == 0) {
			return 0;
		}

		try {
			return value.getBytes(enc).length;
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}

	/**
	 * Opens the URL on the calling thread, so a network path must not be loaded from the main
	 * thread. The image is re-encoded as PNG, which ignores the quality value of 100. Returns null
	 * when the URL can't be read or its data is no image; the stream is closed either way.
	 */
	public static byte[] ImageToByte(String imagePath) {
		byte[] imgByte = null;
		InputStream istream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			URL url = new URL(imagePath);
			istream = url.openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(istream);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			imgByte = baos.toByteArray();
			// The PNG bytes are already copied into imgByte, so the bitmap's pixel memory can be
			// freed here.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (istream != null) istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgByte;
	}

	public static Bitmap ByteToBitmap(byte[] imgByte) {
		Bitmap bitmap = null;
		try {
			// A null array throws inside the try and is caught, so null is returned; data
			// BitmapFactory cannot decode also yields null.
			bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static void setMatchSizeFromReal(Context context,View view,int resId, float ratio){
		// ドローアブルのビットマップを作成
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),resId);
		// The resource is decoded only to read its pixel size. For a TOIButton the size goes to
		// its inner image view instead of the button; a 200x100 bitmap with ratio 0.5 gives
		// 100x50, with the int cast truncating fractions. The view needs layout params already
		// set.
		if(view instanceof TOIButton){
			TOIButton toiBtn = (TOIButton)view;
			toiBtn.getImageView().getLayoutParams().width = (int)(bmp.getWidth() * ratio);
			toiBtn.getImageView().getLayoutParams().height = (int)(bmp.getHeight() * ratio);
		}
		else{
			view.getLayoutParams().width = (int)(bmp.getWidth() * ratio);
			view.getLayoutParams().height = (int)(bmp.getHeight() * ratio);
		}
		bmp.recycle();
	}
	
	public static void setMatchTextSize(Context context,TextView view,float originalScale){
		// 1.TextSizeのピクセルサイズをDPに変換する
		float defautTextSize = Utils.PXtoDP(context, view.getTextSize());
		// 2.システムのフォントスケールを取得
		float systemScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
		// 3.原寸のサイズを元に文字のサイズを設定する
		float dpSize = defautTextSize * originalScale / systemScale;
		// Trace: a converted size of 20, originalScale 1.0 and a system font scale of 1.3 give 20
		// × 1.0 / 1.3 ≈ 15.38 dp. Each call starts from the current size, so calling twice on one
		// view applies the factor twice.
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
	}
	
	public static void setMatchTextSize(Context context,Button view,float originalScale){
		// 1.TextSizeのピクセルサイズをDPに変換する
		float defautTextSize = Utils.PXtoDP(context, view.getTextSize());
		// 2.システムのフォントスケールを取得
		float systemScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
		// 3.原寸のサイズを元に文字のサイズを設定する
		float dpSize = defautTextSize * originalScale / systemScale;
		// The same calculation as the TextView overload; callers holding a Button-typed reference
		// resolve here.
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
	}
	
	
	
	public static void setAllChildMatchTextSize(Context context,ViewGroup parentView,float originalScale){
		// parentView is never changed itself; nested groups are walked before their own type
		// checks.
		for(int i = 0; i < parentView.getChildCount() ; i++){
			View childView = parentView.getChildAt(i);
			if(childView instanceof ViewGroup){
				setAllChildMatchTextSize(context,(ViewGroup)childView,originalScale);
			}
			// An else-if chain, so a Button, being a TextView, is corrected once through the
			// TextView overload.
			if(childView instanceof TextView){
				TextView textView = (TextView)childView;
				setMatchTextSize(context,textView,originalScale);
			}
			else if(childView instanceof Button){
				Button button = (Button)childView;
				setMatchTextSize(context,button,originalScale);
			}
		}
	}
	
	public static void setAllChildViewEnable(ViewGroup parentView,boolean enable){
		// Only ImageButton, Button and SurfaceView children change; ViewGroups, parentView
		// included, keep their own state, and other views such as plain TextViews are untouched.
		for(int i = 0; i < parentView.getChildCount() ; i++){
			View childView = parentView.getChildAt(i);
			if(childView instanceof ViewGroup){
				setAllChildViewEnable((ViewGroup)childView,enable);
			}
			// ImageButton is not a Button subclass, so it needs its own check; a view matching
			// more than one check just gets the same values again.
			if(childView instanceof ImageButton){
				childView.setEnabled(enable);
				childView.setClickable(enable);
			}
			if(childView instanceof Button){
				childView.setEnabled(enable);
				childView.setClickable(enable);
			}
			if(childView instanceof SurfaceView){
				childView.setEnabled(enable);
				childView.setClickable(enable);
			}
			
		}
	}
	
	/**
	 * @brief 行区切り・キーと値の区切りを検出して、初期化パラメータ用のデータを生成する
	 * @param response 解析するレスポンス
	 * @param spritline 行の区切り
	 * @param spritwords キーと値の区切り
	 * @return 生成したMap
	 */
	public static HashMap<String,String> createHashMap(String response,String spritline,String spritwords){
		// split treats spritline as a regular expression and drops trailing empty parts. Example:
		// "a=1\nb=\nc" with "\n" and "=" gives {a=1, b=""}, and "c" is skipped.
		String[] responseInfo = response.split(spritline);
		HashMap<String,String> dataHolder = new HashMap<String,String>();
		for(String info : responseInfo){
			// 区切りを含まない行はMapに追加しない
            if(info.contains(spritwords)){
            	// The limit of 2 splits only at the first delimiter, so "k=v=w" stores "v=w"; a
            	// later line with the same key overwrites the earlier value.
            	String[] keyandvalue = info.split(spritwords,2);
            	if(keyandvalue.length == 2){
            		dataHolder.put(keyandvalue[0], keyandvalue[1]);
            	}
            	else{
            		// 値が無い場合は空文字を設定する
            		dataHolder.put(keyandvalue[0], "");
            	}
            }
		}
		return dataHolder;
	}
	
	/**
	 * @brief 「-（数値）」を検出して、-1～-4のいずれかであるか否かを判定する
	 * @param retcode -が含まれている部分
	 * @return true：-1～-4以外 / false：-1～-4のいずれか
	 */
	public static boolean isErrorCode(String retcode){
		// 0 and positive codes also return true, while "-3" returns false; a non-numeric or null
		// string throws NumberFormatException.
		return (Integer.parseInt(retcode) != -1 &&
				Integer.parseInt(retcode) != -2 &&
				Integer.parseInt(retcode) != -3 &&
				Integer.parseInt(retcode) != -4); 
	}
	
	/**
	 * @brief 子Viewの画像・背景を解放します
	 * @param parentView クリアを行う対象の親View
	 */
	public static void cleanupView(ViewGroup parentView) {
		// Nested groups are walked, but their own backgrounds stay; leaf children lose their
		// drawables, and parentView itself is untouched.
		for(int i = 0; i < parentView.getChildCount() ; i++){
			View childView = parentView.getChildAt(i);
			if(childView != null){
				if(childView instanceof ViewGroup){
					cleanupView((ViewGroup)childView);
				}
				// Viewのクリーン処理
				else if(childView instanceof ImageView){
					ImageView imageView = (ImageView) childView;
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
					// setBackground exists only from API 16, so older versions use
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT < 16){
						imageView.setBackgroundDrawable(null);
					}
					else{
						imageView.setBackground(null);
					}
					imageView.destroyDrawingCache();
				}
				else if(childView instanceof ImageButton) {
					ImageButton imageButton = (ImageButton) childView;
					imageButton.setImageDrawable(null);
					imageButton.setImageBitmap(null);
					if(Build.VERSION.SDK_INT < 16){
						imageButton.setBackgroundDrawable(null);
					}
					else{
						imageButton.setBackground(null);
					}
					imageButton.destroyDrawingCache();
				}
				else if(childView instanceof ProgressBar) {
					((ProgressBar) childView).setProgressDrawable(null);
					if(Build.VERSION.SDK_INT < 16){
						((ProgressBar) childView).setBackgroundDrawable(null);
					}
					else{
						((ProgressBar) childView).setBackground(null);
					}
				}
				else{
					// Any other leaf view only loses its background.
					if(Build.VERSION.SDK_INT < 16){
						childView.setBackgroundDrawable(null);
					}
					else{
						childView.setBackground(null);
					}
				}
			}
		}
	}
	
	/**
	 * @brief Notoフォントのズレの調整を行います
	 * @param textView 調整を行うTextView
	 */
	public static void setNotoAdjustment(TextView textView){
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(textView.getContext());
		// The defaults are "en" and no country, so with nothing stored the non-CJK adjustment is
		// used.
		String launchLanguage = pref.getString("language_code", "en");
		String launchCountry = pref.getString("country_code", "");
		// ロケールを作成
		Locale defaultLocale = new Locale(launchLanguage,launchCountry);
		// Locale.equals compares both language and country, so "ja" with no country or with "JP"
		// counts as Japanese, while "ja" with any other country stays on the English path.
		boolean enFlag = true;
		// 言語固有のロケールを設定する（言語コード・国コード）
		if(Locale.JAPANESE.equals(defaultLocale) || Locale.JAPAN.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.KOREAN.equals(defaultLocale) || Locale.KOREA.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.CHINA.equals(defaultLocale) || Locale.CHINESE.equals(defaultLocale) || LOCALE_ZH_SZ.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.TAIWAN.equals(defaultLocale) || LOCALE_ZH_MO.equals(defaultLocale) || LOCALE_ZH_HK.equals(defaultLocale)){
			enFlag = false;
		}
		// 日本、韓国、中国のフォント設定用
		int pLeft = textView.getPaddingLeft();    // 左余白
		int pTop= textView.getPaddingTop();    // 上余白
		int pRight = textView.getPaddingRight();    // 右余白
		int pBottom = textView.getPaddingBottom(); // 下余白
		
		if(enFlag){
			// Non-CJK case: with 30 px text, bottom padding grows by 6 and line spacing shrinks by
			// 6.
			textView.setPadding(pLeft,pTop,pRight,pBottom + (int) (textView.getTextSize() * 0.2f));
			textView.setLineSpacing(-(int)(textView.getTextSize() * 0.2f), 1.0f);
		}
		else{
			// CJK case: with 30 px text, top padding drops by 24, bottom by 12 and line spacing by
			// 12, so padding can go negative. Each call starts from the current padding, so a
			// second call on the same view shifts it again.
			textView.setPadding(pLeft,pTop - (int) (textView.getTextSize() * 0.8f),pRight,pBottom - (int) (textView.getTextSize() * 0.4f));
			textView.setLineSpacing(-(int)(textView.getTextSize() * 0.4f), 1.0f);
		}
	}
	
	/**
	 * @brief Notoフォントのズレの調整を行います
	 * @param button 調整を行うButton
	 */
	public static void setNotoAdjustment(Button button){
		// The same locale test and padding arithmetic as the TextView overload.
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(button.getContext());
		String launchLanguage = pref.getString("language_code", "en");
		String launchCountry = pref.getString("country_code", "");
		// ロケールを作成
		Locale defaultLocale = new Locale(launchLanguage,launchCountry);
		boolean enFlag = true;
		// 言語固有のロケールを設定する（言語コード・国コード）
		if(Locale.JAPANESE.equals(defaultLocale) || Locale.JAPAN.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.KOREAN.equals(defaultLocale) || Locale.KOREA.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.CHINA.equals(defaultLocale) || Locale.CHINESE.equals(defaultLocale) || LOCALE_ZH_SZ.equals(defaultLocale)){
			enFlag = false;
		}
		else if(Locale.TAIWAN.equals(defaultLocale) || LOCALE_ZH_MO.equals(defaultLocale) || LOCALE_ZH_HK.equals(defaultLocale)){
			enFlag = false;
		}
		// 日本、韓国、中国のフォント設定用
		int pLeft = button.getPaddingLeft();    // 左余白
		int pTop = button.getPaddingTop();    // 上余白
		int pRight = button.getPaddingRight();    // 右余白
		int pBottom = button.getPaddingBottom(); // 下余白
		
		if(enFlag){
			button.setPadding(pLeft,pTop,pRight,pBottom + (int) (button.getTextSize() * 0.2f));
			button.setLineSpacing(-(int)(button.getTextSize() * 0.2f), 1.0f);
		}
		else{
			button.setPadding(pLeft,pTop - (int) (button.getTextSize() * 0.8f),pRight,pBottom - (int) (button.getTextSize() * 0.4f));
			button.setLineSpacing(-(int)(button.getTextSize() * 0.4f), 1.0f);
		}
	}
	
	/**
	 * @brief 全てのViewに対して、Notoフォントのズレの調整を行います
	 * @param parentView 親のView
	 */
	public static void setNotoAdjustmentAllChild(ViewGroup parentView){
		// Each leaf is adjusted once per call and group padding stays as is; because the shifts
		// add up, run this once per view tree.
		for(int i = 0; i < parentView.getChildCount() ; i++){
			View childView = parentView.getChildAt(i);
			if(childView != null){
				if(childView instanceof ViewGroup){
					setNotoAdjustmentAllChild((ViewGroup)childView);
				}
				else if(childView instanceof TextView){
					TextView textView = (TextView)childView;
					setNotoAdjustment(textView);
				}
				else if(childView instanceof Button){
					Button button = (Button)childView;
					setNotoAdjustment(button);
				}
			}
		}
	}
	
	/**
	 * @brief 全てのViewに対して、Typefaceの設定を行います
	 * @param parentView 親のView
	 * @param customTypeface 設定するTypeface
	 */
	public static void setTypefaceAllChild(ViewGroup parentView,Typeface customTypeface){
		// A null typeface leaves the whole tree unchanged.
		if(customTypeface != null){
			for(int i = 0; i < parentView.getChildCount() ; i++){
				View childView = parentView.getChildAt(i);
				if(childView != null){
					if(childView instanceof ViewGroup){
						setTypefaceAllChild((ViewGroup)childView,customTypeface);
					}
					else{
						if(childView instanceof TextView){
							TextView textView = (TextView)childView;
							setTypefaceTextView(textView,customTypeface);
						}
						else if(childView instanceof Button){
							Button button = (Button)childView;
							setTypefaceButton(button,customTypeface);
						}
					}
				}
			}
		}
	}
	
	public static void setTypefaceTextView(TextView view,Typeface customTypeface){
		if(customTypeface != null){
			// The current bold and italic styles carry over: a bold-only view gets
			// setTypeface(custom, BOLD), while a view with no typeface or a plain style just gets
			// the custom typeface.
			Typeface defaultTypeface = view.getTypeface();
			if(defaultTypeface == null){
				view.setTypeface(customTypeface);
			}
			else{
				boolean isBold = defaultTypeface.isBold(); 
				boolean isItalic = defaultTypeface.isItalic(); 
				if(isBold || isItalic){
					// At least one flag is true here, so one of the branches below replaces
					// NORMAL.
					int style = Typeface.NORMAL;
					if(isBold && isItalic){
						style = Typeface.BOLD_ITALIC;
					}
					else if(isBold && !isItalic){
						style = Typeface.BOLD;
					}
					else if(isItalic && !isBold){
						style = Typeface.ITALIC;
					}
					view.setTypeface(customTypeface,style);
				}
				else{
					view.setTypeface(customTypeface);
				}
			}
		}
	}

	public static void setTypefaceButton(Button button,Typeface customTypeface){
		if(customTypeface != null){
			// The same style-keeping logic as setTypefaceTextView, applied to a Button reference.
			Typeface defaultTypeface = button.getTypeface();
			if(defaultTypeface == null){
				button.setTypeface(customTypeface);
			}
			else{
				boolean isBold = defaultTypeface.isBold(); 
				boolean isItalic = defaultTypeface.isItalic(); 
				if(isBold || isItalic){
					int style = Typeface.NORMAL;
					if(isBold && isItalic){
						style = Typeface.BOLD_ITALIC;
					}
					else if(isBold && !isItalic){
						style = Typeface.BOLD;
					}
					else if(isItalic && !isBold){
						style = Typeface.ITALIC;
					}
					button.setTypeface(customTypeface,style);
				}
				else{
					button.setTypeface(customTypeface);
				}
			}
		}
	}
	
}
