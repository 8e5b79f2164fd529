/*
 * MIDlet entry point: startApp creates the display and a single GameCanvas on first call and shows
 * it, pauseApp pauses the game only when a boolean property allows it, and destroyApp saves
 * settings, may open the base path, then exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Realio extends MIDlet {

	private Display display = null;
	private GameCanvas canvas = null;

	public void startApp() {

		if (null == display) {
			display = Display.getDisplay(this);
		}

		if (null == canvas) {
			canvas = new GameCanvas(this, -1, -1);
		}

		if ((null != display) && (null != canvas)) {
			display.setCurrent(canvas);
		}
	}

	public void pauseApp() {
		if (GameUtils.getBooleanProperty("HO-NO_HIDENOTIFY", false)) {
			if (canvas != null) {
				canvas.pauseGame();
			}
		}
	}

	public void destroyApp(boolean unconditional) {
		try {
			canvas.saveSettings();

			// Launch the platform request after we are done
			if (LayoutConfig.basePath != null && LayoutConfig.basePath.length() > 0) {
				platformRequest(LayoutConfig.basePath);
			}
		} catch (Exception e) {

		}
		// Runs even when saving or the request throws.
		notifyDestroyed();
	}
}
