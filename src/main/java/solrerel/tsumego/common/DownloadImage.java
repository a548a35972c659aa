/*
 * Background task that downloads each given image URL, decodes it to a Bitmap and re-encodes it as
 * PNG bytes, returning one byte array per URL in request order. A URL that fails, or that does not
 * decode to a bitmap, leaves null in its slot, so result indexes still line up with the arguments.
 * Each URL publishes a progress value of 1, and the AsyncTask hooks pass start, progress, result
 * and cancellation to the DownloadImageCallback.
 */
package solrerel.tsumego.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 画像をダウンロードするクラス。
 */
public class DownloadImage extends AsyncTask<String, Integer, ArrayList<byte[]>>
{
	/** ダウンロードコールバック */
	private DownloadImageCallback _downloadCallback = null;

	/**
	 * コンストラクタ
	 * @param downloadCallback
	 */
	public DownloadImage(DownloadImageCallback downloadCallback)
	{
		super();
		_downloadCallback = downloadCallback;
	}
	
	@Override
	protected ArrayList<byte[]> doInBackground(String... params)
	{
		ArrayList<byte[]> imgDatas = new ArrayList<byte[]>();
		for (String imgUrl : params)
		{
			byte[] imgByte = null;
			InputStream istream = null;
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        URL url = new URL(imgUrl);
		        istream = url.openStream();
		        Bitmap bitmap = BitmapFactory.decodeStream(istream);
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		        imgByte = baos.toByteArray();
		        istream.close();
		        
		        // The bitmap is recycled once its PNG bytes have been copied out, since only the
		        // bytes are returned.
		        bitmap.recycle();
			}
			catch(Exception e)
			{
				// A failed download still closes its stream.
				try { if (istream != null) istream.close(); } catch(Exception ce) {}
			}
			// 中間ステータス通知
			publishProgress(1);
			imgDatas.add(imgByte);
		}
		return imgDatas;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		_downloadCallback.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		_downloadCallback.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<byte[]> result)
	{
		super.onPostExecute(result);
		_downloadCallback.onPostExecute(result);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		_downloadCallback.onCancelled();
	}
}
