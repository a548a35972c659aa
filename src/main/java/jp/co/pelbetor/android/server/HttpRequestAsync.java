/*
 * Base AsyncTask for HTTP requests: it holds the parameter list, encodings, timeouts, base URL and
 * callback, while subclasses implement doInBackground to send the request and return the body
 * text, null, or a timeout marker. The AsyncTask hooks turn that result into callback calls on the
 * UI thread. These are onRequestBefore before the work, onRequestProgressUpdate for progress, and
 * then onRequestTimeOut or onRequestFinished, or onRequestCancelled instead if the task is
 * cancelled. A callback must be set through the subclass constructor before execute, since every
 * hook calls it without a null check.
 */
package jp.co.pelbetor.android.server;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 各サーバへの非同期http接続クラス GetとPostは違うメソッドで送信するようになっているため使用に注意.<br/>
 * Get と Postの2種類があるため、各々のサブクラスで使用すること。
 * <ul>
 * <li>GET → {@link HttpGetRequestAsync}を使用すること.</li>
 * <li>POST → {@link HttpPostRequestAsync}を使用すること.</li>
 * </ul>
 * 
 * <br/>
 * 進捗はonProgressUpdate()からコールバックへ通知される. 以下、基本的な使い方. <br/>
 * <hr>
 * 非同期接続の開始 ... httpRequestAsyncObject.execute("");<br/>
 * 非同期接続のキャンセル ... httpRequestAsync.cancel(true);<br/>
 * 送信エンコードの設定 ... setRequestEncoding("UTF-8");<br/>
 * 受信エンコードの設定 ... setResponseEncoding("Shift_JIS");<br/>
 * httpRequestAsync.setRequestParams(params) ... 送信するパラメータをセットする <br/>
 * 
 * <hr>
 * 
 * 非同期処理のコールバックはインターフェースにより実装する.<br/>
 * 以下、接続先のサーバIDとレスポンスのステータスによる処理を各クラスで実装.<br/>
 * 
 * <ul>
 * <li> void onRequestBefore(HttpRequestAsync request): リクエスト前に実行される</li>
 * <li> void onRequestFinished(HttpRequestAsync request, boolean success, String response): レスポンスを受信した場合の処理。レスポンスコードが200以外はsuccessがfalse。</li>
 * <li> void onRequestProgressUpdate(int values): 非同期処理の進捗を取得する</li>
 * <li> void onRequestTimeOut(HttpRequestAsync request): Timeoutだった場合の処理
 * <li> void onRequestCancelled(HttpRequestAsync request): リクエストがキャンセルされた場合の処理</li>
 * </ul>
 * 
 * 
 *
 */
public abstract class HttpRequestAsync extends AsyncTask<String, Integer, String>
{
	/**
	 * Marker results that onPostExecute compares by reference, not by content.
	 */
	protected static final String	CONNECTION_TIMEOUT	= "ConnectionTimeOut";
	protected static final String	SOCKET_TIMEOUT		= "SocketTimeOut";
	protected AsyncCallback			asyncCallback		= null;
	/**
	 * Milliseconds, passed to HttpConnectionParams by the subclasses; 30 * 1000 = 30000 ms.
	 */
	protected int					connectionTimeout	= 30 * 1000;
	protected int					socketTimeout		= 30 * 1000;
	protected String				requestEncoding		= "UTF-8";
	protected String				responseEncoding	= "UTF-8";
	/**
	 * Null until the first parameter is added or a list is set; in that state the GET subclass
	 * sends the bare base URL.
	 */
	protected ArrayList<NameValuePair>	requestParams		= null;
	protected String				baseUrl				= null;																									// リクエストパラメータを含まないもとのurl

	/**
	 * httpRequestのリクエストパラメータに追加 リクエストの仕様によりPOST or GETメソッドを使う
	 */
	public void addRequestParam(String key, String value)
	{
		// Creates the list lazily; duplicate keys are kept and stay in insertion order.
		if (this.requestParams == null)
		{
			this.requestParams = new ArrayList<NameValuePair>();
		}
		requestParams.add(new BasicNameValuePair(key, value));
	}

	/**
	 * httpRequestのリクエストパラメータに追加 リクエストの仕様によりPOST or GETメソッドを使う
	 */
	public void addRequestParam(BasicNameValuePair data)
	{
		if (this.requestParams == null)
		{
			this.requestParams = new ArrayList<NameValuePair>();
		}
		requestParams.add(data);
	}

	/**
	 * すべてのリクエストパラメータをセットする
	 */
	public void setRequestParams(ArrayList<NameValuePair> requestParams)
	{
		// Stores the caller's list itself, so later addRequestParam calls append to that same
		// list.
		this.requestParams = requestParams;
	}

	/**
	 * パラメータから値を取得
	 */
	public String getRequestParamForName(String key)
	{
		if (this.requestParams == null)
		{
			return null;
		}
		if (this.requestParams.isEmpty())
		{
			return null;
		}

		for (NameValuePair data : this.requestParams)
		{
			// Null-safe name match; the first matching pair wins, so with two id pairs only the
			// earlier value is returned.
			if (key == null ? data.getName() == null : key.equals(data.getName()))
			{
				return data.getValue();
			}
		}
		return null;
	}

	/**
	 * すべてのリクエストパラメータを取得
	 */
	public ArrayList<NameValuePair> getRequestParams()
	{
		return this.requestParams;
	}

	/**
	 * リクエストするテクストのエンコードを指定
	 */
	public void setRequestEncoding(String encode)
	{
		this.requestEncoding = encode;
	}

	/**
	 * 送り先サーバからのレスポンステキストのエンコードを指定
	 */
	public void setResponseEncoding(String encode)
	{
		this.responseEncoding = encode;
	}

	/**
	 * 接続のTimeout時間を設定 ※単位はミリ秒
	 * デフォルトでは30秒に設定されている(30 * 1000)
	 */
	public void setConnectionTimeOut(int sec)
	{
		// Stored as given; the subclasses pass it on as milliseconds, whatever the parameter name
		// says.
		this.connectionTimeout = sec;
	}

	/**
	 * ソケットのTimeout時間を設定 ※単位はミリ秒
	 * デフォルトでは30秒に設定されている(30 * 1000)
	 */
	public void setSocketTimeOut(int sec)
	{
		this.socketTimeout = sec;
	}

	/**
	 * 接続しているURLを取得
	 */
	public String getUrl()
	{
		return this.baseUrl;
	}

	/**
	 * コールバック処理用メソッド
	 */
	public AsyncCallback getAsyncCallback()
	{
		return this.asyncCallback;
	}

	/**
	 * 非同期前メソッド
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		this.asyncCallback.onRequestBefore(this);
	}

	/**
	 * 非同期処理メソッド
	 */
	@Override
	protected abstract String doInBackground(String... params);

	/**
	 * 非同期処理中に実行されるメソッド
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// Only the first progress value is forwarded.
		this.asyncCallback.onRequestProgressUpdate(values[0]);
	}

	/**
	 * 非同期処理後に実行されるメソッド
	 */
	@Override
	protected void onPostExecute(String response)
	{
		super.onPostExecute(response);

		// Identity comparison: only the constant objects returned by doInBackground count as
		// timeouts, so a response body with the same text is a different String and is reported as
		// success.
		if (response == CONNECTION_TIMEOUT || response == SOCKET_TIMEOUT)
		{
			this.asyncCallback.onRequestTimeOut(this);
		}
		else
		{
			// Null covers a non-200 status, protocol or other errors, and the POST encoding
			// failure, all reported as isSuccess false with a null response.
			if (response == null)
			{
				this.asyncCallback.onRequestFinished(this, false, response);
			}
			else
			{
				this.asyncCallback.onRequestFinished(this, true, response);
			}
		}
	}

	/**
	 * 非同期処理のキャンセル時に実行されるメソッド
	 */
	@Override
	protected void onCancelled()
	{
		// AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled request
		// gets no finished or timeout callback.
		this.asyncCallback.onRequestCancelled(this);
	}

	/**
	 * 接続が終わった際に使用するコールバック用インターフェイス
	 * 
	 */
	public interface	AsyncCallback
	{
		/**
		 * Request前に呼び出されるメソッド
		 */
		void onRequestBefore(HttpRequestAsync requestAsync);

		/**
		 * Requestの途中経過を取得できるメソッド
		 */
		void onRequestProgressUpdate(int progress);

		/**
		 * Requestが完了した時点で呼び出されるメソッド
		 */
		void onRequestFinished(HttpRequestAsync requestAsync, boolean isSuccess, String response);

		/**
		 * Timeout時間が過ぎると呼び出されるメソッド(ネット接続切れたときなど)
		 */
		void onRequestTimeOut(HttpRequestAsync requestAsync);

		/**
		 * リクエストがキャンセルされた時点で呼び出されるメソッド
		 */
		void onRequestCancelled(HttpRequestAsync requestAsync);
	}
}
