import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMENY extends MIDlet {
	public final void startApp() {
		// The canvas is static, so it is null only on first start or after destroyApp; a resume
		// reuses the existing screen.
		if (canvas == null) {
			this.instance = this;
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
			// A resumed screen gets showNotify called directly to restart it.
			this.canvas.showNotify();
		}
	}

	public final void pauseApp() {
		if (this.canvas != null)
			this.canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		// Clearing the statics lets a later startApp build a fresh screen.
		this.canvas = null;
		this.instance = null;
	}

	public static GloftMENY instance = null;
	public static GameCanvas canvas = null;
}
