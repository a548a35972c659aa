/*
 * Runs the screen where the user spends coins on one question set of a level, or moves on to buy
 * more coins. onCreate reads the level, set number, set name and price from the
 * ActivityTransitionExtra singleton, shows the price beside the coin balance stored in the default
 * SharedPreferences, and scales every view to the device. The purchase button checks that balance
 * first and then confirms. The purchase is two server calls: shop_list finds the item id whose
 * class and id fit the chosen level and set, then purchase_done buys it and stores the returned
 * ticket count, coins and premium info. Touch, click and key handlers share the application's
 * server-connecting and input-enabled flags. Each accepted click turns input off until a dialog, a
 * server reply or onResume turns it back on.
 */
package solrerel.tsumego;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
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

/**
 * パッケージの購入実行画面。
 *
 */
public class QuestionAddActivity
	extends AppBaseActivity implements OnClickListener
{
	//ダイアログ管理
	private DialogHolder mDialogHolder = new DialogHolder();
	
	// UIコンポーネント
	private TOIButton returnTopBtn;
	private TOIButton returnPrevBtn;
	/**
	 * Starts the balance check and then the confirmation and purchase flow in onClick.
	 */
	private TOIButton purchaseBtn;
	/**
	 * Leads to the coin purchase screen with the item list shown, with no balance check.
	 */
	private TOIButton purchaseCoinBtn;
	
	//内部データ
	private String levelNumber;//レベル番号退避用
	/**
	 * Matched as a substring of the item ids in the shop_list reply, so it picks which shop item
	 * is bought.
	 */
	private String setNumber;//選択したセット番号退避用
	private String setName;//選択したセット名退避用
	
	/**
	 * Filled only when a shop_list reply holds a matching item, and sent as the item_id parameter
	 * of the purchase_done request that follows.
	 */
	private String item_id;
	
	/**
	 * Price of the set, taken from the package_coin extra; onClick compares it with the stored
	 * coin balance before any server call.
	 */
	public int costCoin;//料金
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window goes fullscreen and loses its title bar before setContentView, since Android
		// only accepts requestWindowFeature before content is added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_question_add);
		
		//AppGrobalに登録された各デバイスサイズを使用します
		Point size=((AppGrobals)getApplication()).getMatchSize();
		// The root layout is forced to the size kept by the application, so the screen fills the
		// matched area and not the raw display.
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.layout_question_add);
		ViewGroup.LayoutParams rparams=layout.getLayoutParams();
		rparams.width=size.x;
		rparams.height=size.y;
		layout.setLayoutParams(rparams);
		
		//UIコンポーネント制御準備
		returnTopBtn=(TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		returnPrevBtn=(TOIButton)findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);
		purchaseBtn=(TOIButton)findViewById(R.id.question_add_puchase_btn);
		purchaseBtn.setOnClickListener(this);
		purchaseCoinBtn=(TOIButton)findViewById(R.id.question_add_pandacoin_btn);
		purchaseCoinBtn.setOnClickListener(this);

		// The casts to String and Integer throw ClassCastException if the extras were stored under
		// these keys with other types.
		levelNumber=(String)ActivityTransitionExtra.getInstance().getExtras("level_select","");
		setNumber=(String)ActivityTransitionExtra.getInstance().getExtras("question_set_select","");
		setName=(String)ActivityTransitionExtra.getInstance().getExtras("question_set_select_name","");
		costCoin=(Integer)ActivityTransitionExtra.getInstance().getExtras("package_coin",0);
		
		String coinUnit=getString(R.string.Global_PandaCoinUnit);
		String needTxt=getString(R.string.Global_RequireText);
		// With a price of 300, this shows a large red "300", then the coin unit in red, then the
		// small "required" text; Html.fromHtml turns the tags into styled text.
		String costValue="<big><font color='red'>"+costCoin+"</font></big><font color='red'>"+coinUnit+"</font><small>"+needTxt+"</small>";
		((TextView)findViewById(R.id.question_add_cost_txt)).setText((Html.fromHtml(costValue)));
		
		// Balance kept locally under "coin", read as 0 when it was never stored; the purchase_done
		// reply updates it.
		int currentUserCoinValue=PreferenceManager.getDefaultSharedPreferences(this).getInt("coin", 0);
		String currentUserCoin=getString(R.string.QuestionAdd_CurrentCoinTextFormat,currentUserCoinValue);
		((TextView)findViewById(R.id.question_add_currentnum_txt)).setText(currentUserCoin);

		// The level number is formatted into a resource name, and the string is then looked up by
		// that name; getIdentifier gives 0 when no such string exists, and getString then throws
		// Resources.NotFoundException.
		String levelStrKey=getString(R.string.QuestionSelect_HeaderLevelFormat,levelNumber);
		int levelStrResId=getResources().getIdentifier(levelStrKey, "string", getPackageName());
		String headerTxt="<big>"+getString(levelStrResId)+"</big><small>"+getString(R.string.QuestionSelect_SpaceString)+setName+"</small>";
		((TextView)findViewById(R.id.question_add_header)).setText((Html.fromHtml(headerTxt)));
		
		//AppGrobalに登録された画面比を使用します
		float ratio=((AppGrobals)getApplication()).getMatchRatio();
		// Each view is sized from the real size of its background drawable times the shared ratio,
		// so layouts keep their look across screens.
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.question_add_header_ui),R.drawable.s_global_header_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.question_add_header),R.drawable.s_global_header_title_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.question_add_currentnum_txt),R.drawable.s2_packagepurchase_current_pandacoin_txtarea,ratio);
		AppUtils.setMatchSizeFromReal(this,returnTopBtn,R.drawable.s_global_header_btn_s,ratio);
		AppUtils.setMatchSizeFromReal(this,returnPrevBtn,R.drawable.s_global_header_btn_s,ratio);
		AppUtils.setMatchSizeFromReal(this,purchaseBtn,R.drawable.s2_packagepurchase_btn01_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,purchaseCoinBtn,R.drawable.s2_packagepurchase_btn01_bg,ratio);
		// Text sizes of every child under the content root are scaled by the same ratio after the
		// views have been sized.
		AppUtils.setAllChildMatchTextSize(this,(ViewGroup)findViewById(android.R.id.content),ratio);

		//AppGrobalに登録されたフォントを適用させます
		Typeface customTypeface=((AppGrobals)getApplication()).getTypeface();
		// The application's typeface is applied to all child views so this screen matches the rest
		// of the app.
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content),customTypeface);
		
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));
	}
	
	/**
	 * タッチイベントをすべて制御します
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning true marks the event as consumed, so no view gets it while a request runs or
		// while input is off.
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			//サーバー通信中はタッチイベントをすべて無効にする
			return true;
		}
		else if(!((AppGrobals)getApplication()).isInputEnable())
		{
			//入力が禁じられている場合もタッチイベントをすべて無効にする
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * クリックイベントを制御します
	 */
	@Override
	public void onClick(View v)
	{
		// Touch is already blocked in dispatchTouchEvent, but clicks are checked again here so a
		// click queued before the flag changed does nothing.
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			//サーバー通信中は動作させない。
			return;
		}
		else if(!((AppGrobals)getApplication()).isInputEnable())
		{
			//入力不可中は動作させない。
			return;
		}
		
		//連打、多押し対策
		((AppGrobals)getApplication()).setInputEnable(false);
		// Input was just turned off, so each branch below must end in a screen change or a path
		// that turns input back on.
		SoundEffectPlayer.getInstance().play("ButtonTap");

		if(v.equals(purchaseBtn))
		{
			// With 200 coins stored and a price of 300, the not-enough-coins dialog opens; with
			// 300 or more, the purchase confirmation opens.
			int ownCoin=PreferenceManager.getDefaultSharedPreferences(this).getInt("coin", 0);
			if(ownCoin<costCoin)
			{
				//ポップアップ作成
				ConfirmDialog cd=new ConfirmDialog
				(
						QuestionAddActivity.this
						,getString(R.string.ServerError_NotEnoughPandaCoin)
				);
				
				//ダイアログを所定の位置に追加します。
				mDialogHolder.addDialog(cd);
				
				//Listnerを登録します。
				cd.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener()
				{
					@Override
					public void ConfirmDialogInited(ConfirmDialog d)
					{
						((TOIButton)d.findViewById(R.id.confirm_dialog_positive_btn)).setImageViewBackgroundResource(R.drawable.s_global_lightbox_buycoin_btn_bg);
						// The negative button is hidden and the positive one gets the buy-coins
						// image, so the choices are to buy coins or to cancel.
						d.findViewById(R.id.confirm_dialog_negative_btn).setVisibility(View.GONE);
					}

					@Override
					public void ConfirmDialogSelectPositive(ConfirmDialog d)
					{
						d.dismiss();
						// The extras are stored before the move so the coin purchase screen knows
						// where to return and that it should open on its item list.
						ActivityTransitionExtra.getInstance().putExtras("prev_activity",QuestionAddActivity.class);
						ActivityTransitionExtra.getInstance().putExtras("showItemList",1);
						AppUtils.nextIntent((Activity)d.context,PurchaseDescriptionActivity.class,true);
					}

					@Override
					public void ConfirmDialogSelectNegative(ConfirmDialog d)
					{
						//キャンセルとして動作
						ConfirmDialogSelectCancel(d);
					}

					@Override
					public void ConfirmDialogSelectCancel(ConfirmDialog d)
					{
						// Cancelling must turn input back on, since the click turned it off and no
						// screen change follows.
						d.dismiss();
						((AppGrobals)getApplication()).setInputEnable(true);
					}
				});				
				cd.show();
				
			}
			else
			{
				// The balance is enough, so the server flow starts only after the user confirms.
				confirmPurchasePackage();
			}
		}
		
		// This chain is separate from the purchase branch above; the purchase button matches none
		// of these cases, so it only runs the code above.
		if(v.equals(returnTopBtn))
		{
			AppUtils.nextIntent(this,TitleActivity.class,true);
		}
		else if(v.equals(returnPrevBtn))
		{
			AppUtils.nextIntent(this,QuestionSelectActivity.class,true);
		}
		else if(v.getId()==R.id.question_add_pandacoin_btn)
		{
			ActivityTransitionExtra.getInstance().putExtras("prev_activity",getClass());
			ActivityTransitionExtra.getInstance().putExtras("showItemList",1);
			AppUtils.nextIntent(this,PurchaseDescriptionActivity.class,true);
		}
	}
	
	//----------------------------------------------------------------------------
	// 補助アクション
	//----------------------------------------------------------------------------

	
	public void confirmPurchasePackage()
	{
		//ポップアップ作成
		ConfirmDialog cd=new ConfirmDialog
		(
				QuestionAddActivity.this
				,getString(R.string.Confirm_PurchaseTxt)
		);
		
		//ダイアログを所定の位置に追加します。
		mDialogHolder.addDialog(cd);
		
		//Listnerを登録します。
		cd.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener()
		{
			@Override
			public void ConfirmDialogInited(ConfirmDialog d)
			{
			}

			@Override
			public void ConfirmDialogSelectPositive(ConfirmDialog d)
			{
				d.dismiss();
				// Confirming starts the two-step exchange with shop_list; input stays off until
				// the reply handling turns it on.
				requestPandaServer(d.context,"shop_list");
			}

			@Override
			public void ConfirmDialogSelectNegative(ConfirmDialog d)
			{
				//キャンセルとして動作
				ConfirmDialogSelectCancel(d);
			}

			@Override
			public void ConfirmDialogSelectCancel(ConfirmDialog d)
			{
				d.dismiss();
				((AppGrobals)getApplication()).setInputEnable(true);
			}
		});				
		cd.show();
	}
	

	/**
	 * アプリサーバー通信ロジック
	 *
	 */
	private void requestPandaServer(final Context context,String cmd)
	{
		//サーバー接続開始
		final HttpGetRequestAsync request
		=new HttpGetRequestAsync
		(
				getString(R.string.HttpConnect_ServerUrl)
				,new HttpRequestAsync.AsyncCallback()
				{
					// Runs before the request is sent, so the connecting indicator is up while the
					// request runs.
					@Override
					public void onRequestBefore(HttpRequestAsync paramHttpRequestAsync)
					{
						//通信中インジケータを表示します
						((AppGrobals)(((Activity)context).getApplication())).startServerConnectIndicator(context);
					}

					@Override
					public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result)
					{
						// A failed transport goes to the generic error dialog with the first flag
						// set, which sets it apart from the bad-body and timeout cases.
						if(isSuccess)
						{
							// A reply is treated as complete only if it holds "END"; any other
							// body shows error -100 with the second flag set.
							if(result.contains("END"))
							{
								//レスポンス受信による動作

								//取得データレシーバ生成
								HashMap<String,String> dataHolder=AppUtils.createHashMap(result,"\r\n","=");
								DebugLog.map(dataHolder);
								
								//共通パラメータ収集
								int retcode=Integer.parseInt(dataHolder.get("retcode"));
								String errcode=dataHolder.get("errcode");
								
								// The reply echoes the command, so one callback serves both the
								// shop_list and purchase_done requests.
								if(dataHolder.get("cmd").equals("shop_list"))
								{
									if(retcode==0)
									{
										// Only the first shop_item_num entries, shop_item_0 and
										// up, are checked.
										int shopItemNum=Integer.parseInt(dataHolder.get("shop_item_num"));
										for(int i=0;i < shopItemNum;i++)
										{
											String itemInfo=dataHolder.get("shop_item_"+i);
											int item_class=Integer.parseInt(levelNumber)+10;
											// With level "3" the wanted class is 13, so an entry
											// "13,A05" matches set "05" because its id contains
											// "05"; the first matching entry wins.
											if(item_class == Integer.parseInt(itemInfo.split(",")[0]) && itemInfo.split(",")[1].contains(setNumber)){
												item_id=itemInfo.split(",")[1];
												// The purchase request is sent from inside this
												// callback with the same context, and the loop stops
												// so only one purchase is sent.
												requestPandaServer(context,"purchase_done");
												break;
											}								
										}									
									}
									else if(retcode<0)
									{
										//エラーポップアップ
										AppUtils.createServerErrorDialog
										(
												context
												,requestTask
												,retcode
												,errcode
												,false
												,false
												,false
												,mDialogHolder
										);
									}
									else
									{
										//エラーポップアップ
										AppUtils.createServerErrorDialog
										(
												context
												,requestTask
												,retcode
												,errcode
												,false
												,false
												,false
												,mDialogHolder
										);
									}	
								}
								else if(dataHolder.get("cmd").equals("purchase_done"))
								{
									// On success the ticket count, coins and premium info from the
									// reply replace the local values before the done dialog is
									// shown.
									if(retcode==0)
									{
										//パッケージ購入完了
										SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(QuestionAddActivity.this).edit();
										// All three puts go through one editor, so each commit
										// also writes the values put before it. The stored values
										// come straight from the purchase response.
										edit.putInt("login_ticket",Integer.parseInt(dataHolder.get("login_ticket"))).commit();
										edit.putInt("coin",Integer.parseInt(dataHolder.get("coin"))).commit();
										edit.putString("premium_info",dataHolder.get("premium_info")).commit();
										
										//ダイアログ作成
										AgreeDialog ad=new AgreeDialog
										(
												context
												,getString(R.string.Agree_PurchaseTxt)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ad);
										
										//Listnerを登録します。
										ad.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener()
										{
											@Override
											public void AgreeDialogSelectPositive(AgreeDialog d)
											{
												d.dismiss();
												// After the purchase the user returns to the set
												// selection screen; cancelling the dialog does the
												// same.
												AppUtils.nextIntent((Activity)context,QuestionSelectActivity.class,true);
											}

											@Override
											public void AgreeDialogSelectCancel(AgreeDialog d)
											{
												AgreeDialogSelectPositive(d);
											}
										});				
										ad.show();
									}
									else if(retcode==1)
									{
										//エラーダイアログ
										ServerErrorDaialog ed=new ServerErrorDaialog
										(
												context
												,getString(R.string.ServerError_UnexpectedError)
												,getString(R.string.ServerError_ButtonValue_Exit)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ed);
										
										//Listnerを登録します。
										ed.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
										{
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog d)
											{
												d.dismiss();
												// Code 1 is an unexpected error, and closing its
												// dialog in any way ends the app through the finish
												// intent.
												AppUtils.sendFinishIntent(d.context);
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog d)
											{
												ServerErrorSelectPositive(d);
											}
										});
										ed.show();
									}
									else if(retcode==2)
									{
										//エラーダイアログ
										ServerErrorDaialog ed=new ServerErrorDaialog
										(
												context
												,getString(R.string.ServerError_ThisItemPublicExit)
												,getString(R.string.ServerError_ButtonValue_ReturnItemSelect)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ed);
										
										//Listnerを登録します。
										ed.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
										{
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog d)
											{
												// Code 2 only closes its dialog and leaves the user
												// on this screen; codes 11, 12 and 21 below do the
												// same, each with its own message.
												d.dismiss();
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog d)
											{
												ServerErrorSelectPositive(d);
											}
										});								
										ed.show();
									}
									else if(retcode==11)
									{
										//エラーダイアログ
										ServerErrorDaialog ed=new ServerErrorDaialog
										(
												context
												,getString(R.string.ServerError_NotEnoughPandaCoin)
												,getString(R.string.ServerError_ButtonValue_Return)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ed);
										
										//Listnerを登録します。
										ed.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
										{
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog d)
											{
												d.dismiss();
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog d)
											{
												ServerErrorSelectPositive(d);
											}
										});								
										// Code 11 is a coin shortage reported by the server, even
										// though the local balance passed the check in onClick.
										ed.show();
									}
									else if(retcode==12)
									{
										//エラーダイアログ
										ServerErrorDaialog ed=new ServerErrorDaialog
										(
												context
												,getString(R.string.ServerError_NotEnoughTicket)
												,getString(R.string.ServerError_ButtonValue_Return)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ed);
										
										//Listnerを登録します。
										ed.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
										{
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog d)
											{
												d.dismiss();
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog d)
											{
												ServerErrorSelectPositive(d);
											}
										});								
										// Code 12 reports too few tickets; its dialog only closes.
										ed.show();
									}
									else if(retcode==21)
									{
										//エラーダイアログ
										ServerErrorDaialog ed=new ServerErrorDaialog
										(
												context
												,getString(R.string.ServerError_AlreadyPurchasedItem)
												,getString(R.string.ServerError_ButtonValue_Return)
										);
										
										//ダイアログを所定の位置に追加します。
										mDialogHolder.addDialog(ed);
										
										//Listnerを登録します。
										ed.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
										{
											@Override
											public void ServerErrorSelectPositive(ServerErrorDaialog d)
											{
												d.dismiss();
											}

											@Override
											public void ServerErrorSelectCancel(ServerErrorDaialog d)
											{
												ServerErrorSelectPositive(d);
											}
										});								
										// Code 21 means the item was already bought; the user
										// stays here after closing.
										ed.show();
									}
									else if(retcode<0)
									{
										//エラーポップアップ
										AppUtils.createServerErrorDialog
										(
												context
												,requestTask
												,retcode
												,errcode
												,false
												,false
												,false
												,mDialogHolder
										);
									}
									else
									{
										//エラーポップアップ
										AppUtils.createServerErrorDialog
										(
												context
												,requestTask
												,retcode
												,errcode
												,false
												,false
												,false
												,mDialogHolder
										);
									}
								}
							}
							else
							{
								//エラーポップアップ
								AppUtils.createServerErrorDialog
								(
										context
										,requestTask
										,-100
										,null
										,false
										,true
										,false
										,mDialogHolder
								);
							}
							
							//共通ロジック
							((AppGrobals)getApplication()).setInputEnable(true);
							((AppGrobals)(((Activity)context).getApplication())).stopServerConnectIndicator(context);
						}
						else
						{
							//エラーポップアップ
							AppUtils.createServerErrorDialog
							(
									context
									,requestTask
									,-100
									,null
									,true
									,false
									,false
									,mDialogHolder
							);

							((AppGrobals)(((Activity)context).getApplication())).stopServerConnectIndicator(context);
						}
					}

					// A timeout stops the indicator first, then shows error -100 with only the
					// third flag set.
					@Override
					public void onRequestTimeOut(HttpRequestAsync requestTask)
					{
						//エラーポップアップ
						((AppGrobals)(((Activity)context).getApplication())).stopServerConnectIndicator(context);
						AppUtils.createServerErrorDialog
						(
								context
								,requestTask
								,-100
								,null
								,false
								,false
								,true
								,mDialogHolder
						);
					}

					// Progress updates are not used on this screen.
					@Override
					public void onRequestProgressUpdate(int paramInt)
					{
					}

					// A cancelled request only removes the indicator; no dialog is shown.
					@Override
					public void onRequestCancelled(HttpRequestAsync requestTask)
					{
						((AppGrobals)(((Activity)context).getApplication())).stopServerConnectIndicator(context);
					}
				}
		);
		
		//サーバー命令種類
		if("shop_list".equals(cmd))
		{
		// Both commands send cmd, sqn, the stored userkey and the device id; only purchase_done
		// also sends item_id, taken from the shop_list reply.
		request.addRequestParam("cmd",cmd);
		request.addRequestParam("sqn",AppUtils.createSqnKey(context));
		request.addRequestParam("userkey",PreferenceManager.getDefaultSharedPreferences(this).getString("userkey",""));
		request.addRequestParam("termkey",AppUtils.getAndroidUID(this));
		}else{
			request.addRequestParam("cmd",cmd);
			request.addRequestParam("sqn",AppUtils.createSqnKey(context));
			request.addRequestParam("userkey",PreferenceManager.getDefaultSharedPreferences(this).getString("userkey",""));
			request.addRequestParam("termkey",AppUtils.getAndroidUID(this));
			request.addRequestParam("item_id",item_id);
		}
		// Runs the request asynchronously; results come back only through the callback above.
		request.execute();
	}
	
	//----------------------------------------------------------------------------
	// 以下定型ロジック
	//----------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		((AppGrobals)getApplication()).checkLocale(this);
		
		// The locale is checked before super.onResume, then input is turned on again, since
		// leaving through a click turned it off.
		super.onResume();
		((AppGrobals)getApplication()).setInputEnable(true);//強制的に入力可にする。
	}

	@Override
	protected void onPause()
	{
		// Input is turned off while paused so no event is handled as the screen leaves.
		super.onPause();
		((AppGrobals)getApplication()).setInputEnable(false);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
    	//入力不可の場合、入力を拒否させます
		if(!((AppGrobals)getApplication()).isInputEnable())
    	{
			// Returning false here neither handles the key nor passes it to super, so keys are
			// dropped while input is off.
			return false;
    	}
		
    	// Only the key-down of Back is handled; key-up and other keys fall through to super at the
    	// end.
    	switch(event.getAction())
    	{
    		case KeyEvent.ACTION_DOWN:
    			switch(event.getKeyCode())
    			{
    				case KeyEvent.KEYCODE_BACK:
    					// Back is consumed while a request runs, so it can't leave the screen
    					// mid-purchase.
    					if(((AppGrobals)getApplication()).isServerConnecting())
						{
							//サーバー通信中は動作させない。
							return true;
						}

						//連打、多押し対策
						((AppGrobals)getApplication()).setInputEnable(false);
						SoundEffectPlayer.getInstance().play("ButtonTap");

    					//問題選択画面へ戻る
						AppUtils.nextIntent(this,QuestionSelectActivity.class,true);
						// Returning true keeps the default Back handling from also finishing this
						// activity.
						return true;
    			}
    			break;
    	}

        return super.dispatchKeyEvent(event);
    }	
	
	
	@Override
	protected void onDestroy()
	{
		DebugLog.d(getClass().getName(),"onDestroy");

		// Open dialogs are closed before the views are cleaned up, since they were created with
		// this activity.
		mDialogHolder.cleanDialog();
		
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));
		
		// UIコンポーネント
		returnTopBtn=null;
		returnPrevBtn=null;
		purchaseBtn=null;
		purchaseCoinBtn=null;
		
		super.onDestroy();

		// Heap state is logged after super.onDestroy as a debug trace.
		DebugLog.heap();
	}

}
