import static org.junit.Assert.*;

import java.io.*;

import org.junit.After;
import org.junit.Test;

/** Playing a song: the play screen, results, pause, saved progress, and the rules they rest on. */
public class PlayTest {
    private Emulator em;

    @After
    public void stop() throws Exception {
        if (null != em) em.halt();
    }

    /** Starts Realio, English, sound off, demo mode off: the main menu. */
    private void start(Object records) throws Exception {
        em = Emulator.start("Realio", (org.microemu.RecordStoreManager) records);
        // Ends the splash chain at once: a key on a splash that times out meanwhile would select on the next screen.
        em.waitScreen(1, 10000);
        em.post(5, 6);
        em.waitScreen(6, 5000);
        key(-5, 5);
        em.key(-2);
        key(-5, 3);
        em.setStatic("LayoutConfig", "demoMode", false);
    }

    private boolean is(int screen) throws Exception { return em.screen() == screen; }

    private void key(int code, int screen) throws Exception {
        em.key(code);
        em.waitScreen(screen, 5000);
    }

    private static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Emulator.waitFor(what, 5000, () -> { try { return condition.call(); } catch (Exception e) { return false; } });
    }

    private Object top() throws Exception { return Emulator.field(em.canvas(), "currentScreen"); }

    private Object session() throws Exception { return em.staticField("ListLayout", "activeHandler"); }

    private Object score() throws Exception { return Emulator.call(session(), "getScore"); }

    /** The texts of the screen on top (measuring encodes them, wrapping at spaces) and star rows, a line each. */
    private String texts() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object item : (Iterable<?>) Emulator.field(top(), "entries")) {
            Object t = Emulator.field(item, "target");
            if (t instanceof byte[]) t = new String((byte[]) t, "ISO-8859-1").replace('\n', ' ');
            if (t instanceof String) b.append(t).append('\n');
            if (null != t && t.getClass().getName().equals("Container") && null != Emulator.field(t, "on")) b.append("stars ").append(Emulator.field(t, "lit")).append('\n');
        }
        return b.toString();
    }

    /** From the main menu: play, the difficulty, the song list. */
    private void list(int difficulty) throws Exception {
        key(-5, 160);
        for (int i = 0; i < difficulty; i++) em.key(-2);
        key(-5, 161);
    }

    /** From the main menu (difficulty) or song list: the stage's instrument entry; waits for its session. */
    private Object play(int difficulty, int row, int col, int instrument) throws Exception {
        if (!is(161)) list(difficulty);
        for (int i = 0; i < 40; i++) {
            Object a = Emulator.call(top(), "getSelectedAction"), at = Emulator.field(top(), "focusIndex");
            if (a.toString().startsWith("<13|[0,0,0]|2:" + instrument + ">") && Emulator.field(Emulator.field(a, "next"), "next").toString().startsWith("<2|[163," + row + "," + col + "]")) break;
            em.key(-2);
            until("focus", () -> !at.equals(Emulator.field(top(), "focusIndex")));
        }
        em.key(-5);
        return playing(null);
    }

    /** Waits for a new session taking keys (a paint has seen it: loading off). */
    private Object playing(Object other) throws Exception {
        until("session", () -> is(163) && null != session() && other != session() && !(Boolean) em.staticField("GameCanvas", "loading"));
        return session();
    }

    @Test
    public void songPlayedWithKeysToResults() throws Exception {
        start(null);
        Object s = play(1, 0, 1, 0); // Low Tide, medium, guitar
        Object[] notes = (Object[]) em.staticField("Unit", "tiles");
        int[] lanes = (int[]) Emulator.field(s, "lanes");
        // 24 notes from 2 s, the chord 24 (lanes 1 and 3), 1:2 held two steps
        assertEquals("24 2000 10 600", notes.length + " " + Emulator.call(notes[0], "getGroup") + " " + lanes[6] + " " + Emulator.field(notes[7], "size"));
        Object timer = Emulator.field(em.canvas(), "ticker");
        for (int i = 0; i < notes.length; i++) {
            int time = (Integer) Emulator.call(notes[i], "getGroup");
            while ((Integer) Emulator.call(timer, "getElapsed") < time + 20) Thread.sleep(3);
            if (2 == i) continue; // a miss
            for (int lane = 0; lane < 4; lane++) if (0 != (lanes[i] >> lane & 1)) em.key('1' + lane);
        }
        em.waitScreen(164, 5000); // 2 hits, a miss, then 21 hits: 9 at x1, 10 at x2, 2 at x3
        assertTrue(texts(), texts().contains("Low Tide\nScore: 1850\nAccuracy: 95%\nBest streak: 21\nstars 4"));
    }

    @Test
    public void pauseByLeftSoftKeyBackOrHidingThenResume() throws Exception {
        start(null);
        Object s = play(0, 0, 1, 0);
        for (int how = 0; how < 4; how++) {
            if (2 == how) Emulator.call(em.canvas(), "hideNotify"); else em.key(0 == how ? -6 : -8);
            em.waitScreen(242, 5000);
            assertNull(session());
            assertEquals("Paused\nResume\nMain Menu\nSound\nHow to Play\n", texts());
            if (3 == how) break;
            em.key(-5);
            s = playing(s);
            assertEquals(1, Emulator.field(s, "col"));
        }
        em.key(-2);
        key(-5, 3);
    }

    /** Ends the running song with this score, perfect, as if played; takes the results. */
    private void finish(int points, int screen) throws Exception {
        Emulator.set(score(), "score", points);
        Emulator.set(score(), "perfect", true);
        em.post(17);
        em.waitScreen(screen, 5000);
        if (164 == screen) key(-5, 161);
    }

    @Test
    public void firstRowOnHardOpensEncoreNextRowAndPickAndIsKeptAfterRestart() throws Exception {
        start(null);
        play(2, 0, 0, 0);
        finish(1000, 164);
        assertFalse(texts().contains("Storm Front"));
        play(2, 0, 1, 1);
        finish(2000, 164);
        assertTrue(texts().contains("Storm Front") && !texts().contains("Main Stage"));
        play(2, 0, 2, 0);
        finish(3000, 165);
        assertTrue(texts(), texts().contains("Bronze Pick"));
        key(-5, 164);
        key(-5, 161);
        assertTrue(texts().contains("Main Stage"));
        Object records = em.common.getRecordStoreManager();
        em.halt();
        start(records);
        list(2);
        for (String line : new String[] {"Total score: 6000", "Neon Highway\n     Guitar    1000\nstars 5\n     Drums    0\n", "Drums    2000\nstars 5", "Storm Front\n     Guitar    3000\nstars 5", "Main Stage"})
            assertTrue(texts(), texts().contains(line));
    }

    @Test
    public void brokenChartShowsTheErrorScreenAndAMissingOneStaysLoading() throws Exception {
        start(null);
        Emulator.call(em.midlet.getClass().getClassLoader(), "addURL", new File("target/test-classes").toURI().toURL());
        Object table = newInstance("ResourceTable");
        Emulator.call(table, "load", new ByteArrayInputStream("1|Test\nbroken,Broken,Nobody,2000\nmissing,Missing,Nobody,2000\n".getBytes()), null);
        for (int col = 0; col < 2; col++) {
            Object node = em.type("PropertyNode").getConstructor(int.class, int.class, int.class, int.class).newInstance(3, 163, 0, col);
            Emulator.call(em.canvas(), "enqueue", Emulator.call(node, "put", 5, table));
            em.waitScreen(0 == col ? 86 : 163, 5000);
            if (0 == col) assertTrue(texts(), texts().contains("Sorry, this song could not be loaded."));
        }
        Thread.sleep(300);
        assertTrue(is(163) && null == session() && (Boolean) em.staticField("GameCanvas", "loading"));
    }

    private Object newInstance(String type, Object... args) throws Exception {
        java.lang.reflect.Constructor<?> c = em.type(type).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    private Object session, timer, keys;

    /** A session of a chart given as note times and lane bits, each lane 1 ms long. */
    private void newSession(int... timeAndLanes) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(timeAndLanes.length / 2);
        for (int i = 0; i < timeAndLanes.length; i += 2) {
            d.writeInt(timeAndLanes[i]);
            d.writeShort(i / 2);
            d.writeByte(0);
            for (int lane = 0; lane < 4; lane++) d.writeShort(timeAndLanes[i + 1] >> lane & 1);
        }
        timer = newInstance("FrameTimer");
        keys = newInstance("SoftKeys", -6, -7, -8, -5, -3, -4);
        session = newInstance("Session", null, null, Emulator.call(em.canvas(), "loadLocalText"), new DataInputStream(new ByteArrayInputStream(b.toByteArray())), null, null, false, 0, null, null, 0, 0, 0, null, timer);
    }

    /** Presses the lane keys at their times ("key@ms,..."), polls at now: points/streak/misses, at the end 17 and perfect. */
    private String judge(String presses, int now) throws Exception {
        for (String p : presses.split(",")) if (!p.isEmpty()) Emulator.call(keys, "onKey", (int) p.charAt(0), 0, Integer.parseInt(p.substring(2)), true);
        Emulator.set(timer, "elapsed", now);
        Object end = Emulator.call(session, "pollAction", keys), t = Emulator.call(session, "getScore");
        return Emulator.field(t, "score") + "/" + Emulator.call(t, "getStreak") + "/" + Emulator.field(t, "misses") + (null == end ? "" : " " + end + " " + Emulator.field(t, "perfect"));
    }

    @Test
    public void judgingMultiplierRatingsAndProgressRules() throws Exception {
        start(null);
        // A hit within WINDOW (150 ms) either side with the note's lanes, a chord with all; missed once WINDOW past.
        newSession(1000, 1, 2000, 6, 3000, 8, 4000, 1);
        String[] steps = ("1@849;849;0/0/0;1@850;850;50/1/0;2@2000;2000;50/1/0;3@2010;2010;100/2/0;1@3000;3150;100/2/0;"
            + "4@3151;3151;100/0/1;1@4150;4150;150/1/1;;5501;150/1/1;;5502;150/1/1 <17|[0,0,0]> false").split(";");
        for (int i = 0; i < steps.length; i += 3) assertEquals(steps[i], steps[i + 2], judge(steps[i], Integer.parseInt(steps[i + 1])));
        em.setStatic("LayoutConfig", "keypressSupport", false); // keypress_support: single, a chord's lowest lane hits it
        newSession(1000, 6);
        assertEquals("0/0/0", judge("3@1000", 1000));
        assertEquals("50/1/0", judge("2@1000", 1000));
        assertEquals("50/1/0 <17|[0,0,0]> true", judge("", 2502));
        em.setStatic("LayoutConfig", "keypressSupport", true);

        // The multiplier: x2 from a streak of 10, x3 from 20, x4 from 30; a miss resets it.
        Object t = newInstance("ScoreTracker");
        String multipliers = "";
        for (int i = 0; i < 32; i++) {
            Emulator.call(t, 31 == i ? "onMiss" : "onHit", 0);
            multipliers += Emulator.call(t, "getMultiplier");
        }
        assertEquals("11111111122222222223333333333441", multipliers);
        Emulator.call(t, "resetBest", 0);
        assertEquals(0, Emulator.field(t, "bestStreak"));
        // Ratings: no score 0, accuracy up to 90% 3, up to 96% 4, above 5 (a perfect run 5, above).
        for (int[] c : new int[][] {{0, 10, 0}, {9, 10, 3}, {19, 20, 4}, {99, 100, 5}}) {
            t = newInstance("ScoreTracker");
            for (int i = 0; i < c[0]; i++) Emulator.call(t, "onHit", 0);
            Emulator.set(t, "streakBase", c[1]);
            Emulator.set(t, "score", c[0]);
            assertEquals(c[2], Emulator.call(t, "getRating"));
        }

        // Progress: under 3 stars nothing is kept, a count only rises; the first row on easy gives no pick.
        Object table = Emulator.call(em.canvas(), "loadLocalText"), p = newInstance("ProgressTracker");
        Object neon = Emulator.call(table, "getEntry", 0, 0);
        Emulator.call(p, "update", table, neon, 900, 2, 0, 0, 0, 0);
        assertEquals(0, Emulator.call(p, "getCount", neon, 0, 0));
        for (int col = 2; col >= 0; col--) Emulator.call(p, "update", table, Emulator.call(table, "getEntry", 0, col), 900, 4, 0, 0, 0, 1);
        Emulator.call(p, "update", table, neon, 800, 5, 0, 0, 0, 1);
        assertEquals("900 5 0", Emulator.call(p, "getCount", neon, 0, 1) + " " + Emulator.call(p, "getStars", neon, 0, 1) + " " + Emulator.field(p, "unlockBits"));
        // Saving and loading keep every entry, also past 127 of them.
        for (int i = 0; i < 130; i++) Emulator.call(p, "ensureEntry", newInstance("Cell", "s" + i, null, null, 0, null, null, false, false, null));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Emulator.call(p, "save", new DataOutputStream(saved), false);
        Object loaded = newInstance("ProgressTracker");
        Emulator.call(loaded, "load", new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), false);
        assertEquals(133, ((java.util.Map<?, ?>) Emulator.field(loaded, "entries")).size());
        assertEquals(900, Emulator.call(loaded, "getCount", neon, 0, 1));

        // The first step after start runs from the start (delta: 1 less the step in s, 16.16 fixed point).
        Object clock = newInstance("FrameTimer");
        Emulator.call(clock, "start");
        Emulator.call(clock, "tick", System.currentTimeMillis() + 16);
        int step = 65536 - (Integer) em.staticField("FrameTimer", "delta");
        assertTrue(step + "", step > 0 && step < 65536);
    }
}
