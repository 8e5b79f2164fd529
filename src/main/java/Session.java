/*
 * Plays one chart: the constructor decodes the chart into Unit.tiles plus a lane mask per note,
 * starts any audio, then starts the timer that pollAction and paint both read. pollAction judges
 * queued lane presses at their press times, marks notes whose window has passed as missed, and
 * reports the end. paint draws the lanes, falling notes, score and meter from the same notes.
 * pause stops the audio and timer, and release closes the player and clears Unit.tiles, after
 * which pollAction does nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One play of a chart. The chart is read whole into Unit.tiles: an int note count, then per note
 * an int time in ms, a short id, a byte kind and four shorts, the length of the note in each lane
 * (0 for none). With an audio type the song plays from the start of the timer. pollAction judges
 * the lanes pressed against the timer and posts message 17 once the last note is over.
 */
final class Session {
    static GameCanvas canvas = null;

    /** A press this many ms either side of a note hits it. */
    static final int WINDOW = 150;
    /** The time a note takes from the top of the screen to the hit line. */
    static final int TRAVEL = 1500;
    static final int POINTS = 50;

    final ResourceTable songTable;
    final Cell mode;
    final int row;
    final int col;
    final int difficulty;
    final int options;

    private final ScoreTracker score = new ScoreTracker();
    private final Menu skin;
    private final FrameTimer timer;
    private final int[] lanes;
    private final int[] pressTimes = new int[4];
    private final String intro;
    private final int endTime;
    private Player player = null;
    private SoftKeys keys = null;
    private boolean paused = false;
    private boolean stopped = false;
    private boolean finished = false;

    Session(GraphicsContext ctx, Menu skin, ResourceTable content, DataInputStream chart, DataInputStream audio, String contentType, boolean useGfx, int instrument, Integer flag4,
            Integer flag2, int row, int col, int difficulty, Placeholder layout, FrameTimer timer) throws IOException {
        this.songTable = content;
        this.mode = content.getEntry(row, col);
        this.row = row;
        this.col = col;
        this.difficulty = difficulty;
        this.options = instrument;
        this.skin = skin;
        this.timer = timer;
        this.intro = content.describe(row, col);

        int count = chart.readInt();
        Unit[] units = new Unit[count];
        lanes = new int[count];
        int end = 0;
        for (int i = 0; i < count; i++) {
            int time = chart.readInt();
            int id = chart.readShort();
            byte kind = chart.readByte();
            int[] length = new int[4];
            for (int lane = 0; lane < 4; lane++) {
                length[lane] = chart.readShort();
                if (length[lane] > 0) {
                    // A lane counts as used when its length is positive; the build writes 1 for a
                    // tap, so taps set their bit too.
                    lanes[i] |= 1 << lane;
                }
            }
            units[i] = new Unit(time, id, kind, length[0], length[1], length[2], length[3]);
            end = Math.max(end, time + units[i].size);
        }
        chart.close();
        Unit.tiles = units;
        // The session counts as over 1500 ms after the latest note end, taken over all notes.
        endTime = end + 1500;

        if (null != contentType) {
            try {
                player = Manager.createPlayer((InputStream) audio, contentType);
                player.realize();
                player.prefetch();
                player.start();
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        }
        // The timer starts only after the audio has started, so chart times count from the start
        // of playback.
        timer.start();
    }

    final ScoreTracker getScore() {
        return score;
    }

    final PropertyNode pollAction(SoftKeys keys) {
        if (paused || stopped || finished || null == Unit.tiles) {
            return null;
        }
        this.keys = keys;
        GameUtils.checkWatchdog();
        int pressed;
        // The mask is read and cleared in one block synchronized on keys, so each press is judged
        // by one poll only.
        synchronized (keys) {
            pressed = keys.pressed;
            keys.pressed = 0;
            System.arraycopy(keys.pressTimes, 0, pressTimes, 0, 4);
        }
        Unit[] units = Unit.tiles;
        // Presses are judged before the miss sweep and at their recorded times, so a press made
        // inside a window still counts even if the poll runs after the window closed.
        for (int lane = 0; lane < 4; lane++) {
            if ((pressed & (1 << lane)) != 0) {
                press(units, lane, pressTimes[lane]);
            }
        }
        int now = timer.getElapsed();
        // Level -1 is open, 0 missed and 1 hit. The sweep stops at the first note whose window is
        // still open, which relies on the time order the build writes. A note with getGroup 3000
        // is missed once the timer passes 3150.
        for (int i = 0; i < units.length && units[i].getGroup() + WINDOW < now; i++) {
            if (-1 == units[i].getLevel()) {
                units[i].setLevel(0);
                score.onMiss(now);
                score.addLevel(-4, now);
                score.streakBase++;
                score.misses++;
            }
        }
        if (now > endTime) {
            finished = true;
            score.perfect = 0 == score.misses && units.length > 0;
            return new PropertyNode(17);
        }
        return null;
    }

    /** The press takes the first open note near its time that has this lane; a full chord hits. */
    private void press(Unit[] units, int lane, int time) {
        // Scans in order and stops at the first note whose window opens after the press. A press
        // at 2860 can take a note with getGroup 3000, whose window is 2850 to 3150.
        for (int i = 0; i < units.length; i++) {
            Unit unit = units[i];
            if (unit.getGroup() - WINDOW > time) {
                return;
            }
            if (-1 == unit.getLevel() && unit.getGroup() + WINDOW >= time && unit.hasBitBelow(lane)) {
                unit.setBit(lane, true);
                // The press marks its lane first. The note scores only when isMatch holds, and the
                // press is used up on this note either way.
                if (unit.isMatch()) {
                    unit.setLevel(1);
                    score.onHit(time);
                    score.score += POINTS * score.getMultiplier();
                    score.addLevel(2, time);
                    score.streakBase++;
                    score.hitsTotal++;
                }
                return;
            }
        }
    }

    final void pause() {
        paused = true;
        if (null != player) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
        // Nothing in this class clears paused, so pollAction stays idle after this.
        timer.reset();
        GameUtils.resetWatchdog();
    }

    final void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    final void release() {
        if (null != player) {
            player.close();
            player = null;
        }
        Unit.tiles = null;
    }

    /** Four lanes with the notes coming down to the hit line, the score, streak, multiplier and meter. */
    final void paint(GraphicsContext ctx) {
        Unit[] units = Unit.tiles;
        int w = ctx.width;
        int h = ctx.height;
        int laneWidth = w / 6;
        int left = (w - 4 * laneWidth) / 2;
        int hitY = h - 30;
        int now = timer.getElapsed();
        int held = (null == keys) ? 0 : keys.held;
        ctx.resetClip();
        ctx.fillRect(0, 0, 0, w, h);
        for (int lane = 0; lane < 4; lane++) {
            int x = left + lane * laneWidth;
            ctx.fillRect(0x202020, x + 1, 0, laneWidth - 2, h);
            ctx.fillRect(Unit.COLORS[lane], x + 2, hitY - 3, laneWidth - 4, ((held >> lane) & 1) != 0 ? 8 : 3);
        }
        ctx.fillRect(0xFFFFFF, left, hitY, 4 * laneWidth, 1);
        for (int i = 0; null != units && i < units.length; i++) {
            Unit unit = units[i];
            int ahead = unit.getGroup() - now;
            // Notes are in time order, so the first note more than TRAVEL ahead, still above the
            // screen, ends the loop.
            if (ahead > TRAVEL) {
                break;
            }
            // Hit notes vanish, and other notes vanish once their end is more than TRAVEL / 4 (375
            // ms) past the hit line.
            if (1 == unit.getLevel() || ahead + unit.size < -TRAVEL / 4) {
                continue;
            }
            // y runs from 0 at TRAVEL ms ahead to hitY at the note's time, and keeps going below
            // it. With hitY 290, a note 750 ms ahead sits at y 145.
            int y = hitY - ahead * hitY / TRAVEL;
            int tail = (unit.size > 1) ? unit.size * hitY / TRAVEL : 0;
            for (int lane = 0; lane < 4; lane++) {
                if ((lanes[i] & (1 << lane)) != 0) {
                    int color = (0 == unit.getLevel()) ? 0x606060 : Unit.COLORS[0 != unit.getKind() ? 4 : lane];
                    int x = left + lane * laneWidth;
                    ctx.fillRect(color, x + laneWidth / 2 - 1, y - tail, 3, tail);
                    ctx.fillRect(color, x + 3, y - 3, laneWidth - 6, 6);
                }
            }
        }
        // The bar is level / 100 of h - 20 pixels tall: red below 30, yellow below 70, green
        // otherwise.
        int meter = score.getLevel() * (h - 20) / 100;
        ctx.fillRect(score.getLevel() < 30 ? 0xFF0000 : score.getLevel() < 70 ? 0xFFFF00 : 0x00FF00, w - 6, h - 10 - meter, 4, meter);
        ctx.drawString(score.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
        ctx.drawString(score.getStreak() + " x" + score.getMultiplier(), w - 8, 2, Graphics.TOP | Graphics.RIGHT);
        // The description shows until TRAVEL / 2 (750 ms) before the first note.
        if (null != units && units.length > 0 && now < units[0].getGroup() - TRAVEL / 2) {
            skin.drawText(ctx.getGraphics(), intro, w / 2, h / 3, w - 10, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
