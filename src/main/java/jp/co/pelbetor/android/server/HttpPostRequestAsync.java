/*
 * Sends a POST request on a background thread, putting the collected parameters into a URL-encoded
 * form body addressed to the base URL. It returns the response text for the base class to pass to
 * the callback. Its results follow the GET variant: status 200 gives the body, timeouts give the
 * shared marker constants, and anything else gives null.
 */
package jp.co.pelbetor.android.server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Post methodによるHTTP接続を非同期で行うクラス<br/>
 * 
 * 基本的な使用方法は{@link HttpRequestAsync}を参照.<br/>
 * <br/>
 * ※ Post methodの場合のみ、このクラスを使用すること。
 * 
 *
 */
public class HttpPostRequestAsync extends HttpRequestAsync
{
	/**
	 * Built in doInBackground, so it stays null until the task runs.
	 */
	private HttpPost	httpPost	= null;

	/**
	 * コンストラクタ
	 * 
	 * @param baseUrl
	 *            送り先のurl
	 * @param callback
	 *            非同期処理のコールバック
	 */
	public HttpPostRequestAsync(String baseUrl, AsyncCallback callback)
	{
		this.baseUrl = baseUrl;
		this.asyncCallback = callback;
	}
	
	/**
	 * 使用されているリクエストクラスを返す
	 * 
	 */
	public HttpPost getRequest()
	{
		return this.httpPost;
	}

	@Override
	public AsyncCallback getAsyncCallback()
	{
		return this.asyncCallback;
	}

	@Override
	protected String doInBackground(String... params)
	{
		this.httpPost = new HttpPost(this.baseUrl);
		try
		{
			// Parameters are encoded with requestEncoding (UTF-8 by default); an unknown charset
			// name ends the task with null before any connection is made, which the callback sees
			// as a failed finish.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this.requestParams, this.requestEncoding);
			httpPost.setEntity(entity);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
		HttpClient httpClient = new DefaultHttpClient();

		// TimeOutを設定
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, this.socketTimeout);

		String response = null;
		try
		{
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 leaves response null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				response = out.toString(this.responseEncoding);
			}
		}
		catch (ConnectTimeoutException e)
		{
			e.printStackTrace();
			// The constant reference is returned so that the identity check in onPostExecute
			// matches.
			return HttpRequestAsync.CONNECTION_TIMEOUT;
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			return HttpRequestAsync.SOCKET_TIMEOUT;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs before each return, timeouts included.
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

}
