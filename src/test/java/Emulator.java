/*
 * Starts the game headless inside MicroEmulator and gives tests reflective access to it. start
 * rewrites the JAD into a temp file, and the constructor builds an emulator context whose resource
 * lookups go through the running MIDlet's class and whose platform requests are only recorded.
 * Every later lookup starts from the midlet captured there: type() loads classes through its
 * loader, canvas() gets the game's canvas singleton, and field, set and call walk superclass
 * chains to reach private members. halt must run between tests so one emulator's threads end
 * before the next starts.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs the game in MicroEmulator with no window, its classes loaded by the host's MIDlet class
 * loader (so their resource lookups resolve), and reaches into the running game by reflection.
 */
final class Emulator {
    /**
     * Resolved against the working directory, so tests must run from the project root.
     */
    static final Path JAD = Path.of("realio.jad");

    final Common common;
    /**
     * URLs the game asked the platform to open, in order; waitEnd in the tests compares against
     * this list.
     */
    final List<String> platformRequests = new ArrayList<>();
    final MIDlet midlet;

    /** Starts midletClass with the JAD's properties, each "Name: value" of extra replacing or adding one, a bare "Name:" removing it. */
    static Emulator start(String midletClass, RecordStoreManager records, String... extra) throws Exception {
        // Each extra line is matched by its name up to and including the colon, e.g.
        // "MIDlet-Version: 2.3.4" gives "MIDlet-Version:", which removes every line with that
        // prefix. A line without a colon gives an empty name, which matches and removes every
        // line.
        List<String> jad = new ArrayList<>(Files.readAllLines(JAD));
        for (String line : extra) {
            String name = line.substring(0, line.indexOf(':') + 1);
            jad.removeIf(l -> l.startsWith(name));
            if (!line.equals(name)) jad.add(line);
        }
        // A fresh temp file each time, so concurrent or repeated starts never share a property
        // set.
        Path file = Files.createTempFile("realio", ".jad");
        Files.write(file, jad);
        return new Emulator(midletClass, file, records);
    }

    private Emulator(String midletClass, Path jad, RecordStoreManager records) throws Exception {
        Logger.removeAllAppenders();
        // The context only sets up display, input and fonts objects; nothing is drawn to a window.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resolves through the current MIDlet's class, and so through its loader, because the
            // game's resources live with classes loaded from target/classes.
            public java.io.InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Returning false here means no URL is ever actually opened.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        common = new Common(context);
        // Memory-backed record stores start empty on each run unless a manager is passed in and
        // replaces the default.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad", jad.toString(), midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the game reads saved data from the earlier emulator's stores
        // when it starts.
        if (null != records) {
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        // Captured once; destroyed() and type() depend on this instance even after the MIDlet is
        // torn down.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet and its threads, as closing the emulator does. */
    void stop() {
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    boolean destroyed() {
        // The bridge drops a MIDlet's context once it is destroyed, so a null context means the
        // game has ended.
        return null == MIDletBridge.getMIDletContext(midlet);
    }

    /**
     * Ends GameCanvas's tick and render threads (their loops return on an interrupt), which outlive
     * destroyApp and stop(), then the MIDlet if it still runs. Without it a stopped game's screen
     * timeout can later post 15 or 67 and reach the next test's emulator.
     */
    void halt() throws Exception {
        // Null if the game has not yet created its canvas; the thread interrupts are then skipped.
        Object canvas = canvas();
        if (null != canvas) {
            ((Thread) field(canvas, "tickThread")).interrupt();
            ((Thread) field(canvas, "renderThread")).interrupt();
        }
        if (!destroyed()) {
            stop();
        }
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // Goes through the game's loader so the returned Class is the one the running game uses;
        // the same name on the test classpath could be a separate Class object.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Object canvas() throws Exception {
        return call(type("GameCanvas"), "getInstance");
    }

    /** The id of the screen on top, or -1 before the first. */
    int screen() throws Exception {
        Object layout = field(canvas(), "currentScreen");
        // itemId is unboxed from the field's Integer value.
        return null == layout ? -1 : (Integer) field(layout, "itemId");
    }

    void key(int code) throws Exception {
        Object canvas = canvas();
        // Press and release are sent back to back with no delay between them.
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
    }

    /** Posts a message to the game's own queue. */
    Object post(int... keyAndCoordinates) throws Exception {
        // One int parameter per value, so post(5, 6) looks up a two-int PropertyNode constructor.
        Class<?>[] types = new Class<?>[keyAndCoordinates.length];
        Arrays.fill(types, int.class);
        Constructor<?> make = type("PropertyNode").getConstructor(types);
        Object node = make.newInstance(Arrays.stream(keyAndCoordinates).boxed().toArray());
        call(canvas(), "enqueue", node);
        return node;
    }

    static Object field(Object target, String name) throws Exception {
        return fieldOf(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        fieldOf(target.getClass(), name).set(target, value);
    }

    Object staticField(String type, String name) throws Exception {
        return fieldOf(type(type), name).get(null);
    }

    void setStatic(String type, String name, Object value) throws Exception {
        fieldOf(type(type), name).set(null, value);
    }

    private static Field fieldOf(Class<?> type, String name) throws NoSuchFieldException {
        // The first field with that name wins, searching from the runtime class up through its
        // superclasses; setAccessible lets private fields be read and written.
        for (Class<?> c = type; null != c; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count on target (its class when target is one). */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, invoked with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; null != c; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matching is by name, argument count and compatible argument types only; among
                // overloads that all accept the arguments, the first one getDeclaredMethods
                // returns is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the game's own Exception so tests see it directly; Errors stay
                        // wrapped.
                        throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // wrap() maps a primitive parameter to its box, e.g. int to Integer, so a boxed
            // argument passes isInstance.
            Class<?> t = java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType();
            // A null argument is accepted for any parameter type.
            if (null != args[i] && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so a condition that turns true at the last
        // poll still passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    /** Waits until the screen on top has the id. */
    void waitScreen(int id, long millis) throws InterruptedException {
        waitFor("screen " + id, millis, () -> {
            try {
                // Exceptions here, e.g. while the canvas or its first screen does not exist yet,
                // count as a screen that does not match yet.
                return screen() == id;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
