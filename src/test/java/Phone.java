/*
 * Boots MicroEmulator headless with the Midlet class after routing the JVM's HTTP proxy to a local
 * server on a free port. The server's reply is steered through the static body, status and answer
 * fields, which tests may set before start or between calls. A request holds until answer reaches
 * zero, letting a test catch the screen mid-download. The other helpers press keys, paint
 * offscreen 176x220 images and count frame loops.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, its HTTP proxy pointed at a traffic server
 * on this machine, and reads what the MIDlet paints.
 */
class Phone {
	/**
	 * Plain RGB with no alpha, to compare with what rgb returns.
	 */
	static final int WHITE = 0xFFFFFF, TILE = 0xD8D8D8;
	// the traffic server's next answer
	static volatile String body = "";
	static volatile int status = 200;
	// released at each request; a request waits, at most 5 s, until answer is counted down
	static final Semaphore asked = new Semaphore(0);
	/**
	 * A count of zero makes await return at once, so requests answer at once unless a test swaps
	 * in a latch of one before start.
	 */
	static volatile CountDownLatch answer = new CountDownLatch(0);

	static Midlet start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back below for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/trafficm.php", ex -> {
			asked.release();
			try {
				// The await result is ignored: after 5 s the reply goes out anyway with whatever
				// body and status hold then.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte b[] = body.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
		// Set before the MIDlet starts, so its first download already goes through the local
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
		// setCurrent takes effect on the phone's event thread
		Thread.sleep(500);
		return (Midlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// presses and releases the key of a game action
	static void key(int action) {
		// Fails with a ClassCastException if the current displayable is not a Canvas.
		int key = ((Canvas) display().getCurrent()).getKeyCode(action);
		display().keyPressed(key);
		display().keyReleased(key);
	}

	// one key press a frame: made while the loop is paused, so exactly one frame sees it
	static void press(Engine engine, int action, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			// The first Pause stops the loop and the second restarts it, each followed by 100 ms
			// for the loop to notice; seven presses take about 1.4 s.
			engine.Pause();
			Thread.sleep(100);
			key(action);
			engine.Pause();
			Thread.sleep(100);
		}
	}

	// what the phone's screen shows now
	static Image screen() {
		Image img = Image.createImage(176, 220);
		display().paint(img.getGraphics());
		return img;
	}

	// what Engine.Draw paints for the current state
	static Image draw(Engine engine) {
		Image img = Image.createImage(176, 220);
		engine.Draw(img.getGraphics());
		return img;
	}

	static int rgb(Image img, int x, int y) {
		int px[] = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha so results equal WHITE, TILE and the traffic
		// colours.
		return px[0] & 0xFFFFFF;
	}

	// how many threads are in Engine's frame loop
	static int loops() {
		// Counts one per matching frame, so any thread whose stack holds Engine.run is a running
		// loop.
		int n = 0;
		for (StackTraceElement st[] : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().equals("Engine") && e.getMethodName().equals("run"))
					n++;
		return n;
	}
}
