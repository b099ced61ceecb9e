// Stand-in for the game's server (not rebuilt here): it answers every request, whatever its method,
// with the file at its path under a folder, read anew at each request; a GET with
// "Range: bytes=a-b" gets 206 and that slice.
// Start: java stubs/gameserver/GameServer.java [folder] [port]  (stubs/gameserver/www, 18080)
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				File file = new File(root, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				int from = 0;
				int to = data.length - 1;
				int status = 200;
				String range = exchange.getRequestHeaders().getFirst("Range");
				Matcher m = range == null ? null : RANGE.matcher(range);
				if (m != null && m.matches() && "GET".equals(exchange.getRequestMethod())) {
					from = Integer.parseInt(m.group(1));
					if (!m.group(2).isEmpty()) {
						to = Math.min(to, Integer.parseInt(m.group(2)));
					}
					if (from > to) {
						exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
						exchange.sendResponseHeaders(416, -1);
						exchange.close();
						return;
					}
					status = 206;
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				}
				int length = to - from + 1;
				exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
				OutputStream out = exchange.getResponseBody();
				out.write(data, from, length);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/gameserver/www");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		start(root, port);
		System.out.println("game server stand-in: " + root + " on port " + port);
	}
}
