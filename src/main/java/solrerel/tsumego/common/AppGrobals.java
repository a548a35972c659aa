/*
 * Holds process-wide state shared by every screen. At start-up it saves the device language, a
 * server-facing language code and the country to default preferences, then sets up BannerManager
 * and SoundEffectPlayer and works out how the board background is scaled to the display.
 * getTypeface and isSupportLanguageCode later read those saved preferences back. One progress
 * indicator serves all screens and is reference-counted through its view tag, so start and stop
 * calls must pair on the same activity. It also counts retries per sequence key and sends the
 * account restore request, rewriting preferences when the server accepts it.
 */
package solrerel.tsumego.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.LogoActivity;
import solrerel.tsumego.R;
import solrerel.tsumego.dialog.ServerErrorDaialog;

public class AppGrobals extends Application {
	/**
	 * Server-side language codes sent instead of the bare zh language; onCreate picks one from the
	 * country.
	 */
	private static String SEND_LANGUAGE_CODE_SIMPLIFIED_CHINESE = "zh-Hans";
	private static String SEND_LANGUAGE_CODE_TRADITIONAL_CHINESE = "zh-Hant";
	
	/**
	 * Chinese locales told apart by country in onCreate, and compared as whole locales in
	 * getTypeface and isSupportLanguageCode.
	 */
	private static Locale LOCALE_ZH_MO = new Locale("zh", "MO");
	private static Locale LOCALE_ZH_HK = new Locale("zh", "HK");
	private static Locale LOCALE_ZH_SZ = new Locale("zh", "SG");
	
	/**
	 * Keys looked up in fonts by getTypeface; a locale with no match uses TYPEFACE_EN.
	 */
	private static String TYPEFACE_JA = "NotoSansCJKjp-Regular";
	private static String TYPEFACE_EN = "NotoSans-Regular";
	private static String TYPEFACE_KR = "NotoSansCJKkr-Regular";
	private static String TYPEFACE_SC = "NotoSansCJKsc-Regular";
	private static String TYPEFACE_TC = "NotoSansCJKtc-Regular";

	/**
	 * タッチ操作可否
	 */
	private boolean isInputEnable;

	/**
	 * サーバーに通信中であることを示す回転インジケーターのインスアンス
	 * 取得ネットワーク通信処理毎に生成されずPROCESS単位で保持する
	 */
	private ProgressBar indicator = null;
	/**
	 * Number of start calls not yet stopped on the current screen. It is kept equal to the
	 * indicator's tag string, so the indicator can be found among the root's children.
	 */
	private int indicatorCount = 0;
	/**
	 * True from the first startServerConnectIndicator until stopServerConnectIndicator brings the
	 * count back to zero.
	 */
	private boolean isConnecting = false;

	/**
	 * 問題共通エリアサイズ
	 *  : BGのbitmapの幅・高さとDISPLAYの幅・高さで比較し
	 *    高さに合わせる/幅に合わせるでサイズ指定する
	 */
	private ImageView.ScaleType matchScaleType;
	/**
	 * Set by calculationSizeMatchInDisplay during onCreate; null before that.
	 */
	private Point matchSize;
	private float matchRatio;

	/**
	 * 再送処理カウンター
	 */
	private String retryRequestSqn = null;
	/**
	 * Number of checks made for retryRequestSqn; it resets to 1 whenever a different sqn arrives.
	 */
	private int retryCount = 0;

	/**
	 * フォント
	 */
	private Map<String, Typeface> fonts = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * デバッグ
		 */
		DebugLog.setOutputEnable(true);

		/**
		 * ロケールから言語コードを取得する
		 */
		Locale launchLocale = Locale.getDefault();
		// The raw language is saved as language_code; only sendLanguageCode is rewritten for
		// Chinese.
		final String langaugeCode = launchLocale.getLanguage();
		String sendLanguageCode = langaugeCode;
		final String countryCode = launchLocale.getCountry();

		/**
		 * 繁体字/簡体字を判定する
		 * 台湾・マカオ・香港は繁体字、それ以外の中国語は簡体字とする
		 */
		boolean isLanguageZhFlg = sendLanguageCode.equals(Locale.CHINESE.getLanguage());
		// Example: zh_HK gives zh-Hant; zh_CN, or zh with no country, gives zh-Hans; ja_JP keeps
		// ja.
		if (isLanguageZhFlg) {

			boolean isTraditionalFlg =
					countryCode.equals(Locale.TAIWAN.getCountry()) ||
					countryCode.equals(LOCALE_ZH_MO.getCountry()) ||
					countryCode.equals(LOCALE_ZH_HK.getCountry());

			if (isTraditionalFlg) {
				sendLanguageCode = SEND_LANGUAGE_CODE_TRADITIONAL_CHINESE;
			} else {
				sendLanguageCode = SEND_LANGUAGE_CODE_SIMPLIFIED_CHINESE;
			}
		}

		/**
		 * ローカル環境を保存する
		 */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("language_code", langaugeCode);
		editor.putString("send_language_code", sendLanguageCode);
		editor.putString("country_code", countryCode);
		// commit writes synchronously, so getTypeface and isSupportLanguageCode can read these
		// values as soon as onCreate returns.
		editor.commit();

		DebugLog.d("language_code : " + langaugeCode);
		DebugLog.d("send_language_code : " + sendLanguageCode);
		DebugLog.d("country_code : " + countryCode);

		/**
		 * スケジューラの起動
		 */
		BannerManager.getInstance().postScheduleStart(getApplicationContext());

		/**
		 * 効果音クラスのインスタンス生成
		 */
		SoundEffectPlayer.createInstance(getApplicationContext());

		/**
		 * 詰碁盤BGのサイズを画面に合わせて計算する
		 */
		calculationSizeMatchInDisplay();
	}
	public Map<String, Typeface> getFonts() {
		return fonts;
	}

	public Point getMatchSize() {
		return matchSize;
	}
	public ImageView.ScaleType getMatchScaleType() {
		return matchScaleType;
	}
	public float getMatchRatio() {
		return matchRatio;
	}

	/**
	 * Returns null when nothing is stored under data.
	 */
	public Typeface getTypefaceEx(final String data) {
		return (fonts == null) ? null : fonts.get(data);
	}
	public Typeface getTypeface() {
		/**
		 * ロケール言語毎にTypefaceを切り替える
		 */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String launchLanguage = pref.getString("language_code", "en");
		String launchCountry = pref.getString("country_code", "");

		// Locale equality compares language and country together. ja with country JP or with no
		// country matches Japanese, but ja with any other country falls through to TYPEFACE_EN.
		Locale defaultLocale = new Locale(launchLanguage, launchCountry);

		// Example: stored zh and SG gives TYPEFACE_SC, and zh and HK gives TYPEFACE_TC. Missing
		// preferences give Locale("en", "") and so TYPEFACE_EN.
		String typefaceName = "";
		if (Locale.JAPANESE.equals(defaultLocale) || Locale.JAPAN.equals(defaultLocale)) {
			typefaceName = TYPEFACE_JA;
		} else if (Locale.KOREAN.equals(defaultLocale) || Locale.KOREA.equals(defaultLocale)) {
			typefaceName = TYPEFACE_KR;
		} else if (Locale.CHINA.equals(defaultLocale) || Locale.CHINESE.equals(defaultLocale) || LOCALE_ZH_SZ.equals(defaultLocale)) {
			typefaceName = TYPEFACE_SC;
		} else if (Locale.TAIWAN.equals(defaultLocale) || LOCALE_ZH_MO.equals(defaultLocale) || LOCALE_ZH_HK.equals(defaultLocale)) {
			typefaceName = TYPEFACE_TC;
		} else {
			typefaceName = TYPEFACE_EN;
		}

		// Can return null if fonts has no entry for the chosen name.
		return getTypefaceEx(typefaceName);
	}

	public void checkLocale(Context context) {
	}

	public boolean isSupportLanguageCode() {
		boolean supportLangCodeFlg = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String launchLanguage = pref.getString("language_code", "en");
		String launchCountry = pref.getString("country_code", "");

		// Uses the same locale table as getTypeface, plus English. English matches only with an
		// empty country, so en with US returns false while en alone returns true.
		Locale launchLocale = new Locale(launchLanguage, launchCountry);

		if (Locale.JAPANESE.equals(launchLocale) || Locale.JAPAN.equals(launchLocale)) {
			supportLangCodeFlg = true;
		} else if (Locale.KOREAN.equals(launchLocale) || Locale.KOREA.equals(launchLocale)) {
			supportLangCodeFlg = true;
		} else if (Locale.CHINA.equals(launchLocale) || Locale.CHINESE.equals(launchLocale) || LOCALE_ZH_SZ.equals(launchLocale)) {
			supportLangCodeFlg = true;
		} else if (Locale.TAIWAN.equals(launchLocale) || LOCALE_ZH_MO.equals(launchLocale) || LOCALE_ZH_HK.equals(launchLocale)) {
			supportLangCodeFlg = true;
		} else if (Locale.ENGLISH.equals(launchLocale)) {
			supportLangCodeFlg = true;
		} else {
			supportLangCodeFlg = false;
		}

		return supportLangCodeFlg;
	}

	public boolean isInputEnable() {
		return isInputEnable;
	}
	public void setInputEnable(final boolean isEnable) {
		this.isInputEnable = isEnable;
	}

	/**
	 * Call once per request and pair it with stopServerConnectIndicator on the same activity.
	 * context must be an Activity, because it is cast to find the content root.
	 */
	public void startServerConnectIndicator(final Context context) {
		// create new indicator progressbar
		if (indicator == null) {
			DebugLog.d(getPackageName(), "サーバー通信中用のインジケータを生成します。");

			/**
			 * プログレスバーを生成し、表示位置をCENTERに変更する。
			 */
			// Made with the application, as it outlives every screen it is shown on.
			indicator = new ProgressBar(this);
			FrameLayout.LayoutParams indicatorParam =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
			indicatorParam.gravity = Gravity.CENTER;
			indicator.setLayoutParams(indicatorParam);
		}

		/**
		 * 通信中状態をオン
		 */
		isConnecting = true;

		/***
		 * すでに使用中判定を行う
		 */
		ViewGroup rootLayout = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

		// If the indicator is already a child here, its tag equals the current count. Example:
		// after one start the tag is "1", so a second start finds it, raises the count to 2 and
		// retags it "2" without adding it again.
		int childCount = rootLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (Integer.toString(indicatorCount).equals(rootLayout.getChildAt(i).getTag())) {
                /**
                 * 使用カウントを上げる
                 */
                indicatorCount++;

				DebugLog.d(
						AppGrobals.this.getPackageName(),
						"インジケータ使用カウントを上げました。使用中カウント[ " + Integer.toString(indicatorCount) + " ]"
				);

				// addViewのタグを設定する
				indicator.setTag(Integer.toString(indicatorCount));
				return;
			}
		}

		/**
		 * 別の親に追加済みならそこから外し、使用カウントを初期化する
		 */
		ViewGroup indicatorParentRoot = (ViewGroup) indicator.getParent();
		// A parent that did not match above belongs to another screen. The indicator is detached
		// from it and counting restarts from zero before it is added here.
		if (indicatorParentRoot != null) {
			indicatorParentRoot.removeView(indicator);
			indicatorCount = 0;
		}

		indicatorCount++;
		// The tag is set before addView so the next start or stop can find the view by the new
		// count.
		indicator.setTag(Integer.toString(indicatorCount));

		/**
		 * 各Viewを操作不可にする
		 */
		AppUtils.setAllChildViewEnable(rootLayout, false);

		/**
		 * rooLayoutにインジケータを追加する。
		 */
		rootLayout.addView(indicator);
		// Keeps the indicator drawn above the root's other children.
		indicator.bringToFront();

		DebugLog.d(AppGrobals.this.getPackageName(), "サーバー通信中用のインジケータをaddしました。使用中カウント[ " + Integer.toString(indicatorCount) + " ]");
	}
	/**
	 * Undoes one start. If no child here carries the current count as its tag, for example on a
	 * different activity, nothing changes and the count stays as it was.
	 */
	public void stopServerConnectIndicator(final Context context) {
		ViewGroup rootLayout = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

		int childCount = rootLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Example: a count of 2 drops to 1 and the tag becomes "1". The next stop drops it to
			// 0, re-enables the views, removes the indicator and clears isConnecting.
			if (Integer.toString(indicatorCount).equals(rootLayout.getChildAt(i).getTag())) {
                /**
                 * 使用カウントを下げる
                 */
                indicatorCount--;

				/**
				 * 使用中カウントが[ 0 ]初期化カウントになったら
				 * rootLayoutにインジケータを削除する
				 */
				if (indicatorCount == 0) {
					DebugLog.d(
							AppGrobals.this.getPackageName(),
							"サーバー通信中用のインジケータをremoveしました。使用中カウント[ " + Integer.toString(indicatorCount) + " ]"
					);

					// インジケータのタグを設定する
					indicator.setTag(Integer.toString(indicatorCount));

					// 各Viewを操作可能に戻す
					AppUtils.setAllChildViewEnable(rootLayout, true);

					/**
					 * indicator処理について
					 * - いくつサーバー通信しようとも、一つPROCESS内にインジケータはインスタンス保持されるので
					 *   最後のサーバー通信終了時にremoveすればいい
					 */
					rootLayout.removeView(indicator);

					/**
					 * 通信中状態をオフ
					 */
					isConnecting = false;
				} else {
					DebugLog.d(
							AppGrobals.this.getPackageName(),
							"インジケータ使用カウントを下げました。使用中カウント[ " + Integer.toString(indicatorCount) + " ]"
					);

					// インジケータのタグを設定する
					indicator.setTag(Integer.toString(indicatorCount));
				}
				return;
			}
		}
	}
	public boolean isServerConnecting() {
		return isConnecting;
	}

	/**
	 * Returns true for the first three calls with the same sqn and false from the fourth. The
	 * match ignores case, and a different sqn resets the count to 1. Example: A, A, A, A gives
	 * true, true, true, false; A then B gives true, true.
	 */
	public boolean checkRetryCount(final String sqn) {
		/**
		 * 再送カウントをインクリメントしていく
		 * - 同じSQNでの再送が[ 4回 ]目になった場合はfalseを返す
		 */
		{
			// A null sqn leaves retryRequestSqn null, so the next call starts again from 1.
			if (retryRequestSqn == null) {
				retryCount = 1;
				retryRequestSqn = sqn;
			} else if (retryRequestSqn.equalsIgnoreCase(sqn)) {
				retryCount++;
			} else {
				retryCount = 1;
				retryRequestSqn = sqn;
			}
		}

		return (retryCount > 3) ? false : true;
	}

	/**
	 * Sends the restore command. The callbacks start the shared indicator before the request and
	 * stop it on timeout, cancel or finish, so context must be an Activity whose Application is
	 * AppGrobals.
	 */
	public void sendRequestAndReceiveResponseRestore(final Context context, final DialogHolder dialogHolder) {
		final HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl),
				new HttpRequestAsync.AsyncCallback() {
					@Override
					public void onRequestTimeOut(HttpRequestAsync httpRequestAsync) {
						/**
						 * 通信中インジケータを停止(remove)する
						 * - 後続処理は全て[ UTILS ]の共通エラーハンドラクラスで処理する
						 */
						((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);

						AppUtils.createServerErrorDialog(
								context,
								httpRequestAsync,
								-100,
								null,
								false,
								false,
								true,
								dialogHolder
						);
					}

					@Override
					public void onRequestBefore(HttpRequestAsync httpRequestAsync) {
						/**
						 * 通信中インジケータを生成(add)する
						 */
						((AppGrobals)((Activity)context).getApplication()).startServerConnectIndicator(context);
					}

					@Override
					public void onRequestCancelled(HttpRequestAsync httpRequestAsync) {
						/**
						 * 通信中インジケータを停止(remove)する
						 */
						((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
					}

					@Override
					public void onRequestFinished(HttpRequestAsync httpRequestAsync, boolean isComplete, String result) {
						if (isComplete) {
							// Only a body containing END is parsed: it is split into lines on CRLF
							// and into pairs on "=". Any other body goes to the common handler
							// with code -100 and the second flag set.
							if (result.contains("END")) {
								HashMap<String, String> dataHolder =
										AppUtils.createHashMap(result, "\r\n", "=");
								DebugLog.map(dataHolder);

								// A reply for any other cmd opens no dialog; only the indicator is
								// stopped afterwards.
								if (dataHolder.get("cmd").equals("restore")) {
									final int retcode = Integer.parseInt(dataHolder.get("retcode"));
									final String errcode = dataHolder.get("errcode");

									// Retcode 0 accepts the restore. The three language values are
									// read first because clear wipes every preference; they are
									// then written back together with the new userkey and the
									// default game settings.
									if (retcode == 0) {
										SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

										/**
										 * 言語設定を退避する
										 */
										String languageCode = pref.getString("language_code", "en");
										String sendLanguageCode = pref.getString("send_language_code", "en");
										String countryCode = pref.getString("country_code", "");

										/**
										 * PREFERENCE内容を初期化する
										 */
										String new_userkey = dataHolder.get("userkey");
										SharedPreferences.Editor pmEditor = pref.edit();
										// The clear is committed on its own. The same editor then
										// gathers the new values, which the later commit stores.
										pmEditor.clear().commit();

										/**
										 * ゲーム設定保存を行う
										 */
										pmEditor.putString("userkey", new_userkey);
										pmEditor.putBoolean("double_tap", true);
										pmEditor.putBoolean("show_timelimit", true);
										pmEditor.putBoolean("push_notify", true);
										pmEditor.putFloat("volume", 1.0f);

										pmEditor.putBoolean("visited_tutorial", false);

										pmEditor.putBoolean("free_premium", false);

										/**
										 * ローカル化対応
										 */
										pmEditor.putString("language_code", languageCode);
										pmEditor.putString("send_language_code", sendLanguageCode);
										pmEditor.putString("country_code", countryCode);
										// After this commit, a LogoActivity context reruns its
										// version check in place, and any other activity is
										// replaced by LogoActivity through nextIntent.
										pmEditor.commit();

										// LogoActivity再起動
										if (((Activity) context).getClass().equals(LogoActivity.class)) {
											((LogoActivity) context).sendRequestVersionCheck();
										} else {
											AppUtils.nextIntent((Activity)context, LogoActivity.class, true);
										}

									} else if (retcode == 1) {
										// ServerAlertDialog : ErrorCode
										ServerErrorDaialog dialog = new ServerErrorDaialog(
												context,
												context.getString(R.string.ServerError_NotResumeRequested),
												context.getString(R.string.ServerError_ButtonValue_Exit)
										);
										// Retcodes 1, 2 and 3 differ only in the message. Both
										// buttons dismiss the dialog and send the finish intent,
										// and the dialog is added to dialogHolder only when one is
										// given.
										if (dialogHolder != null) {
											dialogHolder.addDialog(dialog);
										}

										dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
												dialog.dismiss();
												AppUtils.sendFinishIntent(context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
												ServerErrorSelectPositive(dialog);
											}
										});

										dialog.show();
									} else if (retcode == 2) {
										// ServerAlertDialog : ErrorCode
										ServerErrorDaialog dialog = new ServerErrorDaialog(
												context,
												context.getString(R.string.ServerError_NotFoundMatchAccount),
												context.getString(R.string.ServerError_ButtonValue_Exit)
										);
										if (dialogHolder != null) {
											dialogHolder.addDialog(dialog);
										}

										dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
												dialog.dismiss();
												AppUtils.sendFinishIntent(context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
												ServerErrorSelectPositive(dialog);
											}
										});

										dialog.show();
									} else if (retcode == 3) {
										// ServerAlertDialog : ErrorCode
										ServerErrorDaialog dialog = new ServerErrorDaialog(
												context,
												context.getString(R.string.ServerError_AlreadyRestoreCompleted),
												context.getString(R.string.ServerError_ButtonValue_Exit)
										);
										if (dialogHolder != null) {
											dialogHolder.addDialog(dialog);
										}
										dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
												dialog.dismiss();
												AppUtils.sendFinishIntent(context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
												ServerErrorSelectPositive(dialog);
											}
										});

										dialog.show();
									} else if (retcode < 0) {
										// Negative retcodes and every other value both go to the
										// common handler, along with the server's errcode.
										AppUtils.createServerErrorDialog(
												context,
												httpRequestAsync,
												retcode,
												errcode,
												false,
												false,
												false,
												dialogHolder
										);
									} else {
										AppUtils.createServerErrorDialog(
												context,
												httpRequestAsync,
												retcode,
												errcode,
												false,
												false,
												false,
												dialogHolder
										);
									}
								}
							} else {
								AppUtils.createServerErrorDialog(
										context,
										httpRequestAsync,
										-100,
										null,
										false,
										true,
										false,
										dialogHolder
								);
							}
						} else {
							// The request did not complete; it is reported as -100 with the first
							// flag set.
							AppUtils.createServerErrorDialog(
									context,
									httpRequestAsync,
									-100,
									null,
									true,
									false,
									false,
									dialogHolder
							);
						}

						/**
						 * 通信中インジケータを停止(remove)する
						 * - 後続処理は全て[ UTILS ]の共通エラーハンドラクラスで処理する
						 */
						((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
					}

					@Override
					public void onRequestProgressUpdate(int progress) {}
				}
		);

		/**
		 * 送信データパラメータの設定
		 */
		request.addRequestParam("cmd", "restore");
		// A new sqn comes from createSqnKey on every call. userkey and frozen_key fall back to
		// empty strings when they were never saved.
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String userKey = pref.getString("userkey", "");
		request.addRequestParam("userkey", userKey);

		String uuid = AppUtils.getAndroidUID(context);
		request.addRequestParam("termkey", uuid);

		/**
		 * フリーズキー（可変固定値）
		 */
		String frozen_key = PreferenceManager.getDefaultSharedPreferences(context).getString("frozen_key", "");
		request.addRequestParam("frozen_key", frozen_key);

		/**
		 * サーバー送信
		 */
		request.execute();
	}

	/**
	 * Scales by width first. If the width-fitted height is less than the display height, it keeps
	 * that ratio with CENTER_CROP; otherwise it fits the height and uses FIT_CENTER.
	 */
	private void calculationSizeMatchInDisplay() {
		/**
		 * Display情報からBG位置を計算する
		 * - 幅に合わせた高さが画面に収まらなければCENTER_CROP、収まれば高さに合わせてFIT_CENTERとする
		 */
		Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.s_global_bg_android);
		// Only the decoded dimensions are needed, so the bitmap is recycled at the end.
		final int bmWIDTH = bgBitmap.getWidth();
		final int bmHeight = bgBitmap.getHeight();

		int thresholdHeight; /* 画面サイズの幅に合わせた場合の高さ */
		final Point disp = Utils.getDisplaySize(this);
		final float matchRatio1 = (float) disp.x / bmWIDTH;
		{
			// Example: a 640x1136 bitmap on a 1080x1920 display gives a ratio of 1.6875 and a
			// height of 1917. 1920 is larger, so matchSize becomes 1080x1917.
			thresholdHeight = (int) ((float) bmHeight * matchRatio1);
		}

		if (disp.y > thresholdHeight) {
			this.matchRatio = matchRatio1;
			this.matchScaleType = ImageView.ScaleType.CENTER_CROP;
			this.matchSize = new Point(disp.x, thresholdHeight);

		} else {
			int threshold_width; /* 画面サイズの高さに合わせた場合の幅 */
			// Example: the same bitmap on a 1080x1800 display fails the test. The ratio 1800/1136
			// ≈ 1.5845 gives a width of 1014, so matchSize becomes 1014x1800.
			final float matchRatio2 = (float) disp.y / bmHeight;
			{
				threshold_width = (int) ((float) bmWIDTH * matchRatio2);
			}
			this.matchRatio = matchRatio2;
			this.matchScaleType = ImageView.ScaleType.FIT_CENTER;
			this.matchSize = new Point(threshold_width, disp.y);
		}

		/**
		 * Bitmapリソースを解放する
		 */
		bgBitmap.recycle(); bgBitmap = null;
	}

	/**
	 * Extracts only when path does not exist yet and mkdir succeeds; an existing directory is
	 * listed as it is. path is joined to entry names by plain concatenation, so it needs a
	 * trailing separator.
	 */
	private File[] checkAndExtractZip(final String zip, final String path) {
		/**
		 * ディレクトリがなければ作成してzipを展開し、中身を取得する
		 */
		File toPath = new File(path);
		if (!toPath.exists()) {
			
			// mkdir creates only the last directory, so a missing parent means nothing is
			// extracted and listFiles returns null.
			boolean mkdir = toPath.mkdir();
			if (mkdir) {
				/**
				 * zipファイルを解凍し、指定ディレクトリに保存する
				 */
				try {
					AssetManager assetManager = getApplicationContext().getAssets();
					InputStream is = assetManager.open(zip, AssetManager.ACCESS_STREAMING);
					ZipInputStream zin = new ZipInputStream(is);
	
					ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null) {
						File newfile = new File(path + ze.getName());
						// Existing files are skipped; getNextEntry moves past their unread data.
						if (!newfile.exists()) {
							BufferedOutputStream out =
									new BufferedOutputStream(new FileOutputStream(newfile.getAbsolutePath()));
	
							byte[] buffer = new byte[1024];
							int len = 0;
	
							// Copies in 1024-byte chunks until read returns -1 at the end of the
							// entry.
							while ((len = zin.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							
							zin.closeEntry();
							out.close();
						}
					}
					zin.close();
				} catch (Exception e) {
					// A failure is only logged. Files written before it stay, and the listing
					// below still runs.
					DebugLog.e("zip error", e.getMessage());
				}
			}
		}

		// Returns null if the directory does not exist.
		return toPath.listFiles();
	}
}
