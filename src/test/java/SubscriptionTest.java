/*
 * Checks the start gate by launching mrcMIDlet with a Subscription-URL that points at a local
 * SubscriptionServer, then reading the static state of SubscriptionCanvas: 1 while the answer is
 * pending, 2 when not subscribed, 3 when allowed through. The server is created and started in the
 * constructor and stopped after each test, and its paid set decides the answer. startGate waits
 * until the state leaves 1 and returns the gate canvas held in canvas2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The subscription check at start: mrcMIDlet, SubscriptionCanvas and the stand-in server. */
public class SubscriptionTest {
    private final SubscriptionServer server;
    private Emulator emulator;

    public SubscriptionTest() throws Exception {
        // Port 0 lets the system pick a free port, which startGate reads back through getPort.
        server = new SubscriptionServer(0);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The emulator is null when a test failed before startGate assigned it.
        if (null == emulator) {
            return;
        }
        Object gate = Emulator.field(emulator.midlet, "canvas2");
        if (null != gate) {
            Emulator.set(gate, "running", false); // its thread spins in state 2 for good
        }
        emulator.halt();
    }

    private Object startGate() throws Exception {
        emulator = Emulator.start("mrcMIDlet", null, "Subscription-URL: http://localhost:" + server.getPort() + "/subscribe");
        Emulator.waitFor("the check's answer", 10000, () -> state() != 1);
        return Emulator.field(emulator.midlet, "canvas2");
    }

    private int state() {
        try {
            return (Integer) emulator.staticField("SubscriptionCanvas", "state");
        } catch (Exception e) {
            // Reporting 1 on a failed read keeps startGate waiting, just as a pending check does.
            return 1;
        }
    }

    /** Counts the pixels of that colour the canvas paints in rows [top, bottom) and columns [left, right). */
    private static int pixels(Object canvas, int color, int top, int bottom, int left, int right) throws Exception {
        // The canvas is painted into a fresh image of its own size, and only exact RGB matches
        // count. Rows 0 to h/2 and columns 0 to 4, for example, cover the left 4-pixel strip.
        int w = (Integer) Emulator.field(canvas, "width");
        int h = (Integer) Emulator.field(canvas, "height");
        Image image = Image.createImage(w, h);
        Emulator.call(canvas, "paint", image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                count += (color == (rgb[y * w + x] & 0xFFFFFF)) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void unpaidSubscriberSeesInvalidScreenAndHashQuits() throws Exception {
        Object gate = startGate();
        assertEquals(2, state());
        // The server matches SU before subid and U, so SU=player1 is the id that paid must contain
        // for an "OK".
        assertEquals("Q=Dv&A=realio-sku&C=demo-carrier&M=microemulator&U=5550100&SU=player1&subid=5550100", server.lastQuery);
        int w = (Integer) Emulator.field(gate, "width");
        int h = (Integer) Emulator.field(gate, "height");
        Emulator.set(gate, "running", false); // its repaints share the Menu's style with ours
        ((Thread) emulator.staticField("SubscriptionCanvas", "thread")).join(5000);
        // setStyle(1): white on a red outline; setStyle(2): white on a black outline
        assertTrue("heading and renew text", pixels(gate, 0xFFFFFF, 0, h / 2, 0, w) > 200);
        assertTrue("their red outline", pixels(gate, 0xFF0000, 0, h / 2, 0, w) > 200);
        assertEquals("renew text wrapped to width - 10", 0, pixels(gate, 0xFFFFFF, 0, h / 2, 0, 4));
        assertTrue("#Exit label", pixels(gate, 0xFFFFFF, h - 20, h, w - 45, w) > 20);
        assertTrue("its black outline", pixels(gate, 0, h - 20, h, w - 45, w) > 20);

        // Key 48 ('0') leaves the MIDlet running, while 35 ('#') ends it.
        Emulator.call(gate, "keyPressed", 48);
        assertFalse(emulator.destroyed());
        Emulator.call(gate, "keyPressed", 35);
        Emulator.waitFor("the MIDlet to end", 5000, emulator::destroyed);
    }

    @Test
    public void paidSubscriberStartsTheGame() throws Exception {
        server.paid.add("player1");
        startGate();
        emulator.waitScreen(1, 10000);
        assertEquals(3, state());
    }

    @Test
    public void serverDownCountsAsNotSubscribedAndRightSoftKeyQuits() throws Exception {
        // With the server stopped before start, the request fails and the state becomes 2, the
        // same as for an unpaid subscriber.
        server.stop();
        Object gate = startGate();
        assertEquals(2, state());
        Emulator.call(gate, "keyPressed", -7);
        Emulator.waitFor("the MIDlet to end", 5000, emulator::destroyed);
    }
}
