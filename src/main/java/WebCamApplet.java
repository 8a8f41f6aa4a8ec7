/*
 * Applet that opens an HTTP stream from a camera endpoint, reads typed, length-prefixed JPEG
 * frames into a four-slot ring buffer, and shows them with a status strip above. The reader thread
 * (run) fills slots and advances FrameBufWP; DecoderThread drains them, advances FrameBufRP, turns
 * bytes into images and repaints. Both threads stop when is_running goes false, and start()
 * rebuilds them after a stop. SetState and the once-a-second timer task drive the status text,
 * which the decoder repaints when StateChange is set.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class WebCamApplet extends Applet implements Runnable {
	public static final long serialVersionUID = 24362462L;
	private Color color;
	private Dimension preferredSize;
	private Thread readerThread;
	private DecoderThread decoderThread;
	private String Basic;
	private URL connURL;
	Image img_conn = null;
	private volatile boolean is_running = false;
	private int location_x = 0;
	private int location_y = 0;
	private int PaintStart = 1;
	private Image incommingFrame = null;
	private Image prepareFrame = null;
	private Image img = null;
	private byte[] readBuffer = new byte[4];
	private final int MAXIMAGELEN = 65536;
	private final int FRAMEBUFFER = 4;
	private final int DATALENK = 64;
	/**
	 * Four slots of up to 65536 bytes; currentFrameLen holds the valid byte count of each slot.
	 */
	private byte[][] currentFrameBuffer = new byte[FRAMEBUFFER][MAXIMAGELEN];
	private int[] currentFrameLen = new int[FRAMEBUFFER];
	private InputStream in = null;
	/**
	 * Only the reader thread writes FrameBufWP and only the decoder writes FrameBufRP; equal
	 * indices mean the buffer is empty, and the writer leaves one slot unused so full never looks
	 * like empty.
	 */
	private volatile AtomicInteger FrameBufWP = new AtomicInteger(0);
	private volatile AtomicInteger FrameBufRP = new AtomicInteger(0);
	private final int CONNECTING = 0;
	private final int WAITFORVIDEO = 1;
	private final int MOVING = 2;
	private final int BLANK = 3;
	private final String[] StrStateArr = { "  CONNECTING>>>", "  Waiting for Video", "  MOVING!", " " };
	private String StrState = "";
	private boolean StateChange = false;
	private boolean FirstImage = true;

	private void SetState(int state) {
		StrState = StrStateArr[state];
		StateChange = true;
	}

	/**
	 * Shows "MOVING!" and clears it on the timer's fourth tick after start(): MoveCount goes 3, 2,
	 * 1, 0 and the test fails only on 0, so the label stays for about three to four seconds.
	 */
	public class MyTimerTask extends TimerTask {
		private boolean startup;
		private int MoveCount;

		@Override
		public void run() {
			if (startup) {
				if (MoveCount-- <= 0) {
					startup = false;
					SetState(BLANK);
				}
			}
		}

		public void start() {
			startup = true;
			MoveCount = 3;
			SetState(MOVING);
		}

		public void stop() {
			startup = false;
		}
	}

	MyTimerTask myTask = new MyTimerTask();
	Timer myTimer = null;
	private final boolean Debug = false;
	private int recvAll;
	private int inputAll;
	private long startTime;
	private Date timeCount;
	private int errorCount;

	// skips to the newest buffered frame when the decoder lags behind
	private final int FrameBufRP_get_nearest() {
		int current = FrameBufRP.get();
		int WP = FrameBufWP.get() + FRAMEBUFFER;
		// Example: RP 0 and WP 3 give (7 - 0) % 4 = 3, more than one frame waiting, so the read
		// moves to (7 - 1) % 4 = 2, the slot written last.
		if ((WP - current) % FRAMEBUFFER > 1)
			current = (WP - 1) % FRAMEBUFFER;
		return current;
	}

	private final void sleep_wait(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception ex) {
		}
	}

	public URL URL_init() {
		URL URLconn = null;
		String PStr = getParameter("URL");
		Basic = getParameter("Basic");
		String IdStr = getParameter("CamID");
		String ConnStr = "http://" + PStr + "/getimage" + IdStr;
		try {
			URLconn = new URL(ConnStr);
		} catch (MalformedURLException ex) {
			System.out.println(ConnStr);
			Thread.dumpStack();
		}
		return URLconn;
	}

	/**
	 * Returns null if the connection or its input stream cannot be opened; connect times out after
	 * 30 s and each read after 60 s.
	 */
	public InputStream URL_connect(URL URLconn) {
		InputStream in;
		URLConnection uc;
		try {
			if ((uc = URLconn.openConnection()) == null) {
				System.out.println("open connection fail.");
				return null;
			}
			// HTTP Basic authorization: the Basic parameter holds Base64 of user:password.
			uc.addRequestProperty("Authorization", "Basic " + Basic);
			uc.setConnectTimeout(30000);
			uc.setReadTimeout(60000);
			in = uc.getInputStream();
		} catch (IOException ex) {
			in = null;
			System.out.println(ex);
		}
		return in;
	}

	@Override
	public void init() {
		// The timer lives from init until destroy; stop() only halts the label countdown, not the
		// timer.
		myTimer = new Timer();
		try {
			myTimer.schedule(myTask, 0, 1000);
		} catch (IllegalStateException e) {
			System.out.println("error");
		}
		// With no URL, readerThread stays null, and start() would then throw.
		if ((connURL = URL_init()) == null)
			return;
		color = new Color(0, 0, 0x66);
		preferredSize = new Dimension(640, 480);
		createThreads();
	}

	private void createThreads() {
		decoderThread = new DecoderThread();
		readerThread = new Thread(this);
		readerThread.setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void start() {
		// A thread starts only once: after a stop, wait for the old threads to end and make new ones.
		if (readerThread.getState() != Thread.State.NEW) {
			try {
				readerThread.join();
				decoderThread.join();
			} catch (InterruptedException ex) {
			}
			createThreads();
		}
		is_running = true;
		// Both indices return to 0 so the new decoder starts with an empty buffer.
		FrameBufWP.set(0);
		FrameBufRP.set(0);
		readerThread.start();
	}

	@Override
	public void stop() {
		is_running = false;
		myTask.stop();
	}

	@Override
	public void destroy() {
		is_running = false;
		myTimer.cancel();
		try {
			// The reader thread may null the field at any time, so it is read once.
			InputStream stream = in;
			if (stream != null)
				stream.close();
		} catch (IOException ex) {
		}
	}

	public void run() {
		int DataLen = 0;
		int end = 0;
		int FrameWP;
		int getLen = 0;
		try {
			// The code base image is drawn as a backdrop on full repaints before video arrives.
			img_conn = getImage(new URL(getCodeBase().toString()));
		} catch (MalformedURLException ex) {
			System.out.println("run:" + ex);
		}
		set_videosize(preferredSize.width);
		decoderThread.start();
		// Each failed or dropped connection returns here and reconnects while is_running holds.
		while (is_running) {
			SetState(CONNECTING);
			if ((in = URL_connect(connURL)) == null) {
				continue;
			}
			FirstImage = true;
			SetState(WAITFORVIDEO);
			// Writing resumes at the shared write index, so slots already published are kept.
			FrameWP = FrameBufWP.get();
			while (is_running) {
				byte[] currentFrame = currentFrameBuffer[FrameWP];
				// read the frame type byte
				try {
					if ((getLen = in.read(readBuffer, 0, 1)) != 1) {
						break;
					}
				} catch (IOException ex) {
					System.out.println(ex);
					break;
				}
				// A -73 type byte carries no length or data; the next byte is read as a new type.
				if (-73 == readBuffer[0]) {
					continue;
				}
				// -72 starts the MOVING label and is then read as a frame like -71; any other type
				// byte drops the connection.
				if ((-72 == readBuffer[0])) {
					myTask.start();
				} else {
					if (-71 != readBuffer[0]) {
						SetState(BLANK);
						System.out.println("unknow type.");
						break;
					}
				}
				int nb = 0;
				try {
					// Reads a 4-byte big-endian length. End of stream leaves nb below 4 and drops the
					// connection.
					while (nb < 4 && (getLen = in.read(readBuffer, nb, 4 - nb)) != -1) {
						nb += getLen;
					}
				} catch (IOException ex) {
					System.out.println(ex);
					break;
				}
				if (nb < 4)
					break;
				// Example: bytes 00 00 12 34 give 0x1234 = 4660 bytes of frame data.
				DataLen = 0;
				for (int i = 0; i < 4; i++) {
					DataLen <<= 8;
					DataLen |= (readBuffer[i] & 0xff);
				}
				// Lengths from 11 to 65535 fit the slot and keep the DataLen - 2 index valid.
				if (DataLen >= MAXIMAGELEN || DataLen <= 10) { // Frame length error
					System.out.println("a Frame len :" + DataLen);
					break;
				}
				end = 0;
				try {
					// End of stream can stop the loop before DataLen bytes arrive, which drops the
					// connection.
					while (end < DataLen && (getLen = in.read(currentFrame, end, DataLen - end)) != -1) {
						end += getLen;
					}
				} catch (IOException ex) {
					System.out.println(ex);
					break;
				}
				if (end < DataLen)
					break;
				// frame must start with the JPEG SOI marker and end with the EOI marker
				if (currentFrame[0] != -1 || currentFrame[1] != -40 || currentFrame[DataLen - 2] != -1 || currentFrame[DataLen - 1] != -39) {
					System.out.println("data error");
					// The write index is not advanced, so the next frame overwrites this slot.
					continue;
				}
				// The length is stored before the index is published so the decoder never reads a
				// stale length.
				currentFrameLen[FrameWP] = DataLen;
				FrameWP = (FrameWP + 1) % FRAMEBUFFER;
				FrameBufWP.set(FrameWP);
				Thread.yield();
				// Buffer full: the reader waits in 20 ms steps until the decoder frees a slot.
				while (is_running && ((FrameWP + 1) % FRAMEBUFFER) == FrameBufRP.get()) {
					sleep_wait(20);
				}
			}
			try {
				in.close();
				in = null;
			} catch (IOException ie) {
				System.out.println("close:::" + ie);
			}
		}
	}

	/**
	 * Centers smaller video in the 640 by 480 area, e.g. 320 wide gives origin 160,120; other
	 * widths set height 0 and keep the old origin.
	 */
	public void set_videosize(int width) {
		int height = 0;

		switch (width) {
		case 640:
			height = 480;
			location_x = 0;
			location_y = 0;
			break;
		case 320:
			height = 240;
			location_x = 160;
			location_y = 120;
			break;
		case 160:
			height = 120;
			location_x = 240;
			location_y = 180;
			break;
		}
		preferredSize.setSize(width, height);
		PaintStart = 1;
		PaintImage(img_conn);
	}

	public void PaintImage(Image img) {
		this.img = img;
		prepareImage(this.img, 640, 480, this);
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		// A full repaint clears the area and draws the backdrop once; later paints draw only the
		// frame and status strip.
		if (PaintStart == 1) {
			setBackground(color);
			g.setColor(color);
			g.fillRect(0, 0, 640, 480 + 10);
			g.drawImage(img, 0, 10, 640, 480, this);
			PaintStart = 0;
		}
		if (incommingFrame != null) {
			// The frame sits 10 pixels below its origin, under the status strip painted next.
			g.drawImage(incommingFrame, location_x, location_y + 10, preferredSize.width, preferredSize.height, this);
		}
		g.setColor(color);
		g.fillRect(location_x, location_y, preferredSize.width, 10);
		g.setColor(Color.RED);
		g.drawString(StrState, location_x, location_y + 10);
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	class DecoderThread extends Thread {
		/**
		 * Sleeps in 10 ms steps while the buffer is empty, then decodes frames until the read
		 * index catches up with the write index.
		 */
		private void decodeNewFrames() {
			int WP;
			int prepareFrameRP = FrameBufRP.get();
			while ((WP = FrameBufWP.get()) == prepareFrameRP) {
				if (is_running == false)
					return;
				if (StateChange) {
					WebCamApplet.this.repaint(location_x, location_y, preferredSize.width, 10);
					StateChange = false;
				}
				sleep_wait(10);
			}
			do {
				prepareFrameRP = FrameBufRP_get_nearest();
				// The read index advances past this slot right after the image is created, so the
				// reader may refill it.
				prepareFrame = Toolkit.getDefaultToolkit().createImage(currentFrameBuffer[prepareFrameRP], 0, currentFrameLen[prepareFrameRP]);
				WP = (prepareFrameRP + 1) % FRAMEBUFFER;
				FrameBufRP.set(WP);
				// Up to 50 tries at 20 ms, about one second.
				int tries = 0;
				while (!getToolkit().prepareImage(prepareFrame, -1, -1, null)) {
					sleep_wait(20);
					if (is_running == false)
						return;
					if (tries++ >= 50) // 超时时间
						break;
				}
				int width;
				// A frame counts only if it was prepared within the retry limit and its size is
				// known; otherwise it is dropped silently.
				if ((tries < 50) && ((width = prepareFrame.getWidth(null)) != -1) && (prepareFrame.getHeight(null) != -1)) {
					if (FirstImage) {
						FirstImage = false;
						// The first decoded frame clears the waiting label but leaves other states
						// such as MOVING.
						if (StrState == StrStateArr[WAITFORVIDEO])
							SetState(BLANK);
					}
					incommingFrame = prepareFrame;
					// A new width resizes and repaints everything; otherwise only the frame and
					// strip are repainted within 100 ms.
					if (width != preferredSize.width) {
						set_videosize(width);
					} else {
						WebCamApplet.this.repaint(100, location_x, location_y, preferredSize.width, preferredSize.height + 10);
					}
					sleep_wait(7);
				}
				if (is_running == false)
					return;
			} while (FrameBufWP.get() != WP);
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			while (is_running) {
				decodeNewFrames();
			}
		}
	}

}
