import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance and one screen are kept, so a later startApp reuses them.
 */
public class GMidlet extends MIDlet {
	static GMidlet instance =null;
	static GameScreen canvas=null;
	public static String appVersion="0.0.0";
	
	public GMidlet () {
	try {StringTable.load("/lng");} catch (IOException e) { e.printStackTrace(); }
		appVersion=getAppProperty ("MIDlet-Version");
		// Fallback for when the descriptor has no MIDlet-Version entry.
		if (appVersion==null) appVersion="1.0.0";
	}

	public final void startApp () {
		// startApp runs again after pauseApp. Only the first call builds the screen and starts its
		// thread; later calls show the same screen, unless it is already shown, and resume it.
		if (instance==null) {
			instance=this;
			canvas=new GameScreen ();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread (canvas).start();
		}
		else {
			if (Display.getDisplay (this).getCurrent () != canvas) Display.getDisplay (this).setCurrent (canvas);
			canvas.resume ();
		}
	}
	
	public final void pauseApp () {
		if (!canvas.paused) canvas.pause();
	}
	
	public final void destroyApp (boolean unconditional) {
		GameScreen.clearRepaint ();
		instance=null;
		canvas=null;
		notifyDestroyed();
	}
}
