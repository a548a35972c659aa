/*
 * Lets a player either register a new user name with the server or go to the takeover screen
 * (ResumeActivity), using two panels in one layout: a selection panel (initPhase 1) and a
 * name-entry panel (initPhase 2). Button clicks and the back key switch between the panels.
 * CustomTextWatcher filters the name as it is typed, undoing any edit that is too long or contains
 * a character listed in an asset file that onCreate loads. Submitting calls requestRegister, which
 * sends a GET request; on success it rebuilds the shared preferences around the new user key and
 * moves on to LogoActivity. A global input-enable flag in AppGrobals, cleared while a request runs
 * and set again in its finish callback, gates touches, clicks and key presses.
 */
package solrerel.tsumego;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import solrerel.tsumego.dialog.AgreeZeroDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;

public class CreateUserActivity extends AppBaseActivity
                 implements View.OnClickListener, View.OnFocusChangeListener
{
	/**
	 * Which panel is showing: 1 for selection, 2 for name entry; dispatchKeyEvent reads it to
	 * decide what the back key does.
	 */
	private int initPhase = 1;
	/**
	 * Hex strings from the asset, one per line; CustomTextWatcher parses each one and compares it
	 * with every newly typed character. The list stays empty, so nothing is blocked, if the asset
	 * can't be opened.
	 */
	private ArrayList<String> emojiCodes;

	/**
	 * Upper bound on AppUtils.getByte of the whole name; any edit that goes past it is undone.
	 */
	private int TEXT_MAX_LENGTH = 20;

	/**
	 * Gathers every dialog this screen creates so that onDestroy can remove any that are still
	 * open.
	 */
	private DialogHolder mDialogHolder = new DialogHolder();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // フルスクリーン解除フラグを外す
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    // フルスクリーンにする
	    // スクリーンモードをフルスクリーンに設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // requestWindowFeature must run before setContentView or Android throws, so this order
	    // must stay.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_create_user);


	    // サイズを変更
	    Point size = ((AppGrobals)getApplication()).getMatchSize();
	    // Both panels get the same size from getMatchSize, so they overlap exactly and only their
	    // visibility decides which one shows.
	    RelativeLayout select = (RelativeLayout)findViewById(R.id.create_user_select);
		ViewGroup.LayoutParams params = select.getLayoutParams();
		params.width = size.x;
		params.height = size.y;
		select.setLayoutParams(params);
		View register = findViewById(R.id.create_user_register);
		// The same LayoutParams object is handed to both panels, so changing it later would resize
		// both.
		register.setLayoutParams(params);

		// メイン部分をセットする
		initPhase = 1;

		// ボタンイベントを登録する
	    ((TOIButton)findViewById(R.id.create_user_register_btn)).setOnClickListener(this);
	    ((TOIButton)findViewById(R.id.create_user_resume_btn)).setOnClickListener(this);
	    ((TOIButton)findViewById(R.id.register_register_btn)).setOnClickListener(this);
	    ((TOIButton)findViewById(R.id.register_return_btn)).setOnClickListener(this);
		((EditText)findViewById(R.id.register_input_name)).setOnFocusChangeListener(this);
		((EditText)findViewById(R.id.register_input_name)).addTextChangedListener(new CustomTextWatcher());


		// サイズを調整する
		float ratio = ((AppGrobals)getApplication()).getMatchRatio();
		// テキストエリア
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.register_input_name),R.drawable.s0_register_input_name_area_bg,ratio);
 	    // ボタン
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.create_user_register_btn),R.drawable.s_global_btn01_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.create_user_resume_btn),R.drawable.s_global_btn01_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.register_register_btn),R.drawable.s_global_btn01_bg,ratio);
		AppUtils.setMatchSizeFromReal(this,findViewById(R.id.register_return_btn),R.drawable.s_global_btn02_bg,ratio);

		// テキストサイズもコントロール
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup)findViewById(android.R.id.content),ratio);

		// フォントをセットする
		Typeface typeface = ((AppGrobals)getApplication()).getTypeface();
		// Applied to every child of the content view, so it must run after setContentView has
		// inflated the layout.
		AppUtils.setTypefaceAllChild((ViewGroup)findViewById(android.R.id.content),typeface);

        // Notoの調整
        AppUtils.setNotoAdjustmentAllChild((ViewGroup)findViewById(android.R.id.content));

		// 除外コードを取得する.
		emojiCodes = new ArrayList<String>();

		// Loads the character list used by CustomTextWatcher; this finishes before onCreate
		// returns, so the list is ready before any typing.
		AssetManager assetManager = getResources().getAssets();

		BufferedReader br = null;
		try {
            InputStream is = assetManager.open("text/unicode_emoji_codepoint.txt");
            br = new BufferedReader(new InputStreamReader(is));
			String str;
			// Lines are stored as read, with no trimming. If an IOException occurs partway, the
			// list keeps the lines read so far and the exception is ignored.
			while ((str = br.readLine()) != null) {
				emojiCodes.add(str);
			}
		}
		 catch(IOException e) {

		 }
		 finally{
			 // br is null only when opening the asset failed, so there is nothing to close in that
			 // case.
			 if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
             }
		 }

	}


	@Override
	protected void onResume()
	{
		// Input is enabled on every resume and disabled on every pause, so a screen returning from
		// the background accepts touches again.
		super.onResume();
		((AppGrobals)getApplication()).setInputEnable(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		((AppGrobals)getApplication()).setInputEnable(false);
	}


	/**
	 * ユーザー登録をリクエストする
	 *
	 * @param context
	 * @param username
	 */
	private void requestRegister(final Context context,final String username)
	{
		// The server URL comes from resources; the command and its parameters are added below,
		// after the callback is built, and the request starts only at execute().
		HttpGetRequestAsync request = new HttpGetRequestAsync(
		context.getString(R.string.HttpConnect_ServerUrl),
	    new HttpRequestAsync.AsyncCallback()
		{
			@Override
			public void onRequestBefore(HttpRequestAsync task)
			{
				// インジケータを表示
				((AppGrobals)((Activity)context).getApplication()).startServerConnectIndicator(context);
			}

			@Override
			public void onRequestTimeOut(HttpRequestAsync task)
			{
				// インジケータを非表示
				((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
				// サーバーエラーメッセージ
				AppUtils.createServerErrorDialog(context, task, -100, null, false, false, true,mDialogHolder);
			}

			@Override
			public void onRequestProgressUpdate(int progress)
			{

			}

			@Override
			public void onRequestFinished(HttpRequestAsync task, boolean result, String rec)
			{
				// result false means the request itself failed; that case gets an error dialog
				// with the first boolean set, while a reply without END gets the second one set.
				if(result)
				{
					// A reply counts as complete only if it contains END. After every branch the
					// input flag is set back to true and the indicator is hidden.
					if(rec.contains("END"))
					{
						// Splits the body with CRLF and '=' as separators, giving a map in which
						// retcode, errcode, userkey and username are read.
						HashMap<String,String> response = AppUtils.createHashMap(rec, "\r\n", "=");
						DebugLog.map(response);


						int retcode = Integer.parseInt(response.get("retcode"));
						String errcode = response.get("errcode");

						// retcode 0 is success; 1, 2 and 11 each show their own message, and every
						// other code, negative or positive, goes to the generic server error
						// dialog.
						if(retcode == 0)
						{
							// 引き継ぎ情報が消えてしまいそうなので引き継ぎたい情報は控えておく
							SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);

							// Read before the clear below so that they survive it; language codes
							// fall back to en and the country code to an empty string.
							String pref_language_code = pref.getString("language_code", "en");
							String pref_send_language_code = pref.getString("send_language_code", "en");
							String pref_country_code = pref.getString("country_code", "");

							// sharedpreferenceに新しい情報を保存する.
							SharedPreferences.Editor pmEditor = pref.edit();
							// Wipes every stored preference at once, so the new user starts with
							// only the keys written below.
							pmEditor.clear().commit();

							// システムに関する情報をセットする
							pmEditor.putString("userkey",response.get("userkey"));
							pmEditor.putBoolean("double_tap",true);
							pmEditor.putBoolean("show_timelimit",true);
							pmEditor.putBoolean("push_notify",true);
							pmEditor.putFloat("volume", 1.0f);
							pmEditor.putBoolean("visited_tutorial",false);
							pmEditor.putBoolean("free_premium",false);

							// 控えておいた情報を再セットする
							pmEditor.putString("language_code", pref_language_code);
							pmEditor.putString("send_language_code", pref_send_language_code);
							pmEditor.putString("country_code", pref_country_code);

							// The clear above was already committed, so this second commit writes
							// the new user key, the default settings and the three saved values.
							pmEditor.commit();

							// ユーザーインフォメーションダイアログ
							AgreeZeroDialog dialog = new AgreeZeroDialog(context, "RegistSuccess",response.get("username"));
							// Registered so that onDestroy can dismiss it if the screen closes
							// while it is open.
							mDialogHolder.addDialog(dialog);

							dialog.setOnAgreeListener(new AgreeZeroDialog.OnAgreeActionListener()
							{
								@Override
								public void AgreeZeroDialogSelectPositive(AgreeZeroDialog dialog,String msg)
								{
									// The registration is already stored before this point, so
									// leaving for LogoActivity only happens after the user
									// confirms the dialog.
									dialog.dismiss();
									// 次のページへ
									AppUtils.nextIntent((Activity)context, LogoActivity.class,true);

								}
							});


							dialog.show();
						}
						// 以下はエラー処理
						else if(retcode == 1)
						{
							// 禁則文字利用エラー
							ServerErrorDaialog errorDialog = new ServerErrorDaialog(context,
									  	context.getString(R.string.ServerError_ContrainTabooCharacterNameError)
									  ,context.getString(R.string.ServerError_ButtonValue_Return));
							// The three error branches differ only in their message string; in
							// each one, both cancel and positive just dismiss the dialog and leave
							// the name panel open for another try.
							mDialogHolder.addDialog(errorDialog);
							errorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
							{
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog)
								{
									dialog.dismiss();
								}

								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog)
								{
									ServerErrorSelectPositive(dialog);
								}
							});
							errorDialog.show();
						}
						else if(retcode == 2)
						{
							// 登録済みユーザー名エラー
							ServerErrorDaialog errorDialog = new ServerErrorDaialog(context,
									  	context.getString(R.string.ServerError_AlreadyExistNameError)
									  ,context.getString(R.string.ServerError_ButtonValue_Return));
							mDialogHolder.addDialog(errorDialog);
							errorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
							{
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog)
								{
									dialog.dismiss();
								}

								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog)
								{
									ServerErrorSelectPositive(dialog);
								}
							});
							errorDialog.show();
						}
						else if(retcode == 11)
						{
							// 新規登録受付停止エラー
							ServerErrorDaialog errorDialog = new ServerErrorDaialog(context,
									  	context.getString(R.string.ServerError_NotAcceptingRegisterError)
									  ,context.getString(R.string.ServerError_ButtonValue_Return));
							mDialogHolder.addDialog(errorDialog);
							errorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener()
							{
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog)
								{
									dialog.dismiss();
								}

								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog)
								{
									ServerErrorSelectPositive(dialog);
								}
							});
							errorDialog.show();
						}
						else if(retcode < 0)
						{
							// サーバーエラーメッセージ
							AppUtils.createServerErrorDialog(context, task, retcode, errcode, false, false,false,mDialogHolder);
						}
						else
						{
							// サーバーエラーメッセージ
							AppUtils.createServerErrorDialog(context, task, retcode, errcode, false, false,false,mDialogHolder);
						}


					}
					else
					{
						// サーバーエラーメッセージ
						AppUtils.createServerErrorDialog(context, task, -100, null, false, true, false,mDialogHolder);
					}
				}
				else
				{
					// サーバーエラーメッセージ
					AppUtils.createServerErrorDialog(context, task, -100, null,true,  false,false,mDialogHolder);
				}

				((AppGrobals)getApplication()).setInputEnable(true);
				// インジケータを非表示
				((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);

			}

			// Hides the indicator; unlike onRequestFinished, it does not change the input flag.
			@Override
			public void onRequestCancelled(HttpRequestAsync task)
			{
				// インジケータを非表示
				((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
			}
		});

		// Sent as query parameters: the command, a key from AppUtils.createSqnKey, the device ID
		// from getAndroidUID, and the name exactly as typed.
		request.addRequestParam("cmd", "register");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("termkey", AppUtils.getAndroidUID( context ));
		request.addRequestParam("username", username);

		request.execute();
	}

	/*
	 *  イベント関連
	 */
	/**
	 * タッチイベント
	 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
		// 入力できない場合
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			// Returning true consumes the touch without passing it to any view, so nothing on
			// screen reacts while a request is pending.
			return true;
		}
		// 入力できない場合
		if( ((AppGrobals)getApplication()).isInputEnable() == false)
		{
			return true;
		}
    	return super.dispatchTouchEvent(event);
    }

	/**
	 * ビュークリック処理
	 */
	@Override
    public void onClick(View v)
    {
		// 入力できない場合
		if(((AppGrobals)getApplication()).isServerConnecting())
		{
			// The same gates as dispatchTouchEvent are checked again here, so clicks that were
			// queued earlier still do nothing.
			return;
		}
		// 入力できない場合
		if( ((AppGrobals)getApplication()).isInputEnable() == false)
		{
			return;
		}

		// The tap sound plays for every button that passes the gates, including a register press
		// with an empty name.
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// ユーザー作成
		if(v.getId() == R.id.create_user_register_btn)
		{
			// Switches to the name-entry panel; the back key and the return button both undo this.
			initPhase = 2;
			findViewById(R.id.create_user_select).setVisibility(View.GONE);
			findViewById(R.id.create_user_register).setVisibility(View.VISIBLE);
		}
		// 引き継ぎ
		else if(v.getId() == R.id.create_user_resume_btn)
		{
			((AppGrobals)getApplication()).setInputEnable(false);

			// 次の画面へ
			ActivityTransitionExtra.getInstance().putExtras("prev_activity", getClass());
			// 次のページへ
			AppUtils.nextIntent(this, ResumeActivity.class, true);
		}
		// ユーザー登録
		else if(v.getId() == R.id.register_register_btn)
		{
			// ユーザー名の入力チェック
			String name = ((EditText)findViewById(R.id.register_input_name)).getText().toString();

			// 入力テキスト
			if(name.length() > 0  && name != null)
			{
				((AppGrobals)getApplication()).setInputEnable(false);
				// キーボードを隠す
				InputMethodManager manager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				// Hides the keyboard using the button's window token before sending, while input
				// is already disabled until the request finishes.
				manager.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Input stays disabled from here until onRequestFinished sets it back to true.
				requestRegister(this,name);
			}
		}
		// 戻る
		else if(v.getId() == R.id.register_return_btn)
		{
			((EditText)findViewById(R.id.register_input_name)).setText("");
			initPhase = 1;
			findViewById(R.id.create_user_select).setVisibility(View.VISIBLE);
			findViewById(R.id.create_user_register).setVisibility(View.GONE);
		}
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// フォーカスを失ったのなら
		if(hasFocus == false)
		{
		     // Hides the keyboard whenever the name field loses focus.
		     InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * キーイベント
	 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
		// 入力できない場合
		if( ((AppGrobals)getApplication()).isInputEnable() == false)
		{
			// When input is disabled, returning false without calling super means no view receives
			// the key, not even back.
			return false;
		}
    	// キーイベントの押されたを検知する
    	switch(event.getAction())
    	{
    		case KeyEvent.ACTION_DOWN:
    		{
    			switch(event.getKeyCode())
            	{
            		case KeyEvent.KEYCODE_BACK:

            			// While connecting, back is consumed and nothing changes.
            			if(((AppGrobals)getApplication()).isServerConnecting())
            			{
            				return true;
            			}

        				((AppGrobals)getApplication()).setInputEnable(false);

            			// In phase 1, back is swallowed and input is re-enabled, so the activity
            			// is not closed. In phase 2, back clears the name and returns to the
            			// selection panel, like the return button.
            			if(initPhase == 1)
            			{
                			((AppGrobals)getApplication()).setInputEnable(true);
            			}
            			else if(initPhase == 2)
            			{
                			SoundEffectPlayer.getInstance().play("ButtonTap");

            				((EditText)findViewById(R.id.register_input_name)).setText("");
            				initPhase = 1;
            				findViewById(R.id.create_user_select).setVisibility(View.VISIBLE);
            				findViewById(R.id.create_user_register).setVisibility(View.GONE);

            				((AppGrobals)getApplication()).setInputEnable(true);
            			}
            			// Every back press that reaches this point is consumed, so super never
            			// sees a back press here.
            			return true;
            	}
    			// Keys other than back, and every ACTION_UP, fall through to normal dispatch.
    			break;
    		}
    		case KeyEvent.ACTION_UP:
    			break;
    	}
    	return super.dispatchKeyEvent(event);
    }
    @Override
    protected void onDestroy()
    {
		// Dialogs are cleared and views cleaned up before super.onDestroy.
		DebugLog.d(getClass().getName(),"onDestroy");

		// 残っているダイアログを消す
		mDialogHolder.cleanDialog();

		// Runs on the content view, so every view set up in onCreate is included.
		AppUtils.cleanupView((ViewGroup)findViewById(android.R.id.content));

		super.onDestroy();

    	DebugLog.heap();
    }

    /**
     * 文字数カウント
     *
     */
	public class CustomTextWatcher implements TextWatcher
	{
        /**
         * Text as it was just before the latest edit, captured in beforeTextChanged and restored
         * when an edit is rejected.
         */
        private String beforeText = "";

        private String afterText = "";

		/**
		 * Calling setText from here fires this watcher again, and beforeTextChanged then records
		 * the rejected text as beforeText.
		 */
		@Override
		public void afterTextChanged(Editable s)
		{
            // 変換後のテキスト
			afterText = s.toString();
    		// テキストのバイト数による文字数のチェック
			if(AppUtils.getByte(afterText) > TEXT_MAX_LENGTH)
			{
				// 変更前のテキストを設定
				((EditText)findViewById(R.id.register_input_name)).setText(beforeText);
	        }
			else
			{
				// テキスト変更前後のテキストに、異なる部分があるかをチェック
	            if(!afterText.equals(beforeText))
	            {
	            	// Removes the old text from the new text to isolate what was typed. For
	            	// example, before "ab" and after "abc" leaves "c"; inserting in the middle,
	            	// "aXb", doesn't contain "ab", so every character of the new text gets
	            	// checked.
	            	String sub = afterText.replace(beforeText, "");
	        		int len = sub.length();
	        		for(int i=0 ; i < len ; i++)
	        		{
	        			try {
							 // Each char is encoded and decoded as "Unicode", and the resulting
							 // chars are joined as hex digits with no padding; for example, 'A'
							 // gives "41".
							 char[] ca = new String(sub.substring(i,i+1).getBytes("Unicode"),"Unicode").toCharArray();

							// バッファ
							int length = ca.length;
				            // Leading zeros are dropped per char, so the result is compared as a
				            // number rather than as text.
				            StringBuffer sb = new StringBuffer();
				            for(int j=0;j < length ;j++){
				                sb.append(Integer.toHexString((int)ca[j]));
				            }

				            // 文字列チェック
				            String uc = sb.toString();

				            // 置換文字(fffd)になった場合は変更を取り消す
				            if(uc.equals("fffd"))
				            {
				                // 変更前のテキストを設定
								((EditText)findViewById(R.id.register_input_name)).setText(beforeText);
								return;
				            }
				            // Parsing as a long lets the list's entries match even if they are
				            // written with different case or leading zeros.
				            long tabooCode = Long.parseLong(uc, 16);

				            for(String emoji : emojiCodes)
				            {
				                // Each entry is parsed again on every character checked; a line
				                // that isn't valid hex throws NumberFormatException, which this
				                // catch does not handle.
				                long code = Long.parseLong(emoji, 16);

				                if(code == tabooCode)
				                {
					                // 変更前のテキストを設定
									((EditText)findViewById(R.id.register_input_name)).setText(beforeText);
					                return;
				                }
				            }

						} catch (UnsupportedEncodingException e) {
							// If the charset is unavailable, the whole check stops and the edit is
							// kept.
							e.printStackTrace();
							return;
						}
	        		}
	            }
			}
		}

		/**
		 * Runs before every change, including those made by setText, so beforeText always holds
		 * the text just before the latest change.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
				// 変更前のテキストを取得
	            beforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		/**
		 * Returns the text seen by the latest afterTextChanged, even if that edit was then undone.
		 */
		public String getAfterText()
		{
			return afterText;
		}
	}


}
