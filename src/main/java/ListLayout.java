/*
 * Lays out and draws a scrolling list screen made of SceneItems, which hold text, markers, text
 * inputs or widget containers, along with overlay sprites, soft keys, a label and scroll arrows.
 * Entries are added first: header lines before headerMarker, then the body, then an optional
 * footer after footerMarker. attach then measures every entry once. It replaces strings with
 * encoded bytes and records each height, the header height, the body height and the range of
 * focusable indices. paint draws the screen from those figures, while select and scrollBy share
 * focusIndex and scrollPosition to keep the focused entry inside the body area. setFonts must run
 * before attach or paint, because fonts are looked up in a static table shared by every layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListLayout implements CharacterNames {
    /**
     * Font table shared by all layouts and filled by setFonts; slots holds indices into it.
     */
    private static Menu[] fonts = null;
    /**
     * Heights of the three shared fonts, cached by setFonts so getLineHeight needs no font call.
     */
    private static int[] fontHeights = null;
    /**
     * Extra line height per font index, not per role, set by setPalette and added in
     * getLineHeight.
     */
    private int[] padding = { 0, 0, 0 };
    /**
     * Maps the three roles (0 header, 1 body, 2 third) to indices into fonts and fontHeights.
     */
    private int[] slots = { 0, 1, 2 };
    /**
     * Bits 10 to 17 of the last body drawText result; paint adds it to textX to place a flag-16
     * widget after its text.
     */
    private int textOffsetX = 0;
    /**
     * Left x of the last body text drawn; widgets beside text are positioned from it.
     */
    private int textX = 0;
    /**
     * Top y of the last body text or spacer passed over, used as the row of the widgets that
     * follow.
     */
    private int textY = 0;
    final int itemId;
    private int tempCount = 0;
    ListLayout parent = null;
    /**
     * In paint, 1 hands drawing to activeHandler; in attach, 2 forces a layout even without a
     * background image.
     */
    int state = 0;
    boolean hasSeparator = false;
    /**
     * Sprite cache image id drawn centred behind the list; -1 means none.
     */
    int backgroundId = -1;
    int paddingLeft = 0;
    int backgroundColor = 0;
    int exitMask = 0;
    boolean acceptsDeferred = false;
    int bottomMargin = 0;
    int borderColor = 0;
    private boolean hasTitle = false;
    // Separates the fixed header lines from the scrollable body.
    private static final Object headerMarker = new Object();
    /**
     * Identity marker that opens the footer; setFooter appends text after it.
     */
    private static final Object footerMarker = new Object();
    /**
     * Ordered SceneItems; list indices here are the focus indices used by select and paint.
     */
    private final Vector entries = new Vector();
    /**
     * Sprite ids preloaded by attach, advanced by updateHandlers and painted over the list.
     */
    private final Vector indexList = new Vector();
    /**
     * Sprite whose frames render the soft keys when a soft key frame is set.
     */
    private Gauge inlineWidget = null;
    /**
     * Frame shown for the left soft key; -1 falls back to leftText.
     */
    private int leftSoftkeyFrame = -1;
    private int rightSoftkeyFrame = -1;
    private String leftText = null;
    private String rightText = null;
    public PropertyNode rightCommand = null;
    public PropertyNode leftCommand = null;
    public PropertyNode middleCommand = null;
    public PropertyNode defaultCommand = null;
    public PropertyNode selectCommand = null;
    private int titleBaseline = 65;
    private int softkeyHeight = 25;
    private String label = null;
    private String hint = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    private Vector extras = null;
    private int layoutFlags = 0;
    private Menu primaryFont = null;
    private Menu secondaryFont = null;
    private Menu tertiaryFont = null;
    private int textColor = 0;
    private int highlightColor = 0;
    private int borderWidth = 0;
    private int spacingTop = 0;
    private int spacingMiddle = -6;
    private int spacingBottom = 0;
    private String text = null;
    private int labelX = 0;
    private int labelY = 0;
    private int labelAnchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Kept at or below zero by scrollBy; the body is drawn shifted up by its magnitude.
     */
    public int scrollOffset = 0;
    /**
     * Total height of the header lines, measured in attach; the body starts this far below clipY.
     */
    private int contentTop = 0;
    /**
     * Total measured height of the body items, also the furthest scrollPosition may go.
     */
    private int contentHeight = 0;
    /**
     * Body height less trailing spacers and flag-1 items, used in paint to decide on the down
     * arrow.
     */
    private int bottomLimit = 0;
    /**
     * First index after headerMarker, or 0 without a header; lower indices never take focus.
     */
    private int firstFocusable = 0;
    /**
     * Last index that may take focus, set to the final entry by attach.
     */
    private int lastFocusable = 0;
    private int focusIndex = 0;
    private int scrollPosition = 0;
    PropertyNode softKeyLeft = null;
    PropertyNode softKeyRight = null;
    private long timeoutAt = -1L;
    private long timeout = -1L;
    boolean dirty = false;
    private boolean repaintPending = false;
    boolean visible = false;
    boolean enabled = false;
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private int drawX = 0;
    private int drawY = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    private int contentOffsetY = 0;
    private int contentOffsetX = 0;
    /**
     * Lowest y at which a body line may start, leaving one body line height and 2 pixels at the
     * bottom of the clip.
     */
    private int contentBottom = 0;
    private int cursorIndex = -1;
    private int upArrowIndex = -1;
    private int downArrowIndex = -1;
    /**
     * A nonzero value replaces the computed up arrow y in paint.
     */
    private int overrideTop = 0;
    private int overrideBottom = 0;
    private int iconX = 0;
    /**
     * Shared handler that paints instead of the list while state is 1; releaseAll drops it.
     */
    static Session activeHandler = null;
    /**
     * The first two arguments are indices into the shared font table. borderWidth is later used by
     * paintTextItem as the header text colour, and highlightColor as the focused interactive
     * item's colour.
     */
    final void setLayout(int primaryFont, int secondaryFont, int tertiaryFont, int borderWidth, int textColor, int highlightColor) {
        slots[0] = primaryFont;
        slots[1] = secondaryFont;
        slots[2] = 2;
        this.borderWidth = borderWidth;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
    }
    /**
     * All three fonts must be non-null, because each height is read here; the heights are cached
     * once for every layout.
     */
    public static void setFonts(Menu primary, Menu secondary, Menu tertiary) {
        fonts = new Menu[3];
        fonts[0] = primary;
        fonts[1] = secondary;
        fonts[2] = tertiary;
        fontHeights = new int[3];
        fontHeights[0] = fonts[0].getHeight();
        fontHeights[1] = fonts[1].getHeight();
        fontHeights[2] = fonts[2].getHeight();
    }
    public ListLayout(int id) {
        itemId = id;
    }
    /**
     * The cursor sprite is also added to indexList, so attach preloads it and paint draws it with
     * the other overlays.
     */
    public final void setCursor(int spriteIndex, int x) {
        cursorIndex = spriteIndex;
        addImage(spriteIndex);
    }
    /**
     * The arrow sprites are fixed at cache indices 6 and 7, the same ones paint draws. A zero y
     * keeps the position paint computes, and iconX is the x of both arrows.
     */
    public final void setArrows(int upSpriteId, int downSpriteId, int upArrowY, int downArrowY, int iconX) {
        upArrowIndex = 6;
        downArrowIndex = 7;
        overrideTop = upArrowY;
        overrideBottom = downArrowY;
        this.iconX = iconX;
    }
    /**
     * A zero clipWidth or clipHeight is replaced by a screen-based default in attach.
     */
    public final void setViewport(int contentOffsetX, int contentOffsetY, int clipWidth, int clipHeight) {
        this.contentOffsetX = contentOffsetX;
        this.contentOffsetY = contentOffsetY;
        this.clipHeight = clipHeight;
        this.clipWidth = clipWidth;
    }
    public final void setOffset(int x, int y) {
        contentOffsetX = x;
        contentOffsetY = y;
    }
    /**
     * An empty header line measures zero height in attach and removes the 3-pixel gap the header
     * marker would otherwise add.
     */
    final void clearHeader() {
        setTitle("", 0);
    }
    final void setHeader(String text) {
        setTitle(text, 0);
    }
    /**
     * The first call builds [text, optional spacer, headerMarker] at the front. Later calls insert
     * their text just before the existing marker, so separatorHeight is used only once. For
     * example, setTitle("A", 4) and then setTitle("B", 0) give [A, spacer 4, B, marker, ...].
     * hasTitle makes attach and paint start in header mode.
     */
    final void setTitle(String text, int separatorHeight) {
        hasTitle = true;
        // Identity comparison: only the shared marker object counts, not any equal-looking item.
        for (int i = 0; i < entries.size(); i++) {
            final Object target = ((SceneItem) entries.elementAt(i)).target;
            if (headerMarker == target) {
                entries.insertElementAt(new SceneItem(text), i);
                return;
            }
        }
        if (0 != separatorHeight) {
            final SceneItem separatorItem = new SceneItem(null, null);
            separatorItem.setSize(separatorHeight);
            entries.insertElementAt(new SceneItem(text), 0);
            entries.insertElementAt(separatorItem, 1);
            entries.insertElementAt(new SceneItem(headerMarker), 2);
        }
        else {
            entries.insertElementAt(new SceneItem(text), 0);
            entries.insertElementAt(new SceneItem(headerMarker), 1);
        }
    }
    /**
     * Null text adds nothing. Otherwise the footer marker is added once, before the first footer
     * line, and later lines go to the end. The marker itself measures 3 pixels of body in attach.
     */
    final void setFooter(String text) {
        if (null == text) {
            return;
        }
        // Searches from the end, because the footer marker sits after the body.
        for (int i = entries.size() - 1; i >= 0; i--) {
            final Object target = ((SceneItem) entries.elementAt(i)).target;
            if (footerMarker == target) {
                entries.addElement(new SceneItem(text));
                return;
            }
        }
        entries.addElement(new SceneItem(footerMarker));
        entries.addElement(new SceneItem(text));
    }
    /**
     * Flag 1 keeps the spacer from taking focus, leaves it out of bottomLimit when trailing and
     * stops it from raising the down arrow.
     */
    final void addSpace(int height) {
        final SceneItem spacerItem = new SceneItem(null, null);
        spacerItem.setSize(height);
        spacerItem.setFlags(1);
        entries.addElement(spacerItem);
    }
    /**
     * An entry with a non-null node counts as interactive, so it is highlighted when focused and
     * its node is returned by getSelectedAction.
     */
    final void addItem(String s, PropertyNode propertyNode) {
        if (null == s) {
            return;
        }
        entries.addElement(new SceneItem(s, propertyNode));
    }
    final void addItem(String s, PropertyNode propertyNode, int flags) {
        if (null == s) {
            return;
        }
        final SceneItem item = new SceneItem(s, propertyNode);
        item.setFlags(flags);
        entries.addElement(item);
    }
    /**
     * A paragraph has no node, so it can still take focus by index but is drawn without the
     * highlight colour.
     */
    final void addParagraph(String s) {
        if (null == s) {
            return;
        }
        entries.addElement(new SceneItem(s));
    }
    final void addText(String s, int flags) {
        if (null == s) {
            return;
        }
        final SceneItem item = new SceneItem(s);
        item.setFlags(flags);
        entries.addElement(item);
    }
    /**
     * -1 is the "no sprite" value and is ignored; ids are boxed because Vector holds objects.
     */
    final void addImage(int spriteId) {
        if (-1 == spriteId) {
            return;
        }
        indexList.addElement(new Integer(spriteId));
    }
    /**
     * Containers measure zero height, so they do not advance y. paint places each one relative to
     * the text item before it, and it is drawn focused when that previous item has focus.
     */
    final void addWidget(Container container, int flags) {
        if (null == container) {
            return;
        }
        final SceneItem item = new SceneItem(container);
        item.setFlags(flags);
        entries.addElement(item);
    }
    /**
     * Measures every entry once and fixes the clip, body bounds and focus range; it must run after
     * all entries are added and before paint. It does nothing when there is no background and
     * state is not 2.
     */
    final void attach(GraphicsContext graphicsContext, int arrowWidth, SpriteCache spriteCache) {
        if (this.backgroundId == -1 && this.state != 2) {
            return;
        }
        // Requests the background and every overlay sprite from the cache up front so paint can
        // fetch them.
        if (this.backgroundId != -1) {
            spriteCache.getImage(0, this.backgroundId);
        }
        for (int i = 0; i < this.indexList.size(); ++i) {
            spriteCache.getSprite((Integer) this.indexList.elementAt(i));
        }
        Gauge gauge = null;
        // When both arrows are set, the down arrow is the one tested, because it is fetched last.
        if (this.upArrowIndex != -1) {
            gauge = spriteCache.getSprite(this.upArrowIndex);
        }
        if (this.downArrowIndex != -1) {
            gauge = spriteCache.getSprite(this.downArrowIndex);
        }
        // An arrow sprite with frames sets layout flag 1.
        if (gauge != null && gauge.frameCount > 0) {
            this.addFlags(1);
        }
        // Fonts are assigned and spaced before measuring, so line counts match what paint will
        // draw.
        this.layoutFonts();
        this.clipX = this.contentOffsetX;
        this.clipY = this.contentOffsetY;
        if (this.clipHeight == 0) {
            // A zero clip height defaults to the screen height less contentOffsetY and 2 pixels.
            this.clipHeight = graphicsContext.height - this.contentOffsetY - 2;
        }
        // A zero clip width defaults to the full screen width; any wider clip is cut to the draw
        // area below.
        if (this.clipWidth == 0) {
            this.clipWidth = graphicsContext.width;
        }
        this.drawX = 0;
        this.drawY = 0;
        this.drawWidth = graphicsContext.width;
        this.drawHeight = graphicsContext.height;
        if (this.clipWidth > this.drawWidth) {
            this.clipWidth = this.drawWidth;
        }
        // For example, on a 320-pixel-high screen with contentOffsetY 40 and clipHeight 0, the
        // clip height becomes 278. With a body line height of 20, contentBottom is 40 + 278 - 2 -
        // 20 = 296.
        this.contentBottom = this.clipY + this.clipHeight - 2 - this.getLineHeight(1);
        this.contentTop = 0;
        this.contentHeight = 0;
        this.bottomLimit = 0;
        this.firstFocusable = 0;
        this.lastFocusable = -1;
        // Without a title, every entry counts as body from the start.
        boolean inHeader = this.hasTitle;
        boolean inBody = !inHeader;
        boolean blankHeaderLine = false;
        for (int i = 0; i < this.entries.size(); ++i) {
            final SceneItem item = (SceneItem) this.entries.elementAt(i);
            final Object target = item.target;
            int extent;
            if (target instanceof String) {
                // Body text wraps inside the clip width less arrowWidth and 2 pixels.
                final int available = this.clipWidth - arrowWidth - 2;
                int indent;
                // Flag 8192 indents the text past the next entry's widget cell plus 2 pixels.
                if (item.hasFlag(8192)) {
                    indent = this.getWidgetWidth(i) + 2;
                }
                else {
                    indent = 0;
                }
                String s = (String) target;
                byte[] array = graphicsContext.encode(s);
                // Header lines wrap at the full screen width in the slot-0 font; body lines use
                // the slot-1 font.
                if (inHeader) {
                    if (s.length() > 0) {
                        extent = this.getFont(0).countLines(array, graphicsContext.width) * this.getLineHeight(0);
                    }
                    else {
                        blankHeaderLine = true;
                        extent = 0;
                    }
                }
                else if (item.hasFlag(1024)) {
                    // Single line, cut to the clip width with an ellipsis.
                    final Menu font;
                    array = (font = this.getFont(1)).encode(s);
                    // The overflow test uses clipWidth, but the cut fits available less the width
                    // of "...". For example, with clipWidth 240 and arrowWidth 10, the text is cut
                    // to what fits in 228 pixels less that width.
                    if (font.getWidth(array) > this.clipWidth) {
                        final int fit = font.fitChars(s, available - font.stringWidth("..."));
                        s = s.substring(0, fit) + "...";
                    }
                    array = font.encode(s);
                    extent = this.getLineHeight(1);
                }
                else {
                    extent = this.getFont(1).countLines(array, available - indent) * this.getLineHeight(1);
                }
                // The string is replaced by its encoded bytes in place; paint draws only byte
                // arrays, and later passes no longer see a string here.
                item.target = array;
                if (inHeader) {
                    this.contentTop += extent;
                }
                else if (inBody) {
                    this.contentHeight += extent;
                }
            }
            else if (target instanceof TextInput) {
                this.contentHeight += (extent = ((TextInput) target).getPreferredHeight());
            }
            else if (!(target instanceof Container)) {
                // Non-text entries with a target or node, such as the markers, take a 3-pixel gap.
                // In the header the gap is 0 once an empty header line has been seen.
                if (target != null || item.node != null) {
                    if (inHeader) {
                        int gap = 3;
                        if (blankHeaderLine) {
                            gap = 0;
                        }
                        this.contentTop += gap;
                        extent = gap;
                    }
                    else {
                        extent = 3;
                        if (inBody) {
                            this.contentHeight += 3;
                        }
                    }
                }
                else {
                    extent = item.getExtent();
                    if (inHeader) {
                        this.contentTop += extent;
                    }
                    else if (inBody) {
                        this.contentHeight += extent;
                    }
                }
            }
            else {
                extent = 0;
            }
            // Each item's computed extent is stored here; paint and scrollBy advance by it through
            // getExtent.
            item.setSize(extent);
            // The marker's own gap has already been counted in the header height; focus starts
            // with the next entry.
            if (headerMarker == target) {
                inHeader = false;
                inBody = true;
                this.firstFocusable = i + 1;
            }
            this.lastFocusable = i;
        }
        int initialFocus = 0;
        // The first entry with flag 4096 gets the initial focus; otherwise select is asked for
        // index 0 and moves to the nearest focusable entry.
        for (int i = 0; i < this.entries.size(); ++i) {
            if (((SceneItem) this.entries.elementAt(i)).hasFlag(4096)) {
                initialFocus = i;
                break;
            }
        }
        this.focusIndex = this.select(initialFocus);
        // Clears layout flag 2 after the initial select, so later scrolls are capped at a third of
        // the view.
        this.layoutFlags &= 0xFFFFFFFD;
        this.bottomLimit = this.contentHeight;
        // Trailing spacers and disabled items do not count towards the scroll range.
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final SceneItem item = (SceneItem) this.entries.elementAt(i);
            if ((item.target != null || item.node != null) && !item.hasFlag(1)) {
                break;
            }
            this.bottomLimit -= item.getExtent();
        }
    }
    /**
     * The fonts are shared by every layout, so each layout reapplies its own spacing before it
     * measures or draws.
     */
    private void layoutFonts() {
        this.primaryFont = fonts[this.slots[0]];
        this.secondaryFont = fonts[this.slots[1]];
        this.tertiaryFont = fonts[this.slots[2]];
        if (this.primaryFont != null) {
            this.primaryFont.setSpacing(this.spacingTop);
        }
        if (this.secondaryFont != null) {
            this.secondaryFont.setSpacing(this.spacingMiddle);
        }
        if (this.tertiaryFont != null) {
            this.tertiaryFont.setSpacing(this.spacingBottom);
        }
    }
    /**
     * State 1 shows only the active handler, and only while the game canvas is neither loading nor
     * exiting. Any other state draws the background, header, scrolled body, overlays, soft keys,
     * label and arrows in that order.
     */
    final void paint(GraphicsContext graphicsContext, FrameTimer frameTimer, int arrowWidth, SpriteCache spriteCache) {
        this.layoutFonts();
        this.textX = 0;
        this.textY = 0;
        this.textOffsetX = 0;
        switch (this.state) {
        case 1: {
            if (null != ListLayout.activeHandler && !GameCanvas.loading && !GameCanvas.exiting) {
                ListLayout.activeHandler.paint(graphicsContext);
            }
            return;
        }
        default: {
            final Graphics c = graphicsContext.getGraphics();
            // The focus box next to a text input is drawn only when neither the slot-0 nor the
            // slot-1 font is set.
            boolean drawFocusBox = true;
            graphicsContext.setDefaultFont();
            if (this.primaryFont != null || this.secondaryFont != null) {
                drawFocusBox = false;
            }
            graphicsContext.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
            c.setColor(this.backgroundColor);
            c.fillRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
            if (-1 != this.backgroundId) {
                // The image is centred in the draw area.
                c.drawImage((Image) spriteCache.getImage(0, this.backgroundId), this.drawX + this.drawWidth / 2, this.drawY + this.drawHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            final Gauge cursor;
            if (this.cursorIndex != -1 && (cursor = spriteCache.getSprite(this.cursorIndex)) != null) {
                // Park the cursor off-screen until a focused item places it.
                cursor.setPosition(-1234, -1234);
            }
            this.titleBaseline = LayoutConfig.getRowHeight() + this.primaryFont.getHeight() - 4;
            if (LayoutConfig.layoutIndex == 5) {
                this.titleBaseline += 12;
            }
            // Header items are drawn from clipY without scrolling; y jumps to the scrolled body
            // origin at the marker.
            boolean inHeader = this.hasTitle;
            boolean inBody = !inHeader;
            // A negative scrollPosition means content lies above the view, so the up arrow is
            // shown.
            final boolean canScrollUp = this.scrollPosition < 0;
            boolean canScrollDown = false;
            boolean hasRoom = true;
            int y = this.clipY;
            int visibleHeight = this.contentBottom - (this.clipY + this.contentTop);
            for (int i = 0; i < this.entries.size(); ++i) {
                final SceneItem item = (SceneItem) this.entries.elementAt(i);
                final Object target = item.target;
                // Spacers only move y down; textY follows so a widget after a spacer lines up with
                // it.
                if (target == null && item.node == null) {
                    y += item.getExtent();
                    this.textY = y;
                }
                else if (headerMarker == target) {
                    inHeader = false;
                    inBody = true;
                    // scrollPosition is zero or less, so it pulls the body up.
                    y = this.clipY + this.contentTop + this.scrollPosition;
                }
                else {
                    if (inBody) {
                        if (this.secondaryFont != null) {
                            graphicsContext.setFont(this.secondaryFont);
                        }
                        else {
                            graphicsContext.setDefaultFont();
                        }
                        // Body drawing is clipped to the area between the header bottom and
                        // contentBottom.
                        c.setClip(this.clipX, this.clipY + this.contentTop, this.clipWidth, this.contentBottom - (this.clipY + this.contentTop));
                        visibleHeight = this.contentBottom - (this.clipY + this.contentTop);
                        // Once one body line has run out of room, every later item is skipped;
                        // each one without flag 1 marks more content below.
                        if (!hasRoom) {
                            if (!item.hasFlag(1)) {
                                canScrollDown = true;
                            }
                            continue;
                        }
                        // The item right after the focused one and widgets with flag 16 or 32 are
                        // still drawn here, so a focused line keeps its widget.
                        if (y + graphicsContext.getLineHeight() >= this.contentBottom && this.focusIndex != i - 1 && !item.hasFlag(48)) {
                            if (!item.hasFlag(1)) {
                                canScrollDown = true;
                            }
                            hasRoom = false;
                            continue;
                        }
                    }
                    // The focus box sits arrowWidth - 2 pixels right of the clip edge, but never
                    // left of the draw area.
                    final int max = Math.max(this.clipX + arrowWidth - 2, this.drawX);
                    final int extent = item.getExtent();
                    if (target instanceof TextInput) {
                        // A text input is drawn only if its first line starts above contentBottom.
                        if (y + graphicsContext.getLineHeight() < this.contentBottom) {
                            final TextInput input = (TextInput) target;
                            final int boxWidth = 4;
                            if (i == this.focusIndex) {
                                if (drawFocusBox) {
                                    // A text input always counts as interactive once focusable, so
                                    // its box is filled; the outline appears only when it cannot
                                    // be focused.
                                    if (this.isInteractive(i)) {
                                        c.fillRect(max, y, boxWidth, extent);
                                    }
                                    else {
                                        c.drawRect(max, y, boxWidth, extent);
                                    }
                                }
                                graphicsContext.getTextStyle().setColor(2);
                            }
                            // Flag 4 left-aligns the input after the arrow column; otherwise it
                            // starts at the screen centre.
                            if (item.hasFlag(4)) {
                                input.paint(c, this.clipX + arrowWidth, y);
                            }
                            else {
                                input.paint(c, graphicsContext.width / 2, y);
                            }
                        }
                    }
                    else if (target instanceof byte[]) {
                        this.paintTextItem(graphicsContext, inHeader, inBody, y, i, target, item, spriteCache);
                    }
                    else if (target instanceof Container) {
                        final Container container = (Container) target;
                        boolean focused = false;
                        graphicsContext.setWidgetMode(true);
                        // A widget belongs to the item before it and shares its focus.
                        if (this.focusIndex == i - 1) {
                            focused = true;
                        }
                        // Flag 128 hides the widget unless its item has focus.
                        if (!item.hasFlag(128) || (item.hasFlag(128) && focused)) {
                            if (item.hasFlag(256)) {
                                container.paint(graphicsContext, 0, 0, focused, true);
                            }
                            else if (item.hasFlag(16)) {
                                // Flag 2048 right-aligns a five-cell widget with four gaps and a
                                // 2-pixel margin. For example, with a screen width of 240, cell
                                // width 16 and gap 3, x is 240 - 80 - 12 - 2 = 146.
                                if (item.hasFlag(2048)) {
                                    container.paint(graphicsContext, LayoutConfig.getScreenWidth() - container.getCellWidth() * 5 - (container.getGap() << 2) - 2, this.textY + 2, focused, false);
                                }
                                else {
                                    container.paint(graphicsContext, this.textX + this.textOffsetX, this.textY, focused, false);
                                }
                            }
                            else if (item.hasFlag(32)) {
                                if (item.hasFlag(4)) {
                                    container.paint(graphicsContext, this.clipX, this.textY, focused, false);
                                }
                                else if (item.hasFlag(512) && focused) {
                                    container.paint(graphicsContext, this.textX - container.getWidth(), this.textY, false, false);
                                    container.paint(graphicsContext, this.textX - container.getWidth(), this.textY, true, false);
                                }
                                else {
                                    container.paint(graphicsContext, this.textX - container.getWidth(), this.textY, focused, false);
                                }
                            }
                            else if (item.hasFlag(64)) {
                                if (item.hasFlag(2)) {
                                    container.paint(graphicsContext, graphicsContext.width / 2 - container.getContentWidth() / 2, y + container.getTopOffset(), false, false);
                                }
                                else {
                                    container.paint(graphicsContext, this.textX, y + container.getTopOffset(), false, false);
                                }
                            }
                        }
                        graphicsContext.setWidgetMode(false);
                    }
                    // Containers measure zero, so y stays on the same row for the next entry.
                    y += item.getExtent();
                }
            }
            for (int i = 0; i < this.indexList.size(); ++i) {
                final Gauge overlay;
                if ((overlay = spriteCache.getSprite((Integer) this.indexList.elementAt(i))) != null) {
                    overlay.paint(graphicsContext);
                }
            }
            // A soft key frame, drawn with the inline widget, takes precedence over soft key text;
            // frames are centred on frame 0's size in the bottom corners.
            if (this.leftSoftkeyFrame != -1 && this.inlineWidget != null) {
                this.inlineWidget.frame = this.leftSoftkeyFrame;
                this.inlineWidget.drawAt(graphicsContext, this.inlineWidget.sheet.getFrameWidth(0, 0) / 2, graphicsContext.height - this.inlineWidget.sheet.getFrameHeight(0, 0) / 2);
            }
            else if (this.leftText != null) {
                // Soft key text is drawn in white with a 2-pixel margin from the bottom edge,
                // without the body clip.
                graphicsContext.setColor(16777215);
                graphicsContext.setClip(0, 0, graphicsContext.width, graphicsContext.height);
                graphicsContext.drawString(this.leftText, 2, graphicsContext.height - graphicsContext.getLineHeight() - 2, 0);
            }
            if (this.rightSoftkeyFrame != -1 && this.inlineWidget != null) {
                this.inlineWidget.frame = this.rightSoftkeyFrame;
                this.inlineWidget.drawAt(graphicsContext, graphicsContext.width - this.inlineWidget.sheet.getFrameWidth(0, 0) / 2, graphicsContext.height - this.inlineWidget.sheet.getFrameHeight(0, 0) / 2);
            }
            else if (this.rightText != null) {
                graphicsContext.setColor(16777215);
                graphicsContext.setClip(0, 0, graphicsContext.width, graphicsContext.height);
                graphicsContext.drawString(this.rightText, graphicsContext.width - graphicsContext.stringWidth(this.rightText) - 2, graphicsContext.height - graphicsContext.getLineHeight() - 2, Graphics.LEFT);
            }
            graphicsContext.setClip(0, 0, graphicsContext.width, graphicsContext.height);
            // The label uses the body font and text colour at the position and anchor set by
            // addLabel.
            if (null != this.text) {
                graphicsContext.setFont(this.secondaryFont);
                graphicsContext.getTextStyle().setColor(this.textColor);
                graphicsContext.drawString(this.text, this.labelX, this.labelY, this.labelAnchor);
            }
            // More content remains below when the shown height plus the distance already scrolled
            // is less than bottomLimit. For example, 200 - (-50) = 250 < 300.
            if (visibleHeight - this.scrollPosition < this.bottomLimit) {
                canScrollDown = true;
            }
            int upArrowY = this.clipY + this.contentTop + spriteCache.getSprite(6).getHeight();
            int downArrowY = this.contentBottom - spriteCache.getSprite(7).getHeight();
            if (this.overrideTop != 0) {
                upArrowY = this.overrideTop;
            }
            if (this.overrideBottom != 0) {
                downArrowY = this.overrideBottom;
            }
            if (canScrollUp) {
                spriteCache.getSprite(6).drawAt(graphicsContext, this.iconX, upArrowY);
            }
            if (canScrollDown) {
                spriteCache.getSprite(7).drawAt(graphicsContext, this.iconX, downArrowY);
            }
            return;
        }
        }
    }
    /**
     * Draws one measured text item and records where it went. Header lines are centred in the
     * slot-0 font. Body lines are left-aligned with flag 4 or centred otherwise, and their
     * position is stored for the widgets that follow. Any exception ends this item's drawing and
     * leaves the previous text position in place.
     */
    private void paintTextItem(GraphicsContext graphicsContext, boolean inHeader, boolean inBody, int y, int index, Object target, SceneItem item, SpriteCache spriteCache) {
        try {
            int indent;
            if (item.hasFlag(8192)) {
                indent = this.getWidgetWidth(index) + 2;
            }
            else {
                indent = 0;
            }
            final byte[] array = (byte[]) target;
            int x;
            if (item.hasFlag(4)) {
                x = this.clipX + indent;
            }
            else {
                x = graphicsContext.width / 2 - graphicsContext.textWidth(array) / 2;
            }
            graphicsContext.getTextStyle().setColor(this.textColor);
            // Only a focused interactive item gets the highlight colour and the cursor sprite,
            // which sits left of the text by the cursor's width plus the configured offsets.
            if (index == this.focusIndex) {
                if (this.isInteractive(index)) {
                    graphicsContext.getTextStyle().setColor(this.highlightColor);
                    final Gauge cursor;
                    if (this.cursorIndex != -1 && (cursor = spriteCache.getSprite(this.cursorIndex)) != null) {
                        cursor.setPosition(x - cursor.image.getWidth() + LayoutConfig.getCursorOffsetX(), y + graphicsContext.getLineHeight() / 2 + LayoutConfig.getCursorOffsetY());
                    }
                }
            }
            else {
                graphicsContext.getTextStyle().setColor(this.textColor);
            }
            if (inHeader) {
                if (this.primaryFont != null) {
                    graphicsContext.setFont(this.primaryFont);
                    graphicsContext.getTextStyle().setColor(this.borderWidth);
                }
                graphicsContext.drawText(array, graphicsContext.width / 2, y, Graphics.HCENTER);
                return;
            }
            if (inBody) {
                // The body text position is kept only for body lines, so header text never anchors
                // a widget.
                this.textOffsetX = graphicsContext.drawText(array, x, y, Graphics.LEFT) >> 10 & 0xFF;
                this.textY = y;
                this.textX = x;
            }
        }
        catch (Exception ex) {
        }
    }
    public final int getSelectedIndex() {
        return this.focusIndex;
    }
    /**
     * Clamps n to the first and last focusable entries, scrolling towards the end it passed. If
     * the current focus is still focusable and the view had to scroll towards n, focus stays where
     * it is. Otherwise it takes n wrapped into the list, or steps from there in the direction of
     * travel for up to size entries, and restores the old focus if none qualifies. The finally
     * block scrolls the view to the result on every return.
     */
    public final int select(int n) {
        final int size = this.entries.size();
        // With no entries, the current focus is returned unchanged.
        if (size <= 0) {
            return this.focusIndex;
        }
        int first = -1;
        int last = -1;
        for (int i = 0; i < size; ++i) {
            if (this.isFocusable(i)) {
                if (first == -1) {
                    first = i;
                }
                if (i > last) {
                    last = i;
                }
            }
        }
        if (n > last || n < first) {
            if (n > last) {
                n = last;
                this.scrollBy(true);
            }
            else {
                n = first;
                this.scrollBy(false);
                // Passing above the first focusable entry also resets the scroll to the top.
                this.scrollPosition = 0;
            }
        }
        final boolean forward = n > this.focusIndex;
        if (this.isFocusable(this.focusIndex) && this.scrollBy(forward)) {
            return this.focusIndex;
        }
        try {
            while (n < 0) {
                n += size;
            }
            final int start = n % size;
            if (this.isFocusable(start)) {
                this.focusIndex = start;
                return this.focusIndex;
            }
            final int previous = this.focusIndex;
            final int step = forward ? 1 : -1;
            int tries = 0;
            this.focusIndex = start;
            while (tries < size) {
                ++tries;
                if (this.isFocusable(this.focusIndex)) {
                    return this.focusIndex;
                }
                // For example, with five entries, focus 2 and select(3) where index 3 is a flag-1
                // spacer, the search tries 3, then 4, and returns 4 if it is focusable.
                this.focusIndex = (this.focusIndex + step + size) % size;
            }
            this.focusIndex = previous;
            return this.focusIndex;
        }
        finally {
            this.scrollBy(forward);
        }
    }
    /**
     * Only body entries in [firstFocusable, lastFocusable] without flag 1 can take focus.
     */
    private boolean isFocusable(int n) {
        if (n < 0 || n >= this.entries.size()) {
            return false;
        }
        if (n < this.firstFocusable || n > this.lastFocusable) {
            return false;
        }
        if (((SceneItem) this.entries.elementAt(n)).hasFlag(1)) {
            return false;
        }
        return true;
    }
    /**
     * Interactive means focusable and either a text input, a Marker or an entry with a command
     * node; only these get the highlight and the cursor.
     */
    private boolean isInteractive(int focusIndex) {
        if (!this.isFocusable(focusIndex)) {
            return false;
        }
        final SceneItem item;
        final Object target = (item = (SceneItem) this.entries.elementAt(focusIndex)).target;
        if (target instanceof TextInput) {
            return true;
        }
        if (target instanceof Marker) {
            return true;
        }
        if (null != item.node) {
            return true;
        }
        return false;
    }
    /**
     * Moves scrollPosition just enough to bring the focused item into the body area. The move is
     * capped at a third of the visible height unless layout flag 2 is set, and the result is kept
     * between -contentHeight and 0. It returns true whenever a move was needed, even if clamping
     * cancelled it.
     */
    private boolean scrollBy(final boolean forward) {
        final int visibleHeight = this.contentBottom - (this.clipY + this.contentTop);
        final int maxStep = visibleHeight / 3;
        int offset = 0;
        boolean inBody = false;
        // offset is the height from headerMarker, inclusive, to the focused item; without a header
        // marker it stays 0.
        for (int i = 0; i < this.focusIndex; ++i) {
            final SceneItem item = (SceneItem) this.entries.elementAt(i);
            if (item.target == headerMarker) {
                inBody = true;
            }
            if (inBody) {
                offset += item.getExtent();
            }
        }
        final SceneItem focused = (SceneItem) this.entries.elementAt(this.focusIndex);
        int delta;
        if (forward) {
            // Going forward, the focused item's bottom plus 2 pixels is checked against
            // contentBottom. For example, with clipY 40, contentTop 30, offset 200, extent 20 and
            // scroll 0, 292 exceeds 280 by 12, so delta is -12.
            if ((delta = this.clipY + this.contentTop + offset + focused.getExtent() + this.scrollPosition + 2) > this.contentBottom) {
                delta = -(delta - this.contentBottom);
            }
            else {
                delta = 0;
            }
        }
        else {
            // Going back, the scroll is positive by the distance the focused item's top lies above
            // the body top.
            final int bodyTop = this.clipY + this.contentTop;
            if ((delta = bodyTop + offset + this.scrollPosition) < bodyTop) {
                delta = bodyTop - delta;
            }
            else {
                delta = 0;
            }
        }
        if (0 == delta) {
            return false;
        }
        // Scroll at most a third of the visible area per step unless flag 2 is set.
        if ((this.layoutFlags & 0x2) == 0x0) {
            if (delta < -maxStep) {
                this.scrollPosition -= maxStep;
            }
            else if (delta > maxStep) {
                this.scrollPosition += maxStep;
            }
            else {
                this.scrollPosition += delta;
            }
        }
        else {
            this.scrollPosition += delta;
        }
        if (this.scrollPosition > 0) {
            this.scrollPosition = 0;
        }
        if (this.scrollPosition < -this.contentHeight) {
            this.scrollPosition = -this.contentHeight;
        }
        return true;
    }
    /**
     * Falls back to the left soft key command when no item is focused (a splash has none) or the
     * focused item has none.
     */
    public final PropertyNode getSelectedAction() {
        final int focusIndex = this.focusIndex;
        if (focusIndex < 0 || focusIndex >= this.entries.size()) {
            return this.softKeyLeft;
        }
        final SceneItem item = (SceneItem) this.entries.elementAt(focusIndex);
        final PropertyNode propertyNode = item.node;
        if (null != propertyNode) {
            return propertyNode;
        }
        return this.softKeyLeft;
    }
    /**
     * Only a focused text input takes keys; every other case reports the key as unused.
     */
    public final boolean handleKey(int keyCode, SoftKeys softKeys) {
        final int focusIndex = this.focusIndex;
        if (focusIndex < 0 || focusIndex >= this.entries.size()) {
            return false;
        }
        final SceneItem item;
        if ((item = (SceneItem) this.entries.elementAt(focusIndex)) == null) {
            return false;
        }
        final Object target = item.target;
        if (target instanceof TextInput) {
            return ((TextInput) target).handleKey(keyCode, softKeys);
        }
        return false;
    }
    /**
     * Bit 1 is set by attach for animated arrows; bit 2 turns off the per-step scroll cap in
     * scrollBy.
     */
    public final void addFlags(final int flags) {
        this.layoutFlags |= flags;
    }
    public final boolean hasFlag(final int n) {
        return (this.layoutFlags & 0x1) > 0;
    }
    public final void setLeftSoftkey(final String leftText, final PropertyNode leftCommand) {
        this.leftText = leftText;
        this.leftCommand = leftCommand;
    }
    /**
     * True once a left soft key frame has been set, since -1 means none.
     */
    public final boolean hasBackAction() {
        return this.leftSoftkeyFrame > -1;
    }
    public final String getLeftText() {
        return this.leftText;
    }
    /**
     * A frame, drawn through the inline widget, takes precedence over right soft key text in
     * paint.
     */
    public final void setRightSoftkey(int frame, PropertyNode rightCommand) {
        this.rightSoftkeyFrame = frame;
        this.rightCommand = rightCommand;
    }
    public final void setRightSoftkey(String rightText, final PropertyNode rightCommand) {
        this.rightText = rightText;
        this.rightCommand = rightCommand;
    }
    public final void setSoftkeys(Gauge inlineWidget) {
        this.inlineWidget = inlineWidget;
    }
    public final void setLeftSoftkeyFrame(int leftSoftkeyFrame) {
        this.leftSoftkeyFrame = leftSoftkeyFrame;
    }
    public final void setRightSoftkeyFrame(int rightSoftkeyFrame) {
        this.rightSoftkeyFrame = rightSoftkeyFrame;
    }
    public final void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
    public final int getItemCount() {
        return 0;
    }
    /**
     * A layout holds one label; each call replaces the text and position and resets the anchor to
     * top-left.
     */
    public final void addLabel(String text, int labelX, int labelY) {
        this.text = text;
        this.labelX = labelX;
        this.labelY = labelY;
        this.labelAnchor = Graphics.TOP | Graphics.LEFT;
    }
    public final void addLabel(final String text, final int x, final int y, final int anchor) {
        this.addLabel(text, x, y);
        this.labelAnchor = Graphics.HCENTER | Graphics.BOTTOM;
    }
    /**
     * Advances each overlay sprite that the cache can supply and skips the rest.
     */
    public final void updateHandlers(final SpriteCache spriteCache) {
        for (int size = this.indexList.size(), i = 0; i < size; ++i) {
            Gauge gauge;
            if ((gauge = spriteCache.getSprite((Integer) this.indexList.elementAt(i))) != null) {
                gauge.update();
            }
        }
    }
    /**
     * Each value is stored twice: as font spacing applied in layoutFonts and as padding added to
     * line heights. Both are indexed by font index, so they apply to whichever role uses that
     * font.
     */
    public final void setPalette(int spacingTop, final int spacingMiddle, final int spacingBottom) {
        this.spacingTop = spacingTop;
        this.spacingMiddle = spacingMiddle;
        this.spacingBottom = spacingBottom;
        this.padding[0] = spacingTop;
        this.padding[1] = spacingMiddle;
        this.padding[2] = spacingBottom;
    }
    /**
     * For example, with slots[1] = 1, fontHeights[1] = 16 and padding[1] = 2, the body line height
     * is 18.
     */
    public final int getLineHeight(final int n) {
        return ListLayout.fontHeights[this.slots[n]] + this.padding[this.slots[n]];
    }
    private Menu getFont(final int n) {
        return ListLayout.fonts[this.slots[n]];
    }
    /**
     * -1 means no timeout; any other value is turned into an absolute deadline in milliseconds.
     */
    public final void setTimeout(final long timeout) {
        if (timeout == -1L) {
            this.timeoutAt = -1L;
        }
        else {
            this.timeoutAt = System.currentTimeMillis() + timeout;
        }
        this.timeout = timeout;
    }
    /**
     * Returns the deadline set by setTimeout, not the duration.
     */
    public final long getTimeout() {
        return this.timeoutAt;
    }
    /**
     * The handler is swapped out while holding the caller's lock, and garbage collection runs
     * outside it only when something was released.
     */
    public static void releaseAll(final Object obj) {
        boolean released = false;
        synchronized (obj) {
            if (ListLayout.activeHandler != null) {
                ListLayout.activeHandler.release();
                ListLayout.activeHandler = null;
                released = true;
            }
        }
        if (released) {
            GameUtils.collectGarbage();
        }
    }
    /**
     * Returns the cell width of a widget container stored in the entry after n, used to indent
     * text that carries flag 8192; anything else gives 0.
     */
    private int getWidgetWidth(int n) {
        if (null == this.entries) {
            return 0;
        }
        if (n < 0) {
            return 0;
        }
        if (n >= this.entries.size()) {
            return 0;
        }
        final Object target;
        if ((target = ((SceneItem) this.entries.elementAt(n + 1)).target) instanceof Container) {
            return ((Container) target).getCellWidth();
        }
        return 0;
    }
}
