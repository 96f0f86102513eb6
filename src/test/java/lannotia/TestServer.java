package lannotia;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The applet's server for the tests: records every request, serves the files it is given,
 * answers each register mode as scripted ("OK" by default) and each monitor poll with the next
 * scripted reply, or an empty one.
 */
class TestServer {
	static class Request {
		final String path;
		final byte[] body;
		boolean taken;
		Request(String path, byte[] body) { this.path = path; this.body = body; }
		String text() { return new String(body); }
	}

	final HttpServer server;
	final List<Request> requests = new ArrayList<Request>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	final BlockingQueue<String> monitor = new LinkedBlockingQueue<String>();
	/** A request to a path held here waits, once recorded, until the test counts the latch down. */
	final Map<String, CountDownLatch> holds = new ConcurrentHashMap<String, CountDownLatch>();

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Request request = new Request(path, ex.getRequestBody().readAllBytes());
		synchronized (requests) {
			requests.add(request);
		}
		byte[] reply;
		try {
			if (holds.containsKey(path)) holds.get(path).await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (ex.getRequestMethod().equals("GET")) {
			reply = files.get(path);
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} else if (path.equals("monitor")) {
			try {
				String next = monitor.poll(200, TimeUnit.MILLISECONDS);
				reply = (next == null ? "" : next + "\n").getBytes();
			} catch (InterruptedException e) {
				reply = new byte[0];
			}
		} else {
			String mode = request.text().replaceAll(".*mode=([^&]*).*", "$1");
			reply = (replies.getOrDefault(path.equals("register") ? mode : path, "OK") + "\n").getBytes();
		}
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** Takes the first request not yet taken to that path whose body holds the text. */
	Request await(String path, String holds) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (requests) {
				for (Request r : requests)
					if (!r.taken && r.path.equals(path) && r.text().contains(holds)) {
						r.taken = true;
						return r;
					}
			}
			Thread.sleep(50);
		}
		fail("no request to " + path + " holding " + holds);
		return null;
	}

	void stop() {
		server.stop(0);
	}
}
