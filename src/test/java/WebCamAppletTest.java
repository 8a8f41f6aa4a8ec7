/*
 * Tests WebCamApplet end to end by rendering it and checking pixels. setUp starts a local HTTP
 * server on a free port. Its /getimage handler logs each request's URI and Authorization header,
 * then passes that request's number and response body to the current camera lambda. setUp also
 * gives the applet a proxy host whose parameters point at the server. Each test sets a camera,
 * starts the applet, and polls the painted image until the expected picture or red status text
 * appears. tearDown stops the applet before it releases the blocked handlers and the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the host (AppletStub, AppletContext) and the camera (an HTTP server) around WebCamApplet.
public class WebCamAppletTest {
	/**
	 * Scripted answer to one request; request is the 1-based count of requests logged so far, so a
	 * test can answer reconnects differently.
	 */
	interface Camera {
		void serve(int request, OutputStream out) throws Exception;
	}

	static final Color GREEN = new Color(0, 200, 0), ORANGE = new Color(255, 160, 0);
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * finished keeps every handler open after its camera returns, until tearDown, so the server
	 * never ends a stream on its own; next lets a test choose when a camera sends its later
	 * records.
	 */
	final CountDownLatch finished = new CountDownLatch(1), next = new CountDownLatch(1);
	/**
	 * Volatile because the test thread sets it and server pool threads read it.
	 */
	volatile Camera camera;
	HttpServer server;
	WebCamApplet applet = new WebCamApplet();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; the real one is read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/getimage", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			try (exchange) {
				// A length of 0 gives a chunked body of open length, so records can keep
				// streaming.
				exchange.sendResponseHeaders(200, 0);
				camera.serve(requests.size(), exchange.getResponseBody());
				// Exceptions here, such as the client closing the socket or interruption, are
				// swallowed so the handler just ends.
				finished.await();
			} catch (Exception gone) {
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// URL is host:port only; CamID is appended to /getimage, as the first test's assertion
		// shows.
		Map<String, String> params = Map.of("URL", base.getAuthority(), "Basic", "dXNlcjpwdw==", "CamID", "7");
		// One proxy implements both interfaces, so getAppletContext returns the proxy itself;
		// every other method returns null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (host, method, args) -> {
					switch (method.getName()) {
					case "getParameter": return params.get(args[0]);
					case "getCodeBase": case "getDocumentBase": return base;
					case "getAppletContext": return host;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					default: return null;
					}
				}));
		applet.init();
	}

	@After
	public void tearDown() {
		applet.stop();
		finished.countDown();
		server.stop(0);
		applet.destroy();
	}

	/**
	 * Writes one record: a type byte, a 4-byte big-endian length, then the data, so a 100-byte
	 * payload yields 105 bytes.
	 */
	static byte[] record(int type, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	static byte[] jpeg(int width, Color colour) throws IOException {
		// Height is three quarters of the width: 640 gives 480, 320 gives 240, 160 gives 120.
		BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, width * 3 / 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	static void send(OutputStream out, byte[]... records) throws IOException {
		for (byte[] r : records)
			out.write(r);
		out.flush();
	}

	BufferedImage shot() {
		// 640 by 490 leaves a 10-pixel band above a 480-high picture, where the status text is
		// checked.
		BufferedImage image = new BufferedImage(640, 490, BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		return image;
	}

	/**
	 * Points are x,y pairs. A point matches when the summed channel differences are under 40,
	 * which allows for JPEG noise. Every point but the last must match and the last must not.
	 */
	boolean shows(Color colour, int... points) {
		BufferedImage image = shot();
		for (int i = 0; i < points.length; i += 2) {
			Color c = new Color(image.getRGB(points[i], points[i + 1]));
			boolean near = Math.abs(c.getRed() - colour.getRed()) + Math.abs(c.getGreen() - colour.getGreen())
					+ Math.abs(c.getBlue() - colour.getBlue()) < 40;
			if (near != (i < points.length - 2))
				return false; // all points but the last lie inside the picture
		}
		return true;
	}

	// red status text in the band above a 640-wide picture
	boolean statusRed() {
		BufferedImage image = shot();
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 640; x++)
				if (image.getRGB(x, y) == Color.RED.getRGB())
					return true;
		return false;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with the given message after 10 seconds.
		for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > deadline)
				fail(what);
	}

	@Test
	public void liveViewShowsFrameFromAuthorizedRequest() throws Exception {
		camera = (n, out) -> send(out, record(-71, jpeg(640, GREEN)));
		applet.start();
		await("frame shown", () -> shows(GREEN, 0, 10, 639, 489, 320, 5));
		assertEquals("/getimage7 Basic dXNlcjpwdw==", requests.get(0));
	}

	@Test
	public void pictureMovesWhenWidthChanges() throws Exception {
		camera = (n, out) -> {
			send(out, record(-71, jpeg(320, GREEN)));
			next.await();
			send(out, record(-71, jpeg(160, ORANGE)));
		};
		applet.start();
		// A 320 by 240 picture centred below the band starts at x = (640-320)/2 = 160, y = 10 +
		// (480-240)/2 = 130. For 160 by 120 that gives 240 and 190; each last point sits one pixel
		// up and left, outside the picture.
		await("320 wide at (160, 130)", () -> shows(GREEN, 160, 130, 479, 369, 159, 129));
		next.countDown();
		await("160 wide at (240, 190)", () -> shows(ORANGE, 240, 190, 399, 309, 239, 189));
	}

	@Test
	public void motionShowsStatusForAboutThreeSeconds() throws Exception {
		camera = (n, out) -> {
			send(out, record(-71, jpeg(640, GREEN)));
			next.await();
			send(out, record(-72, jpeg(640, ORANGE)));
		};
		applet.start();
		await("plain frame shown", () -> shows(GREEN, 0, 10, 320, 5));
		assertFalse("no status once a plain frame shows", statusRed());
		next.countDown();
		await("MOVING! shown", this::statusRed);
		long shown = System.currentTimeMillis();
		await("MOVING! gone", () -> !statusRed());
		// Requires the status to last more than 2 seconds after it first appeared.
		assertTrue("MOVING! stays about 3 s", System.currentTimeMillis() - shown > 2000);
	}

	@Test
	public void streamErrorsSkipDropOrReconnect() throws Exception {
		camera = (n, out) -> {
			if (n == 1) {
				// First connection: a lone -73 byte with no length, a 20-byte all-zero record that
				// is no JPEG, then a good frame; the test expects all of this on one request.
				send(out, new byte[] { -73 }, record(-71, new byte[20]), record(-71, jpeg(640, GREEN)));
				next.await();
				send(out, new byte[] { 0 }); // unknown type
			} else
				send(out, n == 2 ? record(-71, new byte[10]) : n == 3 ? record(-71, new byte[65536]) : record(-71, jpeg(640, ORANGE)));
		};
		applet.start();
		await("good frame after -73 and a record that is no JPEG", () -> shows(GREEN, 0, 10, 320, 5));
		assertEquals(1, requests.size());
		next.countDown();
		await("reconnected after unknown type and bad lengths", () -> requests.size() == 4 && shows(ORANGE, 0, 10, 320, 5));
	}

	@Test
	public void stopLetsGoOfConnection() throws Exception {
		CountDownLatch writeFailed = new CountDownLatch(1);
		camera = (n, out) -> {
			byte[] frame = record(-71, jpeg(640, GREEN));
			try {
				for (;; Thread.sleep(20))
					send(out, frame);
			} catch (IOException closed) {
				writeFailed.countDown();
			}
		};
		applet.start();
		await("frame shown", () -> shows(GREEN, 0, 10, 320, 5));
		applet.stop();
		applet.destroy();
		// The camera writes until a write fails, which shows the applet closed its socket.
		assertTrue("connection closed", writeFailed.await(10, TimeUnit.SECONDS));
		assertEquals("no new connection after stop", 1, requests.size());
	}

	@Test
	public void startAfterStopResumesVideo() throws Exception {
		camera = (n, out) -> {
			// Later requests send orange, so a picture from the new connection can be told apart
			// from the old one.
			byte[] frame = record(-71, jpeg(640, n == 1 ? GREEN : ORANGE));
			for (;; Thread.sleep(20))
				send(out, frame);
		};
		applet.start();
		await("frame shown", () -> shows(GREEN, 0, 10, 320, 5));
		applet.stop();
		applet.start();
		await("video resumes on a new connection", () -> requests.size() == 2 && shows(ORANGE, 0, 10, 320, 5));
	}
}
