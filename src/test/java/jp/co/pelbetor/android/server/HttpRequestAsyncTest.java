/*
 * Robolectric tests for HttpGetRequestAsync and HttpPostRequestAsync against an in-process
 * HttpServer. The server echoes the method, raw query and body, reversed. That lets each test
 * check where the parameters travelled and how they were encoded. Callbacks are recorded as
 * strings in events. run() pumps the main looper until two events arrive, so the test can check
 * both the before callback and the final result, in that order.
 */
package jp.co.pelbetor.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library's request job, as the app uses it: GET and POST with parameters, and a refused connection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestAsyncTest
{
	private HttpServer server;
	/**
	 * Filled by the callback in call order; the index assertions in each test depend on "before"
	 * being first.
	 */
	private final List<String> events = new ArrayList<String>();

	private final HttpRequestAsync.AsyncCallback callback = new HttpRequestAsync.AsyncCallback()
	{
		public void onRequestBefore(HttpRequestAsync request) { events.add("before"); }
		public void onRequestProgressUpdate(int progress) {}
		public void onRequestFinished(HttpRequestAsync request, boolean isSuccess, String response)
		{
			events.add("finished " + isSuccess + " " + response);
		}
		public void onRequestTimeOut(HttpRequestAsync request) { events.add("timeout"); }
		public void onRequestCancelled(HttpRequestAsync request) { events.add("cancelled"); }
	};

	@Before
	public void startServer() throws Exception
	{
		// Answers with the method, the query and the body it received, reversed, so the body is computed from the request.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 makes the system choose a free port, which url() reads back from
		// server.getAddress(). The handler reads the whole body before replying.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			byte[] out = new StringBuilder(exchange.getRequestMethod() + "|" + query + "|" + body).reverse()
					.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		server.start();
	}

	@After
	public void stopServer() { server.stop(0); }

	private String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/server"; }

	/**
	 * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
	 * posted callbacks run. It stops once two events are recorded.
	 */
	private void run(HttpRequestAsync request) throws InterruptedException
	{
		request.execute();
		for (int i = 0; i < 1000 && events.size() < 2; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String reversed(String s) { return new StringBuilder(s).reverse().toString(); }

	@Test
	public void getSendsParametersInTheQuery() throws Exception
	{
		HttpGetRequestAsync get = new HttpGetRequestAsync(url(), callback);
		get.addRequestParam("cmd", "login");
		get.addRequestParam("username", "a b");
		run(get);
		assertEquals("before", events.get(0));
		// The space in "a b" arrives as '+', form encoding in the query string, and the GET body
		// is empty.
		assertEquals("finished true " + reversed("GET|cmd=login&username=a+b|"), events.get(1));
	}

	@Test
	public void postSendsParametersInTheBody() throws Exception
	{
		HttpPostRequestAsync post = new HttpPostRequestAsync(url(), callback);
		post.addRequestParam("cmd", "purchase_pandacoin");
		post.addRequestParam("uniquekey", "k=1");
		run(post);
		assertEquals("before", events.get(0));
		// For POST the query is null and the parameters are in the body; '=' inside a value is
		// encoded as %3D.
		assertEquals("finished true " + reversed("POST|null|cmd=purchase_pandacoin&uniquekey=k%3D1"), events.get(1));
	}

	@Test
	public void refusedConnectionFinishesUnsuccessfully() throws Exception
	{
		String url = url();
		// The server is stopped after its port is read, so the request targets a closed port and
		// the connection is refused.
		server.stop(0);
		HttpGetRequestAsync get = new HttpGetRequestAsync(url, callback);
		get.addRequestParam("cmd", "login");
		run(get);
		// Only index 1 is checked: failure reports isSuccess false and a null response.
		assertEquals("finished false null", events.get(1));
	}
}
