import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Debugging and log flags, code-wide.
 */

public final class Flags {
	public static final Object ON_VALUE = "on";

	public static final Object OFF_VALUE = "off";

	/*******************************************************************************************************************************************************************************************************
	 * Flag values, indexed by flag number.
	 */

	private static Object[] values = new Object[15];

	static {
		String[] metadata = { null, null, null, null, null, null, "game.bizarro.mode", "game.show.3D", "game.3D.use.mascot", "runtime.show.mem", "music.force.qcp", null, "debug.show.load.text",
				"debug.pp" };

		// default options
		values[6] = OFF_VALUE;
		values[7] = OFF_VALUE;
		values[8] = OFF_VALUE;
		values[9] = OFF_VALUE;
		values[10] = OFF_VALUE;
		values[12] = OFF_VALUE;
		values[14] = ON_VALUE;
	}

	/**
	 * Checks if the given flag is set or not.
	 * 
	 * @param which
	 *            which flag.
	 * @return true, if it is set.
	 */

	public static boolean isSet(int which) {
		return ON_VALUE.equals(values[which]);
	}

	/**
	 * Sets the given flag to true.
	 * 
	 * @param which
	 *            which flag.
	 */

	public static void setOn(int which) {
		values[which] = ON_VALUE;
	}

	/**
	 * Sets the given flag to false.
	 * 
	 * @param which
	 *            which flag.
	 */

	public static void setOff(int which) {
		values[which] = OFF_VALUE;
	}

	/**
	 * Sets the given flag to the given value.
	 * 
	 * @param which
	 *            which flag.
	 * @param value
	 *            value.
	 */

	public static void setValue(int which, Object value) {
		values[which] = value;
	}

	/**
	 * Gets the value of the given flag.
	 * 
	 * @param which
	 *            which flag.
	 * @return value.
	 */

	public static Object getValue(int which) {
		return values[which];
	}

	/**
	 * Clears the value of the given flag.
	 * 
	 * @param which
	 *            which flag.
	 */

	public static void clearValue(int which) {
		values[which] = null;
	}

	/**
	 * Save settings.
	 * 
	 * @param out
	 *            the output stream.
	 */

	public static void save(DataOutputStream out) {
		try {
			for (int n = 0; n < 15; n++) {
				out.writeBoolean(isSet(n));
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Load settings.
	 * 
	 * @param in
	 *            the input stream.
	 */

	public static void load(DataInputStream in) {
		try {
			for (int n = 0; n < 15; n++) {
				if (in.readBoolean()) {
					setOn(n);
				} else {
					setOff(n);
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
