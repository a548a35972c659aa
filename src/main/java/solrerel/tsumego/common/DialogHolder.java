/*
 * Keeps dialogs in a list so they can be dismissed together; cleanDialog swaps each cancel
 * listener for an empty one before cancelling, so no earlier handler runs, then empties the list.
 */
package solrerel.tsumego.common;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * ダイアログの一括管理ヘルパークラス.
 */
public class DialogHolder {

	List<Dialog> mHolder = new ArrayList<Dialog>();

	public DialogHolder() {
	}

	/**
	 * ダイアログを追加
	 */
	public void addDialog(Dialog dialog) {
		mHolder.add(dialog);
	}

	/**
	 * すべてのダイアログを削除.
	 */
	public void cleanDialog() {

		for (Dialog dialog : mHolder) {
			// リスナーを外す.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// 何もしない
				}
			});

			dialog.cancel();
		}

		// すべて削除
		mHolder.clear();
	}

}
