/*
 * Runs the shop screen that lists coin packs and premium items fetched from the server and carries
 * out their purchase. onCreate sizes the layout and starts in-app billing setup. When setup
 * succeeds, a shop_list request fills three lists by item type, and showItemList draws one of four
 * phases into a shared container: 1 and 2 are the coin list and detail, 11 and 12 the premium list
 * and detail, and the field number holds the phase last drawn. Premium purchases and ticket trades
 * are settled by a purchase_done server call. A coin purchase goes through the billing flow, a
 * consume step, a check of its payload against values stored before launch, and a
 * purchase_pandacoin post of the receipt, which stays in preferences until the server answers. An
 * input-enable flag on the application object gates touches, clicks and keys, and it is cleared
 * while a purchase is in progress.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpPostRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.AgreeDialog;
import solrerel.tsumego.dialog.ConfirmDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.iab.v3.utils.IabHelper;
import solrerel.tsumego.iab.v3.utils.IabResult;
import solrerel.tsumego.iab.v3.utils.Purchase;

/**
 * Serves as the click listener for every button on the screen and as the billing helper's listener
 * for setup, purchase and consume results, so each callback lands back in this activity.
 */
public class PurchaseDescriptionActivity extends AppBaseActivity implements View.OnClickListener, 
	IabHelper.OnIabSetupFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	/**
	 * ON LEFT TOP BUTTON
	 */
	private TOIButton returnTopBtn;
	
	/**
	 * On a list phase (1 or 11) this button leaves the screen; on a detail phase it steps back one
	 * phase through showItemList(number - 1).
	 */
	private TOIButton returnPrevBtn;
	/**
	 * number
	 */
	private int number;
	/**
	 * HEADER TEXT
	 */
	private TextView headerTxt;
	/**
	 * 戻り先の画面を指定したい時に使用
	 */
	private Class<?> prevActivity;
	/**
	 * Dialog Holder
	 */
	private DialogHolder mDialogHolder = new DialogHolder();
	/**
	 * Static Value
	 */
	private static final int RC_REQUEST = 10001;	
	/**
	 * Left margins of button labels as fractions of the scaled button width; for a coin button 300
	 * px wide the price label starts at 225 px (0.75) and the coin label at 90 px (0.3).
	 */
	private static final float BUTTON_COIN_MONEY_TEXT_MARGIN_RATIO = 0.75f;
	private static final float BUTTON_COIN_VALUE_TEXT_MARGIN_RATIO = 0.3f;
	/**
	 * Ticket-trade ratios, applied the same way to the scaled width of the ticket button image.
	 */
	private static final float BUTTON_TICKET_MONEY_TEXT_MARGIN_RATIO = 0.8f;
	private static final float BUTTON_TICKET_VALUE_TEXT_MARGIN_RATIO = 0.25f;
	/**
	 * Premium ratios: the days label and the coin-cost label are offset by these fractions of the
	 * premium button width.
	 */
	private static final float BUTTON_PREMIUM_MONEY_TEXT_MARGIN_RATIO = 0.65f;
	private static final float BUTTON_PREMIUM_VALUE_TEXT_MARGIN_RATIO = 0.15f;
	/**
	 * Created in iabInit and used to launch purchases, handle activity results and consume coin
	 * purchases; the callbacks check it for null before acting.
	 */
	private IabHelper iabHelper;
    /**
     * アプリのPandacoin商品リスト(カンマ区切り形式)
     */
    private ArrayList<String> itemCoinList = new ArrayList<String>();
    /**
     * アプリのpremium商品リスト（カンマ区切り形式）
     */
    private ArrayList<String> itemPremiumList = new ArrayList<String>();
    /**
     * アプリのpackage商品リスト（カンマ区切り形式）
     */
    private ArrayList<String> itemPackageList = new ArrayList<String>();
    /**
     * 商品のアイテムID
     */
    private String itemId = "";
	// ------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// フルスクリーン設定
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView or Android throws, so the title bar
		// is removed here, ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// レイアウト
		setContentView(R.layout.activity_purchase_description);
		
		// The root layout takes its width and height from the application's getMatchSize instead
		// of the values in the layout XML.
		Point screen = ((AppGrobals) getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_purchase_desc);
		ViewGroup.LayoutParams params =  layout.getLayoutParams();
		params.width = screen.x;
		params.height = screen.y;
		layout.setLayoutParams(params);
		
		// 戻り先の画面
		prevActivity = (Class<?>) ActivityTransitionExtra.getInstance().getExtras("prev_activity", getClass());
		// 最初に表示するパネルNo
		number = (Integer) ActivityTransitionExtra.getInstance().getExtras("showItemList", 1);
		
		// The header text changes per phase in showItemList, so it is kept as a field.
		headerTxt = (TextView) findViewById(R.id.purchase_desc_header);
		
		// Both header buttons are compared by identity in onClick, so they are kept as fields
		// rather than looked up by id each time.
		returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);
		
		// The three detail-pane buttons are told apart in onClick by view id; the first two start
		// purchaseItem and the third opens the coin list.
		TOIButton puchaseCoinBtn = (TOIButton) findViewById(R.id.purchase_desc_pandacoin_purchase_btn);
		puchaseCoinBtn.setOnClickListener(this);
		TOIButton premiumBtn = (TOIButton) findViewById(R.id.purchase_desc_premium_purchase_btn);
		premiumBtn.setOnClickListener(this);
		TOIButton puchaseCoinBtn2 = (TOIButton) findViewById(R.id.purchase_desc_premium_pandacoin_btn);
		puchaseCoinBtn2.setOnClickListener(this);
		
		// One scale ratio from the application object drives every size, margin and text size on
		// this screen, including the buttons built later in showItemList.
		float ratio = ((AppGrobals) getApplication()).getMatchRatio();
		
		// Each call pairs a view with a drawable resource and the shared ratio; the coin and
		// premium current-count fields reuse the same text-area drawable.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_pandacoin_img), R.drawable.s5_purchase_pandacoin_img, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_currentnum_txt), R.drawable.s5_purchase_current_pandacoin_txtarea, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_purchase_premium_limit_txt), R.drawable.s5_purchase_premium_limit_txt_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_purchase_premium_current_coin_txt), R.drawable.s5_purchase_current_pandacoin_txtarea, ratio);
		
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_pandacoin_purchase_btn), R.drawable.s5_purchase_detail_btn01_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_premium_purchase_btn), R.drawable.s5_purchase_detail_btn02_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.purchase_desc_premium_pandacoin_btn), R.drawable.s5_purchase_detail_btn02_bg, ratio);
		
		// Text size, typeface and font adjustment are applied to every child of the content view
		// that exists now; showItemList applies them again to each view it creates.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), ratio);
	    Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
	    AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), customTypeface);
	    // iabInit runs last, after every field is set, because a successful setup sends shop_list
	    // and its reply calls showItemList, which uses headerTxt and the layout views.
	    AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
		
		// Google Helperクラスのインスタンス生成
		iabInit();
		
	}
	
	/**
	 * サーバーへリクエスト
	 * @param context
	 * @param cmd サーバーコマンド
	 */
	private void requestPandaServer(final Context context, final String cmd) {
		// 新しいHttpGetRequestを生成
		final HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl), new HttpRequestAsync.AsyncCallback() {
			// Sends a GET to the server URL for shop_list or purchase_done. onRequestBefore starts
			// the connect indicator, and the finish, cancel and timeout callbacks each stop it;
			// progress is not reported.
			@Override
			public void onRequestProgressUpdate(int value) {
				// ここで進捗状態を示すことができる
			}
			
			// Handles the reply for whichever command was sent by reading the cmd key echoed in
			// the response; input is re-enabled and the indicator stopped after every branch.
			@Override
			public void onRequestFinished(HttpRequestAsync task, boolean result,
					String returnHttp) {
				
				// A result of false means the request itself failed; a reply is accepted only if
				// its body contains END, otherwise a -100 error dialog is shown.
				if (result) {

					// @see.サーバーへの通信に成功したらページ遷移準備

					/**
					 * リターンパラメータレスポンス
					 */
					if (returnHttp.contains("END")) {

						/**
						 * レスポンスデータ
						 */
						HashMap<String, String> dataHolder = AppUtils
								.createHashMap(returnHttp, "\r\n", "=");

						DebugLog.map(dataHolder);
						
						// 戻りコードを取得
						final int retcode = Integer.parseInt(dataHolder.get("retcode"));
						// エラーコード
						final String errcode = dataHolder.get("errcode");
						
						if (dataHolder.get("cmd").equals("shop_list")) {
							
							if (retcode == 0) {
								// 商品
								int shopItemNum = Integer.parseInt(dataHolder.get("shop_item_num"));
								// Reads shop_item_0 up to shop_item_(n-1); each entry is
								// lowercased and split on commas, and its first field picks the
								// list, e.g. 1,coin_a,name,100,120 goes to itemCoinList.
								for (int i = 0; i < shopItemNum; i++) {
									String itemInfo = dataHolder.get("shop_item_" + i);
									// アスキー文字を小文字に変換
									itemInfo = itemInfo.toLowerCase(Locale.ENGLISH);
									String[] itemAttrs = itemInfo.split(",");
									// itemAttrsの最初の値にタイプが入ってるので、それを判別して該当リストに追加していく
									// 1は回数券式のPandaCoin
									if (itemAttrs[0].equals("1")) {
										// Coin entries are later split by index: 1 is the item id,
										// 3 the coin count and 4 the price.
										itemCoinList.add(itemInfo);
									// 21はPremiumパック
									} else if (itemAttrs[0].equals("21")) {
										// Premium entries use index 1 for the id, 3 for the days
										// and 4 for the coin cost.
										itemPremiumList.add(itemInfo);
									// 11はWeekパック、12はMonthパック、13はシルバーパック
									// 14はゴールドパック
									} else if (itemAttrs[0].equals("11") || itemAttrs[0].equals("12")
										|| itemAttrs[0].equals("13") || itemAttrs[0].equals("14")) {
										// Types 11 to 14 share one list; any other type code is
										// ignored.
										itemPackageList.add(itemInfo);
									} 
								}
								
							} else if (retcode < 0) {

								// A negative and a positive nonzero retcode get the same error
								// dialog, and no item is added to any list.
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);

							} else {
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);
							}
							// The list is drawn even after an error, so the ticket-trade button
							// still appears with whatever items were collected; the phase taken
							// from the extras is drawn with a null tag.
							showItemList(number, null);
							
						// 購入完了時の処理
						} else if (dataHolder.get("cmd").equals("purchase_done")) {
							
							// On success the server's ticket, coin and premium values replace the
							// local copies before the dialog, so the screen reloaded afterwards
							// shows the new counts.
							if (retcode == 0) {
								
								// @see.正常に購入終了

								/**
								 * デフォルトのSharedPreferencesを取得
								 */
								SharedPreferences.Editor defEditor = PreferenceManager
										.getDefaultSharedPreferences(PurchaseDescriptionActivity.this)
										.edit();
								/**
								 * サーバーからの情報を保存
								 */
								defEditor.putInt("login_ticket", Integer.parseInt(dataHolder.get("login_ticket")));
								defEditor.putInt("coin", Integer.parseInt(dataHolder.get("coin")));
								defEditor.putString("premium_info",
										dataHolder.get("premium_info"));
								// commit writes synchronously, so the values are on disk before
								// the dialog can restart the activity.
								defEditor.commit();
								
								// Either button of the agree dialog restarts this activity through
								// nextIntent, which rebuilds the lists from a fresh shop_list
								// request.
								final AgreeDialog dialog = new AgreeDialog(
										context, getString(R.string.Agree_PurchaseTxt));
								// The holder keeps a reference so that cleanDialog in onDestroy
								// can release the dialog if the activity goes away while it is
								// open.
								mDialogHolder.addDialog(dialog); // 参照を取っておく
								dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
									
									@Override
									public void AgreeDialogSelectPositive(AgreeDialog dialog) {
										dialog.dismiss();
										// 画面切替
										AppUtils.nextIntent((Activity) context,
												PurchaseDescriptionActivity.class, true);
									}
									
									@Override
									public void AgreeDialogSelectCancel(AgreeDialog dialog) {
										// Cancel is routed to the positive handler, so both paths
										// restart the screen.
										AgreeDialogSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode == 1) {
								// retcode 1 shows an unexpected-error dialog whose only outcome is
								// sendFinishIntent on the dialog's context.
								final ServerErrorDaialog dialog = new ServerErrorDaialog(
										context, 
										getString(R.string.ServerError_UnexpectedError), 
										getString(R.string.ServerError_ButtonValue_Exit));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
										AppUtils.sendFinishIntent(dialog.context);
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode == 2) {
								// retcode 2 returns the user from the detail phase to its list,
								// e.g. from 12 to 11, through showItemList(number - 1).
								final ServerErrorDaialog dialog = new ServerErrorDaialog(
										context, 
										getString(R.string.ServerError_ThisItemPublicExit), 
										getString(R.string.ServerError_ButtonValue_ReturnItemSelect));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
										showItemList(number - 1, null);
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode == 11) {
								// retcodes 11, 12 and 21 only show a message and dismiss it,
								// leaving the user on the same detail phase.
								final ServerErrorDaialog dialog = new ServerErrorDaialog(
										context, 
										getString(R.string.ServerError_NotEnoughPandaCoin), 
										getString(R.string.ServerError_ButtonValue_Return));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode == 12) {
								final ServerErrorDaialog dialog = new ServerErrorDaialog(
										context, 
										getString(R.string.ServerError_NotEnoughTicket), 
										getString(R.string.ServerError_ButtonValue_Return));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode == 21) {
								final ServerErrorDaialog dialog = new ServerErrorDaialog(
										context,
										getString(R.string.ServerError_AlreadyPurchasedItem),
										getString(R.string.ServerError_ButtonValue_Return));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if (retcode < 0) {
		
								// Codes not handled above fall to the generic dialog; the negative
								// and positive branches pass the same arguments.
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);
		
							} else {
		
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);
							}
							
						}

					} else {

						// A reply without END is reported with code -100 and the second flag set,
						// unlike a transport failure, which sets the first.
						AppUtils.createServerErrorDialog(context, task, -100, null,
								false, true, false, mDialogHolder);

					}
					
				} else {
					AppUtils.createServerErrorDialog(context, task, -100, null,
							true, false, false, mDialogHolder);
				}
				
				((AppGrobals) getApplication()).setInputEnable(true);
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				
			}

			// The indicator starts before the request runs, and every other callback below stops
			// it.
			@Override
			public void onRequestBefore(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ起動 ------------------------- */
				//アニメーションを表示する
				((AppGrobals) ((Activity) context).getApplication()).startServerConnectIndicator(context);
			}

			@Override
			public void onRequestCancelled(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}
			
			// A timeout stops the indicator and then shows the -100 dialog with the third flag
			// set.
			@Override
			public void onRequestTimeOut(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				AppUtils.createServerErrorDialog(context, task, -100, null,
						false, false, true, mDialogHolder);
			}
		});
		
		// コマンド
		if ("shop_list".equals(cmd)) {
			// shop_list sends only the identity parameters; userkey falls back to an empty string
			// when none is stored.
			request.addRequestParam("cmd", cmd);
			request.addRequestParam("sqn", AppUtils.createSqnKey(context));
			request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(PurchaseDescriptionActivity.this)
					.getString("userkey", "")); // ユーザキー
			request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
			
		} else if ("purchase_done".equals(cmd)) {
			// purchase_done adds item_id from the field set by showItemList, e.g.
			// shop_daily_ticket for the ticket trade or the premium id chosen in phase 12.
			request.addRequestParam("cmd", cmd);
			request.addRequestParam("sqn", AppUtils.createSqnKey(context));
			request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(PurchaseDescriptionActivity.this)
					.getString("userkey", "")); // ユーザキー
			request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
			request.addRequestParam("item_id", itemId); // 購入指定アイテム
		}
		// Any other cmd value would be sent with no parameters; the callers in this class pass
		// only shop_list and purchase_done.
		request.execute();
	}
	
	/**
	 * アプリ内課金のレシートをサーバーへ送信
	 * @param context
	 * @param uniquekey レシート（Signatureとオリジナル)
	 */
	private void requestPurchasePandacoin(final Context context, final String uniquekey) {
		// 新しいHttpPostRequestを生成
		final HttpPostRequestAsync request = new HttpPostRequestAsync(getString(R.string.HttpConnect_ServerUrl), new HttpRequestAsync.AsyncCallback() {
			// POSTs a saved receipt (signature followed by the original purchase JSON) as
			// purchase_pandacoin; the reply removes that receipt from purchaseObjects once the
			// server has taken it.
			@Override
			public void onRequestProgressUpdate(int value) {
				// ここで進捗状態を示すことができる
			}
			
			@Override
			public void onRequestFinished(HttpRequestAsync task, boolean result,
					String returnHttp) {
				
				// The END check and the -100 fallbacks work as in requestPandaServer.
				if (result) {

					// @see.サーバーへの通信に成功したらページ遷移準備

					/**
					 * リターンパラメータレスポンス
					 */
					if (returnHttp.contains("END")) {

						/**
						 * レスポンスデータ
						 */
						HashMap<String, String> dataHolder = AppUtils
								.createHashMap(returnHttp, "\r\n", "=");

						// 戻りコードを取得
						final int retcode = Integer.parseInt(dataHolder.get("retcode"));
						// エラーコード
						final String errcode = dataHolder.get("errcode");
						
						// Only a purchase_pandacoin reply is handled; any other cmd leaves the
						// receipt stored and only re-enables input below.
						if (dataHolder.get("cmd").equals("purchase_pandacoin")) {
							
							// retcode 0 updates only the coin count; tickets and premium values
							// are not touched by a coin purchase.
							if (retcode == 0) {
								// 正常に購入終了
								SharedPreferences.Editor defEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
								// サーバーからの情報を保存
								defEditor.putInt("coin", Integer.parseInt(dataHolder.get("coin")));
								defEditor.commit();
								
								// ポストしたレシートを削除
								String resUniquekey = dataHolder.get("uniquekey");
								// Every stored receipt whose value matches the server's uniquekey,
								// ignoring case, is removed; receipts that do not match stay
								// stored.
								SharedPreferences prefer = getSharedPreferences("purchaseObjects", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefer.edit();
								Map<String, ?> allMap = prefer.getAll();
								// Values are read from prefer and removals go through the editor,
								// not through the map being iterated.
								for (String key : allMap.keySet()) {
									String receiptValue = prefer.getString(key, "");
									if (resUniquekey.equalsIgnoreCase(receiptValue)) {
										// レシートを削除
										editor.remove(key);
										// Committing inside the loop writes each removal at once;
										// a second match commits again.
										editor.commit();
									}
								}
								// 画面リロード
								if (number != 1 || number != 11) {
									// Redraws the phase before the current one, e.g. from coin
									// detail 2 back to list 1, and stops the indicator.
									showItemList(number - 1, null);
									/*サーバー非同期ライブラリ終了 ------------------------- */
									//アニメーションを停止する
									((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
								}
								
							} else if (retcode == 1) {
								// ポストしたレシートを削除
								String resUniquekey = dataHolder.get("uniquekey");
								// retcode 1 also drops the receipt but leaves the stored coin
								// count unchanged before redrawing the previous phase.
								SharedPreferences prefer = getSharedPreferences("purchaseObjects", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefer.edit();
								Map<String, ?> allMap = prefer.getAll();
								for (String key : allMap.keySet()) {
									String receiptValue = prefer.getString(key, "");
									if (resUniquekey.equalsIgnoreCase(receiptValue)) {
										// レシートを削除
										editor.remove(key);
										editor.commit();
									}
								}
								if (number != 1 || number != 11) {
									showItemList(number - 1, null);
									/*サーバー非同期ライブラリ終了 ------------------------- */
									//アニメーションを停止する
									((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
								}
				
							} else if (retcode < 0) {
		
								// Other codes leave the receipt stored and show the generic error
								// dialog.
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);
		
							} else {
		
								AppUtils.createServerErrorDialog(context,
										task, retcode, errcode, false, false,
										false, mDialogHolder);
							}
							
						}

					} else {

						AppUtils.createServerErrorDialog(context, task, -100, null,
								false, true, false, mDialogHolder);

					}
					
				} else {
					AppUtils.createServerErrorDialog(context, task, -100, null,
							true, false, false, mDialogHolder);
				}
				
				((AppGrobals) getApplication()).setInputEnable(true);
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				
			}

			@Override
			public void onRequestBefore(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ起動 ------------------------- */
				//アニメーションを表示する
				((AppGrobals) ((Activity) context).getApplication()).startServerConnectIndicator(context);
			}

			@Override
			public void onRequestCancelled(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}
			
			@Override
			public void onRequestTimeOut(HttpRequestAsync task) {
				/*サーバー非同期ライブラリ終了 ------------------------- */
				//アニメーションを停止する
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				AppUtils.createServerErrorDialog(context, task, -100, null,
						false, false, true, mDialogHolder);
			}
		});
		// リクエストパラメタ
		request.addRequestParam("cmd", "purchase_pandacoin");
		// The identity parameters match those of requestPandaServer; the receipt string is sent
		// unchanged as uniquekey, and the reply's uniquekey is matched against it for removal.
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(PurchaseDescriptionActivity.this)
				.getString("userkey", "")); // ユーザキー
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("uniquekey", uniquekey);
		request.addRequestParam("os", "android");
		
		request.execute();
	}	
	
	/**
	 * Clears the button container and redraws the given phase, storing it in number: 1 is the coin
	 * list, 2 the coin detail for the item whose id equals tag, 11 the premium list and 12 the
	 * premium detail. List phases build ImageButtons tagged with item ids, and onClick passes a
	 * tag back as the tag for phase + 1. Any other phase value only clears the container.
	 */
	@SuppressLint({ "ClickableViewAccessibility", "SimpleDateFormat" })
	private void showItemList(int phase, Object tag) {
		LinearLayout buttonCircleLayout = (LinearLayout) findViewById(R.id.purchase_desc_body_layout_add);
		// Removing all children first keeps a redraw from stacking new buttons on top of the old
		// ones.
		buttonCircleLayout.removeAllViews();
		
		number = phase;

		// @see.PandaCoin購入一覧
		if (phase == 1) {
			// 商品IDのリセット
			itemId = "";
			// ヘッダーの変更
			headerTxt.setText(R.string.PurchaseDesc_HeaderText_PandaCoin);
			// 商品一覧エリアの表示/非表示
			findViewById(R.id.purchase_desc_itemlist_scrollview).setVisibility(View.VISIBLE);
			// List phases show the scroll list and hide both detail panes; detail phases do the
			// reverse, showing one pane.
			findViewById(R.id.purchase_desc_pandacoin_detail).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_premium_detail).setVisibility(View.GONE);
			
			// チケット交換用のボタンを作成
			RelativeLayout buttonLayout = new RelativeLayout(PurchaseDescriptionActivity.this);
			ImageButton addButton = new ImageButton(PurchaseDescriptionActivity.this);
			// Phase 2 checks for this tag string to switch to the ticket-trade path; this button
			// is always the first in the coin list.
			addButton.setTag("shop_daiary_ticket");
			
			addButton.setOnClickListener(PurchaseDescriptionActivity.this);
			Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
			TextView buttonTextCoin = new TextView(PurchaseDescriptionActivity.this);
			buttonTextCoin.setTextColor(Color.BLACK);
			buttonTextCoin.setTypeface(customTypeface);
			// PandaCoin - Ticket
			TextView buttonTextTicket = new TextView(PurchaseDescriptionActivity.this);
			buttonTextTicket.setTextColor(Color.BLACK);
			buttonTextTicket.setTypeface(customTypeface);
			
			// Views are added with WRAP_CONTENT first, because addView creates the
			// RelativeLayout.LayoutParams that are cast and given rules below.
			buttonLayout.addView(addButton, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayout.addView(buttonTextCoin, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayout.addView(buttonTextTicket, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// ボタンのサイズを合わせる
			float ratio = ((AppGrobals) getApplication()).getMatchRatio();
			// The bitmap is decoded only to read its natural width, which is scaled by ratio to
			// match the sized button, and is then recycled at once.
			AppUtils.setMatchSizeFromReal(this, addButton, R.drawable.s5_purchase_pandacoin_ticket_btn, ratio);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.s5_purchase_pandacoin_ticket_btn);
			// e.g. a 600 px image at ratio 0.5 gives 300, so the coin label starts at 75 px (0.25)
			// and the ticket label at 240 px (0.8).
			int buttonWidth = (int) (bmp.getWidth() * ratio);
			bmp.recycle();
			bmp = null;

			((RelativeLayout.LayoutParams) addButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			((RelativeLayout.LayoutParams) buttonTextCoin.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			// テキストサイズと位置合わせ
			buttonTextCoin.setTextSize(18f);
			AppUtils.setMatchTextSize(this, buttonTextCoin, ratio);
			AppUtils.setNotoAdjustment(buttonTextCoin);
			// ボタンテキスト作成（チケットトレード前の数字と単位の部分）
			StringBuilder numberBuilder = new StringBuilder("<big>");
			numberBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinTradeFromTicketValue));
			numberBuilder.append("</big>");
			numberBuilder.append("<small>");
			numberBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinUnitTxt));
			numberBuilder.append("</small>");
			buttonTextCoin.setText(Html.fromHtml(numberBuilder.toString()));

			((RelativeLayout.LayoutParams) buttonTextTicket.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			buttonTextTicket.setTextSize(18f);
			AppUtils.setMatchTextSize(this, buttonTextTicket, ratio);
			AppUtils.setNotoAdjustment(buttonTextTicket);			
			// A spacing string in small type comes before the ticket amount and its unit.
			String ticketUnitSpace  = "<small>";
			ticketUnitSpace += getString(R.string.PurchaseDesc_PurchaseCoin_TicketUnitSpaceString);
			ticketUnitSpace += "</small>";
			// ボタンテキスト作成（チケット消費後の数字と単位の部分）
			StringBuilder moneyBuilder = new StringBuilder(ticketUnitSpace);
			moneyBuilder.append("<big>");
			moneyBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinTradeFromTicketCostValue));
			moneyBuilder.append("</big>");
			moneyBuilder.append("<small>");
			moneyBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_TicketUnitTxt));
			moneyBuilder.append("</small>");
			buttonTextTicket.setText(Html.fromHtml(moneyBuilder.toString()));
			
			// LAYOUTを配置
			LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.purchase_desc_body_layout_add);
			// bodyLayout is the same container cleared at the start; each button row gets a 12 dp
			// bottom margin.
			bodyLayout.addView(buttonLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayout.setGravity(Gravity.CENTER);
			((LinearLayout.LayoutParams) buttonLayout.getLayoutParams()).bottomMargin = (int) Utils.DPtoPX(PurchaseDescriptionActivity.this, 12);
			// 画像をセット
			addButton.setBackgroundResource(R.drawable.s5_purchase_pandacoin_ticket_btn);
			// 押下中はハイライト画像に切り替え
			addButton.setOnTouchListener(new View.OnTouchListener() {
				// Swaps to the highlight image on press and back on release or cancel; returning
				// false lets the click still reach onClick.
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_ticket_btn_hl);
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_ticket_btn);
					} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
						v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_ticket_btn);
					}
					return false;
				}
			});
			// テキストポジションも調整
			((RelativeLayout.LayoutParams) buttonTextCoin.getLayoutParams()).leftMargin = (int)  (buttonWidth * BUTTON_TICKET_VALUE_TEXT_MARGIN_RATIO);
			((RelativeLayout.LayoutParams) buttonTextTicket.getLayoutParams()).leftMargin = (int) (buttonWidth * BUTTON_TICKET_MONEY_TEXT_MARGIN_RATIO);
			

			// ここから下は、PandaCoin商品ごとのボタンを作成
			int listNumber = itemCoinList.size();
			// When the server sent no coin items, only the ticket-trade button is shown.
			if (listNumber > 0) {
				for (String value : itemCoinList) {
					// 商品の情報
					//	"1,"
					//	"[id]," 商品ＩＤ
					//	"[name]," 商品名
					//	"[coin]," PandaCoin
					//	"[money]" 価格
					String[] strData = value.split(",");
					
					// 商品ボタンを作成
					RelativeLayout itemButtonLayout = new RelativeLayout(PurchaseDescriptionActivity.this);
					ImageButton itemAddButton = new ImageButton(PurchaseDescriptionActivity.this);
					// The item id in field 1 becomes the tag that onClick hands to phase 2 for
					// lookup.
					itemAddButton.setTag(strData[1]);
					itemAddButton.setOnClickListener(PurchaseDescriptionActivity.this);
					// PandaCoin
					TextView tmpButtonTextCoin = new TextView(PurchaseDescriptionActivity.this);
					tmpButtonTextCoin.setTextColor(Color.BLACK);
					tmpButtonTextCoin.setTypeface(customTypeface);
					// Money
					TextView tmpButtonTextMoney = new TextView(PurchaseDescriptionActivity.this);
					tmpButtonTextMoney.setTextColor(Color.BLACK);
					tmpButtonTextMoney.setTypeface(customTypeface);
					
					itemButtonLayout.addView(itemAddButton, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					itemButtonLayout.addView(tmpButtonTextCoin, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					itemButtonLayout.addView(tmpButtonTextMoney, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					// ボタンのサイズを合わせる
					AppUtils.setMatchSizeFromReal(this, itemAddButton, R.drawable.s5_purchase_pandacoin_detail_btn, ratio);
					// Coin item buttons use their own image, decoded again for its width; a width
					// of 300 puts the coin label at 90 px and the price at 225 px.
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.s5_purchase_pandacoin_detail_btn);
					int itemButtonWidth = (int) (bmp.getWidth() * ratio);
					bmp.recycle();
					bmp = null;
					((RelativeLayout.LayoutParams) itemAddButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
					((RelativeLayout.LayoutParams) tmpButtonTextCoin.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					// テキストサイズと位置合わせ
					tmpButtonTextCoin.setTextSize(18f);
					AppUtils.setMatchTextSize(this, tmpButtonTextCoin, ratio);
					AppUtils.setNotoAdjustment(tmpButtonTextCoin);
					
					// coin単位
					StringBuilder tmpNumberBuilder = new StringBuilder("<big>");
					// Field 3 is the coin amount, and field 4 is the price shown after the
					// currency unit string.
					tmpNumberBuilder.append(strData[3]);
					tmpNumberBuilder.append("</big>");
					tmpNumberBuilder.append("<small>");
					tmpNumberBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinUnitTxt));
					tmpNumberBuilder.append("</small>");
					tmpButtonTextCoin.setText(Html.fromHtml(tmpNumberBuilder.toString()));
					// 価格
					((RelativeLayout.LayoutParams) tmpButtonTextMoney.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					tmpButtonTextMoney.setTextSize(18f);
					AppUtils.setMatchTextSize(this, tmpButtonTextMoney, ratio);
					AppUtils.setNotoAdjustment(tmpButtonTextMoney);
					StringBuilder tmpMoneyBuilder = new StringBuilder("<big>");
					tmpMoneyBuilder.append(getString(R.string.Global_RealMoneyUnit));
					tmpMoneyBuilder.append(strData[4]);
					tmpMoneyBuilder.append("</big>");
					tmpButtonTextMoney.setText(Html.fromHtml(tmpMoneyBuilder.toString()));
					
					// LAYOUTを配置
					bodyLayout = (LinearLayout) findViewById(R.id.purchase_desc_body_layout_add);
					bodyLayout.addView(itemButtonLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					itemButtonLayout.setGravity(Gravity.CENTER);
					((LinearLayout.LayoutParams) itemButtonLayout.getLayoutParams()).bottomMargin = (int) Utils.DPtoPX(PurchaseDescriptionActivity.this, 12);
					// 画像をセット
					itemAddButton.setBackgroundResource(R.drawable.s5_purchase_pandacoin_detail_btn);
					// 押下中はハイライト画像に切り替え
					itemAddButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent e) {
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_detail_btn_hl);
							} else if (e.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_detail_btn);
							} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
								v.setBackgroundResource(R.drawable.s5_purchase_pandacoin_detail_btn);
							}
							return false;
						}
					});
					((RelativeLayout.LayoutParams) tmpButtonTextCoin.getLayoutParams()).leftMargin = (int) (itemButtonWidth * BUTTON_COIN_VALUE_TEXT_MARGIN_RATIO);
					((RelativeLayout.LayoutParams) tmpButtonTextMoney.getLayoutParams()).leftMargin = (int) (itemButtonWidth * BUTTON_COIN_MONEY_TEXT_MARGIN_RATIO);
									
				}
			}
		} else if (phase == 2) {
			// ボタンに渡された値を元に商品情報を表示
			headerTxt.setText(R.string.PurchaseDesc_HeaderText_PandaCoin);
			// Detail phase for coins; tag is the id from the pressed list button.
			findViewById(R.id.purchase_desc_itemlist_scrollview).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_premium_detail).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_pandacoin_detail).setVisibility(View.VISIBLE);

			// コイン商品を取得して表示
			int listNumber = itemCoinList.size();
			// Each coin entry whose id equals tag sets itemId and fills in the amount, the red
			// price and the current coin count from default preferences (0 if none).
			if (listNumber > 0) {
				for (String value : itemCoinList) {
					// tag is an Object compared through String.equals, so it matches only when it
					// is a String with the same id.
					if (value.split(",")[1].equals(tag)) {
						
						// 商品のアイテムIDを保持
						itemId = value.split(",")[1];
						
						// 文字部分の処理
						((TextView) findViewById(R.id.purchase_desc_buy_coin_txt)).setText(value.split(",")[3]);
						StringBuilder moneyBuilder = new StringBuilder("<big><font color='red'>");
						moneyBuilder.append(getString(R.string.Global_RealMoneyUnit));
						moneyBuilder.append(value.split(",")[4]);
						moneyBuilder.append("</font></big>");
						moneyBuilder.append("<small>");
						moneyBuilder.append(getString(R.string.Global_RequireText));
						moneyBuilder.append("</small>");
						((TextView) findViewById(R.id.purchase_desc_cost_txt)).setText(Html.fromHtml(moneyBuilder.toString()));
						int currentUserCoin = PreferenceManager.getDefaultSharedPreferences(this).getInt("coin", 0);
						String viewTxt = getString(R.string.PurchaseDesc_CurrentCoinFormat, currentUserCoin);
						((TextView) findViewById(R.id.purchase_desc_currentnum_txt)).setText(viewTxt);
					}
				}
			}
			// チケット交換の場合はチケットの情報を表示
			if (tag.equals("shop_daiary_ticket")) {
				// 商品のアイテムIDを保持
				itemId = "shop_daily_ticket";
				// "shop_daiary_ticket"のときにTicketからトレードで購入
				((TOIButton) findViewById(R.id.purchase_desc_pandacoin_purchase_btn)).setTag("trade_ticket");
				// 文字部分の処理
				((TextView) findViewById(R.id.purchase_desc_buy_coin_txt)).setText(getString(R.string.PurchaseDesc_PurchaseCoin_CoinTradeFromTicketValue));
				// On the ticket-trade path itemId becomes shop_daily_ticket, the purchase button
				// is tagged trade_ticket, and the cost is shown in tickets; any other tag gets
				// buy_coin, which purchaseItem reads to start billing.
				StringBuilder costBuilder = new StringBuilder("<big><font color='red'>");
				costBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinTradeFromTicketCostValue));
				costBuilder.append("</font></big>");
				costBuilder.append("<font color='red'>");
				costBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_TicketUnitTxt));
				costBuilder.append("</font>");
				costBuilder.append("<small>");
				costBuilder.append(getString(R.string.Global_RequireText));
				costBuilder.append("</small>");
				((TextView) findViewById(R.id.purchase_desc_cost_txt)).setText(Html.fromHtml(costBuilder.toString()));
				// The current ticket count comes from the login_ticket value saved after
				// purchase_done and defaults to 0.
				int currentUserTicket = PreferenceManager.getDefaultSharedPreferences(this).getInt("login_ticket", 0);
				String currentTxt = getString(R.string.PurchaseDesc_CurrentTicketFormat, currentUserTicket);
				((TextView) findViewById(R.id.purchase_desc_currentnum_txt)).setText(currentTxt);
				
			} else {
				((TOIButton) findViewById(R.id.purchase_desc_pandacoin_purchase_btn)).setTag("buy_coin");
			}
			
		} else if (phase == 11) {
			// 商品IDのリセット
			itemId = "";
			// ヘッダーの変更
			headerTxt.setText(R.string.PurchaseDesc_HeaderText_Premium);
			// 商品一覧エリアの表示/非表示
			findViewById(R.id.purchase_desc_itemlist_scrollview).setVisibility(View.VISIBLE);
			findViewById(R.id.purchase_desc_pandacoin_detail).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_premium_detail).setVisibility(View.GONE);
			
			// ここから下は、プレミアム商品ごとのボタンを作成
			int listNumber = itemPremiumList.size();
			// With no premium entries the list stays empty.
			if (listNumber > 0) {
				/*
				 * 	"21,"
				 *	"[id]," 商品ＩＤ
				 *	"[name]," 商品名
				 *	"[days]," プレミアム日数
				 *	"[coin]" PandaCoin
				 *	itemInfoArrayに上記の配列の定義が入ってくる
				 */
				float ratio = ((AppGrobals) getApplication()).getMatchRatio();
				Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
				for (String itemInfo : itemPremiumList) {
	
					// The local itemId shadows the field, so the field keeps the empty value set
					// above until phase 12 picks an item.
					String[] itemInfoArray = itemInfo.split(",");
					// アイテムID
					String itemId = itemInfoArray[1];
					// プレミアム日数
					String days = itemInfoArray[3];
					// PandaCoin
					String coin = itemInfoArray[4];
					
					// 商品ボタンを作成
					RelativeLayout buttonLayout = new RelativeLayout(PurchaseDescriptionActivity.this);
					ImageButton addButton = new ImageButton(PurchaseDescriptionActivity.this);
					addButton.setTag(itemId);
					addButton.setOnClickListener(PurchaseDescriptionActivity.this);
					// Days
					TextView buttonTextDays = new TextView(PurchaseDescriptionActivity.this);
					buttonTextDays.setTextColor(Color.BLACK);
					buttonTextDays.setTypeface(customTypeface);
					// Coin
					TextView buttonTextCoin = new TextView(PurchaseDescriptionActivity.this);
					buttonTextCoin.setTextColor(Color.BLACK);
					buttonTextCoin.setTypeface(customTypeface);
					
					buttonLayout.addView(addButton, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonLayout.addView(buttonTextDays, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonLayout.addView(buttonTextCoin, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					
					// ボタンのサイズを合わせる
					AppUtils.setMatchSizeFromReal(this, addButton, R.drawable.s5_purchase_premium_detail_btn, ratio);
					// Ratios 0.15 and 0.65 on, e.g., a 300 px button put the days label at 45 px
					// and the coin cost at 195 px.
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.s5_purchase_premium_detail_btn);
					int buttonWidth = (int) (bmp.getWidth() * ratio);
					bmp.recycle();
					bmp = null;

					((RelativeLayout.LayoutParams) addButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
					((RelativeLayout.LayoutParams) buttonTextDays.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					// テキストサイズと位置合わせ
					buttonTextDays.setTextSize(18f);
					AppUtils.setMatchTextSize(this, buttonTextDays, ratio);
					AppUtils.setNotoAdjustment(buttonTextDays);
					// ボタンテキスト作成（Day数分の部分）
					String daysValueFormat = getString(R.string.PurchaseDesc_PurchaseCoin_DaysValueFormat, days);
					StringBuilder daysBuilder = new StringBuilder("<big>");
					daysBuilder.append(daysValueFormat);
					daysBuilder.append("</big>");
					daysBuilder.append("<small>");
					daysBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_DaysUnitTxt));
					daysBuilder.append("</small>");
					buttonTextDays.setText(Html.fromHtml(daysBuilder.toString()));
					
					((RelativeLayout.LayoutParams) buttonTextCoin.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					buttonTextCoin.setTextSize(18f);
					AppUtils.setMatchTextSize(this, buttonTextCoin, ratio);
					AppUtils.setNotoAdjustment(buttonTextCoin);
					// ボタンテキスト作成（PandaCoin単位のテキスト）
					StringBuilder moneyBuilder = new StringBuilder("<big>");
					moneyBuilder.append(coin);
					moneyBuilder.append("</big>");
					moneyBuilder.append("<small>");
					moneyBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinUnitTxt));
					moneyBuilder.append("</small>");
					buttonTextCoin.setText(Html.fromHtml(moneyBuilder.toString()));
					
					// buttonLayoutを配置
					buttonCircleLayout = (LinearLayout) findViewById(R.id.purchase_desc_body_layout_add);
					// buttonCircleLayout is assigned the same container it got at the top of the
					// method.
					buttonCircleLayout.addView(buttonLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonLayout.setGravity(Gravity.CENTER);
					((LinearLayout.LayoutParams) buttonLayout.getLayoutParams()).bottomMargin = (int) Utils.DPtoPX(PurchaseDescriptionActivity.this, 12);
					// 画像をセット
					addButton.setBackgroundResource(R.drawable.s5_purchase_premium_detail_btn);
					// 押下中はハイライト画像に切り替え
					addButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent e) {
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundResource(R.drawable.s5_purchase_premium_detail_btn_hl);
							} else if (e.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(R.drawable.s5_purchase_premium_detail_btn);
							} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
								v.setBackgroundResource(R.drawable.s5_purchase_premium_detail_btn);
							}
							return false;
						}
					});
					// テキストポジションも調整
					((RelativeLayout.LayoutParams) buttonTextDays.getLayoutParams()).leftMargin = (int)  (buttonWidth * BUTTON_PREMIUM_VALUE_TEXT_MARGIN_RATIO);
					((RelativeLayout.LayoutParams) buttonTextCoin.getLayoutParams()).leftMargin = (int) (buttonWidth * BUTTON_PREMIUM_MONEY_TEXT_MARGIN_RATIO);
					
					
				}
			}
			
		} else if (phase == 12) {
			
			// For premium detail, the entry whose id equals tag is found and stored in this.itemId
			// for purchase_done, and its days, expiry date, coin cost and the current coin count
			// are shown.
			headerTxt.setText(R.string.PurchaseDesc_HeaderText_Premium);
			findViewById(R.id.purchase_desc_itemlist_scrollview).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_pandacoin_detail).setVisibility(View.GONE);
			findViewById(R.id.purchase_desc_premium_detail).setVisibility(View.VISIBLE);

			// プレミアム商品を取得して表示
			int listNumber = itemPremiumList.size();
			
			// tagの値を元にitemPremiumListをループして画面表示
			if (listNumber > 0) {
				for (String itemInfo : itemPremiumList) {					
					String[] itemInfoArray = itemInfo.split(",");
					// アイテムID
					String itemId = itemInfoArray[1];
					
					if (itemId.equals(tag)) {
						// 商品のアイテムIDを保持
						this.itemId = itemId;
						
						// コインの保持枚数
						int currentUserCoin = PreferenceManager.getDefaultSharedPreferences(this).getInt("coin", 0);
						// 日数
						String days = itemInfoArray[3];
						// Dayのテキスト
						String daysValueFormat = getString(R.string.PurchaseDesc_PurchaseCoin_DaysValueFormat, days);
						String valueUnit = getString(R.string.PurchaseDesc_PurchaseCoin_DaysUnitTxt);
						
						TextView viewTxt = (TextView) findViewById(R.id.purchase_desc_purchase_premium_txt);
						viewTxt.setText(daysValueFormat+valueUnit);
						
						// プレミアム使用限度日の計算とレイアウト
						Calendar calender = Calendar.getInstance();
						// The start time comes from AppUtils.getNowTime rather than from the
						// default time that Calendar.getInstance sets.
						calender.setTimeInMillis(AppUtils.getNowTime());
						// 現在の日付に追加
						int limitDay = Integer.parseInt(days);
						// すでにプレミアムを保持している場合に加算する
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
						// Field 0 of premium_info is the remaining premium days, and a positive
						// value extends the new limit: 30 days bought with 5 left gives now + 35
						// days, while 0, a negative value or an empty string gives now + 30.
						String premiumInfo = pref.getString("premium_info", "");
						if (!premiumInfo.equals("")) {
							// 保持日数
							int remainingDayValue = Integer.parseInt(premiumInfo.split(",")[0]);
							if (remainingDayValue > 0) {
								limitDay += remainingDayValue;
							}
						}
						// 追加
						calender.add(Calendar.DAY_OF_MONTH, limitDay);
						
						// リミット表示
						SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.PurchaseDesc_PremiumLimitSdfFormatTxt));
						// The date pattern comes from a string resource, so its layout can differ
						// per locale.
						String limitDate = sdf.format(calender.getTime());
						((TextView) findViewById(R.id.purchase_desc_purchase_premium_limit_txt)).setText(limitDate);
						
						// 文字列の処理
						StringBuilder moneyBuilder = new StringBuilder("<big><font color='red'>");
						// Field 4 is the coin cost, shown in red with the coin unit.
						moneyBuilder.append(itemInfo.split(",")[4]);
						moneyBuilder.append("</font></big>");
						moneyBuilder.append("<font color='red'>");
						moneyBuilder.append(getString(R.string.PurchaseDesc_PurchaseCoin_CoinUnitTxt));
						moneyBuilder.append("</font>");
						moneyBuilder.append("<small>");
						moneyBuilder.append(getString(R.string.Global_RequireText));
						moneyBuilder.append("</small>");
						((TextView) findViewById(R.id.purchase_desc_purchase_premium_cost_txt)).setText(Html.fromHtml(moneyBuilder.toString()));
						
						// 現在のコイン数
						String currentCoin = getString(R.string.PurchaseDesc_CurrentCoinFormat, currentUserCoin);
						viewTxt = (TextView) findViewById(R.id.purchase_desc_purchase_premium_current_coin_txt);
						viewTxt.setText(currentCoin);
					}
				}
				
			}
		}
	}
	
	/**
	 * アイテムの購入をする
	 */
	private void purchaseItem() {
		// Acts on the current phase. In coin detail (2) the purchase button's tag picks ticket
		// trade or billing, and in premium detail (12) a confirm leads to purchase_done; any other
		// phase does nothing. Input is disabled before each confirm dialog and is re-enabled by
		// cancel or negative, or later by the server and billing callbacks.
		if (number == 2) {
			
            // 二重購入を防ぐ
            ((AppGrobals) getApplication()).setInputEnable(false);
            
            // The tags are compared with == against the same string literals that phase 2 stored,
            // and equal literals are the same interned String object.
            if (((TOIButton) findViewById(R.id.purchase_desc_pandacoin_purchase_btn)).getTag() == "trade_ticket") {
				
				final ConfirmDialog dialog = new ConfirmDialog(PurchaseDescriptionActivity.this, getString(R.string.Confirm_PurchaseTxt));
				mDialogHolder.addDialog(dialog);
				dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {
					
					@Override
					public void ConfirmDialogInited(ConfirmDialog dialog) {
					}
					
					@Override
					public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
						dialog.dismiss();
						// The ticket trade is settled on the server with itemId shop_daily_ticket;
						// no billing call is made.
						requestPandaServer(dialog.context, "purchase_done");
					}
					
					@Override
					public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
						// Negative behaves like cancel: it dismisses the dialog and re-enables
						// input.
						ConfirmDialogSelectCancel(dialog);
					}
					
					@Override
					public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
						dialog.dismiss();
						((AppGrobals) getApplication()).setInputEnable(true);
					}
				});
				dialog.show();
				
			} else if (((TOIButton) findViewById(R.id.purchase_desc_pandacoin_purchase_btn)).getTag() == "buy_coin") {
				// 購入
				final ConfirmDialog dialog = new ConfirmDialog(PurchaseDescriptionActivity.this, getString(R.string.Confirm_PurchaseTxt));
				mDialogHolder.addDialog(dialog);
				dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {
					
					@Override
					public void ConfirmDialogInited(ConfirmDialog dialog) {
					}
					
					@Override
					public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
						
						dialog.dismiss();
						
						// ランダムな英数字64桁を取得
		                String payload = AppUtils.createRandomAlphaNumeric(64);
		                
		                // A random 64-character payload is stored before launch so that
		                // onConsumeFinished can match the purchase's developer payload against it.
		                try {
		                	// "requestPayload" 配下にあとで確認が取れるようにpayloadを保存
		                	SharedPreferences prefer = getSharedPreferences("requestPayload", Context.MODE_PRIVATE);
		                	SharedPreferences.Editor editor = prefer.edit();
		                	// The key index is the current count of stored payloads, e.g.
		                	// requestPayload_2 when two are stored.
		                	String mapKey = "requestPayload_" + prefer.getAll().size();
		                	editor.putString(mapKey, payload);
		                	// The dialog's context is then cast to Activity and to
		                	// OnIabPurchaseFinishedListener, so it must be this activity, which
		                	// built the dialog; the result arrives with request code RC_REQUEST.
		                	editor.commit();
		                	
		                	// 実際に購入処理スタート 
		                	iabHelper.launchPurchaseFlow((Activity) dialog.context, 
		                			itemId, RC_REQUEST, (IabHelper.OnIabPurchaseFinishedListener)dialog.context, payload);
		                	
		                } catch (Exception e) {
		                	// A failure while storing or launching is only printed.
		                	e.printStackTrace();
		                }
						
					}
					
					@Override
					public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
						ConfirmDialogSelectCancel(dialog);
					}
					
					@Override
					public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
						dialog.dismiss();
						((AppGrobals) getApplication()).setInputEnable(true);
					}
				});
				dialog.show();
			}
		// プレミアム購入処理
		} else if(number == 12) {
            // ボタン連打を防ぐ
            ((AppGrobals) getApplication()).setInputEnable(false);
			// A premium purchase needs no billing step; confirming sends purchase_done with the
			// itemId set in phase 12.
			final ConfirmDialog dialog = new ConfirmDialog(PurchaseDescriptionActivity.this, getString(R.string.Confirm_PurchaseTxt));
			mDialogHolder.addDialog(dialog);
			dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {
				
				@Override
				public void ConfirmDialogInited(ConfirmDialog dialog) {
				}
				
				@Override
				public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
					dialog.dismiss();
					requestPandaServer(dialog.context, "purchase_done");
				}
				
				@Override
				public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
					ConfirmDialogSelectCancel(dialog);
				}
				
				@Override
				public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
					dialog.dismiss();
					((AppGrobals) getApplication()).setInputEnable(true);
				}
			});
			dialog.show();
			
		}
		
	}
	
	// サーバー通信中・入力受付OFF中はタッチを無効化
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Returning true consumes every touch while a server request is running or input is off,
		// so no view on this screen receives it.
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			return true;
		}
		
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return true;
		}
		return super.dispatchTouchEvent(e);
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks are ignored during a server connection or while input is off, and these checks
		// come before the tap sound plays.
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			// サーバー通信中は何もせずに終了
			return;
		}
		
		// 入力受付OFFの場合
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			// クリックを受け付けない
			return;
		}
		
		SoundEffectPlayer.getInstance().play("ButtonTap");
		
		// The top button clears the transition extras and opens the title screen, returning at
		// once so no purchase handling follows.
		if (v.equals(returnTopBtn)) {
			// 入力受付OFF
			((AppGrobals) getApplication()).setInputEnable(false);
			
			ActivityTransitionExtra.getInstance().clearExtras();
			AppUtils.nextIntent(this, TitleActivity.class, true);
			return;
		} else if (v.equals(returnPrevBtn)) {
			// 一覧画面ならば前の画面へ戻る
			if (number == 1 || number == 11) {
				// 入力受付OFF
				((AppGrobals) getApplication()).setInputEnable(false);
				
				// With no previous activity recorded, the extras are cleared and PurchaseActivity
				// opens; otherwise the stored class opens and the extras are kept.
				if (prevActivity == null) {
					ActivityTransitionExtra.getInstance().clearExtras();
					AppUtils.nextIntent(this, PurchaseActivity.class, true);
				 } else {
					 AppUtils.nextIntent(this, prevActivity, true);
				}
			} else {
				// On a detail phase, back steps to its list, e.g. 12 to 11; a tap on a list button
				// instead opens phase + 1 with that button's tag.
				showItemList(number-1, null);
			}
		} else if (number == 1 || number == 11) {
			// 一覧画面で商品ボタンが押されたら詳細画面へ
			showItemList(number+1, v.getTag());
		}
		
		// 購入ボタンの処理
		if (v.getId() == R.id.purchase_desc_pandacoin_purchase_btn) {
			// Both purchase buttons run purchaseItem, which itself checks whether number is 2 or
			// 12.
			purchaseItem();
		} else if (v.getId() == R.id.purchase_desc_premium_purchase_btn) {
			purchaseItem();
		} else if (v.getId() == R.id.purchase_desc_premium_pandacoin_btn) {
			// PandaCoinの一覧画面に遷移
			showItemList(1, "");
		}

	}
	
	// 言語変更確認。(呼び出し必須）
	@Override
	protected void onResume() {
		((AppGrobals) getApplication()).checkLocale(this);
		// checkLocale runs before super.onResume; input is enabled on every resume, including when
		// another activity returns to this one.
		super.onResume();
		
		// 入力受付ON
		((AppGrobals) getApplication()).setInputEnable(true);
	}

	/**
	 * Input is disabled while paused, so events are ignored until onResume enables it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// 入力受付OFF
		((AppGrobals) getApplication()).setInputEnable(false);
	}
	/**
	 * With input off, key events return false without reaching super. A back press (ACTION_DOWN)
	 * is consumed and works like the back button, leaving from a list phase and stepping back from
	 * a detail phase; during a server request it is consumed with no effect.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// 入力受付OFFの場合
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			// キー入力を受け付けない
			return false;
		}

		boolean ret = false;
		switch (e.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (e.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// サーバー通信中は何もせずに終了
				if (((AppGrobals) getApplication()).isServerConnecting()) {
					return true;
				}
				
				SoundEffectPlayer.getInstance().play("ButtonTap");
				// 一覧画面ならば前の画面へ戻る
				if (number == 1 || number == 11) {
					// 入力受付OFF
					((AppGrobals) getApplication()).setInputEnable(false);
					
					if (prevActivity == null) {
						ActivityTransitionExtra.getInstance().clearExtras();
						AppUtils.nextIntent(this, PurchaseActivity.class, true);
					 } else {
						 AppUtils.nextIntent(this, prevActivity, true);
					}
				} else {
					showItemList(number-1, null);
				}
				ret = true;
				break;
			}
			break;
		}
		// Keys not handled above go to the default dispatch.
		return ret ? ret : super.dispatchKeyEvent(e);
	}
	
	/**
	 * メモリーリーク対策
	 */
	@Override
	protected void onDestroy() {

		// Releases the dialogs and views, then nulls the fields and lists; billing callbacks that
		// arrive later see itemCoinList as null and skip the consume loop.
		DebugLog.d(this.getClass().getName(), "onDestroy");

		/*
		 * （０）ダイアログオブジェクトを破棄
		 */
		mDialogHolder.cleanDialog();

		/*
		 * （１）コントロールを破棄します。
		 */
		AppUtils.cleanupView((ViewGroup) this.findViewById(android.R.id.content));

		returnTopBtn = null;
		returnPrevBtn = null;
		headerTxt = null;
		itemCoinList.clear();
		itemCoinList = null;
		itemPremiumList.clear();
		itemPremiumList = null;
		itemPackageList.clear();
		itemPackageList = null;

		super.onDestroy();
		DebugLog.heap();
	}
	
	// ------------------------------------------------------------------------------\
	// ----IabHelper
	/**
	 * 初期化を行う。
	 */
	public void iabInit() {
		
		// Throws at start-up when the package name starts with com.example, then creates the
		// helper and starts setup, which reports to onIabSetupFinished.
		if (this.getPackageName().startsWith("com.example")) {
			throw new RuntimeException("パッケージ名が[com.example]から始まらないように変更してください。");
		}

		// ヘルパー生成
		iabHelper = new IabHelper(this);
		// initialize → onIabSetupFinished
		iabHelper.startSetup(this);
	}
	
	/**
	 * A shop_list request is sent only after a successful setup with a live helper; when setup
	 * fails, no list is requested.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		/**
		 * SetUp成功、商品リストの取得
		 */
		if (result.isSuccess() && iabHelper != null) {
			requestPandaServer(this, "shop_list");
		}
	}
	
	/**
	 * onActivityResult
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see requestCodeは、launchPurchaseFlowで使っているものになる
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pass on the activity result to the helper for handling
		if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
			((AppGrobals) getApplication()).setInputEnable(true);
		}
		
	}
    
	/**
	 * 購入の終了時に呼び出される。PandaCoin商品なら消費する
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		
		/**
		 * if we were disposed of in the meantime, quit.
		 */
		if (iabHelper == null || result.isFailure()) {
			// A failed purchase, or a helper already dropped, ends here with no consume and no
			// server call; the screen takes input again.
			((AppGrobals) getApplication()).setInputEnable(true);
			return;
		}
		
		// 商品が見つかったら
		if (itemCoinList != null && itemCoinList.size() > 0) {
			// Only coin items are consumed: each coin entry whose id equals the purchase SKU
			// starts consumeAsync, and because ids were lowercased when parsed, the SKU must match
			// the lowercase form.
			String productId = "";
			for (String value : itemCoinList) {
				productId = value.split(",")[1];
				// 該当したものを消費
				if (info.getSku().equals(productId)) {
					// The indicator started after this loop stays on until onConsumeFinished or
					// the receipt post stops it.
					iabHelper.consumeAsync(info, this);
				}
			}
		}
		// アニメーションを表示する
		((AppGrobals) getApplication()).startServerConnectIndicator(this);
	}
	
	/**
	 * 消費の終了時に呼び出される。ペイロードを検証してレシートをサーバーへ送信する
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// if we were disposed of in the meantime, quit.
		if (iabHelper == null) {
			// A helper dropped in the meantime ends here, leaving input and the indicator as they
			// are.
			return;
		}

		// A failed consume is retried by calling consumeAsync again with the same purchase, with
		// no retry count.
		if (result.isSuccess()) {
			
			// A payload with no stored match redraws the previous phase, re-enables input and
			// stops the indicator without sending the receipt.
			if (!verifyDeveloperPayload(purchase)) {
				// 画面リロード
				if (number != 1 || number != 11) {
					showItemList(number - 1, null);
					// 入力受付ON
		            ((AppGrobals) getApplication()).setInputEnable(true);
					/*サーバー非同期ライブラリ終了 ------------------------- */
					//アニメーションを停止する
					((AppGrobals) getApplication()).stopServerConnectIndicator(this);
				}
				
			} else {
				// The receipt is the signature followed by the original JSON, with no separator;
				// the uniquekey in the purchase_pandacoin reply is matched against this string.
				String uniquekey = purchase.getSignature() + purchase.getOriginalJson();

				// レシートを保存してからAPIにポスト
				SharedPreferences prefer = getSharedPreferences("purchaseObjects", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefer.edit();
				// Saving before the post keeps the receipt stored if the request fails; the key
				// index is the current count, e.g. purchaseObject_0 for the first.
				String mapKey = "purchaseObject_" + prefer.getAll().size();
				editor.putString(mapKey, uniquekey);
				editor.commit();
				requestPurchasePandacoin(PurchaseDescriptionActivity.this, uniquekey);
			}

		} else {
			// 消費されてなかったら、再度消費しなおし
			iabHelper.consumeAsync(purchase, this);
		}
	}
	
	/*
	 * ペイロードを検証 Verify that the developer payload of the purchase is correct.
	 */
	private boolean verifyDeveloperPayload(Purchase purchase) {
		// ペイロードの値をチェック
		boolean IsTrue = false;
		// Matches the purchase's developer payload, ignoring case, against the values stored under
		// requestPayload before launch. The first match is removed, so it cannot match again, and
		// true is returned; an empty store or no match returns false.
		final String tmp = purchase.getDeveloperPayload();
		
		// 購入時に"requestPayload" 配下に保存したpayloadと照合
    	SharedPreferences prefer = getSharedPreferences("requestPayload", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefer.edit();
    	
    	Map<String, ?> allMap = prefer.getAll();
    	for (String key : allMap.keySet()) {
			String payLoadValue = prefer.getString(key, "");
			if (tmp.equalsIgnoreCase(payLoadValue)) {
				// 照合できたpayloadを削除
				editor.remove(key);
				editor.commit();
				IsTrue = true;
				break;
			}
		}
		
		return IsTrue;
	}
	
}
