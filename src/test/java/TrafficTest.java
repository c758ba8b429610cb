/*
 * Sets the first traffic answer and a held latch before the phone starts, so the first request
 * waits and the screen can be caught during the download. Later tests call operate_traf directly
 * with new status and body, then read colours at the segments' screen positions. Name order
 * matters: test2NonOk runs before test2TextEnding, since N sorts before T, and leaves status 404
 * for it to reset.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Traffic segments downloaded through the phone's HTTP proxy and drawn over the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrafficTest {
	/**
	 * Expected RGB at segment pixels; OVERLAY is read at the screen centre while traf.png shows.
	 */
	static final int GREEN = 0x2EB135, ORANGE = 0xFFA000, RED = 0xFF0000, OVERLAY = 0x3050A0;
	static Engine engine;

	@BeforeClass
	public static void start() throws Exception {
		// at the first screen (1300,1100): green at y 40, hidden at y 60, red at y 80
		Phone.body = "1;1320,1140,1400,1140,0;0;1320,1160,1400,1160,0;3;1320,1180,1400,1180,0;";
		// A count of one holds the MIDlet's first download until test1 counts it down.
		Phone.answer = new CountDownLatch(1);
		engine = Phone.start().gEngine;
	}

	@Test
	public void test1DownloadDrawsSegmentsInTheirColours() throws Exception {
		// Waits up to 10 s for the MIDlet's first request to reach the server.
		assertTrue(Phone.asked.tryAcquire(10, SECONDS));
		Image shown = Phone.screen();
		Phone.answer.countDown();
		// the screen shows traf.png centred while the download waits
		assertEquals(OVERLAY, Phone.rgb(shown, 88, 110));
		Thread.sleep(300);
		Image img = Phone.draw(engine);
		// The segment 1320..1400 at y 1140, less the view at 1300,1100, lands at screen x 20..100,
		// y 40, so x 60 is on it.
		assertEquals(GREEN, Phone.rgb(img, 60, 40));
		assertEquals(Phone.WHITE, Phone.rgb(img, 60, 60));
		assertEquals(RED, Phone.rgb(img, 60, 80));
		assertEquals(Phone.WHITE, Phone.rgb(img, 88, 110));
	}

	@Test
	public void test2NonOkStatusKeepsPreviousLines() throws Exception {
		// The 404 body's segment at y 1200 would land at screen y 100; that pixel stays white and
		// the earlier green remains.
		Phone.status = 404;
		Phone.body = "2;1320,1200,1400,1200,0;";
		engine.operate_traf();
		Image img = Phone.draw(engine);
		assertEquals(GREEN, Phone.rgb(img, 60, 40));
		assertEquals(Phone.WHITE, Phone.rgb(img, 60, 100));
	}

	@Test(timeout = 5000)
	public void test2TextEndingAfterChainsZeroIsParsed() throws Exception {
		Phone.status = 200;
		Phone.body = "2;1320,1200,1400,1200,0";
		// The test's timeout fails it if operate_traf does not return within 5 s on this body.
		engine.operate_traf();
		assertEquals(ORANGE, Phone.rgb(Phone.draw(engine), 60, 100));
	}

	@Test
	public void test3GetNumber() {
		StringObj s = new StringObj();
		s.s = "12,34;";
		// Reads digits up to the separator and leaves the text after it in s.s: "12,34;" gives 12
		// and "34;".
		assertEquals(12, engine.get_Number(s));
		assertEquals("34;", s.s);
		// a number with nothing after it is lost
		s.s = "7";
		assertEquals(-1, engine.get_Number(s));
		assertEquals("", s.s);
		s.s = "5-3;";
		assertEquals(-1, engine.get_Number(s));
		// Cyrillic letters are not digits
		s.s = "\u0430\u0431 7;";
		assertEquals(7, engine.get_Number(s));
	}

	@Test
	public void test5InQuadratIsStrict() {
		// Edges are outside: 0 and 10 fail, while 1 and 5 between them pass.
		assertTrue(engine.inQuadrat(1, 1, 10, 10));
		assertFalse(engine.inQuadrat(0, 5, 10, 10));
		assertFalse(engine.inQuadrat(5, 10, 10, 10));
	}

	@Test
	public void test4WinToUtf() {
		assertEquals("\u0410\u0430\u044F A\u00BF", Engine.WinToUtf("\u00C0\u00E0\u00FF A\u00BF"));
	}
}
