/*
 * Stand-in for the remote media hosts that the track lists name (example.org hosts): a small HTTP server on loopback,
 * not a real streaming server. It serves the audio files of one folder (/files/<name>), an M3U playlist of them
 * (/playlist.m3u), a live stream that loops those files (/stream) and the stream's SHOUTcast-style stats page
 * (/7.html), whose numbers come from the stream connections it really has open. Any other path answers with a
 * plain HTML page.
 *
 * Start: java stubs/server/mediaserver/MediaServer.java [port] [folder]   (defaults: 8089, src/main/assets)
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {

	public static final int DEFAULT_PORT = 8089;
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE = 128;

	private final HttpServer server;
	private final File folder;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile String songTitle = "";

	public MediaServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "media-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "src/main/assets");
		new MediaServer(port, folder).start();
		System.out.println("Media server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
	}

	public MediaServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The audio files served, sorted by name. */
	public List<File> files() {
		List<File> files = new ArrayList<>();
		File[] list = folder.listFiles(File::isFile);
		if (list != null) {
			for (File file : list) {
				files.add(file);
			}
		}
		files.sort(null);
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/")) {
				File file = new File(folder, path.substring("/files/".length()));
				if (!file.isFile() || !file.getParentFile().equals(folder)) {
					send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
				} else {
					send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
				}
			} else if (path.equals("/playlist.m3u")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				StringBuilder m3u = new StringBuilder("#EXTM3U\n");
				for (File file : files()) {
					m3u.append("#EXTINF:-1,").append(file.getName()).append('\n');
					m3u.append("http://").append(host).append("/files/").append(file.getName()).append('\n');
				}
				send(exchange, 200, "audio/x-mpegurl", m3u.toString());
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
			} else {
				send(exchange, 200, "text/html", "<html><body>Media server</body></html>");
			}
		} finally {
			exchange.close();
		}
	}

	/** SHOUTcast's order: current listeners, status, peak, max, unique listeners, bitrate, song title. */
	private synchronized String stats() {
		// The status field here is 1 only while a listener is connected; on a SHOUTcast server it
		// reports whether a source is feeding the stream, whatever the listener count.
		return currentListeners + "," + (currentListeners > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
				+ "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
	}

	private void stream(HttpExchange exchange) throws IOException {
		List<File> files = files();
		if (files.isEmpty()) {
			send(exchange, 404, "text/html", "<html><body>Nothing to stream</body></html>");
			return;
		}
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
					+ " " + exchange.getRequestHeaders().getFirst("User-Agent"));
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; ; i = (i + 1) % files.size()) {
				File file = files.get(i);
				songTitle = file.getName();
				out.write(Files.readAllBytes(file.toPath()));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static String contentType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
