/*
 * Sends a GET request on a background thread: parameters gathered through the base class are
 * URL-encoded and appended to the base URL after a question mark, and the response body is
 * returned as a string for the base class to pass to the callback. Every parameter change rebuilds
 * the query string and the full URL at once, so the getters show the URL before execute runs.
 * doInBackground builds both again just before sending.
 */
package jp.co.pelbetor.android.server;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Get methodによるHTTP接続を非同期で行うクラス<br/>
 * 
 * 基本的な使用方法は{@link HttpRequestAsync}を参照.<br/>
 * Get methodの場合は以下の2つのメソッドにより送信されるurlが決定する.<br/>
 * 1. {@link jp.co.pelbetor.android.server.HttpGetRequestAsync#getParametersUrl()}<br/>
 * 2. {@link jp.co.pelbetor.android.server.HttpGetRequestAsync#getOriginalUrl()}<br/>
 * <ul>
 * <li> 1.のメソッドでは、URLエンコードされたリクエストパラメータのみが返される (例 : id=1)</li>
 * <li> 2.のメソッドでは、リクエストパラメータを含むurlが返される (例 : http://tsumego.example/hoge/hoge.php?id=1)</li>
 * </ul>
 * <br/>
 * ※ Get methodの場合のみ、このクラスを使用すること。
 * 
 *
 */
public class HttpGetRequestAsync extends HttpRequestAsync
{
	/**
	 * Holds the request built in doInBackground; stays null until the task has run.
	 */
	private HttpGet		httpGet				= null;
	/**
	 * Encoded query without the leading question mark, e.g. id=1; doInBackground leaves it
	 * unchanged when no parameter list exists.
	 */
	private String		parametersUrl		= null;
	private String		originalUrl			= null;

	/**
	 * コンストラクタ
	 * 
	 * @param baseUrl
	 *            送り先のurl
	 * @param callback
	 *            非同期処理のコールバック
	 */
	public HttpGetRequestAsync(String baseUrl, AsyncCallback callback)
	{
		this.baseUrl = baseUrl;
		this.asyncCallback = callback;
	}

	@Override
	public void addRequestParam(String name, String value)
	{
		super.addRequestParam(name, value);
		// Re-encodes the whole list, not just the new pair, so adding id=1 and then n=2 to a base
		// URL ending in a.php gives a.php?id=1&n=2.
		this.parametersUrl = URLEncodedUtils.format(this.requestParams, this.requestEncoding);
		this.originalUrl = this.baseUrl + "?" + this.parametersUrl;
	}

	@Override
	public void addRequestParam(BasicNameValuePair param)
	{
		super.addRequestParam(param);
		this.parametersUrl = URLEncodedUtils.format(this.requestParams, this.requestEncoding);
		this.originalUrl = this.baseUrl + "?" + this.parametersUrl;
	}

	@Override
	public void setRequestParams(ArrayList<NameValuePair> requestParams)
	{
		super.setRequestParams(requestParams);
		this.parametersUrl = URLEncodedUtils.format(this.requestParams, this.requestEncoding);
		this.originalUrl = this.baseUrl + "?" + this.parametersUrl;
	}
	
	/**
	 * URLエンコードされたリクエストパラメータのみの文字列を取得する
	 */
	public String getParametersUrl()
	{
		return this.parametersUrl;
	}

	/**
	 * リクエストパラメータを含むURLを取得する
	 */
	public String getOriginalUrl()
	{
		return this.originalUrl;
	}
	/**
	 * 使用されているリクエストクラスを返す
	 */
	public HttpGet getRequest()
	{
		return this.httpGet;
	}

	@Override
	protected String doInBackground(String... params)
	{
		String response = null;

		// リクエストパラメータがある場合はurlにパラメータを連結する
		if (this.requestParams == null)
		{
			this.originalUrl = this.baseUrl;
		}
		else
		{
			this.parametersUrl = URLEncodedUtils.format(this.requestParams, this.requestEncoding);
			this.originalUrl = this.baseUrl + "?" + this.parametersUrl;
		}

		this.httpGet = new HttpGet(originalUrl);
		// A new client is made for each call, and both timeouts are applied to it before execute.
		HttpClient httpClient = new DefaultHttpClient();

		// TimeOutを設定
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, this.socketTimeout);

		try
		{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Only status 200 yields a body; any other status leaves response null, which the base
			// class reports as a failed finish.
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
			// Returning the shared constant object itself lets onPostExecute recognise the timeout
			// by reference.
			return HttpRequestAsync.CONNECTION_TIMEOUT;
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			return HttpRequestAsync.SOCKET_TIMEOUT;
		}
		catch (ClientProtocolException e)
		{
			// Protocol and other errors fall through and return null, so they are reported as a
			// failure rather than a timeout.
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including the timeout returns, so the connection manager is shut
			// down each time.
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

}
