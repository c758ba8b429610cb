/*
 * Runs the real MIDlet in the headless phone with test names that fix the order, because each test
 * starts from the state the previous one left. The view scrolled in test2 is the position that
 * test3's pause checks read, and test4's exit ends the one run that start began. Pixels come from
 * Phone.draw and running frame loops from Phone.loops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The phone's jobs in the order a user meets them: start, scroll the map, pause, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
	/**
	 * Set once in start and shared by all four tests.
	 */
	static Midlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Phone.start();
	}

	/**
	 * Takes the first command on the current displayable as Exit and fails the calling test if its
	 * label or type differ, so a change in command order shows up here.
	 */
	static Command exit() {
		Command exit = ((CommandUI) Phone.display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
		assertEquals("Exit", exit.getLabel());
		assertEquals(Command.EXIT, exit.getCommandType());
		return exit;
	}

	@Test
	public void test1StartShowsEngineFullScreenWithExit() throws Exception {
		assertSame(midlet.gEngine, Phone.display().getCurrent());
		assertTrue(Phone.display().isFullScreenMode());
		exit();
		// A count of one means start launched exactly one thread running Engine.run.
		assertEquals(1, Phone.loops());
	}

	@Test
	public void test2KeysScrollMapOntoTile8_2() throws Exception {
		// from 1300,1100 to 2000,600: tile 8_2 starts at x 48, tile 8_3 below y 168 is missing
		Phone.press(midlet.gEngine, Canvas.RIGHT, 7);
		Phone.press(midlet.gEngine, Canvas.UP, 5);
		Image img = Phone.draw(midlet.gEngine);
		assertEquals(Phone.WHITE, Phone.rgb(img, 47, 0));
		assertEquals(Phone.TILE, Phone.rgb(img, 48, 0));
		assertEquals(Phone.TILE, Phone.rgb(img, 175, 167));
		assertEquals(Phone.WHITE, Phone.rgb(img, 175, 168));
		// 100 pixels a frame
		Phone.press(midlet.gEngine, Canvas.LEFT, 1);
		img = Phone.draw(midlet.gEngine);
		// One LEFT frame moves the view from 2000 to 1900, so the tile edge shifts 100 pixels
		// right, from 48 to 148.
		assertEquals(Phone.WHITE, Phone.rgb(img, 147, 0));
		assertEquals(Phone.TILE, Phone.rgb(img, 148, 0));
		// at 2100 the top-left tile is 8_2, reloaded into the first slot at x -52
		Phone.press(midlet.gEngine, Canvas.RIGHT, 2);
		img = Phone.draw(midlet.gEngine);
		// Two RIGHT frames go from 1900 to 2100, putting the edge that sat at 48 at -52, so column
		// 0 is inside the tile while the gap below row 168 stays.
		assertEquals(Phone.TILE, Phone.rgb(img, 0, 0));
		assertEquals(Phone.WHITE, Phone.rgb(img, 0, 168));
	}

	@Test
	public void test3PauseStopsFramesUntilSecondCall() throws Exception {
		// The first pauseApp stops frames, so the LEFT pressed below is not applied and column 0
		// still shows the tile at 2100.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(100);
		Phone.key(Canvas.LEFT);
		Thread.sleep(300);
		assertEquals(Phone.TILE, Phone.rgb(Phone.draw(midlet.gEngine), 0, 0));
		// The second call lets frames run again.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		// the latched key moves the view back to 2000 once frames run again
		assertEquals(Phone.WHITE, Phone.rgb(Phone.draw(midlet.gEngine), 47, 0));
		// the host's resume builds a new engine, and the paused one's loop ends
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		// Still one loop: the new engine's runs and the paused one's has ended.
		assertEquals(1, Phone.loops());
	}

	@Test
	public void test4ExitEndsLoopAndMidlet() throws Exception {
		// Fires Exit as if the user chose it on the engine's canvas.
		Phone.display().commandAction(exit(), midlet.gEngine);
		Thread.sleep(500);
		// After 500 ms no Engine.run is left on any stack, gEngine is cleared and the bridge no
		// longer holds this MIDlet.
		assertEquals(0, Phone.loops());
		assertNull(midlet.gEngine);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
