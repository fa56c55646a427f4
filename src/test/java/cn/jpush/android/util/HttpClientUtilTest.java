package cn.jpush.android.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** The request lines the server got. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	/**
	 * The calling thread is recorded so a test can check that the callback ran off the test
	 * thread.
	 */
	private final HttpCallback callback = (ok, result) -> results.add(new Object[] { ok, result, Thread.currentThread() });
	private ServerSocket server;
	private String base;

	/**
	 * A plain socket server, not com.sun.net.httpserver: that one answers 400 to the requests of
	 * httpGetString and getBytes, whose extra header has a hidden (empty) name.
	 */
	@Before
	public void setUp() throws Exception {
		// Bound to loopback on a free port, with a backlog of 50.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				// Serves one connection at a time: it reads the request line and skips the headers
				// up to the blank line. Closing the socket in tearDown makes accept throw, which
				// ends the thread.
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String line = in.readLine();
					while (!in.readLine().isEmpty()) {
					}
					requests.add(line);
					// Paths containing "missing" get a 404 with Content-Length 0. Others get a 200
					// whose four bytes are "page".
					String answer = line.contains("missing") ? "404 Not Found\r\nContent-Length: 0"
							: "200 OK\r\nContent-Length: 4";
					// Connection: close makes each request open its own connection, and so be
					// recorded once.
					s.getOutputStream().write(("HTTP/1.1 " + answer + "\r\nConnection: close\r\n\r\npage").getBytes());
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		base = "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private Object[] result() throws InterruptedException {
		Object[] r = results.poll(10, TimeUnit.SECONDS);
		assertNotNull("called back", r);
		return r;
	}

	@Test
	public void requestAsyncFetchesTheUrlToThePathOnAnotherThread() throws Exception {
		String path = tmp.getRoot() + "/dl/page.html";
		// The spaces around the URL are trimmed: the request line shows only /page.html, and the
		// missing "dl" folder is created.
		HttpClientUtil.requestAsync(" " + base + "page.html ", path, callback);
		Object[] r = result();
		assertEquals(true, r[0]);
		assertEquals(path, r[1]);
		assertNotSame(Thread.currentThread(), r[2]);
		assertEquals("page", new String(Files.readAllBytes(new File(path).toPath())));
		assertEquals(Collections.singletonList("GET /page.html HTTP/1.1"), requests);
	}

	@Test
	public void requestAsyncFailsOnEmptyUriAtOnceAndOnHttpStatus() throws Exception {
		HttpClientUtil.requestAsync("", tmp.getRoot() + "/x", callback);
		// poll() does not wait, so an empty URI must be called back before requestAsync returns.
		Object[] r = results.poll();
		assertNotNull("called back at once", r);
		assertEquals(false, r[0]);
		assertTrue(requests.isEmpty());
		String path = tmp.getRoot() + "/missing.html";
		HttpClientUtil.requestAsync(base + "missing.html", path, callback);
		r = result();
		assertEquals(false, r[0]);
		// On an HTTP failure the result is the status code as text, and no file is written.
		assertEquals("404", r[1]);
		assertFalse(new File(path).exists());
	}

	/** What runs before the hidden charset / Content-Length names: an answer ends a try, getBytesWithRetry tries 4 rounds. */
	@Test
	public void httpGetStringAsksOnceAndGetBytesWithRetryFourTimes() throws Exception {
		HttpClientUtil.httpGetString(base + "missing/text", 5, 200);
		assertEquals(Collections.singletonList("GET /missing/text HTTP/1.1"), requests);
		requests.clear();
		// Every try gets a 404, so all 4 rounds are used and the result is null.
		assertNull(HttpClientUtil.getBytesWithRetry(base + "missing/img", 5, 200, 4));
		String get = "GET /missing/img HTTP/1.1";
		assertEquals(Arrays.asList(get, get, get, get), requests);
	}
}
