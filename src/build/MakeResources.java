/*
 * Converts the text sources into the game's binary language tables, note charts and MIDI files.
 * main passes each lang file to language and each song file to song, writing into the output
 * folder it creates. song parses both patterns with steps, then writes three difficulty charts per
 * instrument and a MIDI file through midi and varLen. Charts and MIDI both time one step as an
 * eighth note at the song's tempo.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns the readable sources under src/main into the game's binary resources.
 * lang/CODE.txt ("id text" lines, \n for a newline) becomes /language.CODE: an int length, then
 * one int per id and a record per id (a short id and the UTF text); the int of id k is the
 * record's offset less 4 * k. songs/NAME.txt becomes the six charts /NAME_[gd][emh].dat (format in
 * Session) and /NAME.mid. Usage: java src/build/MakeResources.java SRC_MAIN OUT_DIR
 */
public class MakeResources {
    /**
     * Milliseconds before the first step, added to every chart time and turned into ticks before
     * the first MIDI event.
     */
    static final int LEAD_IN = 2000;

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        try (var files = Files.list(src.resolve("lang"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String code = p.getFileName().toString().replace(".txt", "");
                Files.write(out.resolve("language." + code), language(Files.readAllLines(p, StandardCharsets.UTF_8)));
            }
        }
        try (var files = Files.list(src.resolve("songs"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString().replace(".txt", "");
                song(name, Files.readAllLines(p, StandardCharsets.UTF_8), out);
            }
        }
    }

    static byte[] language(List<String> lines) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : lines) {
            // Blank and # lines are skipped, and a line without a space gives an empty text. The
            // ids must run 1, 2, 3 with no gap or repeat, since the table is indexed by position.
            if (line.isBlank() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line.trim() : line.substring(0, space));
            if (id != texts.size() + 1) throw new IOException("string id " + id + " out of order");
            texts.add(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(records);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int table = 4 * texts.size();
        for (int k = 1; k <= texts.size(); k++) {
            // records.size() is where record k starts in the record block, so adding the table and
            // subtracting 4 * k makes the value relative to the byte after this int. If the first
            // text is "Hi" (a 6-byte record), id 1 stores 8 + 0 - 4 = 4 and id 2 stores 8 + 6 - 8
            // = 6.
            d.writeInt(table + records.size() - 4 * k);
            r.writeShort(k);
            r.writeUTF(texts.get(k - 1));
        }
        d.write(records.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(data.size());
        file.write(data.toByteArray());
        return file.toByteArray();
    }

    /** A step: bit per lane, and the steps it is held for (1 for a tap). */
    record Step(int lanes, int hold) {}

    /**
     * Each token is one step, and | tokens add none. Digits 1 to 4 before a colon set lane bits 0
     * to 3 and other characters are ignored, so "-" is a rest. A number after the colon is the
     * hold, so "13:2" gives lanes 0b0101 held for 2 steps.
     */
    static List<Step> steps(String pattern) {
        List<Step> steps = new ArrayList<>();
        for (String token : pattern.trim().split("\\s+")) {
            if (token.equals("|")) continue;
            int lanes = 0;
            int hold = 1;
            String[] parts = token.split(":");
            for (char c : parts[0].toCharArray()) if (c >= '1' && c <= '4') lanes |= 1 << (c - '1');
            if (parts.length > 1) hold = Integer.parseInt(parts[1]);
            steps.add(new Step(lanes, hold));
        }
        return steps;
    }

    static void song(String name, List<String> lines, Path out) throws IOException {
        int tempo = 120;
        int repeat = 1;
        String[] patterns = new String[2];
        for (String line : lines) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv.length < 2 || kv[0].startsWith("#")) continue;
            switch (kv[0]) {
                case "tempo" -> tempo = Integer.parseInt(kv[1]);
                case "repeat" -> repeat = Integer.parseInt(kv[1]);
                case "guitar" -> patterns[0] = kv[1];
                case "drums" -> patterns[1] = kv[1];
                default -> throw new IOException(name + ": unknown line " + line);
            }
        }
        // Each step is half a beat, so 120 bpm gives 250 ms; a tempo of 0 throws
        // ArithmeticException.
        int stepMs = 30000 / tempo;
        for (int instrument = 0; instrument < 2; instrument++) {
            List<Step> steps = steps(patterns[instrument]);
            for (int difficulty = 0; difficulty < 3; difficulty++) {
                // Hard plays every step, medium every second, easy every fourth with one lane.
                int every = new int[] { 4, 2, 1 }[difficulty];
                ByteArrayOutputStream notes = new ByteArrayOutputStream();
                DataOutputStream n = new DataOutputStream(notes);
                int count = 0;
                // every applies to the running index i, not the pattern position. With 6 steps,
                // easy keeps steps 0 and 4 on the first pass and step 2 (i = 8) on the next.
                for (int i = 0; i < steps.size() * repeat; i++) {
                    Step s = steps.get(i % steps.size());
                    if (s.lanes == 0 || i % every != 0) continue;
                    // Easy keeps only the lowest lane of a chord, so 0b0110 becomes 0b0010.
                    int lanes = difficulty == 0 ? Integer.lowestOneBit(s.lanes) : s.lanes;
                    n.writeInt(LEAD_IN + i * stepMs);
                    n.writeShort(count++);
                    n.writeByte(0);
                    // A used lane gets the hold in ms, or 1 for a tap so the reader still sees the
                    // lane; an unused lane gets 0. A 2-step hold at 250 ms stores 500.
                    for (int lane = 0; lane < 4; lane++) n.writeShort((lanes >> lane & 1) != 0 ? (s.hold > 1 ? s.hold * stepMs : 1) : 0);
                }
                ByteArrayOutputStream chart = new ByteArrayOutputStream();
                new DataOutputStream(chart).writeInt(count);
                chart.write(notes.toByteArray());
                Files.write(out.resolve(name + "_" + "gd".charAt(instrument) + "emh".charAt(difficulty) + ".dat"), chart.toByteArray());
            }
        }
        Files.write(out.resolve(name + ".mid"), midi(tempo, repeat, steps(patterns[0]), steps(patterns[1])));
    }

    /** A type 0 MIDI file: the guitar steps on channel 1, the drum steps on channel 10. */
    static byte[] midi(int tempo, int repeat, List<Step> guitar, List<Step> drums) throws IOException {
        int[][] pitches = { { 60, 64, 67, 72 }, { 36, 38, 42, 49 } };
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3 });
        int usPerQuarter = 60000000 / tempo;
        track.write(new byte[] { (byte) (usPerQuarter >> 16), (byte) (usPerQuarter >> 8), (byte) usPerQuarter });
        // This is the lead-in in ticks at 480 per quarter: at 120 bpm, 2000 * 480 / 500 = 1920.
        int delta = LEAD_IN * 480 / (60000 / tempo);
        for (int i = 0; i < guitar.size() * repeat; i++) {
            // All note-ons of a step go out, then all note-offs 200 ticks later, so holds do not
            // lengthen MIDI notes. Only the first event after a wait carries the built-up delta,
            // so rests just add to it.
            for (int on = 1; on >= 0; on--) {
                for (int part = 0; part < 2; part++) {
                    List<Step> p = part == 0 ? guitar : drums;
                    Step s = p.get(i % p.size());
                    for (int lane = 0; lane < 4; lane++) {
                        if ((s.lanes >> lane & 1) == 0) continue;
                        varLen(track, delta);
                        delta = 0;
                        track.write(new byte[] { (byte) ((on == 1 ? 0x90 : 0x80) | (part == 0 ? 0 : 9)), (byte) pitches[part][lane], (byte) (on * 100) });
                    }
                }
                if (on == 1) delta += 200;
            }
            // 200 + 40 = 240 ticks, an eighth note, which matches the chart's half-beat step.
            delta += 40;
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeBytes("MThd");
        f.writeInt(6);
        f.writeShort(0);
        f.writeShort(1);
        f.writeShort(480);
        f.writeBytes("MTrk");
        f.writeInt(track.size());
        f.write(track.toByteArray());
        return file.toByteArray();
    }

    /**
     * Emits a MIDI variable-length quantity. Groups of 7 bits are stacked into buffer with bit 7
     * set on all but the lowest group, then written most significant first while bit 7 is set.
     * 1920 builds 0x8F and writes 8F 00; 0 writes a single 0 byte.
     */
    static void varLen(ByteArrayOutputStream out, int value) {
        int buffer = value & 0x7F;
        while ((value >>= 7) > 0) buffer = (buffer << 8) | 0x80 | (value & 0x7F);
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) buffer >>= 8; else break;
        }
    }
}
