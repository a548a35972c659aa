package solrerel.tsumego.common;

import java.util.ArrayList;

/**
 * 画像をダウンロードするコールバック処理インターフェース
 */
public interface DownloadImageCallback
{
	/**
	 * 前処理処理
	 */
	public void onPreExecute();
	
	/**
	 * 中間処理
	 * @param progress
	 */
	public void onProgressUpdate(int progress);
	
	/**
	 * 後処理
	 * @param result
	 */
	public void onPostExecute(ArrayList<byte[]> result);
	
	/**
	 * キャンセル処理
	 */
	public void onCancelled();
}
