/*
 * Reacts to the broadcast it is registered for, which it logs as a language-setting change, by
 * passing the context to AppUtils.sendFinishIntent.
 */
package solrerel.tsumego.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.pelbetor.android.common.DebugLog;

/**
 * Localeが変更された際に、
 * 一旦、Activityを終了させる。
 *
 */
public class LocaleChangedReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
        // 言語設定の変更をレシーブ
		DebugLog.v("言語設定の変更をレシーブ");
		AppUtils.sendFinishIntent(context);
	}
}
