/*
 * An activity that sends one GET request for the user's coin history when it is created and shows
 * the result as three switchable tabs. The reply is a key=value body that is parsed into four coin
 * totals and three lists of comma-separated rows. Control runs from onCreate, which wires the
 * buttons, scales the layout and sends the request, to onRequestFinished. That method dispatches
 * on the reply's cmd to receiveResponsePurchaseHistory, which fills the lists and opens the
 * purchase tab. showHistoryList then rebuilds the visible rows. Touches, clicks and keys are all
 * gated by the application-wide input-enable and server-connecting flags held on AppGrobals.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;

/**
 * Serves both as the click listener for its five buttons and as the callback for its own HTTP
 * request, so network results arrive back into this instance.
 */
public class CoinHistoryActivity extends AppBaseActivity implements View.OnClickListener, HttpRequestAsync.AsyncCallback {

	

    /**
     * The window's content frame; it is used for text scaling, the typeface and the Noto
     * adjustment over all children, and is handed to cleanupView in onDestroy.
     */
    private ViewGroup parentView;
    private RelativeLayout rootLayout;
    private RelativeLayout historyListLayout;
    private LinearLayout listContentsLayout;
    private ScrollView listScrollView;
    private TextView listHeaderTxt;
	private TOIButton returnTopBtn;
	private TOIButton returnPrevBtn;
	private TOIButton purchaseHistoryBtn;
	private TOIButton useHistoryBtn;
	private TOIButton expireListBtn;
	/**
	 * The four totals come from the comma-separated coin_info value in this order: index 0
	 * tollCoins, 1 freeCoins, 2 usedAmount, 3 expireCoins. They appear only in the tab header
	 * texts.
	 */
	private int tollCoins;
	private int freeCoins;
	private int usedAmount;
	private int expireCoins;
	/**
	 * Each element is a raw "date,title,value" row in the order the server numbered it. The lists
	 * stay null until a reply with retcode 0 arrives.
	 */
	private ArrayList<String> getCoinsList;
	private ArrayList<String> usedCoinsList;
	private ArrayList<String> expireCoinsList;
	private DialogHolder mDialogHolder = new DialogHolder();
	/**
	 * Row backgrounds alternate by a zero-based counter, so the first row (count 0) takes the
	 * "odd" image and the second takes the "even" one.
	 */
	private int listRowOddBgImage = R.drawable.s9_coin_history_list_odd_item_bg;
	private int listRowEvenBgImage = R.drawable.s9_coin_history_list_even_item_bg;
	/**
	 * The list panel uses the "on" background while a tab is selected and the "off" one for
	 * NONSELECT.
	 */
	private int contentOnBgImg = R.drawable.s9_coin_history_content_on_bg;
	private int contentOffBgImg = R.drawable.s9_coin_history_content_off_bg;
	/**
	 * Starting at NONSELECT lets the first successful reply open the purchase tab on its own; a
	 * reply that arrives after a tab is already chosen leaves the view alone.
	 */
	private HistoryListType currentListType = HistoryListType.NONSELECT;
	
	private enum HistoryListType {
		NONSELECT, PURCHASE, USED, EXPIRE
	};

	
    //////////////////////////////
    // android override method
    //////////////////////////////

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        // Fullscreen is set by clearing the force-not-fullscreen flag and adding FLAG_FULLSCREEN.
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_coin_history);
        
        parentView = (ViewGroup)findViewById(android.R.id.content);
        
        rootLayout = (RelativeLayout)findViewById(R.id.layout_coin_history);
        historyListLayout = (RelativeLayout)findViewById(R.id.coin_history_list);
        listContentsLayout = (LinearLayout)findViewById(R.id.coin_history_scroll_contents);
        listScrollView = (ScrollView)findViewById(R.id.coin_history_scrollview);
        listHeaderTxt = (TextView)findViewById(R.id.coin_history_list_header_txt);
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		returnPrevBtn = (TOIButton)findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);
		purchaseHistoryBtn = (TOIButton)findViewById(R.id.coin_history_menu_purchase_btn);
		purchaseHistoryBtn.setOnClickListener(this);
		useHistoryBtn = (TOIButton)findViewById(R.id.coin_history_menu_use_btn);
		useHistoryBtn.setOnClickListener(this);
		expireListBtn = (TOIButton)findViewById(R.id.coin_history_menu_expire_btn);
		expireListBtn.setOnClickListener(this);
		
		// スマホアプリ用レイアウト調整
		Point matchSize = ((AppGrobals)getApplication()).getMatchSize();
		// The root layout is given the application's match size. The following calls pass each
		// view with a drawable resource and the shared ratio, so all parts scale with the same
		// factor.
		ViewGroup.LayoutParams resizeParams = rootLayout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;
		rootLayout.setLayoutParams(resizeParams);
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.coin_history_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.coin_history_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.coin_history_list), R.drawable.s9_coin_history_content_off_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, purchaseHistoryBtn, R.drawable.s9_coin_history_tab_off_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, useHistoryBtn, R.drawable.s9_coin_history_tab_off_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, expireListBtn, R.drawable.s9_coin_history_tab_off_bg, ratio);
	    AppUtils.setAllChildMatchTextSize(this, parentView, ratio);
		Typeface customTypeface = ((AppGrobals)getApplication()).getTypeface();
	    AppUtils.setTypefaceAllChild(parentView, customTypeface);
	    AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
	    
    	// The request is sent last, so every view field is already bound when the reply handler
    	// starts building rows.
    	sendRequestPurchaseHistory();
    }
	
	/**
	 * checkLocale runs before super.onResume. Enabling input here restores touches after a
	 * navigation click or onPause disabled them.
	 */
	@Override
	protected void onResume() {
		
		((AppGrobals)getApplication()).checkLocale(this);
		
	    super.onResume();
	    
	    DebugLog.d("Call onResume.");
	    
	    ((AppGrobals)getApplication()).setInputEnable(true);
	}
	
	/**
	 * Input is disabled while the activity is not in the foreground, so the guards in
	 * dispatchTouchEvent, onClick and dispatchKeyEvent drop events.
	 */
	@Override
	protected void onPause() {
	    super.onPause();

	    DebugLog.d("Call onPause.");
	    
	    ((AppGrobals)getApplication()).setInputEnable(false);
	}
	
	@Override
	protected void onDestroy() {
		
		// Dialogs are cleaned first so none stays attached to a destroyed window. Then the view
		// tree is released and the list fields are cleared and dropped.
		DebugLog.d(getClass().getName(), "onDestroy");
		
		mDialogHolder.cleanDialog();
		
		AppUtils.cleanupView(parentView);
		parentView = null;
		rootLayout = null;
		historyListLayout = null;
		listScrollView = null;
		listContentsLayout = null;
		listHeaderTxt = null;
		returnTopBtn = null;
		returnPrevBtn = null;
		purchaseHistoryBtn = null;
		useHistoryBtn = null;
		expireListBtn = null;
		// the lists stay null when the history request did not succeed
		if (getCoinsList != null) {
			getCoinsList.clear();
		}
		getCoinsList = null;
		if (usedCoinsList != null) {
			usedCoinsList.clear();
		}
		usedCoinsList = null;
		if (expireCoinsList != null) {
			expireCoinsList.clear();
		}
		expireCoinsList = null;
		
		super.onDestroy();
		
		// The heap is logged after super.onDestroy, once the activity's own references are gone.
		DebugLog.heap();
	}

	/**
	 * Returning true consumes the touch without passing it to any view, so nothing on screen
	 * reacts while a request is in flight or input is disabled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			return true;
		}
		if (!((AppGrobals)getApplication()).isInputEnable()) {
        	return true;
        }
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The flags are checked again here because a click can still be delivered through other paths
	 * than a touch, for example the keyboard.
	 */
	@Override
	public void onClick(View v) {
		
		if (((AppGrobals)getApplication()).isServerConnecting()) {
			return;
		}
		if (!((AppGrobals)getApplication()).isInputEnable()) {
        	return;
        }
		
		((AppGrobals)getApplication()).setInputEnable(false);

		SoundEffectPlayer.getInstance().play("ButtonTap");
		
		// Buttons are matched by equality with the bound fields. The active tab is never matched
		// again while shown, because showHistoryList makes it unclickable.
		if (v.equals(returnTopBtn)) {
			AppUtils.nextIntent(this, TitleActivity.class, true);
		} else if (v.equals(returnPrevBtn)) {
			AppUtils.nextIntent(this, MyPageActivity.class, true);
		} else if (v.equals(purchaseHistoryBtn)) {
			showHistoryList(HistoryListType.PURCHASE);
		} else if (v.equals(useHistoryBtn)) {
			showHistoryList(HistoryListType.USED);
		} else if (v.equals(expireListBtn)) {
			showHistoryList(HistoryListType.EXPIRE);
		}
	}
    
    /**
     * While input is disabled the key is reported as unhandled and is not passed to super, so no
     * default handling runs.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {

        if (!((AppGrobals)getApplication()).isInputEnable()) {
			return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
        		// Back is swallowed during a request. Otherwise it behaves like returnPrevBtn and
        		// goes to MyPageActivity with the tap sound.
        		if (((AppGrobals)getApplication()).isServerConnecting()) {
        			return true;
        		}
				((AppGrobals)getApplication()).setInputEnable(false);
				SoundEffectPlayer.getInstance().play("ButtonTap");
				AppUtils.nextIntent(this, MyPageActivity.class, true);
				return true;
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    
    //////////////////////////////
    //  server event
    //////////////////////////////
    
	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		
		((AppGrobals)getApplication()).setInputEnable(false);
		((AppGrobals)getApplication()).startServerConnectIndicator(this);
	}

	/**
	 * Progress updates are not shown on this screen.
	 */
	@Override
    public void onRequestProgressUpdate(int arg) {
    	
	}

	/**
	 * A successful transfer is accepted only if the body contains "END" somewhere. The body is
	 * then split into lines on CRLF and each line into key and value at "=". For example
	 * "cmd=purchase_history\r\nretcode=0\r\n...END" yields cmd and retcode entries. Replies with
	 * any other cmd are ignored.
	 */
	@Override
	public void onRequestFinished(HttpRequestAsync requestTask, boolean success, String result) {
		
		if (success) {
			if (result.contains("END")) {
				HashMap<String, String> response = AppUtils.createHashMap(result, "\r\n", "=");
    			DebugLog.map(response);
    			String cmd = response.get("cmd");
    			if (cmd.equalsIgnoreCase("purchase_history")) {
    				receiveResponsePurchaseHistory(requestTask, response);
    			}
			} else {
    			// A body without the END marker and a failed transfer both show an error dialog
    			// with code -100, but with different flag patterns. Input is restored and the
    			// indicator is stopped after either outcome.
    			AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, true, false, mDialogHolder);
			}
		} else {
			AppUtils.createServerErrorDialog(this, requestTask, -100, null, true, false, false, mDialogHolder);
		}
		((AppGrobals)getApplication()).setInputEnable(true);
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
	}

	/**
	 * On timeout, input and the indicator are restored before the dialog is shown. The third flag
	 * is set only in this case.
	 */
	@Override
	public void onRequestTimeOut(HttpRequestAsync requestTask) {
		
		((AppGrobals)getApplication()).setInputEnable(true);
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
		AppUtils.createServerErrorDialog(this, requestTask, -100, null, false, false, true, mDialogHolder);
	}
	
	/**
	 * A cancelled request only restores input and stops the indicator; it shows no dialog.
	 */
	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		
		((AppGrobals)getApplication()).setInputEnable(true);
		((AppGrobals)getApplication()).stopServerConnectIndicator(this);
	}
    
    
    //////////////////////////////
    // app main method
    //////////////////////////////
    
    private void sendRequestPurchaseHistory() {
    	
    	// The server URL comes from a string resource. The userkey is read from the default shared
    	// preferences and falls back to an empty string when absent. execute runs asynchronously,
    	// and the reply returns through onRequestBefore and then onRequestFinished.
    	HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl), this);
    	request.addRequestParam("cmd", "purchase_history");
		request.addRequestParam("sqn", AppUtils.createSqnKey(this));
		request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(this).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(this));
		request.execute();
    }
    
    /**
     * retcode 0 means success. Any other value shows an error dialog with the server's retcode and
     * errcode, and the stored lists and totals are left unchanged.
     */
    private void receiveResponsePurchaseHistory(HttpRequestAsync request, HashMap<String, String> response)	{
    	
		int retcode = Integer.parseInt(response.get("retcode"));
		String errcode = response.get("errcode");
		if (retcode == 0) {
			String[] coinInfoArray = response.get("coin_info").split(",");
    		tollCoins = Integer.parseInt(coinInfoArray[0]);
    		freeCoins = Integer.parseInt(coinInfoArray[1]);
    		usedAmount = Integer.parseInt(coinInfoArray[2]);
    		expireCoins = Integer.parseInt(coinInfoArray[3]);
    		
    		// 取得履歴リスト取得
    		int purchaseNum = Integer.parseInt(response.get("purchase_num"));
    		getCoinsList = new ArrayList<String>(purchaseNum);
    		for (int i=0; i<purchaseNum; i++) {
    			// Locale.US keeps the index as ASCII digits, so the key matches the server's names
    			// whatever the device locale.
    			String key = String.format(Locale.US, "purchase_%d", i);
    			String purchaseCoinInfo = response.get(key);
    			getCoinsList.add(purchaseCoinInfo);
    		}
    		
    		// 使用履歴リスト取得
    		int usedNum = Integer.parseInt(response.get("use_num"));
    		usedCoinsList = new ArrayList<String>(usedNum);
    		for (int i=0; i<usedNum; i++) {
    			String key = String.format(Locale.US, "use_%d", i);
    			String usedCoinInfo = response.get(key);
    			usedCoinsList.add(usedCoinInfo);
    		}
    		
    		// コイン有効期限リスト取得
    		int expireNum = Integer.parseInt(response.get("expire_num"));
    		expireCoinsList = new ArrayList<String>(expireNum);
    		for (int i=0; i<expireNum; i++) {
    			String key = String.format(Locale.US, "expire_%d", i);
    			String expireCoinInfo = response.get(key);
    			expireCoinsList.add(expireCoinInfo);
    		}
			
    		// The purchase tab is opened only when no tab is chosen yet, so a reply never
    		// overrides the user's choice.
    		if (currentListType == HistoryListType.NONSELECT) {
    			showHistoryList(HistoryListType.PURCHASE);
    		}
		} else {
			// Both retcode signs lead to the same dialog call with the server's retcode and
			// errcode; only the sign separates the two branches.
			if (retcode < 0) {
    			// 端末側のエラー
    			AppUtils.createServerErrorDialog(this, request, retcode, errcode, false, false, false, mDialogHolder);
    		} else {
    			// サーバ側のエラー
    			AppUtils.createServerErrorDialog(this, request, retcode, errcode, false, false, false, mDialogHolder);
    		}
		}
    }
	
	/**
	 * The lint suppression covers the LEFT and RIGHT gravities and alignment rules used for the
	 * row text.
	 */
	@SuppressLint("RtlHardcoded")
	private void showHistoryList(HistoryListType type) {
		
		currentListType = type;
		// Old rows are removed on every call, so switching tabs never stacks two lists.
		listContentsLayout.removeAllViews();
		
		// NONSELECT hides the header and scroll view and returns here. Tab styling and the input
		// re-enable at the end are never reached on that path.
		if (currentListType != HistoryListType.NONSELECT) {
			listHeaderTxt.setVisibility(View.VISIBLE);
			listScrollView.setVisibility(View.VISIBLE);
			historyListLayout.setBackgroundResource(contentOnBgImg);
		} else {
			listHeaderTxt.setVisibility(View.GONE);
			listScrollView.setVisibility(View.GONE);
			historyListLayout.setBackgroundResource(contentOffBgImg);
			return;
		}
		
		ArrayList<String> infos;
		String headerText;
		
		// In each tab branch the selected tab becomes unclickable with the "on" background and
		// black text. The other two stay clickable with the "off" background and white text.
		if (type == HistoryListType.PURCHASE) {
			
			purchaseHistoryBtn.setClickable(false);
			useHistoryBtn.setClickable(true);
			expireListBtn.setClickable(true);
			
			purchaseHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_on_bg);
			useHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			expireListBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			
			purchaseHistoryBtn.getTextView().setTextColor(Color.BLACK);
			useHistoryBtn.getTextView().setTextColor(Color.WHITE);
			expireListBtn.getTextView().setTextColor(Color.WHITE);
			
			// The list is copied so that the reverse below does not change the stored order.
			// Stored [a, b, c] is then shown as c, b, a on every visit to the tab.
			infos = new ArrayList<String>(getCoinsList);
			headerText = getString(R.string.CoinHistory_PurchaseHistory_HeaderFormatText, tollCoins, freeCoins);
			
		} else if (type == HistoryListType.USED) {
			
			purchaseHistoryBtn.setClickable(true);
			useHistoryBtn.setClickable(false);
			expireListBtn.setClickable(true);
			
			purchaseHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			useHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_on_bg);
			expireListBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			
			purchaseHistoryBtn.getTextView().setTextColor(Color.WHITE);
			useHistoryBtn.getTextView().setTextColor(Color.BLACK);
			expireListBtn.getTextView().setTextColor(Color.WHITE);
			
			infos = new ArrayList<String>(usedCoinsList);
			headerText = getString(R.string.CoinHistory_UseHistory_HeaderFormatText, usedAmount);
			
		} else if (type == HistoryListType.EXPIRE) {
			
			purchaseHistoryBtn.setClickable(true);
			useHistoryBtn.setClickable(true);
			expireListBtn.setClickable(false);
			
			purchaseHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			useHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			expireListBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_on_bg);
			
			purchaseHistoryBtn.getTextView().setTextColor(Color.WHITE);
			useHistoryBtn.getTextView().setTextColor(Color.WHITE);
			expireListBtn.getTextView().setTextColor(Color.BLACK);
			
			infos = new ArrayList<String>(expireCoinsList);
			headerText = getString(R.string.CoinHistory_ExpairHistory_HeaderFormatText, expireCoins);
			
		} else {
			purchaseHistoryBtn.setClickable(true);
			useHistoryBtn.setClickable(true);
			expireListBtn.setClickable(true);
			
			purchaseHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			useHistoryBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			expireListBtn.setImageViewBackgroundResource(R.drawable.s9_coin_history_tab_off_bg);
			
			return;
		}
		
		// The order is reversed, so the row with the highest server index appears at the top.
		Collections.reverse(infos);
		listHeaderTxt.setText(headerText);
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		
		int count = 0;
		for (String info : infos) {
			
			// Each row is split on commas into date, a type code or label, and a value. Only the
			// first three fields are read.
			String[] infoArray = info.split(",");
			String date = infoArray[0];
			String title = infoArray[1];
			String value = infoArray[2];
			String titleStr = null;
			String valueStr = null;
			
			if (type == HistoryListType.PURCHASE) {
				
				// Purchase codes 0 to 3 and usage codes 10 to 14, 21, 22 and 31 map to fixed
				// strings. Any other code leaves titleStr null, so the title cell shows no text.
				if (title.equalsIgnoreCase("0")) {
					titleStr = getString(R.string.CoinHistory_PurchaseHistory_PurchaseType0);
				} else if (title.equalsIgnoreCase("1")) {
					titleStr = getString(R.string.CoinHistory_PurchaseHistory_PurchaseType1);
				} else if (title.equalsIgnoreCase("2")) {
					titleStr = getString(R.string.CoinHistory_PurchaseHistory_PurchaseType2);
				} else if (title.equalsIgnoreCase("3")) {
					titleStr = getString(R.string.CoinHistory_PurchaseHistory_PurchaseType3);
				}
				
				valueStr = getString(R.string.CoinHistory_CoinValueLabelFormatText, value);
				
			} else if (type == HistoryListType.USED) {
				
				if (title.equalsIgnoreCase("10")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType10);
				} else if (title.equalsIgnoreCase("11")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType11);
				} else if (title.equalsIgnoreCase("12")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType12);
				} else if (title.equalsIgnoreCase("13")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType13);
				} else if (title.equalsIgnoreCase("14")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType14);
				} else if (title.equalsIgnoreCase("21")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType21);
				} else if (title.equalsIgnoreCase("22")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType22);
				}else if (title.equalsIgnoreCase("31")) {
					titleStr = getString(R.string.CoinHistory_UseHistory_PurchaseType31);
				}
				
				valueStr = getString(R.string.CoinHistory_CoinValueLabelFormatText, value);
				
			} else if (type == HistoryListType.EXPIRE) {
				
				// Expire rows put their title and value straight into format strings instead of
				// mapping a code.
				titleStr = getString(R.string.CoinHistory_ExpireCoinTitleLabelFormatText, title);
				valueStr = getString(R.string.CoinHistory_RemainingDaysValueLabelFormatText, value);
			}
			
			int imageResId;
			// Example: the third row has count 2 and so takes listRowOddBgImage again, which gives
			// the stripe pattern odd, even, odd.
			if (count%2 == 0) {
				imageResId = listRowOddBgImage;
			} else {
				imageResId = listRowEvenBgImage;
			}
			
			// Each row is its own RelativeLayout sized from its background drawable and is added
			// to the scroll content before its children are attached.
			RelativeLayout listItem = new RelativeLayout(this);
			listItem.setBackgroundResource(imageResId);
			listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			AppUtils.setMatchSizeFromReal(this, listItem, imageResId, ratio);
			listContentsLayout.addView(listItem);
			
			Typeface customTypeface = ((AppGrobals)getApplication()).getTypeface();
			
			TextView dateTextView = new TextView(this);
			dateTextView.setText(date);
			// Id 1 is the anchor that the title's RIGHT_OF rule points to. It only has to be
			// unique within this row, because each row is a separate RelativeLayout that resolves
			// its own rules.
			dateTextView.setId(1);
			dateTextView.setTextColor(Color.BLACK);
			// A base size of 13 is set first, then setMatchTextSize is applied with the same ratio
			// as the rest of the screen.
			dateTextView.setTextSize(13);
			dateTextView.setGravity(Gravity.CENTER);
			dateTextView.setTypeface(customTypeface);
			
			RelativeLayout.LayoutParams dateTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dateTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			dateTextView.setLayoutParams(dateTextParams);
			AppUtils.setMatchSizeFromReal(this, dateTextView, R.drawable.s9_coin_history_list_item_date_area, ratio);
			AppUtils.setMatchTextSize(this, dateTextView, ratio);
			AppUtils.setNotoAdjustment(dateTextView);
			listItem.addView(dateTextView);
			
			TextView titleTextView = new TextView(this);
			titleTextView.setText(titleStr);
			titleTextView.setTextColor(Color.BLACK);
			titleTextView.setTextSize(13);
			// Eight pixels of left padding keep the title off the date cell. The value uses the
			// same amount on its right edge.
			titleTextView.setPadding(8, 0, 0, 0);
			titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			titleTextView.setTypeface(customTypeface);
			
			RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleTextParams.addRule(RelativeLayout.RIGHT_OF, 1);
			titleTextView.setLayoutParams(titleTextParams);
			AppUtils.setMatchSizeFromReal(this, titleTextView, R.drawable.s9_coin_history_list_item_title_area, ratio);
			AppUtils.setMatchTextSize(this, titleTextView, ratio);
			AppUtils.setNotoAdjustment(titleTextView);
			listItem.addView(titleTextView);
			
			TextView valueTextView = new TextView(this);
			valueTextView.setText(valueStr);
			// Values are drawn in an opaque dark red (171, 0, 0) and right-aligned against the
			// row's right edge.
			valueTextView.setTextColor(Color.argb(255, 171, 0, 0));
			valueTextView.setTextSize(13);
			valueTextView.setPadding(0, 0, 8, 0);
			valueTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			valueTextView.setTypeface(customTypeface);
			
			RelativeLayout.LayoutParams valueTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			valueTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			valueTextView.setLayoutParams(valueTextParams);
			AppUtils.setMatchSizeFromReal(this, valueTextView, R.drawable.s9_coin_history_list_item_value_area, ratio);
			AppUtils.setMatchTextSize(this, valueTextView, ratio);
			AppUtils.setNotoAdjustment(valueTextView);
			listItem.addView(valueTextView);
			
			// The counter increments once per row and only feeds the background alternation.
			count++;
		}
		
		((AppGrobals)getApplication()).setInputEnable(true);
	}
	
}
