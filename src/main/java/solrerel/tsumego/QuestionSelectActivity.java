/*
 * Shows the question grid for one level and question set by combining a server "package_detail"
 * reply with a local SQLite cache of thumbnails. onCreate sizes the screen, builds the header from
 * transition extras and sends the request. Its callback compares the cached row count and package
 * version with the server's. On a mismatch it deletes the cached rows, downloads every thumbnail
 * into the cache, then calls AppUtils.nextIntent with this activity's own class. Otherwise it
 * decodes the cached thumbnails into a table: playable cells with clear marks if the package is
 * bought, or placeholder cells and a purchase button if not. The application-wide input-enable and
 * server-connecting flags gate every touch, click and key.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.CacheQuestionItem;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.DownloadImage;
import solrerel.tsumego.common.DownloadImageCallback;
import solrerel.tsumego.common.LoginBonusManager;
import solrerel.tsumego.common.MySQLiteDao;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.ServerErrorDaialog;

/**
 * Screen for one question set; it handles its own header buttons as a click listener and the
 * thumbnail cells as a touch listener.
 */
public class QuestionSelectActivity extends AppBaseActivity implements View.OnClickListener, View.OnTouchListener{
	/**
	 * Collects every dialog this screen opens so that onDestroy can clean them all up in one call.
	 */
	private DialogHolder mDialogHolder;
	private TOIButton returnTopBtn;
	private TOIButton returnPrevBtn;
	private TOIButton questionAddBtn;
	private TextView descTxt;
	
	private TableLayout table;
	private String levelNumber;
	private String setNumber;
	private String setName;
	/**
	 * Coin price from the server reply. It stays 0 until a retcode 0 reply arrives and is passed
	 * on when the purchase button is tapped.
	 */
	private int costCoin;
	
	/**
	 * Grid geometry: tableCols cells per row, with tableCellMargin pixels before every cell and
	 * after the last one in a row.
	 */
	private int tableCols = 4;
	private int tableCellMargin = 20;
	private int thumbSize;
	
	/**
	 * Lists indexed by cell position, which is also the ImageView id. thumbImg is filled from the
	 * cache, while questionCd and clearStateList are filled only for a bought package.
	 */
	private ArrayList<String> questionCd;
	private ArrayList<Bitmap> thumbImg;
	private ArrayList<Integer> clearStateList;
	
	/**
	 * Starts false, so error paths stop the indicator at the end of onRequestFinished. It is true
	 * only while a cache rebuild owns the indicator.
	 */
	private boolean isShouldUpdateDB;
	
	/**
	 * Progress dialog created in the download's onPreExecute and reused by the later download
	 * callbacks.
	 */
	private ProgressDialog dialog = null;
	
	public QuestionSelectActivity() {
		mDialogHolder = new DialogHolder();
		questionCd = new ArrayList<String>();
		thumbImg = new ArrayList<Bitmap>();
		clearStateList = new ArrayList<Integer>();
		isShouldUpdateDB = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; calling it afterwards
		// throws.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_question_select); 
		
		// Forces the root layout to the application's match size so later scaling by the match
		// ratio lines up.
		Point matchSize = ((AppGrobals) getApplication()).getMatchSize();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_question_select);
		android.view.ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.width = matchSize.x;
		params.height = matchSize.y;
		layout.setLayoutParams(params);
		
		// Fits tableCols squares and tableCols + 1 margins into the width, e.g. a width of 720
		// gives (720 - 5 * 20) / 4 = 155 pixels per thumbnail.
		thumbSize = (matchSize.x - (tableCols + 1) * tableCellMargin) / tableCols;
		
		levelNumber = ActivityTransitionExtra.getInstance().getExtras("level_select", "");
		setNumber = ActivityTransitionExtra.getInstance().getExtras("question_set_select", "");
		setName = ActivityTransitionExtra.getInstance().getExtras("question_set_select_name", "");
		
		// The format string yields a string resource name. That name is resolved with
		// getIdentifier, and an unknown name gives 0, on which getString throws.
		String levelStrKey = getString(R.string.QuestionSelect_HeaderLevelFormat, levelNumber);
		int levelStrResId = getResources().getIdentifier(levelStrKey, "string", this.getPackageName());
		String headerTxt = "<big>" + getString(levelStrResId) +  "</big><small>" + getString(R.string.QuestionSelect_SpaceString) + setName + "</small>";
		TextView header = (TextView) findViewById(R.id.question_select_header);
		header.setText(Html.fromHtml(headerTxt));
		
		returnTopBtn = (TOIButton) findViewById(R.id.return_top_btn);
		returnTopBtn.setOnClickListener(this);
		
		returnPrevBtn = (TOIButton) findViewById(R.id.return_prev_btn);
		returnPrevBtn.setOnClickListener(this);
		
		descTxt = (TextView) findViewById(R.id.question_select_desc_txt);
		
		// Not given a listener here; the button only becomes clickable when the server reports the
		// package as not bought.
		questionAddBtn = (TOIButton) findViewById(R.id.question_select_question_add_btn);
		
		table = (TableLayout) findViewById(R.id.question_select_summary_table);
		
		// Rescales each header part and the purchase controls from their drawable's real size by
		// the match ratio, then scales text and sets the typeface across the whole view tree.
		float ratio = ((AppGrobals) getApplication()).getMatchRatio();
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.question_select_header_ui), R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, findViewById(R.id.question_select_header), R.drawable.s_global_header_title_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, returnTopBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnPrevBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, questionAddBtn, R.drawable.s2_questionselect_purchase_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, descTxt, R.drawable.s2_questionselect_purchase_btn_bg, ratio);
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), ratio);
		
		Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), customTypeface);
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
		
		// The request is sent last, once every view it later fills has been found.
		LoginBonusManager.getInstance().postLoginBonusCheck(this, mDialogHolder);
		requestPackageDetail(this);
	}
	
	/**
	 * Lays out listSize cells row by row, so 10 cells with 4 columns give rows of 4, 4 and 2.
	 * State 1 overlays a clear or not-cleared mark and makes the cell touchable. State 0 overlays
	 * the no-thumbnail image and leaves the cell inert. thumbImg must hold at least listSize
	 * bitmaps, and for state 1 so must questionCd and clearStateList.
	 */
	@SuppressLint("RtlHardcoded")
	private void showQuestionList(int listSize, int state) {		
		int count = 0;
		while (listSize > count) {
			TableRow tablerow = new TableRow(this);
			tablerow.setGravity(Gravity.TOP | Gravity.LEFT);
			for (int j = 0; j < tableCols; j++) {
				if (listSize > count) {
					TableRow.LayoutParams params = new TableRow.LayoutParams(thumbSize, thumbSize);
					// Only the rightmost column adds a right margin, giving 5 margins and 4
					// thumbnails across, which matches the thumbSize formula.
					if(j == tableCols - 1) {
						params.setMargins(tableCellMargin, tableCellMargin,tableCellMargin, 0);
					} else {
						params.setMargins(tableCellMargin, tableCellMargin, 0, 0);
					}
					ImageView button = new ImageView(this);
					button.setId(count);
					// The thumbnail is the background and the state mark is drawn over it as the
					// image.
					button.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbImg.get(count)));
					if(state == 1) {
						if(clearStateList.get(count) == 1) {
							button.setImageResource(R.drawable.s2_questionselect_checkmark_img);
						} else {
							button.setImageResource(R.drawable.s2_questionselect_noclear_img);
						}
						// The tag carries the question code that onTouch hands to the play screen.
						button.setTag(questionCd.get(count));
						button.setOnTouchListener(this);
					} else if(state == 0) {
						button.setImageResource(R.drawable.s2_questionselect_no_thumnail);
					}
					tablerow.addView(button, params);
					count++;
				}
			}
			table.addView(tablerow);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(((AppGrobals)getApplication()).isServerConnecting()) return true;
		if(!((AppGrobals) getApplication()).isInputEnable()) return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		if(((AppGrobals)getApplication()).isServerConnecting()) return;
		if(!((AppGrobals) getApplication()).isInputEnable()) return;
		((AppGrobals) getApplication()).setInputEnable(false); 
		SoundEffectPlayer.getInstance().play("ButtonTap");
		if(v.equals(questionAddBtn)) {
			// The price read from the server reply goes to the purchase screen as the
			// "package_coin" extra.
			ActivityTransitionExtra.getInstance().putExtras("package_coin", costCoin);
			AppUtils.nextIntent(this, QuestionAddActivity.class, true);
		}
		if(v.equals(returnTopBtn)) {
			AppUtils.nextIntent(this, TitleActivity.class, true);
		}
		else if(v.equals(returnPrevBtn)) {
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
	}
	
	@Override
	protected void onResume() {
		((AppGrobals) getApplication()).checkLocale(this);
		super.onResume();
		((AppGrobals) getApplication()).setInputEnable(true); 
	}
	
	@Override
	protected void onPause() {
		// Input stays disabled while the screen is not in front.
		super.onPause();
		((AppGrobals) getApplication()).setInputEnable(false); 
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(!((AppGrobals) getApplication()).isInputEnable()) return false; 
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if(((AppGrobals)getApplication()).isServerConnecting()) return true;
				((AppGrobals) getApplication()).setInputEnable(false); 
				SoundEffectPlayer.getInstance().play("ButtonTap");
				AppUtils.nextIntent(this, PackageSelectActivity.class, true);
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if(!"".equals(v.getTag(0))) {
				((AppGrobals) getApplication()).setInputEnable(false); 
				SoundEffectPlayer.getInstance().play("ButtonTap");
				// The tag set in showQuestionList becomes the "question_select" extra for
				// PlayGoActivity.
				ActivityTransitionExtra.getInstance().putExtras("question_select", v.getTag().toString());
				AppUtils.nextIntent(this, PlayGoActivity.class, true);
			}
		}
		return true;
	}
	
	/**
	 * Sends package_detail for setNumber and drives the whole screen from the reply. The connect
	 * indicator starts in onRequestBefore and is stopped on timeout, on cancel, at the end of
	 * onRequestFinished, or after a cache rebuild.
	 */
	private void requestPackageDetail(final Context context) {
		HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl), new HttpRequestAsync.AsyncCallback(){
			@Override
			public void onRequestBefore(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication()).startServerConnectIndicator(context);
			}

			@Override
			public void onRequestProgressUpdate(int value) {}

			@Override
			public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {
				if(isSuccess) {
					if(result.contains("END")) {
						HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");
						DebugLog.map(dataHolder);
						if(dataHolder.get("cmd").equals("package_detail")) {
							int retcode = Integer.parseInt(dataHolder.get("retcode"));
							String errcode = dataHolder.get("errcode");
							if(retcode == 0) {
								// These three reply keys drive everything below; a missing or
								// non-numeric value makes parseInt throw.
								costCoin = Integer.parseInt(dataHolder.get("package_coin"));
								final int resQuestionNum = Integer.parseInt(dataHolder.get("question_num"));
								final String resPackageVer = dataHolder.get("package_version");
								ArrayList<CacheQuestionItem> cacheItems = MySQLiteDao.MySQLiteOpenHelper.getInstance(context).getQuestionsSelectByPackage(levelNumber, setNumber);
								int cacheQuestionNum = cacheItems.size();
								// The cache is reused only when its size and package version match the server
								if(cacheQuestionNum > 0 && cacheQuestionNum == resQuestionNum) {
									// Every row of a package is written with the same version, so
									// the first row stands for the cache. For example, 12 cached
									// rows against 12 on the server with versions "3" and "3"
									// reuse the cache, "3" and "4" rebuild it, and 0 cached rows
									// always rebuild it.
									String cachePackageVer = cacheItems.get(0).packageVer;
									if(resPackageVer.equalsIgnoreCase(cachePackageVer)) {
										isShouldUpdateDB = false;
									} else {
										isShouldUpdateDB = true;
									}
								} else {
									isShouldUpdateDB = true;
								}
								if(isShouldUpdateDB) {
									// Old rows are deleted before new ones are inserted, so a
									// changed question count leaves no stale rows.
									MySQLiteDao.MySQLiteOpenHelper.getInstance(context).deleteByPackage(levelNumber, setNumber);
									final ArrayList<CacheQuestionItem> insertArray = new ArrayList<CacheQuestionItem>(resQuestionNum);
									ArrayList<String> imageUrls = new ArrayList<String>(resQuestionNum);
									for(int i=0;i<resQuestionNum;i++) {
										// Each "question_i" value is comma separated; field 0 is
										// the question code and becomes both the row key and the
										// thumbnail file name plus ".png".
										String[] questionInfo = dataHolder.get("question_" + i).split(",");
										CacheQuestionItem item = new CacheQuestionItem();
										item.questionCd = questionInfo[0];
										item.levelCd = levelNumber;
										item.packageCd = setNumber;
										item.packageVer = resPackageVer;
										insertArray.add(item);
										String img_url = getString(R.string.HttpConnect_ThumbnailUrl) + questionInfo[0] + ".png";
										imageUrls.add(img_url);
									}
									DownloadImage download = new DownloadImage(new DownloadImageCallback() {
										@Override
										public void onProgressUpdate(int progress) {
											// Progress reports are added to the current value
											// rather than set, and the bar starts at 1 out of
											// resQuestionNum.
											dialog.setProgress(dialog.getProgress() + progress);
										}
										@Override
										public void onPreExecute() {
											dialog = new ProgressDialog(context);
											mDialogHolder.addDialog(dialog);
											dialog.setTitle(getString(R.string.Global_DownloadProgressDialog_TitleText));
											dialog.setMessage(getString(R.string.Global_DownloadProgressDialog_MessageText));
											dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											dialog.setCancelable(false);
											dialog.setMax(resQuestionNum);
											dialog.setProgress(1);
											dialog.show();
										}
										@Override
										public void onPostExecute(ArrayList<byte[]> result) {
											// The placeholder is encoded to PNG once and the same
											// bytes are shared by every failed download.
											Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.s2_questionselect_no_thumnail);
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
											int resultLen = result.size();
											byte[] dummy = bos.toByteArray();
											for(int i=0;i<resultLen;i++) {
												CacheQuestionItem item = insertArray.get(i);
												if(result.get(i) == null) {
													item.imageBytes = dummy; 
												} else {
													item.imageBytes = result.get(i);
												}
												MySQLiteDao.MySQLiteOpenHelper.getInstance(context).insertCacheQuestionExecSQL(item);
											} 
											dialog.dismiss();										
											// Recycling is done only after toByteArray, so the
											// stored bytes are unaffected.
											bmp.recycle();
											((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
											// isShouldUpdateDB is still true here, so the
											// indicator was left running until the rows were
											// written. This call passes this activity's own class,
											// so the freshly filled cache is read on the next
											// load.
											AppUtils.nextIntent((Activity) context, ((Activity) context).getClass(), true);
										}
										@Override
										public void onCancelled() {
											((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
											dialog.dismiss();
										}
									});
									download.execute(imageUrls.toArray(new String[0]));
								} else {
									// Cached bytes are decoded in the order the DAO returns them,
									// and each bitmap is later recycled in onDestroy.
									for (CacheQuestionItem item : cacheItems) {
										thumbImg.add(AppUtils.ByteToBitmap(item.imageBytes));
									}
									// A bought package gets the description pinned to the bottom
									// and playable cells.
									if(Integer.parseInt(dataHolder.get("package_bought")) == 1) {
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descTxt.getLayoutParams();
										params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
										descTxt.setLayoutParams(params);
										descTxt.setVisibility(View.VISIBLE);
										descTxt.setText(R.string.QuestionSelect_DidPurchasedDescTxt);
										// Codes and clear states come from this reply, and field 2
										// equal to 1 means cleared. Cell i pairs thumbImg[i] with
										// question_i, so the grid depends on the cache returning
										// rows in question order.
										for(int i=0;i<resQuestionNum;i++) {
											String[] questionInfo = dataHolder.get("question_" + i).split(",");
											questionCd.add(questionInfo[0]);
											clearStateList.add(Integer.parseInt(questionInfo[2]));
										}
										// Here cacheItems.size() equals resQuestionNum, because
										// the cache is only reused when the counts match.
										showQuestionList(cacheItems.size(), 1);
									} else {
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descTxt.getLayoutParams();
										// A rule value of 0 removes bottom alignment, making room
										// for the purchase button, which gets its click listener
										// only on this path.
										params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
										descTxt.setLayoutParams(params);
										descTxt.setVisibility(View.VISIBLE);
										descTxt.setText(R.string.QuestionSelect_WillPurchaseDescTxt);
										questionAddBtn.setVisibility(View.VISIBLE);
										questionAddBtn.setOnClickListener(QuestionSelectActivity.this);
										showQuestionList(cacheItems.size(), 0);
									}
								}
							} else if(retcode == 1) {
								// Retcodes 1 and 2 both show an exit-only dialog; either button
								// dismisses it and sends the finish intent.
								ServerErrorDaialog dialog = new ServerErrorDaialog(context, getString(R.string.ServerError_UnexpectedError), getString(R.string.ServerError_ButtonValue_Exit));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener(){
									@Override
									public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
										dialog.dismiss();
										AppUtils.sendFinishIntent(dialog.context);
									}
									@Override
									public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
										// Cancelling is treated exactly like pressing the button.
										ServerErrorSelectPositive(dialog);
									}
								});
								dialog.show();
							} else if(retcode == 2) {
								ServerErrorDaialog dialog = new ServerErrorDaialog(context, getString(R.string.ServerError_UnexpectedError), getString(R.string.ServerError_ButtonValue_Exit));
								mDialogHolder.addDialog(dialog);
								dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener(){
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
							} else if(retcode < 0){
								AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
							} else {
								AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
							}
						}
					} else {
						// A reply without "END" and a failed request both use code -100; they
						// differ only in which of the first two flags is true.
						AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, true, false, mDialogHolder);
					}
				} else {
					AppUtils.createServerErrorDialog(context, requestTask, -100, null, true, false, false, mDialogHolder);
				}
				// The indicator is left running only when a cache rebuild is in progress, because
				// the download's callbacks stop it themselves.
				if(!isShouldUpdateDB) ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}
			// A timeout stops the indicator and shows the error dialog with only the third flag
			// set.
			@Override
			public void onRequestTimeOut(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, false, true, mDialogHolder);
			}
			// A cancelled request only stops the indicator and shows nothing.
			@Override
			public void onRequestCancelled(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}
		}); 
		request.addRequestParam("cmd", "package_detail");
		request.addRequestParam("package_id", setNumber);
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		// The user key comes from the default shared preferences and is sent as an empty string if
		// it was never stored.
		request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(this).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.execute();
	}
	
	@Override
	protected void onDestroy() {
		DebugLog.d(getClass().getName(), "onDestroy");
		mDialogHolder.cleanDialog();
		AppUtils.cleanupView((ViewGroup) findViewById(android.R.id.content));
		LoginBonusManager.getInstance().cancel(false);
		returnTopBtn = null;
		returnPrevBtn = null;
		descTxt = null;
		questionAddBtn = null;
		table = null;
		questionCd = null;
		for(Bitmap bitmap:thumbImg) bitmap.recycle();
		thumbImg = null;
		super.onDestroy();
		DebugLog.heap();
	}
}
