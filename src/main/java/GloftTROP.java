/*
 * Creates one GameCanvas on first start, re-shows it with showNotify on later starts, forwards
 * hideNotify on pause, and clears the static canvas on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTROP extends MIDlet {
	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.showNotify();
		}
	}

	public final void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		canvas = null;
	}

	public static GameCanvas canvas = null;
}
