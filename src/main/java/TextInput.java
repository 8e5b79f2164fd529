/*
 * Draws a single-line text field and tracks a cursor position, an active flag with an idle timer,
 * and the cursor's measured pixel offset. paint runs the idle check before drawing, so a field
 * left untouched for over 1200 ms advances its cursor first. It then fills the box, draws the
 * trimmed text shifted left when the cursor offset passes the box edge, and restores the caller's
 * clip. handleKey lets digit keys pass by returning false and consumes soft-key presses while text
 * exists.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput {
	private int cursorPos; // index into the string for the cursor

	private int maxLength; // length of the trimmed text

	private boolean active = false; // cleared once input has been idle

	private int drawX, drawY; // coordinates of border

	private int boxX, boxY; // coordinates of box... no border

	private int scrollX; // horizontal scroll offset

	private int textWidth; // text width (in pixels)

	private String text = "";

	private boolean changed;

	private int state; // input state, reset to 0 when idle

	/**
	 * Zero means no key time has been recorded, and checkTimeout then never expires the input.
	 */
	private long lastKeyTime = 0;

	public final int paint(Graphics g, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int w0;
		int w = 0;
		int h = 0;

		int rval = 0;
		String t;

		try {
			this.drawX = x;
			this.drawY = y;

			// Runs first so any cursor advance from an expired input is reflected in this paint.
			checkTimeout();

			Menu.canvas.getHeight();

			h += 1; // border
			h += 1; // top line

			w0 = g.getFont().stringWidth("W");

			g.setClip(this.drawX, this.drawY, w, h + 2);
			g.setFont(javax.microedition.lcdui.Font.getDefaultFont());

			this.drawY += 2;

			if (this.changed) {
				this.changed = false;
			}

			g.setColor(0);
			g.fillRect(this.drawX, this.drawY, w, h);

			this.boxX = this.drawX;
			this.boxY = this.drawY;
			this.scrollX = 0;

			int offset = 0;
			// scrollX is zero here, so the text shifts left once the cursor offset plus one wide
			// character passes boxX; e.g. boxX 10, textWidth 40, w0 8 gives offset 10 - 48 = -38.
			if (this.textWidth + w0 > this.boxX + this.scrollX) {
				offset = this.boxX + this.scrollX - (this.textWidth + w0);
			}

			t = this.text;
			t = t.trim();

			int x2 = this.boxX + 2 + offset;
			// Layout 3 draws the text flush with the box top; other layouts drop it two pixels.
			int y2 = this.boxY + (LayoutConfig.layoutIndex == 3 ? 0 : 2);
			g.drawString(t, x2, y2, Graphics.LEFT | Graphics.TOP);

			Menu.canvas.getHeight();

			// boxY equals y + 2, so this always returns 6.
			rval = this.boxY - y + 4;

		} finally {
			// Restores the caller's clip even if drawing throws, since the clip was changed above.
			g.setClip(cx, cy, cw, ch);
		}
		return rval;
	}

	/**
	 * Sums fixed border and padding rows to 6, independent of the font.
	 */
	public final int getPreferredHeight() {
		int rval = 0;

		Menu.canvas.getHeight();
		rval += 1; // top border
		rval += 1; // top white
		rval += 1; // bottom white
		rval += 3; // bottom border
		return rval;
	}

	/**
	 * Clamps at zero, then clears the active state and remeasures the cursor offset.
	 */
	private void moveCursorLeft() {
		this.cursorPos--;
		if (this.cursorPos < 0) {
			this.cursorPos = 0;
		}
		reset();
		updateTextWidth();
	}

	private void moveCursorRight() {
		this.cursorPos++;
		// Keeps the cursor within the trimmed text length.
		if (this.cursorPos > this.maxLength) {
			this.cursorPos = this.maxLength;
		}
		reset();
		updateTextWidth();
	}

	private void updateTextWidth() {
		String p;
		if (this.maxLength > 0) {
			p = String.valueOf((char[]) null).substring(0, this.cursorPos);
			this.textWidth = javax.microedition.lcdui.Font.getDefaultFont().stringWidth(p);
		} else {
			this.textWidth = 0;
			this.cursorPos = 0;
			this.text = "";
		}
		// Adds boxX and two pixels of padding, making textWidth an absolute x that paint compares
		// with boxX.
		this.textWidth += this.boxX + 1 + 1;
	}

	public final boolean handleKey(int keyCode, SoftKeys softKeys) {
		if ((keyCode >= '0') && (keyCode <= '9')) {
			return false;
		}

		if (keyCode == 0) {
			moveCursorLeft();
			return true;
		}

		if (keyCode == 0) {
			moveCursorRight();
			return true;
		}

		// While text exists, either soft key steps the cursor left if input is inactive, or only
		// clears the state if active; the key is consumed even when the cursor is at zero.
		if ((keyCode == softKeys.right || keyCode == softKeys.left) && this.maxLength > 0) {
			if (this.maxLength > 0) {
				if (this.cursorPos > 0 || this.active) {
					if (!this.active) {
						moveCursorLeft();
					} else {
						reset();
					}
					for (int i = this.cursorPos; i < 0; i++) {
						((char[]) null)[i] = ((char[]) null)[i + 1];
					}
					String p = String.valueOf((char[]) null);
					this.maxLength = p.trim().length();
				}
			}
			return true;
		}

		return false;
	}

	private void checkTimeout() {
		if (!this.active) {
			return;
		}
		long now = System.currentTimeMillis();
		// Expires only after more than 1200 ms since a recorded key time.
		if (now - this.lastKeyTime > 1200 && this.lastKeyTime != 0) {
			expire();
		}
	}

	/**
	 * Advances the cursor one place through moveCursorRight, which clamps it and clears the state
	 * again.
	 */
	private void expire() {
		if (this.active) {
			this.active = false;
			this.state = 0;

			moveCursorRight();
		}
	}

	/**
	 * Clears only the input state; the cursor and text are kept.
	 */
	private void reset() {
		this.active = false;
		this.state = 0;
	}
}
