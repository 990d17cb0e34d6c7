/*
 * Creates one GameCanvas on first start and keeps it and this MIDlet in statics; later starts
 * re-show the canvas with showNotify, pause forwards hideNotify, and destroy clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMENY extends MIDlet {
	public final void startApp() {
		if (canvas == null) {
			instance = this;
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
		instance = null;
	}

	public static GloftMENY instance = null;
	public static GameCanvas canvas = null;
}
