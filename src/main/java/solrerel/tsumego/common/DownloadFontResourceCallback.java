package solrerel.tsumego.common;

import java.io.File;
import java.util.List;

/**
 * リソースをダウンロードするコールバック処理インターフェース
 */
public interface DownloadFontResourceCallback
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
	 * @param fontFiles 対応するフォントファイル群
	 */
	public void onPostExecute(List<File> fontFiles);
	
	/**
	 * キャンセル処理
	 */
	public void onCancelled();
}
