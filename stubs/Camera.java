// Stand-in for the IP camera, a device that is not rebuilt here. A small HTTP server on 127.0.0.1
// that serves the viewer's files from the folder it was started in, as a real camera does, and
// streams the given files to the applet on GET /getimage + CAMID.
// Run from the project's root: java stubs/Camera.java PORT USER:PASSWORD CAMID FRAME.jpg...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;

public class Camera {
	public static void main(String[] args) throws IOException {
		String auth = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
		byte[][] frames = new byte[args.length - 3][];
		for (int i = 3; i < args.length; i++)
			frames[i - 3] = Files.readAllBytes(Path.of(args[i]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/getimage" + args[2]))
					stream(exchange, auth, frames);
				else
					serveFile(exchange, Path.of("." + path));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	// One record every 200 ms until the client goes away: type byte, 4-byte big-endian length, the file.
	private static void stream(HttpExchange exchange, String auth, byte[][] frames) throws IOException {
		if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.sendResponseHeaders(401, -1);
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
		byte[] last = null;
		try {
			for (int i = 0;; i = (i + 1) % frames.length) {
				// -72 tells the applet of motion: the picture changed since the frame before
				out.writeByte(last == null || Arrays.equals(last, frames[i]) ? -71 : -72);
				out.writeInt(frames[i].length);
				out.write(frames[i]);
				out.flush();
				last = frames[i];
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException gone) {
		}
	}

	private static void serveFile(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
