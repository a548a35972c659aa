/*
 * Shows the package list for one level, fetching either the new-package list or the
 * purchased-package list from the server and turning each entry into a tappable list button.
 * onCreate reads the chosen level, sizes the header views, decodes the two list-button bitmaps
 * once and requests the new list straight away. The tab branches in onClick request the other
 * list, and the request callback parses the reply into newPackages before showPackageList builds
 * the buttons. requestPackageType is the shared state naming the active tab: the level number for
 * the new list, the level number plus 10 for the purchased list. Input is blocked through the
 * application's input-enable flag from each tap until the reply arrives or the screen changes, and
 * onDestroy releases dialogs, tasks and bitmaps.
 */
package solrerel.tsumego;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.LoginBonusManager;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.ServerErrorDaialog;

/**
 * QuestionSet画面を実装するクラス
 * QuestionSetはLevelSelect画面とQuestionSelect画面の間の画面です。
 *
 */
public class PackageSelectActivity extends AppBaseActivity implements View.OnClickListener
{

	/**
	 * Collects every dialog this screen opens, including the server-error dialogs raised in the
	 * request callback, so onDestroy can close them all in one call.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();

	/**
	 * Two-digit level string such as "03" from the previous screen; its parsed value is the base
	 * of both package_type values, and it also picks the header title and the level label on each
	 * list button.
	 */
	private String		levelNumber;			//選択されたレベルの数字

	private TOIButton	returnTopBtn;			//ヘッダのトップへ戻るボタン
	private TOIButton	returnPrevBtn;			//ヘッダの前の画面へ戻るボタン
	/**
	 * The clickability of the two tabs mirrors requestPackageType; onClick switches it at once and
	 * the reply callback sets it again through findViewById.
	 */
	private TOIButton	newlistTabBtn;			//リストタブボタン
	private TOIButton	purchaselistTabBtn;		//購入済リストタブボタン

	//リストボタンのサイズを取得しておく。リストは可変長なので大きなSRC画像も
	//システムのImageButtonリソースを使って、BitmapDrawbleとして取得済みにする
	//リストの高さはリソースから取れるので、BG画像のリソースから取得する
	private Bitmap			listBtnSrcBmp;		//リストボタンのSRC画像Bitmap
	private Bitmap			listBtnBgBmp;		//リストボタンのBG画像Bitmap
	private BitmapDrawable	listBtnSrcBmpd;		//リストボタンのSRC画像BitmapDrawable
	private BitmapDrawable	listBtnBgBmpd;		//リストボタンのBG画像BitmapDrawable

	/**
	 * Decoded once in onCreate; listBtnBgRes is also handed to setMatchSizeFromReal to size each
	 * list button.
	 */
	private int				listBtnSrcRes = R.drawable.imagebutton_selector_square;		//リストボタンのSRC画像リソース
	private int				listBtnBgRes  = R.drawable.s2_package_list_item_bg;			//リストボタンのBG画像リソース

	/**
	 * Holds either full comma-separated server lines or just "id,title"; showPackageList tells the
	 * two apart by field count. It is cleared on each successful reply before being refilled, so
	 * it holds only the latest list.
	 */
	private ArrayList<String> newPackages = new ArrayList<String>();		//サーバから送られてきたパッケージリスト（このリストからListItemを構築する）

	/**
	 * Below 10 means the new list and 10 or more the purchased list; for level "02" that is 2 and
	 * 12. It is set before each request so the reply callback and showPackageList read the tab
	 * that was asked for.
	 */
	private int				requestPackageType;		// 要求されたpackage_type
	/**
	 * Assigned in onRequestBefore, so it refers to a task only once a request has started;
	 * onDestroy cancels it.
	 */
	private HttpRequestAsync	packageListRequest;		// 実行中の問題集リスト取得リクエスト

	/**
	 * onCreateメソッド
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window flags and the no-title feature are set before setContentView, which the
		// platform requires for requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.activity_question_set);

		//QuestionSet画面全体のレイアウトサイズを設定
		Point matchSize = ((AppGrobals)getApplication()).getMatchSize();
		// The root layout is forced to the application's match size, the same base that the
		// ratio-scaled sizes below use.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_question_set);
		ViewGroup.LayoutParams resizeParams = layout.getLayoutParams();
		resizeParams.width  = matchSize.x;
		resizeParams.height = matchSize.y;
		layout.setLayoutParams(resizeParams);


		//level_selectActivityから値を取得して反映
		levelNumber = ActivityTransitionExtra.getInstance().getExtras("level_select", "");

		// Only "00" to "04" set a title; any other value leaves the header text from the layout.
		if ("00".equals(levelNumber)) {
			((TextView) findViewById(R.id.question_set_header)).setText(R.string.QuestionSet_HeaderTitleText00);
		}
		else if ("01".equals(levelNumber)) {
			((TextView) findViewById(R.id.question_set_header)).setText(R.string.QuestionSet_HeaderTitleText01);
		}
		else if ("02".equals(levelNumber)) {
			((TextView) findViewById(R.id.question_set_header)).setText(R.string.QuestionSet_HeaderTitleText02);
		}
		else if ("03".equals(levelNumber)) {
			((TextView) findViewById(R.id.question_set_header)).setText(R.string.QuestionSet_HeaderTitleText03);
		}
		else if ("04".equals(levelNumber)) {
			((TextView) findViewById(R.id.question_set_header)).setText(R.string.QuestionSet_HeaderTitleText04);
		}

		//ヘッダーのトップへ戻るボタンの設定
		returnTopBtn = (TOIButton)findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		//ヘッダーの前画面へ戻るボタンの設定
		returnPrevBtn = (TOIButton)findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);
		//リスト種別タブボタン
		newlistTabBtn = (TOIButton)findViewById(R.id.question_set_new);
		purchaselistTabBtn = (TOIButton)findViewById(R.id.question_set_purchase);

		//リストボタンのサイズを取得しておく。リストは可変長なので大きなSRC画像はシステムのImageButtonリソースを
		//使って、BitmapDrawbleとして取得済みにする
		//リストの高さはリソースから取れるので、BG画像のリソースから取得する
		listBtnSrcBmp = BitmapFactory.decodeResource(getResources(), listBtnSrcRes);
		// Each bitmap is decoded once and wrapped in a single BitmapDrawable that every list
		// button later shares, rather than decoding per button; onDestroy recycles both.
		listBtnSrcBmpd = new BitmapDrawable(getResources(), listBtnSrcBmp);
		listBtnBgBmp  = BitmapFactory.decodeResource(getResources(), listBtnBgRes);
		listBtnBgBmpd = new BitmapDrawable(getResources(), listBtnBgBmp);

		//画面上の各ビューの、実機のサイズ上のViewサイズとテキストサイズを設定する
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();

		//ヘッダのサイズとテキストサイズの設定
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.question_set_header_ui), R.drawable.s_global_header_bg, ratio);			// ヘッダ下敷き
		// Each call passes a drawable resource and the match ratio, so each view takes the scaled
		// size of that image, e.g. the tabs take the size of their on and off images.
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.question_set_header), R.drawable.s_global_header_title_bg, ratio);		// ヘッダタイトル
		AppUtils.setMatchSizeFromReal(this, newlistTabBtn, R.drawable.s2_package_newlist_header_on_bg,ratio);							// 新着リストタブ
		AppUtils.setMatchSizeFromReal(this, purchaselistTabBtn, R.drawable.s2_package_purchaselist_header_off_bg,ratio);				// 購入済リストタブ
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s,ratio);										// 戻るボタン(TOP)
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s,ratio);										// 戻るボタン(前画面)

		//全ての子ビューのテキストサイズを実機サイズに合わせる
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content), ratio);

		//フォントの設定
		Typeface customTypeface = ((AppGrobals)getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild( (ViewGroup)findViewById(android.R.id.content), customTypeface);
		AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));


		// 各ビューにリスナを設定
		findViewById(R.id.question_set_new).setOnClickListener(this);
		// These are the same views as newlistTabBtn and purchaselistTabBtn found again by ID;
		// onClick tells them apart by ID rather than by field.
		findViewById(R.id.question_set_purchase).setOnClickListener(this);

		// ログインボーナスのチェック
		LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);

		//packageリストの取得リクエスト
		requestPackageType = Integer.parseInt(levelNumber);
		// The screen starts on the new-list tab: "03" parses to 3 and is sent as "3". A level
		// string that is not a number makes parseInt throw here.
		requestPackageList(this, String.valueOf(requestPackageType));
	}


	/**
	 * Returning true marks the event as consumed without passing it to any view, so while a
	 * request runs or input is locked no button sees the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		//サーバ通信中は全てのタッチイベントをスルーする
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			return true;
		}

		// 入力再開可能になるまで表示更新終了処理中なのでタッチイベントをスルー
		if(!((AppGrobals)getApplication()).isInputEnable())
		{
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}


	/**
	 * 全てのボタンのOnClickリスナー
	 */
	public void onClick(View v)
	{
		//サーバ通信中は全てのタッチイベントをスルーする
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			// Repeats the touch guards at click level before the lock below is taken.
			return;
		}

		// 入力再開可能になるまで表示更新終了処理中なのでタッチイベントをスルー
		if(!((AppGrobals)getApplication()).isInputEnable())
		{
			return;
		}
		// 入力抑制処理 サーバ通信が完了するまで入力を抑制する
		((AppGrobals)getApplication()).setInputEnable(false);

		//ボタン押下SEの発生
		SoundEffectPlayer.getInstance().play("ButtonTap");

		//ヘッダー上のトップへ戻るボタンが押された場合のアクション
		if(v.equals(returnTopBtn)) {
			//トップ画面へ移行
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		//ヘッダー上の前画面へ戻るボタンが押された場合のアクション
		else if(v.equals(returnPrevBtn)) {
			//レベルセレクト画面へ移行
			AppUtils.nextIntent(this, LevelSelectActivity.class, true);
		}
		//ヘッダー上の新着リストタブボタン
		else if(v.getId() == R.id.question_set_new)
		{
			// Already on the new tab, so no request is made and input is unlocked here because no
			// reply callback will do it.
			if (requestPackageType == Integer.parseInt(levelNumber)) {
				//すでに新着リストがセレクトされているので何もしない
				((AppGrobals)getApplication()).setInputEnable(true);
			} else {
				//タブを新着リストに切り替えて、購入済は切り替え
				newlistTabBtn.setClickable(false);
				// Tab images and clickability switch now, before the reply; onRequestFinished
				// later sets clickable and enabled again from requestPackageType.
				newlistTabBtn.setImageViewBackgroundResource(R.drawable.s2_package_newlist_header_on_bg);
				purchaselistTabBtn.setClickable(true);
				purchaselistTabBtn.setImageViewBackgroundResource(R.drawable.s2_package_purchaselist_header_off_bg);

				//リスト背景画像を新着リストのものに変更
				findViewById(R.id.purchase_desc_itemlist_scrollview).setBackgroundResource(R.drawable.s2_package_newlist_bg);

				//リストを消去(新たなリストを取得して設定する)
				LinearLayout linear = (LinearLayout)findViewById(R.id.question_set_linear);
				// The old buttons are removed before the request because showPackageList only
				// appends.
				linear.removeAllViews();

				//packageリストの取得リクエスト
				requestPackageType = Integer.parseInt(levelNumber);

				requestPackageList(this, String.valueOf(requestPackageType));
			}
		}
		//ヘッダー上の購入済リストタブボタン
		else if(v.getId() == R.id.question_set_purchase)
		{
			// The purchased type is the level plus 10, e.g. "04" gives 14, which keeps it at or
			// above 10 for the checks in the reply callback and showPackageList.
			if (requestPackageType == Integer.parseInt(levelNumber) + 10) {
				//すでに購入済リストがセレクトされているので何もしない
				((AppGrobals)getApplication()).setInputEnable(true);
			} else {
				//タブを購入済リストに切り替えて、新着は切り替え
				newlistTabBtn.setClickable(true);
				newlistTabBtn.setImageViewBackgroundResource(R.drawable.s2_package_newlist_header_off_bg);
				purchaselistTabBtn.setClickable(false);
				purchaselistTabBtn.setImageViewBackgroundResource(R.drawable.s2_package_purchaselist_header_on_bg);

				//リスト背景画像を購入済リストのものに変更
				findViewById(R.id.purchase_desc_itemlist_scrollview).setBackgroundResource(R.drawable.s2_package_purchaselist_bg);

				//リストを消去(新たなリストを取得して設定する)
				LinearLayout linear = (LinearLayout)findViewById(R.id.question_set_linear);
				linear.removeAllViews();

				//リストの取得リクエスト
				requestPackageType = Integer.parseInt(levelNumber) + 10;

				requestPackageList(this, String.valueOf(requestPackageType));
			}
		}
		//登録されたリストをタッチ
		else
		{
			//問題セレクト画面へ遷移する
			//パッケージのIDとタイトルを受け渡し用に設定してから
			if( !"".equals(v.getTag()) )
			{
				//タグには「問題パッケージID,問題パッケージタイトル」が入っている
				String[] strTag = v.getTag().toString().split(",");

				// Any other clicked view is a list button whose tag showPackageList set to
				// "id,title"; the two parts are handed to the next screen under these keys before
				// switching.
				ActivityTransitionExtra.getInstance().putExtras("question_set_select", strTag[0]);
				ActivityTransitionExtra.getInstance().putExtras("question_set_select_name", strTag[1]);

				//QuestionSelect画面へ移行
				AppUtils.nextIntent(this, QuestionSelectActivity.class, true);
			}
		}

	}


	/**
	 * 問題集リスト取得
	 * サーバー通信を行う、問題集取得
	 */
	private void requestPackageList(final Context context, String package_type)
	{
		//非同期タスクを作成
		HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl),
				new HttpRequestAsync.AsyncCallback()
					{
		                // Called before the request runs; keeping the task here is what lets
		                // onDestroy cancel it.
		                public void onRequestBefore(HttpRequestAsync requestTask)
		                {
		                	packageListRequest = requestTask;
	                		//コネクションインジケーター表示
		        			((AppGrobals)((Activity)context).getApplication()).startServerConnectIndicator(context);
		                }

						public void onRequestProgressUpdate(int progress)
						{
								//未使用
						}

		                // Handles both transport outcomes and server results; whatever the
		                // outcome, it then unlocks input, hides the indicator and sets both tabs'
		                // clickable and enabled state from requestPackageType.
		                public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result)
		                {
		                	// A reply counts as complete only if it contains "END"; otherwise an
		                	// error dialog with code -100 is shown.
		                	if(isSuccess)
		                	{
				                //終わり文字「END」が含まれていれば取得できている
				        		if(result.contains("END"))
				        		{
									//送信されたデータをMapに分解
				        			HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");
				        			// The reply is split with CRLF between entries and '=' between
				        			// key and value; the keys read are cmd, retcode, errcode,
				        			// package_num and package_0 onward. A reply whose cmd is not
				        			// "package_list" gets only the common steps after this block.
				        			DebugLog.map(dataHolder);

			        				//リクエスト結果取得
			        				int retcode = Integer.parseInt(dataHolder.get("retcode"));
			        				//エラーコード取得
			        				String errcode = dataHolder.get("errcode");

			        				//リクエストコマンドの確認
			        				if("package_list".equals(dataHolder.get("cmd")))
			        				{
			        					//正常に取得された場合
			        					if(retcode == 0)
			        					{
			        						//問題セットが何個送られているかを取得
			        						int package_num = Integer.parseInt(dataHolder.get("package_num"));

			        						//ひとまず前回取得したリストを削除
			        						newPackages.clear();

			        						//パッケージ数が0の場合は何も処理しない
			        						if(0 < package_num)
			        						{
			        							//送られてきたpackage数を元にArrayListを作成
			        							ArrayList<String> packageInfo = new ArrayList<String>(package_num);

			        							// package_num gives the count and entries are read
			        							// as package_0 to package_{n-1}, e.g. 3 reads
			        							// package_0, package_1 and package_2. With 0 the
			        							// list is cleared but showPackageList is not called,
			        							// so the list stays empty.
			        							for (int count=0; count<package_num; count++)
			        							{
			        								String line = dataHolder.get("package_" + count);
			        								// Each line is comma separated; in the loop below a
			        								// line whose fifth field (index 4) is "1" is cut
			        								// down to id and title, e.g. "A,Title,x,y,1" becomes
			        								// "A,Title", while any other line is kept whole with
			        								// its time fields.
			        								packageInfo.add(line);
			        							}
			        							//取得したデータを分割して、リストにデータ保存
			        							for (String packageInfoLine : packageInfo)
			        							{
			        								//送られてきたデータをカンマで分解
			        								String[] strCheck = packageInfoLine.split(",");
			        								//5番目の値でリストへの追加方法を判断
			        								if (strCheck[4].equals("1")) {
			        									//IDとタイトルのみを追加
			        									newPackages.add(strCheck[0] +  "," + strCheck[1]);
			        								}
			        								else {
			        									//それ以外はそのまま追加
			        									newPackages.add(packageInfoLine);
			        								}
			        							}
			        							//リストを表示する
			        							showPackageList();
			        						}
			        					}
			        					//予期せぬエラー
			        					else if(retcode == 1)
			        					{
			        						//エラーメッセージダイアログを表示して、アプリを終了する
						                	ServerErrorDaialog dialog = new ServerErrorDaialog(
						                				context,
						                				getString(R.string.ServerError_UnexpectedError),
						                				getString(R.string.ServerError_ButtonValue_Exit));
				                			// Registered with the holder before showing, so
				                			// onDestroy can dismiss it if the screen goes first.
				                			mDialogHolder.addDialog(dialog);
						                	dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

						                		// Both choices end the app: the cancel handler just
						                		// calls this one.
						                		public void ServerErrorSelectPositive(ServerErrorDaialog dialog)
						                		{
						                			//アプリ終了処理
						                			dialog.dismiss();
						                			AppUtils.sendFinishIntent(context);
						                		}

						                		public void ServerErrorSelectCancel(ServerErrorDaialog dialog)
						                		{
						                			//アプリ終了処理
						                			ServerErrorSelectPositive(dialog);
						                		}
						                	});
						                	dialog.show();

			        					}
			        					//エラーコードが負の場合
			        					else if(retcode < 0)
			        					{
			                        		// Negative codes and all other codes except 0 and 1
			                        		// reach the same dialog call with the same flags.
			                        		AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
			        					}
			        					//その他のエラー
			        					else
			        					{
			                        		AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
			        					}
			        				}
				        		}
				        		else
				        		{
                            		// Code -100 is shared by this incomplete reply, the transport
                            		// failure and the timeout below; only the three boolean flags
                            		// differ between them.
                            		AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, true, false, mDialogHolder);
				        		}
		                	}
		                	else
		                	{
                        		// The transport itself failed, so no reply was parsed.
                        		AppUtils.createServerErrorDialog(context, requestTask, -100, null, true, false, false, mDialogHolder);
		                	}

		        			// 入力許可
		        			((AppGrobals)getApplication()).setInputEnable(true);


		        			//コネクションインジケーター非表示
		        			((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);

		        			//リクエストのパッケージタイプで新着/購入をタブの制御を変える
		        			if (requestPackageType < 10) {
		        				//新着リストが表示されているので、購入済のタブを表示
		        				((Activity)context).findViewById(R.id.question_set_new).setClickable(false);
		        				((Activity)context).findViewById(R.id.question_set_new).setEnabled(false);
		        				((Activity)context).findViewById(R.id.question_set_purchase).setClickable(true);
		        				((Activity)context).findViewById(R.id.question_set_purchase).setEnabled(true);
		        			}
		        			else {

		        				//購入済リストが表示されているので、新着のタブを表示
		        				((Activity)context).findViewById(R.id.question_set_new).setClickable(true);
		        				((Activity)context).findViewById(R.id.question_set_new).setEnabled(true);
		        				((Activity)context).findViewById(R.id.question_set_purchase).setClickable(false);
		        				((Activity)context).findViewById(R.id.question_set_purchase).setEnabled(false);
		        			}
		                }

		                // On timeout only the indicator is hidden and a dialog raised; the input
		                // flag and the tabs are not touched here.
		                public void onRequestTimeOut(HttpRequestAsync requestTask)
		                {
                    		//コネクションインジケーター非表示
                    		((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
                    		//タイムアウトエラーダイアログ生成
                    		AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, false, true, mDialogHolder);
		                }

						// A cancelled request, such as the one cancelled in onDestroy, only hides
						// the indicator.
						@Override
						public void onRequestCancelled(HttpRequestAsync requestTask)
						{
                    		//コネクションインジケーター非表示
                    		((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
                    		//キャンセル処理は行わない
						}
					});

		//送信するデータを設定する
		request.addRequestParam("cmd",       "package_list");
		// Each request carries the command, a sequence key, the stored userkey ("" if none is
		// saved), the device ID and the package_type chosen by the caller.
		request.addRequestParam("sqn",       AppUtils.createSqnKey(context));
		request.addRequestParam("userkey",   PreferenceManager.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey",   AppUtils.getAndroidUID(context));
		request.addRequestParam("package_type",  package_type);

		//非同期タスクの実行
		request.execute(new String[] { });

	}

	/**
	 * リストの表示(新着・購入済)
	 */
	private void showPackageList()
	{
		//リストの設定
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "en" when no language has been stored.
		String langLocale =  pref.getString("language_code", "en");

		// Default markup for English, or when the app reports no supported language: the level
		// name two sizes larger and a line break between title and status.
		String levelSizeTagStart = "<big><big>";
		String levelSizeTagEnd   = "</big></big>";
		String brTagStr          = "<br>";
		if( ((AppGrobals)getApplication()).isSupportLanguageCode()
				&& !langLocale.equals(Locale.ENGLISH.toString()) )
		{
			// For other supported languages the level name is one size larger still and title and
			// status stay on one line.
			levelSizeTagStart = "<big><big><big>";
			levelSizeTagEnd   = "</big></big></big>";
			brTagStr          = "";
		}
		String spaceStr = getString(R.string.QuestionSet_ListItem_SpaceString);	// 空白文字

		int packageNum = newPackages.size();
		// Buttons are appended to the existing children, which is why each tab switch removes the
		// old buttons first.
		for(int i = 0; i < packageNum;  i++)
		{
			// Either a two-field "id,title" entry or a full server line.
			String strData[] = newPackages.get(i).split(",");

			//リストのボタンインスタンスを生成
			TOIButton btn = new TOIButton(this);
			//タグデーターとして、問題セットのIDとタイトルを入れる（あとで取り出すため）
			btn.setTag(strData[0] + "," + strData[1]);
			//クリックイベントを設定
			btn.setOnClickListener(this);

			//背景を設定
			btn.setImageViewSrcDrawable(listBtnSrcBmpd);
			// Every button gets the same two drawable instances built in onCreate.
			btn.setImageViewBackgroundDrawable(listBtnBgBmpd);

			//フォント設定
			Typeface customTypeface = ((AppGrobals)getApplication()).getTypeface();
			//ボタンのテキスト設定（中央寄せで入っている）
			TextView buttonText = btn.getTextView();
			// The fixed size 14 is then passed through setMatchTextSize with the ratio below.
			buttonText.setTextColor(Color.BLACK);
			buttonText.setTypeface(customTypeface);
			buttonText.setTextSize(14);

			//ボタンテキストをマージンが追加された状態の中央に寄せるようにする
			RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)buttonText.getLayoutParams();
			// Centers the label inside the button.
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			//リストのスクロールビューにボタンを追加
			LinearLayout linear = (LinearLayout)findViewById(R.id.question_set_linear);
			// Added with wrap-content first, because the LinearLayout.LayoutParams read back next
			// exist only once the button has a LinearLayout parent.
			linear.addView(btn,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			//ボタンにマージンを設定
			LinearLayout.LayoutParams btn_params =
				(LinearLayout.LayoutParams)btn.getLayoutParams();

			// A 6 dp gap under each button, converted to pixels for this device.
			btn_params.bottomMargin = (int)Utils.DPtoPX(this, 6);

			//各ViewサイズをSrcサイズにあわせて設定
			float ratio = ((AppGrobals)getApplication()).getMatchRatio();
			AppUtils.setMatchSizeFromReal(this, btn, listBtnBgRes, ratio);
			AppUtils.setMatchTextSize(this, buttonText, ratio);
			AppUtils.setNotoAdjustment(buttonText);

			// The level00 label is the default for any level outside "00" to "04".
			String levelName  = getString(R.string.QuestionSet_ListItemLevel00);
			//レベル名の文字列を取得
			if ("00".equals(levelNumber)) {
				levelName = getString(R.string.QuestionSet_ListItemLevel00);
			}
			else if ("01".equals(levelNumber)) {
				levelName = getString(R.string.QuestionSet_ListItemLevel01);
			}
			else if ("02".equals(levelNumber)) {
				levelName = getString(R.string.QuestionSet_ListItemLevel02);
			}
			else if ("03".equals(levelNumber)) {
				levelName = getString(R.string.QuestionSet_ListItemLevel03);
			}
			else if ("04".equals(levelNumber)) {
				levelName = getString(R.string.QuestionSet_ListItemLevel04);
			}

			// With the default tags this becomes "<big><big>name</big></big>".
			String levelNameStr = levelSizeTagStart + levelName + levelSizeTagEnd; // 段位の文字列
			//新着リストの場合は有効期限を入れる
			if (requestPackageType < 10) {
				// More than two fields means a full server line, read as remaining days, hours and
				// minutes at indices 5, 6 and 7. Only the largest non-zero unit is shown: 0 days,
				// 3 hours and 20 minutes shows the hour text with 3. If all three are 0, none of
				// the branches sets the text.
				if (strData.length > 2) {
					//残り時間が分かるので、テキストに追加
					int limitDays    = Integer.parseInt(strData[5]);
					int limitHours   = Integer.parseInt(strData[6]);
					int limitMinutes = Integer.parseInt(strData[7]);
					//残り時間を元にテキストを生成
					//１日以上の場合、ｎ日表示
					if (limitDays > 0) {
						// getString puts limitDays into the format resource, and the font tag
						// draws the status in red.
						String daysFormat = getString(R.string.QuestionSet_ListItemStatus_New_FormatDayText, limitDays);
						buttonText.setText(Html.fromHtml(
							levelNameStr + spaceStr +
							strData[1] + brTagStr
							+ "<font color=#ff0000>" + daysFormat + "</font>" ));
					}
					//1日未満で1時間以上の場合，n時間
					else if (limitHours > 0) {

						String hoursFormat = getString(R.string.QuestionSet_ListItemStatus_New_FormatHourText, limitHours);
						buttonText.setText(Html.fromHtml(
							levelNameStr + spaceStr +
							strData[1] + brTagStr
							+ "<font color=#ff0000>" + hoursFormat + "</font>" ));

					}
					//1時間未満の場合，n分
					else if (limitMinutes > 0) {

						String minutesFormat = getString(R.string.QuestionSet_ListItemStatus_New_FormatMinuteText, limitMinutes);
						buttonText.setText(Html.fromHtml(
							levelNameStr + spaceStr +
							strData[1] + brTagStr
							+ "<font color=#ff0000>" + minutesFormat + "</font>" ));

					}

				}
				else {
					//有効時間がない場合は購入済として表示
					String purchasedStr = getString(R.string.QuestionSet_ListItemStatus_PurchasedText);
					// A two-field entry on the new tab, one whose fifth field was "1", shows the
					// purchased label instead of a time.
					buttonText.setText(Html.fromHtml(
						levelNameStr + spaceStr +
						 strData[1] + brTagStr
								+ "<font color=#ff0000>" + purchasedStr + "</font>" ));
				}
			}
			//購入済の場合は，有効期限を入れない
			else {
				// On the purchased tab only level and title are shown, whatever the entry holds.
				buttonText.setText(Html.fromHtml(
						levelNameStr + spaceStr +
						 strData[1]));

			}
		}

	}


	/**
	 * onResumeメソッド
	 */
	protected void onResume()
	{
    	//要求された言語設定で実行されているかをチェック
    	((AppGrobals)getApplication()).checkLocale(this);

		// Unlocking input on every resume undoes the lock that onPause sets.
		super.onResume();

		// 入力再開可能
		((AppGrobals)getApplication()).setInputEnable(true);
	}

	/**
	 * onPauseメソッド
	 */
	protected void onPause()
	{
		// Locking here keeps dispatchTouchEvent and dispatchKeyEvent ignoring input while the
		// screen is not in front.
		super.onPause();

		//入力ロック
		((AppGrobals)getApplication()).setInputEnable(false);
	}

	/**
	 * 全てのキーイベントを受け取る
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		//アプリの入力情報が受付不可の場合はスルー
		if(!((AppGrobals)getApplication()).isInputEnable())
		{
			// Returning false without calling super drops the key entirely while input is locked.
			return false;
		}

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Only Back on key down is handled; key up and all other keys fall through to super.
			switch (event.getKeyCode())
			{
				//Backが押されたら、LevelSelect画面へ戻る
				case KeyEvent.KEYCODE_BACK:
				{
					//サーバ通信中は全てのイベントをスルーする
					if(((AppGrobals)getApplication()).isServerConnecting())
					{
						// Back is consumed but ignored while a request runs, so the screen cannot
						// be left mid-request.
						return true;
					}

					//入力抑制処理 画面遷移までボタン入力を抑制する
					((AppGrobals)getApplication()).setInputEnable(false);
					//ボタン押下SEの発生
					SoundEffectPlayer.getInstance().play("ButtonTap");
					//QuestionSet画面を終わらせて、一つ前の画面（LevelSelect）へ戻る
			    	AppUtils.nextIntent(this, LevelSelectActivity.class, true);
					// Back opens the level select screen explicitly instead of using the default
					// finish behaviour.
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * onDestroyメソッド
	 */
	protected void onDestroy()
	{
		// Dialogs are dismissed first so none stays on the window of a destroyed activity.
		DebugLog.d(this.getClass().getName(), "onDestroy");

		//管理している全ダイアログを終了させる
		mDialogHolder.cleanDialog();

		// Viewの開放
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));

		//ログインボーナスの要求タスクの終了
		LoginBonusManager.getInstance().cancel(false);
		//問題集リスト取得タスクの終了. A reply that came after this would fill the list released below.
		packageListRequest.cancel(false);

		//ボタンの解放
		returnTopBtn = null;
		returnPrevBtn = null;
		newlistTabBtn = null;
		purchaselistTabBtn = null;
		//リストボタンの解放
		if (listBtnSrcBmp != null)
		{
			// Recycled only after the view cleanup above, since every list button draws these two
			// bitmaps.
			listBtnSrcBmp.recycle();
		}
		listBtnSrcBmp = null;
		listBtnSrcBmpd = null;
		if (listBtnBgBmp != null)
		{
			listBtnBgBmp.recycle();
		}
		listBtnBgBmp = null;
		listBtnBgBmpd = null;

		//リストの解放
		newPackages.clear();
		// After this newPackages is null, so nothing may touch the list once the screen is
		// destroyed.
		newPackages = null;


		//親クラスの処理を実行
		super.onDestroy();
		DebugLog.heap();
	}
}
