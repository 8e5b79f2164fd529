import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This class holds some commonly-used methods.
 */
public final class GameUtils {
	/**
	 * The associated back pointer to the game object.
	 */
	public static GameCanvas renderer = null;

	/**
	 * Cached references.
	 */
	private final static Class objectClass = new Object().getClass();

	private static final String resourceRoots[] = { "", "/" };

	private static int rootIndex = 0;

	/**
	 * The MIDlet object.
	 */
	private static MIDlet midlet = null;

	/**
	 * The cache.
	 */
	private static Hashtable cache = null;

	/**
	 * The generic Random object.
	 */
	private final static Random random = new Random();

	/**
	 * Reads an application property with the given name from the JAD.
	 * 
	 * @param name
	 *            The application property
	 * @return The value of the property with the given name, or null if the property is not defined in the midlet-info.
	 */
	public static String getAppProperty(String name) {
		String value = null;
		if (null != midlet) {
			value = midlet.getAppProperty(name);
			if (null != value) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns a boolean property.
	 * 
	 * @param name
	 *            The parameter name
	 * @param defaultValue
	 *            The default value to return if the property does not exist
	 * @return The value of the parameter, or the default value
	 */
	public static boolean getBooleanProperty(final String name, final boolean defaultValue) {
		String value = getAppProperty(name);
		boolean result = defaultValue;
		if (null == value) {
			result = defaultValue;
		} else {
			if ("false".equals(value)) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns an int property.
	 * 
	 * @param name
	 *            The parameter name
	 * @param defaultValue
	 *            The default value to return if the property does not exist
	 * @return The value of the parameter, or the default value
	 */
	public static int getIntProperty(final String name, final int defaultValue) {
		String value = getAppProperty(name);
		if (null == value) {
			return defaultValue;
		} else {
			return Integer.parseInt(value);
		}
	}

	/*******************************************************************************************************************************************************************************************************
	 * Open resource file (JAR-relative).
	 * 
	 * @param filename
	 *            name of the file.
	 * @return the stream, or null if the resource was not found.
	 */

	public static InputStream openResource(String filename) {
		InputStream result = null;
		int lastWorkingRoot = rootIndex;
		int rootsLength = resourceRoots.length;
		for (int i = 0; i < rootsLength; i++) {
			int index = (i + lastWorkingRoot) % rootsLength;
			String actualName = resourceRoots[index] + filename;
			InputStream stream = objectClass.getResourceAsStream(actualName);
			if (null != stream) {
				rootIndex = index;
				result = stream;
				break;
			}
		}
		return result;
	}

	/*******************************************************************************************************************************************************************************************************
	 * Load image with the given name (JAR-relative).
	 * 
	 * @param filename
	 *            name of the file.
	 * @return the image, or null if it could not be loaded.
	 */

	public static Image loadImage(String filename) {
		GameCanvas.setWaitVisible(true);
		Image image = null;

		int lastWorkingRoot = rootIndex;
		int rootsLength = resourceRoots.length;
		for (int i = 0; i < rootsLength; i++) {
			int index = (i + lastWorkingRoot) % rootsLength;
			String actualName = resourceRoots[index] + filename;
			try {
				image = Image.createImage(actualName);
				rootIndex = index;
				break;
			} catch (IOException e) {
				// try the next root
			}
		}
		GameCanvas.setWaitVisible(false);
		return image;
	}

	/**
	 * Split the given string at the given separator char.
	 * 
	 * @param string
	 *            string.
	 * @param separator
	 *            separator char.
	 */

	public static Vector splitString(String string, char separator) {
		Vector result = new Vector();
		if (null == string) {
			return result;
		}
		int stringLength = string.length();
		int start = 0;
		for (int i = 0; i < stringLength; i++) {
			char c = string.charAt(i);
			if (c == separator) {
				String part = string.substring(start, i);
				part = part.trim();
				if (part.length() > 0) {
					result.addElement(part);
				}
				start = i + 1;
			}
		}

		if (start < stringLength) {
			String part = string.substring(start, stringLength);
			part = part.trim();
			if (part.length() > 0) {
				result.addElement(part);
			}
		}
		return result;
	}

	/**
	 * Sets the midlet.
	 */

	public static void setMidlet(MIDlet midlet) {
		GameUtils.midlet = midlet;
	}

	/**
	 * Clamps the given value between the given minimum and maximum.
	 * 
	 * @param val
	 *            the value.
	 * @param min
	 *            the min. allowed value.
	 * @param max
	 *            the max. allowed value.
	 * @return the new value.
	 */

	public static int clamp(final int val, final int min, final int max) {
		if (val < min) {
			return min;
		}
		if (val > max) {
			return max;
		}
		return val;
	}

	/**
	 * Wraps the given value.
	 * 
	 * @param val
	 *            the value.
	 * @param min
	 *            the min. allowed value.
	 * @param max
	 *            the max. allowed value.
	 * @return the new value.
	 */

	public static int wrap(final int val, final int min, final int max) {
		if (val < min) {
			return max;
		}
		if (val > max) {
			return min;
		}
		return val;
	}

	/**
	 * Creates a random value between the given range.
	 * 
	 * @param max
	 *            the max. value allowed.
	 */

	public static int randomUpTo(final int max) {
		return (random.nextInt() & Integer.MAX_VALUE) % (max + 1);
	}

	/**
	 * Creates a random value between the given range.
	 * 
	 * @param min
	 *            the min. value allowed.
	 * @param max
	 *            the max. value allowed.
	 */

	public static int randomRange(int min, int max) {
		return min + randomUpTo(max - min);
	}

	/**
	 * Requests a garbage collection.
	 */

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Divides the first number by the second in fixed point and multiplies the result by the third.
	 * 
	 * @param total
	 *            dividend.
	 * @param current
	 *            divisor.
	 * @param size
	 *            size.
	 * 
	 * @return product.
	 */
	public static int fixedPercent(int total, int current, int size) {
		return fixedMul(fixedDiv(total, current), size);
	}

	public static int percentOfHundred(int total, int current) {
		return fixedPercent(total, current, 100);
	}

	/**
	 * Multiplies two fixed-point numbers.
	 * 
	 * @param a
	 *            factor 1.
	 * @param b
	 *            factor 2.
	 * @return product.
	 */
	public static int fixedMul(int a, int b) {
		return (int) (((long) a * (long) b) >> 16);
	}

	/**
	 * Performs fixed-point division on the given arguments.
	 * 
	 * @param a
	 *            dividend.
	 * @param b
	 *            divisor.
	 * @return quotient, or 0 if the divisor is 0.
	 */
	public static int fixedDiv(int a, int b) {
		if (b == 0) {
			return 0;
		}

		return (int) (((((long) a) << 32) / ((long) b)) >> 16);
	}

	public static String unescapeUnicode(String s) {
		if (s.indexOf("\\u") >= 0) {
			StringBuffer sb = new StringBuffer(s);
			int i = 0;
			char[] c = new char[4];
			do {
				if (sb.charAt(i++) == '\\') {
					if (sb.charAt(i) == 'u') {
						sb.getChars(i + 1, i + 5, c, 0);
						sb.setCharAt(i - 1, (char) Integer.parseInt(new String(c), 16));
						sb.delete(i, i + 5);
					}
				}
			} while (i < sb.length());

			s = sb.toString();
		}
		return s;
	}

	// ------------------------- Watchdog support ------------------------------

	private static boolean watchdogEnabled = false;

	private static int watchdogTimeout = 15000;

	private static long watchdogStart = -1;

	public static void startWatchdog() {
		int timeout = getIntProperty("HO-WATCHDOG", 0);
		if (timeout > 0) {
			watchdogEnabled = true;
			watchdogTimeout = timeout;
		}
	}

	public static void checkWatchdog() {
		if (!watchdogEnabled)
			return;
		long now = System.currentTimeMillis();
		if (watchdogStart < 0) {
			watchdogStart = now;
			return;
		}
		if (now - watchdogStart >= watchdogTimeout) {
			GameCanvas.getInstance().pauseGame();
			GameCanvas.getInstance().repaintScreen();
		}
		watchdogStart = now;
	}

	public static void resetWatchdog() {
		watchdogStart = -1;
	}
}
