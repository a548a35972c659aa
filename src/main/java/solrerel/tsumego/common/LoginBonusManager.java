/*
 * Asks the server for the user's login bonus through one shared instance. postLoginBonusCheck
 * sends a GET request with cmd=check_bonus, a sequence key, the stored user key and the device ID,
 * and its callback parses the reply. A successful reply saves coin, bonus, ticket and premium data
 * to the default shared preferences and shows a dialog when the bonus is positive; other outcomes
 * go to AppUtils.createServerErrorDialog. The server-connect indicator is started before the
 * request and stopped on finish, timeout or cancel.
 */
package solrerel.tsumego.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.R;
import solrerel.tsumego.dialog.AgreeZeroDialog;

/**
 * ログイン後のログボーナスチェックを行うクラス。
 */
public class LoginBonusManager
{
	/**
	 * Holds the latest request so that cancel can reach it; each call to postLoginBonusCheck
	 * replaces it.
	 */
	private HttpGetRequestAsync request;
	
	private static LoginBonusManager instance = null;
	
	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static LoginBonusManager getInstance()
	{
		if (instance == null)
			instance = new LoginBonusManager();
		
		return instance;
	}
	
	public void postLoginBonusCheck(final Context context, final DialogHolder dialogHolder)
	{
		request = new HttpGetRequestAsync(context.getString(R.string.HttpConnect_ServerUrl), 
				new HttpRequestAsync.AsyncCallback()
		{
			
			@Override
			public void onRequestProgressUpdate(int progress)
			{
			}
			
			@Override
			public void onRequestCancelled(HttpRequestAsync requestTask)
			{
				 ((AppGrobals)((Activity)context).getApplication())
				    .stopServerConnectIndicator(context);
			}
			
			// The indicator started here is stopped in each of the cancel, finish and timeout
			// callbacks.
			@Override
			public void onRequestBefore(HttpRequestAsync requestTask)
			{
				((AppGrobals)((Activity)context).getApplication())
				  .startServerConnectIndicator(context);
			}

			@Override
			public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result)
			{
				// On finish, the indicator is stopped only after whichever dialog this branch
				// opens.
				if (isSuccess)
				{
					// Only a body containing END is treated as complete; any other body raises a
					// -100 error dialog with the second flag set.
					if (result.contains("END"))
					{
						// マップ形式に変換
						HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");
						DebugLog.map(dataHolder);
						
						// 処理結果を確認
						if (dataHolder.get("cmd").equals("check_bonus"))
						{
							// The map is built by AppUtils.createHashMap with \r\n and = as
							// separators, and only a reply whose cmd is check_bonus is acted on.
							int retcode = Integer.parseInt(dataHolder.get("retcode"));
							String errcode = dataHolder.get("errcode");
							
							// A retcode of 0 means success. The values are committed before any
							// dialog is built, so they are saved whether or not the dialog
							// appears.
							if (retcode == 0)
							{
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor edit = sp.edit();
								edit.putInt("coin", Integer.parseInt(dataHolder.get("coin")));
								edit.putInt("login_bonus", Integer.parseInt(dataHolder.get("login_bonus")));
								edit.putInt("login_ticket", Integer.parseInt(dataHolder.get("login_ticket")));
								edit.putString("premium_info", dataHolder.get("premium_info"));
								edit.commit();

								// The bonus is parsed again from the map: for example,
								// login_bonus=3 opens the dialog and 0 does not.
								if (Integer.parseInt(dataHolder.get("login_bonus")) > 0)
								{
									AgreeZeroDialog dialog = new AgreeZeroDialog(context, "LoginBonus", 
											dataHolder.get("login_bonus"));
									// When a holder is given, the dialog is also registered there;
									// its positive button only dismisses it.
									if (dialogHolder != null)
									{
										dialogHolder.addDialog(dialog);
									}
									dialog.setOnAgreeListener(new AgreeZeroDialog.OnAgreeActionListener()
									{
										@Override
										public void AgreeZeroDialogSelectPositive(AgreeZeroDialog dialog, String cmd)
										{
											dialog.dismiss();
										}
									});
									dialog.show();
								}
							}
							else
							{
								// Negative and positive nonzero codes make the same call, passing
								// the server's errcode along.
								if (retcode < 0)
								{
									AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false
						  									, dialogHolder);
								}
								else
								{
									AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false
					  									, dialogHolder);
								}
							}
						}
					}
					else
					{
						AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, true, false
									, dialogHolder);
					}
				}
				else
				{
					// A failed request raises -100 with the first flag set, and the timeout
					// callback below uses the third flag.
					AppUtils.createServerErrorDialog(context, requestTask, -100, null, true, false, false
									, dialogHolder);
				}
				
				((AppGrobals)((Activity)context).getApplication())
					.stopServerConnectIndicator(context);
			}

			@Override
			public void onRequestTimeOut(HttpRequestAsync requestTask)
			{
				((AppGrobals)((Activity)context).getApplication())
					.stopServerConnectIndicator(context);
				AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, false, true
											, dialogHolder);
			}
		});
			
		// パラメータ追加
		request.addRequestParam("cmd", "check_bonus");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String userKey = sp.getString("userkey", "");
		request.addRequestParam("userkey", userKey);
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		
		// request開始
		request.execute();
	}
	
	public void cancel(boolean mayInterruptIfRunning)
	{
		// Must be called after postLoginBonusCheck, because request is only assigned there.
		request.cancel(mayInterruptIfRunning);
	}
}
