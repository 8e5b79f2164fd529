/*
 * Drives Realio's screens outside play in a fresh headless emulator per test. start boots past the
 * splash, language and sound prompts to the main menu (screen 3). Later steps press keys, post
 * messages to the game queue, or set fields by reflection, and then poll the top screen until the
 * expected id or text shows up. Entry texts are read from each entry's target, so the checks
 * depend on the display strings and the screen ids. The @After hook halts the emulator so its
 * threads do not post into the next test.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The screens outside play, driven by keys and GameCanvas's queue, and the rules they rest on. */
public class MenuScreensTest {
    /**
     * Key codes passed to keyPressed, and T, the usual wait timeout in milliseconds.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, T = 5000;
    /**
     * The one platform request expected whenever buying is chosen.
     */
    static final String BUY = "http://localhost:8765/buy";
    private Emulator em;

    @After
    public void stop() throws Exception {
        // halt also stops the canvas threads, which would otherwise outlive the MIDlet.
        if (null != em) em.halt();
    }

    /** Starts Realio: the splash chain's last message, the language (downs on screen 6), sound off. */
    private void start(int language, Object records, String... extra) throws Exception {
        // Tests that start twice need the first emulator halted before the second begins.
        stop();
        em = Emulator.start("Realio", (org.microemu.RecordStoreManager) records, extra);
        // The first wait is longer, giving room for emulator startup and class loading.
        em.waitScreen(1, 10000);
        em.post(5, 6);
        em.waitScreen(6, T);
        // Each DOWN moves one language down the list on screen 6, so language 1 gives the French
        // labels the exit test relies on.
        for (int i = 0; i < language; i++) em.key(DOWN);
        em.key(FIRE);
        em.waitScreen(5, T);
        // One DOWN then FIRE picks the second entry on screen 5.
        em.key(DOWN);
        em.key(FIRE);
        em.waitScreen(3, T);
    }

    private void start(String... extra) throws Exception { start(0, null, extra); }

    /** Turns demo mode off (test code only) and rebuilds the main menu. */
    private void demoOff() throws Exception {
        em.setStatic("LayoutConfig", "demoMode", false);
        // The rebuilt menu is checked in the next line by the absence of the demo-only "More
        // Songs" entry.
        em.post(2, 3);
        Emulator.waitFor("menu without demo", T, () -> is(3) && !joined().contains("More Songs"));
    }

    /**
     * Each of these helpers returns null or false instead of throwing, so the polling conditions
     * survive screens that are still being replaced.
     */
    private Object top() { try { return Emulator.field(em.canvas(), "currentScreen"); } catch (Exception e) { return null; } }

    private Object get(Object o, String field) { try { return Emulator.field(o, field); } catch (Exception e) { return null; } }

    private boolean is(int id) { try { return em.screen() == id; } catch (Exception e) { return false; } }

    private List<Object> targets() {
        List<Object> out = new ArrayList<>();
        // Entries are read in order, so the indices here match focusIndex.
        for (Object item : (Vector<?>) get(top(), "entries")) out.add(get(item, "target"));
        return out;
    }

    /** One text per entry of the screen on top ("" for others), wrap breaks read as spaces. */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        // Byte texts are decoded as ISO-8859-1 with line breaks turned into spaces; non-text
        // targets give "" and keep their index.
        for (Object t : targets()) out.add(t instanceof byte[] ? new String((byte[]) t, java.nio.charset.StandardCharsets.ISO_8859_1).replace('\n', ' ') : t instanceof String ? (String) t : "");
        return out;
    }

    /**
     * Collapsing runs of "|" drops empty entries, e.g. "a||b" becomes "a|b". A screen missing
     * mid-change yields "" instead of an exception.
     */
    private String joined() { try { return String.join("|", lines()).replaceAll("\\|+", "|"); } catch (RuntimeException e) { return ""; } }

    private int focus() { Object f = get(top(), "focusIndex"); return null == f ? -1 : (Integer) f; }

    /** Moves the focus to the item with that text with up/down, selects it with fire, waits for the screen. */
    private void go(String label, int screen) throws Exception {
        // The first entry with that exact text is the one chosen.
        int target = lines().indexOf(label);
        assertTrue(label + " in " + lines(), target >= 0);
        while (focus() != target) {
            int at = focus();
            // One step at a time, waiting for the focus to move before the next key, so no key is
            // lost or overshoots.
            em.key(at < target ? DOWN : UP);
            Emulator.waitFor("focus", T, () -> focus() != at);
        }
        em.key(FIRE);
        // A screen of 0 skips the wait, for choices that stay on the same screen or end the
        // MIDlet.
        if (screen > 0) em.waitScreen(screen, T);
    }

    private void key(int code, int screen) throws Exception {
        em.key(code);
        em.waitScreen(screen, T);
    }

    private void waitEnd(String... requests) throws Exception {
        Emulator.waitFor("destroyApp", T, em::destroyed);
        // The list must match exactly and in order; calling with no arguments asserts that no URL
        // was requested.
        assertEquals(Arrays.asList(requests), em.platformRequests);
    }

    /** The frames of the named gauge of each Container on the screen. */
    private List<Object> frames(String gauge) {
        List<Object> out = new ArrayList<>();
        // Compared by class name because Container is loaded by the game's loader, not the test's.
        for (Object t : targets()) if (null != t && t.getClass().getName().equals("Container")) out.add(get(get(t, gauge), "frame"));
        return out;
    }

    /** The colour of pixel (1, 1) in a paint of the canvas. */
    private int pixel() throws Exception {
        // A 176 by 220 image is painted off screen through the game's own paint.
        Object image = Emulator.call(em.type("javax.microedition.lcdui.Image"), "createImage", 176, 220);
        Emulator.call(em.canvas(), "paint", Emulator.call(image, "getGraphics"));
        int[] rgb = new int[1];
        Emulator.call(image, "getRGB", rgb, 0, 1, 1, 1, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mainMenuListsItsEntriesAndIgnoresDebugKeysWithoutEnableDebug() throws Exception {
        start();
        assertTrue(joined(), joined().contains("Demo Version|Play|More Songs|Music|Picks|Options|Shop|Exit"));
        // Without the Enable-Debug property, key 35 must leave debugMode off.
        em.key(35);
        assertFalse((Boolean) get(em.canvas(), "debugMode"));
    }

    @Test
    public void soundPreselectsTheCurrentSettingAndBackReturnsToOptions() throws Exception {
        start();
        go("Options", 80);
        assertTrue(joined().contains("Sound|Help|About"));
        go("Sound", 82);
        assertEquals("Off", lines().get(focus()));
        // Selecting "On" stays on the sound screen, which then shows the new setting with the
        // focus on it.
        go("On", 0);
        Emulator.waitFor("sound on", T, () -> joined().contains("Current setting: On") && "On".equals(lines().get(focus())));
        key(LSK, 80);
    }

    @Test
    public void helpTextScreensHaveOnlyBack() throws Exception {
        start();
        go("Options", 80);
        go("Help", 121);
        assertTrue(joined().contains("How to Play|More Songs|Picks|Menus"));
        go("Menus", 86);
        assertTrue(joined(), joined().contains("Music: get music") && joined().contains("Shop: buy the full version"));
        // FIRE and RSK are pressed first, so the LSK wait back to screen 121 shows they did not
        // move elsewhere.
        em.key(FIRE);
        em.key(RSK);
        key(LSK, 121);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheJad() throws Exception {
        // These lines replace the JAD's own version and vendor before start.
        start("MIDlet-Version: 2.3.4", "MIDlet-Vendor: Some Vendor");
        go("Options", 80);
        go("About", 86);
        assertTrue(joined(), joined().contains("Realio Version: 2.3.4 (Demo) Vendor: Some Vendor"));
    }

    @Test
    public void exitAsksThenSavesSettingsAndEndsOnTimeout() throws Exception {
        start(1, null);
        go("Quitter", 4);
        // "Non" returns to the main menu; the second "Quitter" then confirms with "Oui" and
        // reaches screen 2, after which the MIDlet must end by itself.
        go("Non", 3);
        go("Quitter", 4);
        go("Oui", 2);
        waitEnd();
        // The record store manager is carried over to a new emulator to show the language choice
        // was saved.
        Object records = em.common.getRecordStoreManager();
        stop();
        em = Emulator.start("Realio", (org.microemu.RecordStoreManager) records);
        assertEquals(1, em.staticField("GameCanvas", "languageIndex"));
    }

    @Test
    public void buyOpensTheShopUrlFromTheMenuAndFromTheExitScreen() throws Exception {
        start();
        go("Shop", 96);
        go("No", 3);
        go("Shop", 96);
        go("Yes", 0);
        waitEnd(BUY);
        // start halts the ended emulator before booting a new one.
        start();
        go("Exit", 4);
        go("Yes", 2);
        assertEquals("Shop", get(top(), "leftText"));
        assertEquals("Exit", get(top(), "rightText"));
        // On screen 2, the left soft key labelled Shop opens the buy URL before the MIDlet ends.
        em.key(LSK);
        waitEnd(BUY);
    }

    @Test
    public void demoModeEntriesLeadToTheFullVersionScreen() throws Exception {
        start();
        for (String entry : new String[] {"More Songs", "Picks", "Music"}) {
            go(entry, 98);
            assertTrue(joined().contains("This feature is only in the full version.") && joined().contains("Press the right soft key to buy it."));
            // Music's full-version screen is left by RSK instead, which buys.
            if (!entry.equals("Music")) key(LSK, 3);
        }
        em.key(RSK);
        waitEnd(BUY);
    }

    @Test
    public void musicEntryOpensTheMusicUrl() throws Exception {
        start();
        demoOff();
        go("Music", 97);
        key(LSK, 3);
        go("Music", 97);
        assertTrue(joined().contains("Press the right soft key to open the music store."));
        em.key(RSK);
        waitEnd("http://localhost:8765/music");
    }

    @Test
    public void picksShowLockedAndUnlockedPicturesAndEachPicksPage() throws Exception {
        start();
        demoOff();
        ((boolean[]) get(get(em.canvas(), "progress"), "unlocked"))[2] = true;
        go("Picks", 67);
        assertTrue(joined().contains("Rookie Pick|Bronze Pick|Silver Pick"));
        assertEquals(Arrays.asList(12, 12, 2, 12, 12, 12, 12, 12), frames("gauge"));
        assertEquals(Arrays.asList(13, 13, 13, 13, 13, 13, 13, 13), frames("overlay"));
        go("Silver Pick", 68);
        assertTrue(joined(), joined().contains("Silver Pick|Finish every song in the second set on Hard.|You own this pick!"));
        assertEquals(Arrays.asList(2), frames("gauge"));
        key(LSK, 67);
        // A locked pick's page lacks the owned line and keeps the locked frame.
        go("Bronze Pick", 68);
        assertFalse(joined().contains("You own this pick!"));
        assertEquals(Arrays.asList(12), frames("gauge"));
    }

    @Test
    public void wrongOrientationIsCoveredUntilTurnedBack() throws Exception {
        for (boolean portrait : new boolean[] {true, false}) {
            start(portrait ? "HO-PORTRAIT-ONLY: true" : "HO-LANDSCAPE-ONLY: true");
            // Width and height are swapped against the required orientation, first for
            // portrait-only, then for landscape-only.
            Emulator.call(em.canvas(), "sizeChanged", portrait ? 220 : 176, portrait ? 176 : 220);
            assertEquals(portrait ? "Please return to Portrait mode." : "Please return to\nLandscape mode.", em.staticField("GameCanvas", "overlayMessage"));
            // While the overlay is shown the sampled pixel is black; turning back removes it.
            assertEquals(0, pixel());
            Emulator.call(em.canvas(), "sizeChanged", portrait ? 176 : 220, portrait ? 220 : 176);
            assertNotEquals(0, pixel());
        }
    }

    @Test
    public void debugKeysWithEnableDebug() throws Exception {
        start("Enable-Debug: true");
        em.key(35);
        assertTrue((Boolean) get(em.canvas(), "debugMode"));
        // Debug mode changes the paint, seen at the sampled pixel.
        assertEquals(0x00FFFF, pixel());
        em.key(42);
        em.key(49);
        em.key(50);
        assertTrue((Boolean) Emulator.call(em.type("Flags"), "isSet", 6));
        assertTrue((Boolean) em.staticField("LayoutConfig", "useAltPath"));
        assertTrue((Boolean) em.staticField("LayoutConfig", "showBowties"));
        // After this arrow sequence, the audio sync offset must read 100.
        for (int key : new int[] {UP, UP, LEFT, DOWN, LEFT, RIGHT, RIGHT}) em.key(key);
        assertEquals(100, em.staticField("LayoutConfig", "audioSyncOffset"));
        em.key(35);
        // Leaving debug mode with a second 35 keeps demo mode, so Picks still leads to the
        // full-version screen.
        go("Picks", 98);
    }

    @Test
    public void messageFourPopsToAMatchingMaskAndSixToAnIdOrOneScreen() throws Exception {
        start();
        Object main = top();
        // Pushes three screens, so the stack is main, 80, 121, 86.
        for (int id : new int[] {80, 121, 86}) em.post(3, id);
        em.waitScreen(86, T);
        // Each mask below selects a different screen to pop back to; mask 1 returns the very same
        // main object, and mask 0 builds a new one.
        em.post(4, 1 << 29);
        em.waitScreen(121, T);
        em.post(3, 86);
        em.post(4, 1 << 28);
        em.waitScreen(80, T);
        em.post(4, 1);
        Emulator.waitFor("main", T, () -> main == top());
        em.post(4, 0);
        Emulator.waitFor("a new main", T, () -> is(3) && main != top());
        for (int id : new int[] {80, 121, 86}) em.post(3, id);
        // Message 6 with 0 pops one screen, from 86 back to 121; with 80 it pops to that id.
        em.post(6, 0);
        em.waitScreen(121, T);
        em.post(3, 86);
        em.post(6, 80);
        em.waitScreen(80, T);
        Object below = get(top(), "parent");
        // No screen 82 is on the stack, so the game replaces everything with a new main menu that
        // has no parent.
        em.post(6, 82);
        Emulator.waitFor("a fresh main alone", T, () -> is(3) && below != top() && null == get(top(), "parent"));
    }

    @Test
    public void buySetupIsReadCaseBlindForTheLocaleAndItsLabelIsWrapped() throws Exception {
        start("HO-BuySetup: MENU", "HO-Label-en-US: \\u0041BCDEFGHIJKLMNOPQ");
        demoOff();
        assertTrue(joined(), joined().endsWith("Options|ABCDEFGHIJKLMNOPQ|Exit"));
        Class<?> canvas = em.type("GameCanvas");
        // With width 3, an unbroken word wraps after four characters, while text that has spaces
        // wraps at them instead.
        assertEquals("abcd\nef", Emulator.call(canvas, "wrapText", "abcdef", 3));
        assertEquals("ab cd", Emulator.call(canvas, "wrapText", "ab cd", 3));
        go("Options", 80);
        go("Help", 121);
        go("Menus", 86);
        assertTrue(joined(), joined().contains("ABCDEFGHIJK LMNOPQ: find more games"));
        // Switches to French and rebuilds the menu; the English-only label no longer appears, and
        // the exit screen shows no Shop key.
        em.post(80, 1);
        em.post(2, 3);
        Emulator.waitFor("French menu, no buy", T, () -> joined().endsWith("Options|Quitter"));
        go("Quitter", 4);
        go("Oui", 2);
        assertNull(get(top(), "leftText"));
        // With no-exit, the menu has no buy entry, yet the exit screen still offers Shop on the
        // left soft key.
        start("HO-BuySetup: no-exit");
        demoOff();
        assertTrue(joined().endsWith("Options|Exit"));
        go("Exit", 4);
        go("Yes", 2);
        assertEquals("Shop", get(top(), "leftText"));
    }
}
