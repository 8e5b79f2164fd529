/*
 * Drives the game through the Emulator harness, pressing keys and reading private fields and
 * methods by reflection to check the start sequence and several drawing helpers. Each test starts
 * its emulators through start, which records them in started so that halt stops them after every
 * test, including failed ones. The helpers read the top screen of the canvas: background gives the
 * splash id, lines gives the entry texts, and cursor gives the focus sprite. Emulator.waitFor
 * polls a condition until a timeout, and each polling lambda turns a reflection exception into
 * false so that a read taken mid-transition is simply retried.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Starting the game behind the gate: splashes, language list, sound question, main menu, settings. */
public class StartChainTest {
    /**
     * FIRE and DOWN are the key codes passed to Emulator.key, and T is the default wait in
     * milliseconds.
     */
    static final int FIRE = -5, DOWN = -2, T = 5000;
    private final List<Emulator> started = new ArrayList<>();

    @After
    public void halt() throws Exception {
        // An emulator that a test has already halted itself is still in the list and gets halted
        // again here.
        for (Emulator e : started) {
            e.halt();
        }
    }

    /**
     * The jad strings are extra descriptor lines such as "HO-LangList: de-DE"; the method returns
     * only after screen 1, where the splashes run, has appeared, or fails after 10 s.
     */
    private Emulator start(RecordStoreManager records, String... jad) throws Exception {
        Emulator e = Emulator.start("Realio", records, jad);
        started.add(e);
        e.waitScreen(1, 10000);
        return e;
    }

    private static Object top(Emulator e) throws Exception {
        return Emulator.field(e.canvas(), "currentScreen");
    }

    private static int background(Emulator e) {
        try {
            // Gives -1 on any screen other than 1 and -2 if reflection throws, so neither value
            // can match the splash ids 3 to 5 that the tests wait for.
            return e.screen() == 1 ? (Integer) Emulator.field(top(e), "backgroundId") : -1;
        } catch (Exception x) {
            return -2;
        }
    }

    private static void waitBackground(Emulator e, int id, long ms) throws Exception {
        Emulator.waitFor("splash " + id, ms, () -> background(e) == id);
    }

    /** The lines of the top screen as drawn (header and items), and the focused one last. */
    private static List<String> lines(Emulator e) throws Exception {
        Object screen = top(e);
        List<String> out = new ArrayList<>();
        for (Object item : (Vector<?>) Emulator.field(screen, "entries")) {
            Object target = Emulator.field(item, "target");
            if (target instanceof byte[]) {
                out.add(new String((byte[]) target, StandardCharsets.ISO_8859_1));
            }
        }
        // The focused entry is appended a second time, so the language list yields six strings,
        // with ENGLISH both first and last.
        Object focused = ((Vector<?>) Emulator.field(screen, "entries")).get((Integer) Emulator.call(screen, "getSelectedIndex"));
        out.add(new String((byte[]) Emulator.field(focused, "target"), StandardCharsets.ISO_8859_1));
        return out;
    }

    private static int language(Emulator e) throws Exception {
        return (Integer) e.staticField("GameCanvas", "languageIndex");
    }

    private static Object cursor(Emulator e) throws Exception {
        return Emulator.call(Emulator.field(e.canvas(), "imageLoader"), "getSprite", 1);
    }

    /** A GraphicsContext of that size drawing into the image. */
    private static Object context(Emulator e, Object image, int width, int height) throws Exception {
        // setAccessible lets the test call the (int, int) constructor whatever its access level.
        java.lang.reflect.Constructor<?> make = e.type("GraphicsContext").getDeclaredConstructor(int.class, int.class);
        make.setAccessible(true);
        Object context = make.newInstance(width, height);
        Emulator.call(context, "setGraphics", Emulator.call(image, "getGraphics"));
        return context;
    }

    @Test
    public void splashesLanguageAndSoundLeadToTheMainMenuInThePickedLanguage() throws Exception {
        Emulator e = start(null);
        assertEquals("logo_ho first", 3, background(e));
        e.key(FIRE);
        // FIRE skipped splash 3. Splash 4 gets no key, so reaching 5 shows that it left on its
        // own: at least 2500 ms after it appeared, and within the 4500 ms wait.
        waitBackground(e, 4, 1000);
        long shown = System.currentTimeMillis();
        waitBackground(e, 5, 4500);
        assertTrue("logo_av leaves by its timeout", System.currentTimeMillis() - shown >= 2500);
        e.key(FIRE);
        e.waitScreen(6, 2000);
        // Keys are dropped until the first paint of the list ends the splash chain's "loading" text.
        Emulator.waitFor("list drawn", T, () -> {
            try {
                return Boolean.FALSE.equals(e.staticField("GameCanvas", "showingError"));
            } catch (Exception x) {
                return false;
            }
        });
        assertEquals(Arrays.asList("ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "ENGLISH"), lines(e));
        // DOWN then FIRE picks the second entry, FRANÇAIS, which is index 1, so the sound question
        // on screen 5 comes in French.
        e.key(DOWN);
        e.key(FIRE);
        e.waitScreen(5, T);
        assertEquals(1, language(e));
        assertEquals(Arrays.asList("Activer le son ?", "Oui", "Non", "Oui"), lines(e));
        // DOWN then FIRE picks "Non", which is why soundOn is checked as false below.
        e.key(DOWN);
        e.key(FIRE);
        Emulator.waitFor("main menu", T, () -> {
            try {
                // The selected index must be above 0 before the menu is read, so that lines ends
                // with the focused "Jouer".
                return e.screen() == 3 && (Integer) Emulator.call(top(e), "getSelectedIndex") > 0;
            } catch (Exception x) {
                return false;
            }
        });
        assertEquals(false, e.staticField("LayoutConfig", "soundOn"));
        List<String> menu = lines(e);
        assertEquals("Jouer", menu.get(menu.size() - 1));
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Options", "Quitter")));
        // The focus cursor follows the focused item down by one menu line.
        Object arrow = cursor(e);
        // A one-element array lets the lambda keep the first positive cursor y for the next wait.
        int[] y = { 0 };
        Emulator.waitFor("cursor placed", T, () -> {
            try {
                return (y[0] = (Integer) Emulator.field(arrow, "y")) > 0;
            } catch (Exception x) {
                return false;
            }
        });
        // After DOWN the cursor y must grow by exactly one line height: a y of 100 with a line of
        // 20 must become 120.
        int line = (Integer) Emulator.call(top(e), "getLineHeight", 1);
        e.key(DOWN);
        Emulator.waitFor("cursor on the next item", T, () -> {
            try {
                return (Integer) Emulator.field(arrow, "y") == y[0] + line;
            } catch (Exception x) {
                return false;
            }
        });
    }

    @Test
    public void settingsRecordWrittenAtFirstStartBringsTheLanguageBack() throws Exception {
        // A HO-LangList equal to one code picks that language at once: no list.
        Emulator first = start(null, "HO-LangList: de-DE");
        Object store = Emulator.field(first.canvas(), "recordStore");
        // Record 1 already exists at this point, with 11 in byte 3 and 0 in byte 7, yet the second
        // start comes back in language 2, so the choice reaches the store later in this run.
        byte[] defaults = (byte[]) Emulator.call(store, "getRecord", 1);
        assertEquals("version 11, then the language", 11, defaults[3]);
        assertEquals(0, defaults[7]);
        // FIRE on each of splashes 3, 4 and 5 leads straight to the sound question (screen 5),
        // because the single language code replaced the list.
        for (int id = 3; id <= 5; id++) {
            waitBackground(first, id, 1000);
            first.key(FIRE);
        }
        first.waitScreen(5, 2000);
        assertEquals(2, language(first));
        // String 3 is captured in German so that it can be compared after the restart.
        String play = (String) Emulator.call(first.type("GameCanvas"), "getString", 3);
        // Posting 15 makes the game end, as the wait on destroyed confirms.
        first.post(15);
        Emulator.waitFor("exit", T, first::destroyed);
        first.halt();

        // The second emulator shares the first one's RecordStoreManager, so only the stored record
        // can bring the language back.
        Emulator second = start(first.common.getRecordStoreManager());
        assertEquals(2, language(second));
        assertEquals(play, Emulator.call(second.type("GameCanvas"), "getString", 3));
    }

    @Test
    public void splashChainSkipsLogoAttUnlessPrimaryCarrier() throws Exception {
        Emulator e = start(null, "JCI-Carrier-Id: spr");
        e.key(FIRE);
        waitBackground(e, 4, 1000);
        e.key(FIRE);
        // logo_att would stay for its 3000 ms.
        e.waitScreen(6, 1500);
        // An empty Carrier-Id value takes the same short path as the "spr" carrier.
        Emulator none = start(null, "JCI-Carrier-Id:");
        none.key(FIRE);
        waitBackground(none, 4, 1000);
        none.key(FIRE);
        none.waitScreen(6, 1500);
    }

    @Test
    public void fontWrapsInPlaceAndReportsTheDrawnWidth() throws Exception {
        Emulator e = start(null);
        Object font = e.staticField("GameCanvas", "menuSkin");
        byte[] text = (byte[]) Emulator.call(font, "encode", "aaa bbb ccc\nd");
        int width = (Integer) Emulator.call(font, "stringWidth", "aaa bbb");
        // Wrapping at the width of "aaa bbb" rewrites the space before "ccc" as '\n' inside the
        // array itself, which gives 3 lines and the text checked next.
        assertEquals(3, Emulator.call(font, "countLines", text, width));
        assertEquals("aaa bbb\nccc\nd", new String(text, StandardCharsets.ISO_8859_1));
        assertEquals(width, Emulator.call(font, "getWidth", text));
        byte[] word = (byte[]) Emulator.call(font, "encode", "unbreakable");
        assertEquals("a word wider than the line stays whole", 1, Emulator.call(font, "countLines", word, 1));

        // ListLayout.attach measures a body text as its line count times the line height.
        Object screen = e.type("ListLayout").getConstructor(int.class).newInstance(99);
        Emulator.set(screen, "state", 2);
        Emulator.call(screen, "addParagraph", "aaa bbb ccc\nd");
        // The viewport is the measured width plus 12, which, with the 10 passed to attach, keeps
        // the same three-line wrap that contentHeight is checked against.
        Emulator.call(screen, "setViewport", 0, 0, width + 2 + 10, 200);
        Object painter = Emulator.field(e.canvas(), "painter");
        Emulator.call(screen, "attach", painter, 10, Emulator.field(e.canvas(), "imageLoader"));
        assertEquals(3 * (Integer) Emulator.call(screen, "getLineHeight", 1), Emulator.field(screen, "contentHeight"));

        // GraphicsContext.drawText returns the widest line in bits 10..17; any scheme index draws.
        Object image = Emulator.call(e.type("javax.microedition.lcdui.Image"), "createImage", 176, 220);
        Object context = context(e, image, 176, 220);
        Emulator.call(context, "setFont", font);
        Emulator.call(font, "setColor", 4);
        int drawn = (Integer) Emulator.call(context, "drawText", text, 0, 0, 20);
        assertEquals(width, drawn >> 10 & 0xFF);
        Object title = e.staticField("GameCanvas", "titleSkin");
        Emulator.call(title, "setColor", 2);
        Emulator.call(context, "setFont", title);
        // No value is checked here: the call only has to complete with the title skin at colour 2.
        Emulator.call(context, "drawString", "x", 0, 0, 20);
    }

    @Test
    public void spriteSheetDrawsAndMeasuresTheAskedFrameAndRegionAndTheTextFieldPaints() throws Exception {
        Emulator e = start(null);
        Class<?> image = e.type("javax.microedition.lcdui.Image");
        // 16x8, red with a blue bottom right quarter: frame 0 is all of it, frame 1 a 2x2 grid of 8x4.
        Object picture = Emulator.call(image, "createImage", 16, 8), g = Emulator.call(picture, "getGraphics");
        Emulator.call(g, "setColor", 0xFF0000);
        Emulator.call(g, "fillRect", 0, 0, 16, 8);
        Emulator.call(g, "setColor", 0x0000FF);
        Emulator.call(g, "fillRect", 8, 4, 8, 4);
        Object sheet = e.type("SpriteSheet").getConstructor(String.class).newInstance("/none");
        Emulator.set(sheet, "image", picture);
        Emulator.call(sheet, "allocateFrames", 2);
        Emulator.call(sheet, "addFrame", 1, 1, -1, -1, -1, -1, 1);
        // Frame 1 is split 2 by 2, so region 3 is the bottom right 8x4 cell.
        Emulator.call(sheet, "addFrame", 2, 2, -1, -1, -1, -1, 1);
        assertEquals("16x8 8x4", Emulator.call(sheet, "getFrameWidth", 0, 0) + "x" + Emulator.call(sheet, "getFrameHeight", 0, 0)
            + " " + Emulator.call(sheet, "getFrameWidth", 1, 3) + "x" + Emulator.call(sheet, "getFrameHeight", 1, 3));
        Object target = Emulator.call(image, "createImage", 16, 8);
        Object context = context(e, target, 16, 8);
        // Drawing frame 1, region 3 at 0,0 puts the blue cell at the target's origin; drawing all
        // of frame 0 would leave pixel 0,0 red.
        Emulator.call(sheet, "draw", context, 0, 0, 1, 3);
        int[] rgb = new int[1];
        // The read covers one pixel with scan length 1, and the alpha byte is masked away before
        // the comparison.
        Emulator.call(target, "getRGB", rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);

        Object field = e.type("TextInput").getConstructor().newInstance();
        // A fresh TextInput painted at 0,0 returns 6.
        assertEquals(6, Emulator.call(field, "paint", Emulator.call(target, "getGraphics"), 0, 0));
    }
}
