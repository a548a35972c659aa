/*
 * Base activity that closes itself when an app-wide finish broadcast arrives. The receiver is
 * registered with LocalBroadcastManager in onCreate and removed in onDestroy. Any activity
 * extending this class can therefore be finished by one local broadcast of the APP_FINISH action.
 */
package solrerel.tsumego.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 全Activityの基底クラス
 * onCreateからonDestroyまでアプリ終了通知(AppLocalAction.APP_FINISH)を受信し、Activityを終了させる。
 */
public class AppBaseActivity extends Activity
{
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Uses the application context's LocalBroadcastManager instance, the same one onDestroy
		// uses to unregister this receiver.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver,
				new IntentFilter(AppLocalAction.APP_FINISH));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering before super.onDestroy() means a destroyed activity no longer receives the
		// finish broadcast.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
