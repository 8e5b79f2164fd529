/*
 * Runs its start logic once per process. When the HO-MRC property matches a fixed value, it calls
 * the inherited start directly. Otherwise it builds a subscription URL from application
 * properties, sizes and configures a subscription canvas, starts it and shows it. On that path it
 * also stores this MIDlet in the static instance field, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;

public class mrcMIDlet extends Realio {

	/**
	 * Static, so startApp calls after the first one do nothing.
	 */
	private static boolean ___firstStart = true;
	public static mrcMIDlet instance = null;

	public void startApp() {

		if (___firstStart) {
			if ("HO-8675309".equals(getAppProperty("HO-MRC"))) {
				startSuper();
			} else {
				String uid;
				String ret;
				try {

					canvas2 = new SubscriptionCanvas();
					canvas2.setFullScreenMode(true);

					// String concatenation appends an undefined property as the text null, e.g.
					// "&A=null".
					StringBuffer ___URL = new StringBuffer();

					___URL.append(getAppProperty("Subscription-URL")); //$NON-NLS-1$
					___URL.append("?Q=Dv"); //$NON-NLS-1$

					uid = getAppProperty("Mserver-SKU-Id"); //$NON-NLS-1$
					___URL.append("&A=" + uid); //$NON-NLS-1$
					uid = getAppProperty("Mserver-Carrier-Id"); //$NON-NLS-1$
					___URL.append("&C=" + uid); //$NON-NLS-1$

					uid = getAppProperty("JCI-Device-Model"); //$NON-NLS-1$
					___URL.append("&M=" + uid);

					uid = getAppProperty("CarrierDeviceId"); //$NON-NLS-1$
					___URL.append("&U=" + uid); //$NON-NLS-1$
					uid = getAppProperty("Mserver-User-Id"); //$NON-NLS-1$

				    ___URL.append("&SU=" + uid); //$NON-NLS-1$
				    uid = getAppProperty("CarrierDeviceId"); //$NON-NLS-1$
				    ___URL.append("&subid=" + uid); //$NON-NLS-1$
				    SubscriptionCanvas.url = ___URL.toString();

					// A non-numeric value throws to the outer catch, which skips the remaining
					// setup.
					ret = getAppProperty("DIMW"); //$NON-NLS-1$
					if (ret != null) {
						canvas2.width = Integer.parseInt(ret);
					} else {
						canvas2.width = canvas2.getWidth();
					}

					ret = getAppProperty("DIMH"); //$NON-NLS-1$
					if (ret != null) {
						canvas2.height = Integer.parseInt(ret);
					} else {
						canvas2.height = canvas2.getHeight();
					}

					ret = getAppProperty("HO-RSK"); //$NON-NLS-1$
					// Stays at -7 when HO-RSK is absent or not a number.
					int softKey = -7;
					if (ret != null) {
						try {
							softKey = Integer.parseInt(ret);
						} catch (NumberFormatException exc) {
						}
					}
					SubscriptionCanvas.softKey = softKey;

					canvas2.start2();
				} catch (Exception q) {
				}
				// Reached whether or not the setup above threw.
				instance = this;
				Display.getDisplay(this).setCurrent(canvas2);
			}

			___firstStart = false;
		}
	}

	private SubscriptionCanvas canvas2 = null;

	/**
	 * Exceptions from the inherited start are swallowed here.
	 */
	public final void startSuper() {
		try {
			super.startApp();
		} catch (Exception e) {
		}
	}

	public final void quit() {
		super.notifyDestroyed();
	}

}
