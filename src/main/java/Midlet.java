/*
 * Hosts the Engine canvas as a MIDlet. startApp builds a fresh Engine, shows it, attaches an Exit
 * command and starts its thread. pauseApp toggles the engine's pause flag, and Exit or destroyApp
 * stops the engine loop and drops it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener {
	public Engine gEngine;
	private Command exit = new Command("Exit", Command.EXIT, 1);

	/**
	 * Every call, including a resume, builds a new Engine and thread; the old one's loop ends.
	 */
	public void startApp () {
		if (gEngine != null) gEngine.Quit ();
		gEngine = new Engine ();
		Display.getDisplay (this).setCurrent (gEngine);
		gEngine.addCommand(exit);
		gEngine.setCommandListener(this);
		gEngine.Init ();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			// destroyApp runs first because notifyDestroyed does not call it.
			destroyApp(true); 
			notifyDestroyed();
		}
	}

	public void pauseApp () {
		gEngine.Pause ();
	}

	public void destroyApp (boolean unconditional) {
		if (gEngine != null) {
			gEngine.Quit ();
			gEngine = null;
		}
		System.gc ();
	}

}
