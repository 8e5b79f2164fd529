/*
 * Runs a phone game's menus and song screens as a stack of ListLayout screens driven by
 * PropertyNode messages. Keys, platform commands, timers and screen builders mostly just append
 * nodes to a locked FIFO through enqueue. The tick thread in run drains that FIFO with
 * processQueue, and handleMessage treats each node's key as an opcode that builds screens
 * (buildScreen), pops or trims the parent chain, moves the selection, sets Flags values or
 * finishes a song. A second thread started from the same run advances the FrameTimer every few
 * milliseconds for song timing. paint draws the current screen into a shared back buffer, and
 * drawFrame copies it out with wait icons or status messages on top. Settings and progress live in
 * one record of the record store, and UI strings are read from a per-language resource through
 * getString.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Both worker threads run this class's run(), and the canvas is its own CommandListener, so
 * platform commands and most key events end up as PropertyNode messages on one queue that only the
 * tick thread drains.
 */
final class GameCanvas extends Canvas implements LocaleTable, CharacterNames, Runnable, CommandListener {
   /**
    * Set by the constructor to the newest instance; getInstance returns it.
    */
   private static GameCanvas current = null;
   /**
    * Static back buffer sized from the DIMW/DIMH app properties, or from the canvas size. paint
    * draws the screen into it and drawFrame copies it to the display in one drawImage.
    */
   private static Image backBuffer;
   private static Graphics backGraphics;
   /**
    * Font skins are static and built only while still null, so a second canvas in the same process
    * reuses the loaded fonts. defaultSkin ends up equal to songSkin and is the font that song
    * sessions and wrapped text use.
    */
   private static Menu titleSkin = null;
   private static Menu songSkin = null;
   private static Menu menuSkin = null;
   private static Menu defaultSkin = null;
   private Menu skin = null;
   /**
    * Height of menuSkin, used on the results screen as a spacer before the star row on layouts 0
    * and 4.
    */
   private static int menuHeight = 0;
   /**
    * Space reserved for scroll arrows: 4 pixels plus the wider of the encoded "<" and ">" glyphs,
    * passed to each screen's paint and attach.
    */
   private final int arrowWidth;
   private final Realio midlet;
   private final Constants saved = null;
   /**
    * tickThread and renderThread share run(). run tells them apart by comparing
    * Thread.currentThread() with renderThread, so renderThread ticks the FrameTimer and tickThread
    * drains messages.
    */
   private final Thread tickThread = new Thread(this);
   private final Thread renderThread = new Thread(this);
   private final GraphicsContext painter;
   private final FrameTimer ticker = new FrameTimer();
   private final SoftKeys keys;
   private final ProgressTracker progress = new ProgressTracker();
   /**
    * Splash tables indexed by the splash number carried in a screen-1 message. Their length of 3
    * is what ends the splash chain in buildScreen.
    */
   private final int[] splashBackgroundIds = new int[]{3, 4, 5};
   private final int[] splashColors = new int[]{0, 16777215, 16777215};
   private SpriteSheet picksSprite = null;
   private SpriteSheet softkeysSprite = null;
   private SpriteSheet staroffSprite = null;
   private SpriteSheet staronSprite = null;
   /**
    * Shared soft key strip painter, built when screen 6 first loads the softkeys sheet and handed
    * to each later screen.
    */
   private Gauge softkeysPainter = null;
   /**
    * Wait icons built once from the "wait2" sheet: waitOverlay near the right edge and waitPopup
    * near the left, both one frame height down.
    */
   private static Gauge waitOverlay = null;
   private static Gauge waitPopup = null;
   /**
    * One painter per frame of the 14-frame "picks" sheet. Frames 0 to 7 are the picks, frame 12 is
    * drawn for a locked pick, and frame 13 is passed as the second painter on the picks list.
    */
   private Gauge[] pickPainters = null;
   private final SpriteCache imageLoader;
   private final Placeholder layout;
   private static boolean startupFlag = false;
   private static String storedPath = null;
   private static boolean hasMainMenu = false;
   /**
    * Set when a song screen (148 or 163) is built. paint clears it once ListLayout.activeHandler
    * exists, and showError clears it on failure. While it is set, paint skips the current screen,
    * drawFrame shows string 138 with the wait icon, and keyPressed ignores keys.
    */
   public static boolean loading = false;
   /**
    * Raised around work that tears down screen images (song end, results, pause menu). While it is
    * set, drawFrame blanks the buffer with string 90 and keys are ignored.
    */
   public static boolean exiting = false;
   /**
    * Set when the splash chain runs past its tables; paint clears it once the current screen is 5,
    * 6 or 8.
    */
   private static boolean showingError = false;
   /**
    * Guards the pause path so a song is suspended once. pauseGame and opcode 68 set it, and opcode
    * 17 then shows pause menu 242 instead of scoring and clears it.
    */
   boolean resumePending = false;
   /**
    * Written only through setWaitVisible. drawFrame draws waitOverlay while this flag or loading
    * is true.
    */
   private static boolean showWait = false;
   private boolean showGlow = false;
   private static boolean debugFlag = false;
   private int scrollX = 0;
   private int scrollY = 0;
   private int scrollLimit = 0;
   private long lastTickMillis = 0L;
   private int selectedIndex = 0;
   private int tickCount = 0;
   private int paintCount = 0;
   private int animFrame = 0;
   /**
    * Top of the screen stack. Each ListLayout links to the screen below through parent, so popping
    * means following parent.
    */
   private ListLayout currentScreen = null;
   /**
    * Selected index of main menu screen 3, kept from opcodes 7, 8 and 9 and restored whenever
    * screen 3 is rebuilt.
    */
   private int scrollOffset = 0;
   /**
    * Asks for ensureMainScreen after the next screen built by opcode 2, 3 or 5. Opcodes 17, 71 and
    * 72 set it.
    */
   private boolean pendingRefresh = false;
   /**
    * paintLock serialises paint and is also passed to imageLoader.dispose and
    * ListLayout.releaseAll. queueLock guards both message lists, which key callbacks write and the
    * tick thread reads.
    */
   private final Object paintLock = new Object();
   private final Object queueLock = new Object();
   /**
    * FIFO of pending messages linked through sibling; enqueue and dequeue keep queueTail null
    * exactly when queueHead is null.
    */
   private PropertyNode queueHead = null;
   private PropertyNode queueTail = null;
   /**
    * Second list, read by processQueue only when the main queue is empty and the current screen
    * has acceptsDeferred set.
    */
   private PropertyNode deferredHead = null;
   private PropertyNode deferredTail = null;
   private static final Hashtable mimeExtensions;
   private static final String[] supportedTypes;
   private static final String[] playableTypes;
   private final RecordStore recordStore;
   /**
    * Time of the next garbage collection in paint, used when LayoutConfig.cleanupThreshold is
    * non-zero.
    */
   private long nextFlushMillis = 0L;
   /**
    * Reused by the flag-9 memory line on each frame; it is cleared with setLength(0) before
    * filling.
    */
   private final StringBuffer memoryText = new StringBuffer();
   private int textCount = 0;
   private boolean debugMode = false;
   private boolean httpDownloads = true;
   /**
    * Row and column of the last started song, set when a song screen is built. The song list gives
    * that entry's first item the 4096 flag.
    */
   private int menuRow = -1;
   private int menuCol = -1;
   private String pendingText = "";
   private byte[] pendingBytes = null;
   private int readOffset = 0;
   private int writeOffset = 0;
   private byte[] pendingPayload = null;
   private int payloadOffset = 0;
   private int payloadLength = 0;
   private String pendingName = null;
   private ResourceTable pendingContent = null;
   private int savedRow = -1;
   private int savedCol = -1;
   /**
    * Song table and position saved by opcode 68 when flag 14 is set, and replayed by opcode 69,
    * which is the pause menu's resume item.
    */
   private ResourceTable savedMenu = null;
   private int savedMenuRow = -1;
   private int savedMenuCol = -1;
   /**
    * Orientation overlay state. sizeChanged sets the message and showOverlay, and while
    * showOverlay is set paint draws only that message on black.
    */
   private static String overlayMessage;
   private static boolean showOverlay;
   private static Font overlayFont;
   /**
    * Buy label and switches filled by loadBuySetup. hasMenu and hasExit record whether HO-BuySetup
    * contains "menu" or "exit", and they decide which buy items and texts screens 2, 3, 98 and 121
    * show.
    */
   private static String buyLabel;
   private static boolean hasExit;
   private static boolean hasMenu;
   /**
    * Index into LOCALE_CODES of the loaded language. It starts at -1 so that the constructor's
    * loadLanguage(0) reads a file.
    */
   private static int languageIndex;
   /**
    * Current language blob, its LOCALE_CODES index, and a stream over the blob that readString
    * rewinds for each lookup.
    */
   private static byte[] babbleData;
   private static byte babbleIndex;
   private static DataInputStream babbleStream;

   /**
    * showWait can become true only once waitOverlay exists; without the icon sheet the flag is
    * forced false.
    */
   public static void setWaitVisible(boolean visible) {
      if (waitOverlay != null) {
         showWait = visible;
      } else {
         showWait = false;
      }

   }

   /**
    * Clears showGlow so drawFrame stops drawing waitPopup; buildScreen calls it for each new
    * screen.
    */
   private void hideWaitPopup(boolean visible) {
      this.showGlow = false;
   }

   /**
    * Shared loop for both threads. Each pass does its work, then sleeps the rest of a 5 ms period
    * (renderThread) or a 20 ms period (tickThread). Exceptions from a pass are printed and the
    * loop continues; an interrupt during sleep ends the thread.
    */
   public final void run() {
      boolean fast = this.renderThread == Thread.currentThread();

      while(true) {
         long start = System.currentTimeMillis();
         long waitTime;
         if (fast) {
            try {
               // Advances the frame timer that song screens and key timing read through
               // ticker.getElapsed().
               this.ticker.tick(start);
            } catch (Throwable e) {
               e.printStackTrace();
            }

            waitTime = 5L;
         } else {
            try {
               ++this.tickCount;
               // Messages from keys and commands are handled first, so the timeout check below
               // acts on the screen they produced.
               this.processQueue();
               if (null != this.currentScreen) {
                  // A timeout of -1 means none. Resetting it before posting softKeyLeft makes it
                  // fire once, and the queue is drained again at once so the timed move happens in
                  // this same pass. Splash screens and screen 2 use this to move on after their
                  // delay.
                  if (-1L != this.currentScreen.getTimeout() && start > this.currentScreen.getTimeout()) {
                     this.currentScreen.setTimeout(-1L);
                     this.enqueue(this.currentScreen.softKeyLeft);
                     this.processQueue();
                  }

                  // State 1 marks a song screen. The active Session is polled with the current key
                  // state, any action it returns is queued, and the screen is repainted on every
                  // pass.
                  if (this.currentScreen.state == 1) {
                     Session handler = ListLayout.activeHandler;
                     if (null != handler) {
                        PropertyNode action = handler.pollAction(this.keys);
                        if (action != null) {
                           this.enqueue(action);
                        }
                     }

                     this.repaint();
                  } else if (0 == this.currentScreen.state && this.currentScreen.hasFlag(1)) {
                     this.currentScreen.updateHandlers(this.imageLoader);
                     PropertyNode select = this.currentScreen.selectCommand;
                     if (null != select && 16 == select.key) {
                        int frame = select.x;
                        Integer spriteId = (Integer)select.get(8);
                        PropertyNode next = (PropertyNode)select.get(21);
                        Gauge sprite = this.imageLoader.getSprite(spriteId);
                        if (null != sprite && sprite.isAtFrame(frame)) {
                           this.enqueue(next);
                        }
                     }

                     this.repaint();
                     this.animFrame %= 10;
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }

            waitTime = 20L;
         }

         // Sleeps the rest of the period: 12 ms of work in a 20 ms pass leaves an 8 ms sleep. A
         // pass that overruns still sleeps 1 ms.
         long end = System.currentTimeMillis();
         long elapsed = end - start;
         if (elapsed < waitTime) {
            waitTime -= elapsed;
         } else {
            waitTime = 1L;
         }

         try {
            Thread.sleep(waitTime);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Appends a node and its next chain to the queue under queueLock; a null node is ignored.
    */
   private void enqueue(PropertyNode node) {
      if (null == node) {
         return;
      } else {
         synchronized(this.queueLock) {
            boolean duplicate = false;
            // A key-3 or key-5 node with x 243 is dropped while a key-5 node with x 148 is already
            // waiting.
            if ((node.key == 3 || node.key == 5) && node.x == 243) {
               int x = 148;
               int opcode = 5;

               for(PropertyNode it = this.queueHead; null != it; it = it.sibling) {
                  if (it.key == opcode && it.x == x) {
                     duplicate = true;
                     break;
                  }
               }
            }

            if (!duplicate) {
               if (null == this.queueTail) {
                  this.queueHead = node;
               } else {
                  this.queueTail.sibling = node;
               }

               this.queueTail = node;

               // Chained follow-up nodes are queued right after the node itself
               PropertyNode tail;
               // For example, node A with A.next = B and B.next = C is queued as A, B, C, and
               // queueTail ends on C. The next links stay in place, while each node's sibling is
               // overwritten by this walk.
               for(tail = this.queueTail; null != tail.next; tail = tail.next) {
                  tail.sibling = tail.next;
               }

               this.queueTail = tail;
            }
         }
      }
   }

   /**
    * Removes the head in FIFO order. Clearing sibling matters because screens post the same node
    * objects (softKeyRight, leftCommand and others) again on later key presses. A stale sibling
    * would splice old messages back into the queue.
    */
   private PropertyNode dequeue() {
      synchronized(this.queueLock) {
         if (null == this.queueHead) {
            return null;
         } else {
            PropertyNode node = this.queueHead;
            this.queueHead = this.queueHead.sibling;
            if (null == this.queueHead) {
               this.queueTail = null;
            }

            node.sibling = null;
            return node;
         }
      }
   }

   private PropertyNode dequeueDeferred() {
      synchronized(this.queueLock) {
         if (null == this.deferredHead) {
            return null;
         } else {
            PropertyNode node = this.deferredHead;
            this.deferredHead = this.deferredHead.sibling;
            return node;
         }
      }
   }

   /**
    * The order of setup matters. Statics point at this instance before helpers use them, and the
    * language and saved settings load before anything draws text. Fonts and the painter exist
    * before the image cache and arrow width are measured, and the threads start before the first
    * screen message is queued.
    */
   public GameCanvas(Realio midlet, int width, int height) {
      this.midlet = midlet;
      current = this;
      GameUtils.renderer = this;
      Menu.canvas = this;
      Session.canvas = this;
      GameUtils.setMidlet(midlet);
      loadLanguage(0);
      // Soft key codes come from the HO-* app properties, defaulting to -6, -7, -8 and -5, with
      // the device's LEFT and RIGHT key codes for the two arrows.
      this.keys = new SoftKeys(GameUtils.getIntProperty("HO-LSK", -6), GameUtils.getIntProperty("HO-RSK", -7), GameUtils.getIntProperty("HO-BACK", -8), GameUtils.getIntProperty("HO-FIRE", -5), GameUtils.getIntProperty("HO-LEFT", this.getKeyCode(LEFT)), GameUtils.getIntProperty("HO-RIGHT", this.getKeyCode(RIGHT)));
      // Flag slots 2 and 4 start at 0 so that saveSettings, createStage and screens 88 and 90 can
      // read them as Integer before the player picks a value.
      Flags.setValue(2, new Integer(0));
      Flags.setValue(4, new Integer(0));

      try {
         // Opens or creates the "GH4" record store; a failure aborts construction with an Error.
         this.recordStore = RecordStore.openRecordStore("GH4", true);
      } catch (Exception e) {
         throw new Error();
      }

      // A missing, short or wrong-version record leaves the defaults in place and writes them back
      // as record 1.
      if (!this.loadSettings()) {
         this.saveSettings();
      }

      this.setFullScreenMode(true);
      int backBufferW = GameUtils.getIntProperty("DIMW", this.getWidth());
      int backBufferH = GameUtils.getIntProperty("DIMH", this.getHeight());
      backBuffer = Image.createImage(backBufferW, backBufferH);
      backGraphics = backBuffer.getGraphics();
      this.painter = new GraphicsContext(backBufferW, backBufferH);
      LayoutConfig.configure(midlet, this.painter);
      int[][] menuScheme = new int[][]{{16777215, 0}, {16777215, 16711680}, {0, 16711680}, {7829367, 0}};
      if (null == titleSkin) {
         titleSkin = new Menu("/ftitle");
      }

      if (LayoutConfig.menuFont && null == menuSkin) {
         menuSkin = new Menu("/fmenu", menuScheme);
      }

      if (LayoutConfig.songFont && null == songSkin) {
         songSkin = new Menu("/fsong", menuScheme);
      }

      // If only one of the two fonts is enabled, menuSkin and songSkin share the one that was
      // loaded.
      if (!LayoutConfig.menuFont) {
         menuSkin = songSkin;
      } else if (!LayoutConfig.songFont) {
         songSkin = menuSkin;
      }

      // Both painter fonts and defaultSkin start as songSkin; song screens reset the painter to
      // defaultSkin when they are built.
      this.skin = defaultSkin = songSkin;
      menuHeight = menuSkin.getHeight();
      this.painter.setTitleFont(this.skin);
      this.painter.setFont(this.skin);
      ListLayout.setFonts(titleSkin, menuSkin, songSkin);
      this.setCommandListener(this);
      this.imageLoader = new SpriteCache(this.painter);
      this.layout = new Placeholder();
      this.arrowWidth = 4 + Math.max(this.painter.stringWidth(this.painter.encode("<")), this.painter.stringWidth(this.painter.encode(">")));
      GameUtils.startWatchdog();
      // The MIXT-URL-<code> property for the current locale becomes LayoutConfig.mediaPath; screen
      // 3 shows its extra item only when this is non-empty.
      String countryCode = LOCALE_CODES[languageIndex];
      LayoutConfig.mediaPath = GameUtils.getAppProperty("MIXT-URL-" + countryCode);
      this.tickThread.start();
      this.renderThread.start();
      // First message: push screen 1, which starts the splash chain.
      this.enqueue(new PropertyNode(3, 1));
      // The wait icons are built once per process. waitOverlay's x is the painter width minus one
      // frame height, and waitPopup sits one frame height from the left. For example, 16-pixel
      // frames on a 240-wide painter put them at x 224 and x 16.
      if (waitOverlay == null) {
         SpriteSheet icon;
         if ((icon = SpriteSheet.create("wait2", 3, 1)) != null) {
            int spriteHeight = icon.getFrameHeight(0, 0);
            int x = this.painter.width - spriteHeight;
            waitOverlay = new Gauge(icon, x, spriteHeight, 100);
         }

         if (icon != null) {
            int spriteHeight = icon.getFrameHeight(0, 0);
            waitPopup = new Gauge(icon, spriteHeight, spriteHeight, 100);
         }
      }

      setWaitVisible(false);
      this.hideWaitPopup(false);
      this.httpDownloads = !GameUtils.getBooleanProperty("Suppress-HTTP-Asset-Downloads", false);
   }

   public static GameCanvas getInstance() {
      return current;
   }

   /**
    * Reads /local.txt into a ResourceTable, reporting through progress while the wait icon is
    * shown, and returns null when the resource is absent. The song list and results screens use
    * the table.
    */
   private ResourceTable loadLocalText() {
      ResourceTable entry = new ResourceTable();
      setWaitVisible(true);
      InputStream is = GameUtils.openResource("/local.txt");
      if (null == is) {
         return null;
      } else {
         entry.load(is, this.progress);

         try {
            is.close();
            GameUtils.collectGarbage();
         } catch (Exception e) {
         }

         setWaitVisible(false);
         return entry;
      }
   }

   /**
    * Finds the chart and audio for one song entry and hands them to createStage. Returns null when
    * the chart cannot be opened, or when sound is on and no audio can be opened. On any Throwable
    * it also posts the error screen through showError.
    */
   private Session loadStage(GraphicsContext ctx, ResourceTable content, int row, int col, boolean useGfx, Placeholder layout, FrameTimer ticker) {
      try {
         Integer tier = (Integer)Flags.getValue(0);
         int tierIndex;
         if (null == tier) {
            tierIndex = 0;
         } else {
            tierIndex = tier;
         }

         Integer mode = (Integer)Flags.getValue(1);
         int modeIndex;
         if (null == mode) {
            modeIndex = 0;
         } else {
            modeIndex = mode;
         }

         Cell cell = content.getEntry(row, col);
         String songName = null == cell ? null : cell.name;
         // Chart names join the entry name, a tier letter from flag 0 (0 gives g, others d) and a
         // mode letter from flag 1 (0 gives e, 1 gives m, others h). Entry "song" at tier 1 and
         // mode 2 opens "song_dh.dat".
         String resourceName = songName + "_";
         switch (tierIndex) {
            case 0:
               resourceName = resourceName + 'g';
               break;
            default:
               resourceName = resourceName + 'd';
         }

         switch (modeIndex) {
            case 0:
               resourceName = resourceName + 'e';
               break;
            case 1:
               resourceName = resourceName + 'm';
               break;
            default:
               resourceName = resourceName + 'h';
         }

         resourceName = resourceName + ".dat";
         InputStream chart = GameUtils.openResource(resourceName);
         if (null == chart) {
            return null;
         } else {
            InputStream audio = null;
            String contentType = null;
            // With soundOn set, audio is required. The first type in playableTypes that the
            // device supports and whose file opens is used; if none opens, no session is built.
            if (LayoutConfig.soundOn) {
               for(int i = 0; i < playableTypes.length; ++i) {
                  String ct = playableTypes[i];
                  boolean found = false;

                  for(int j = 0; j < supportedTypes.length; ++j) {
                     if (supportedTypes[j].equals(ct)) {
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     String audioName = songName + mimeExtensions.get(ct);
                     contentType = ct;
                     // With flag 10 set, only the type whose extension is ".qcp" is opened, while
                     // contentType still follows the last supported type checked. For example, a
                     // device supporting wav and qcelp with flag 10 set skips wav and opens the
                     // .qcp file.
                     if (!Flags.isSet(10) || ((String)mimeExtensions.get(ct)).equals(".qcp")) {
                        audio = GameUtils.openResource(audioName);
                     }

                     if (null != audio) {
                        break;
                     }
                  }
               }

               if (null == audio) {
                  return null;
               }
            }

            return this.createStage(ctx, content, row, col, false, new DataInputStream(chart), new DataInputStream(audio), contentType, layout, ticker);
         }
      } catch (Throwable e) {
         this.showError();
         return null;
      }
   }

   /**
    * Reads tier and mode as loadStage does, plus the Integer values of flag slots 4 and 2, selects
    * scheme 0 of defaultSkin and builds the Session. Failures post the error screen and return
    * null.
    */
   private Session createStage(GraphicsContext ctx, ResourceTable content, int row, int col, boolean useGfx, DataInputStream chart, DataInputStream audio, String contentType, Placeholder layout, FrameTimer timer) {
      try {
         Integer tier = (Integer)Flags.getValue(0);
         int tierIndex;
         if (null == tier) {
            tierIndex = 0;
         } else {
            tierIndex = tier;
         }

         Integer mode = (Integer)Flags.getValue(1);
         int modeIndex;
         if (null == mode) {
            modeIndex = 0;
         } else {
            modeIndex = mode;
         }

         defaultSkin.selectScheme(0);
         return new Session(ctx, defaultSkin, content, chart, audio, contentType, useGfx, tierIndex, (Integer)Flags.getValue(4), (Integer)Flags.getValue(2), row, col, modeIndex, layout, timer);
      } catch (Throwable e) {
         this.showError();
         return null;
      }
   }

   /**
    * Called when the canvas leaves the display, so a running song is paused.
    */
   public final void hideNotify() {
      this.pauseGame();
   }

   public final void showNotify() {
      this.repaint();
   }

   /**
    * Pauses the active session. On song screens 163 and 148 it also queues opcode 68 once, which
    * leads through opcode 17 to pause menu 242.
    */
   public final void pauseGame() {
      if (null != this.currentScreen && null != ListLayout.activeHandler) {
         ListLayout.activeHandler.pause();
         if ((this.currentScreen.itemId == 163 || this.currentScreen.itemId == 148) && !this.resumePending) {
            this.resumePending = true;
            this.enqueue(new PropertyNode(68));
         }
      }
   }

   public final void repaintScreen() {
      this.repaint();
   }

   /**
    * Runs under paintLock. The orientation overlay short-cuts everything. Otherwise the current
    * screen is drawn into the back buffer and debug marks are added; drawFrame copies the result
    * even if screen painting throws.
    */
   public final void paint(Graphics g) {
      synchronized(this.paintLock) {
         if (showOverlay) {
            if (g != null) {
               int width = this.getWidth();
               int height = this.getHeight();
               g.setColor(0);
               g.setClip(0, 0, width, height);
               g.fillRect(0, 0, width, height);
               g.setColor(16777215);
               // The left margin is the width of the message's first character, and y centres one
               // line because the shift applies after the subtraction: height 320 and a 16-pixel
               // font give (320 - 16) >> 1 = 152.
               int x = overlayFont.stringWidth((new StringBuffer()).append(overlayMessage.charAt(0)).append("").toString());
               int y = height - overlayFont.getHeight() >> 1;
               g.drawString(overlayMessage, x, y, 0);
            }

            return;
         }

         if (null != this.currentScreen) {
            if (showingError && (this.currentScreen.itemId == 5 || this.currentScreen.itemId == 8 || this.currentScreen.itemId == 6)) {
               showingError = false;
            }

            if (ListLayout.activeHandler != null) {
               loading = false;
            }
         }

         // While the sprite cache is disposed, only the back buffer is shown and another repaint
         // is requested, so drawing resumes once images are back.
         if (SpriteCache.isDisposed()) {
            this.drawFrame(g);
            this.repaint();
            return;
         }

         ++this.paintCount;

         try {
            long start = System.currentTimeMillis();
            // Periodic garbage collection: with cleanupThreshold 5000, a paint at time t past
            // nextFlushMillis collects and sets the next collection for t + 5000. A threshold of 0
            // turns this off.
            if (LayoutConfig.cleanupThreshold != 0) {
               if (this.nextFlushMillis == 0L) {
                  this.nextFlushMillis = System.currentTimeMillis();
               }

               if (this.nextFlushMillis < start) {
                  GameUtils.collectGarbage();
                  this.nextFlushMillis = start + LayoutConfig.cleanupThreshold;
               }
            }

            this.painter.setGraphics(backGraphics);
            if (null != this.currentScreen && !loading) {
               this.currentScreen.paint(this.painter, this.ticker, this.arrowWidth, this.imageLoader);
            }

            // Debug marks stack down the top-left corner in 15-pixel rows: a box for debug mode, a
            // box for flag 6, then the audio sync offset text.
            int y = 0;
            if (LayoutConfig.enableDebug) {
               if (this.debugMode) {
                  this.painter.setClip(0, 0, 15, 15);
                  this.painter.fillRect(0, 0, 0, 15, 15);
                  this.painter.fillRect(65535, 1, 1, 13, 13);
                  this.painter.fillRect(0, 2, 2, 11, 11);
                  this.painter.fillRect(65535, 3, 3, 9, 9);
               }

               y += 15;
            }

            if (LayoutConfig.enableDebug) {
               if (Flags.isSet(6)) {
                  this.painter.setClip(0, y, 15, 15);
                  this.painter.fillRect(0, 0, y, 15, 15);
                  this.painter.fillRect(16711935, 1, y + 1, 13, 13);
                  this.painter.fillRect(0, 2, y + 2, 11, 11);
                  this.painter.fillRect(16711935, 3, y + 3, 9, 9);
               }

               y += 15;
            }

            if (LayoutConfig.enableDebug) {
               String offsetText = (new StringBuffer()).append("a_s_o:").append(LayoutConfig.audioSyncOffset).toString();
               this.painter.resetClip();
               this.painter.drawString(offsetText, 0, y, Graphics.TOP | Graphics.LEFT);
            }
         } finally {
            this.drawFrame(g);
         }

         // Flag 9 draws two status lines straight onto the screen: free memory, queue lengths and
         // the screen stack depth.
         if (Flags.isSet(9)) {
            int width = this.getWidth();
            Font f = Font.getDefaultFont();
            int h = f.getHeight();
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(2, 0, width, h);
            g.setFont(f);
            g.setColor(16777215);
            long freeMem = Runtime.getRuntime().freeMemory();
            this.memoryText.setLength(0);
            this.memoryText.append("Mem: ");
            this.memoryText.append(freeMem);
            this.memoryText.append(" ");
            this.memoryText.append(countMessages(this.queueHead));
            this.memoryText.append(" ");
            this.memoryText.append(countMessages(null));
            this.memoryText.append(" ");
            this.memoryText.append(countMessages(this.deferredHead));
            this.memoryText.append(" - ");
            this.memoryText.append(countScreens(this.currentScreen));
            g.drawString(this.memoryText.toString(), 2, 0, Graphics.TOP | Graphics.LEFT);
            int y = h;
            g.setColor(8421504);
            g.fillRect(2, y, width, h);
            g.setFont(f);
            g.setColor(16777215);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            String lfbmsg = "lfb: " + 0;
            g.drawString(lfbmsg, 2, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Counts nodes along sibling links; null gives 0.
    */
   private static int countMessages(PropertyNode queue) {
      int count = 0;

      for(PropertyNode node = queue; null != node; node = node.sibling) {
         ++count;
      }

      return count;
   }

   /**
    * Counts screens from the given one down through the parent links.
    */
   private static int countScreens(ListLayout screen) {
      int count = 0;

      for(ListLayout it = screen; null != it; it = it.parent) {
         ++count;
      }

      return count;
   }

   /**
    * When loading, exiting or showing an error, the back buffer is first wiped to black with a
    * centred message: string 90 when only exiting is set, string 138 otherwise. The wait icons are
    * then added and the buffer is copied to g at the origin.
    */
   private void drawFrame(Graphics g) {
      if (loading || exiting || showingError) {
         Graphics bufferGraphics = backBuffer.getGraphics();
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, this.painter.width, this.painter.height);
         bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         bufferGraphics.setColor(16777215);
         if (!loading && !showingError) {
            bufferGraphics.drawString(getString(90), this.painter.width / 2, this.painter.height / 2, Graphics.HCENTER | Graphics.TOP);
         } else {
            bufferGraphics.drawString(getString(138), this.painter.width / 2, this.painter.height / 2, Graphics.HCENTER | Graphics.TOP);
         }
      }

      // The painter is pointed at the back buffer for the icons and restored in finally, so
      // paint's own painter target is unchanged.
      Graphics previous = this.painter.getGraphics();

      try {
         this.painter.setGraphics(backBuffer.getGraphics());
         if ((showWait || loading) && null != waitOverlay) {
            this.painter.resetClip();
            waitOverlay.draw(this.painter);
         }

         if (this.showGlow && null != waitPopup) {
            this.painter.resetClip();
            waitPopup.draw(this.painter);
         }
      } finally {
         this.painter.setGraphics(previous);
      }

      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Handles a key in priority order: debug keys, blocked states, the screen's own handleKey, left
    * soft key, right soft key, back key, menu navigation, then song input. Until a first screen
    * exists, only the repaint happens.
    */
   public final void keyPressed(int keyCode) {
      this.repaint();
      int key = this.getGameAction(keyCode);
      if (null == this.currentScreen) {
         return;
      }

      // With debugging enabled, # toggles debug mode. In debug mode, * toggles flag 6, 1 and 2
      // toggle layout switches, 3 runs System.gc, and 9 fakes a perfect score and ends the song.
      // The arrows move audioSyncOffset by 100 (up and down) or by 10 (left and right).
      if (LayoutConfig.enableDebug) {
         switch(keyCode) {
         case KEY_POUND:
            this.debugMode = !this.debugMode;
            break;
         case KEY_STAR:
            if (this.debugMode) {
               if (Flags.isSet(6)) {
                  Flags.setOff(6);
                  return;
               }

               Flags.setOn(6);
               return;
            }
            break;
         case KEY_NUM0:
            if (this.debugMode) {
               return;
            }
            break;
         case KEY_NUM1:
            if (this.debugMode) {
               LayoutConfig.useAltPath = !LayoutConfig.useAltPath;
               return;
            }
            break;
         case KEY_NUM2:
            if (this.debugMode) {
               LayoutConfig.showBowties = !LayoutConfig.showBowties;
               return;
            }
            break;
         case KEY_NUM3:
            if (this.debugMode) {
               System.gc();
               return;
            }
            break;
         case KEY_NUM9:
            if (this.debugMode && null != this.currentScreen && null != ListLayout.activeHandler) {
               ScoreTracker score = ListLayout.activeHandler.getScore();
               score.score = 234567;
               score.perfect = true;
               score.resetBest(350);
               this.enqueue(new PropertyNode(17));
               return;
            }
            break;
         default:
            if (this.debugMode) {
               switch(key) {
               case UP:
                  LayoutConfig.audioSyncOffset += 100;
                  return;
               case LEFT:
                  LayoutConfig.audioSyncOffset -= 10;
                  return;
               case RIGHT:
                  LayoutConfig.audioSyncOffset += 10;
                  return;
               case DOWN:
                  LayoutConfig.audioSyncOffset -= 100;
                  return;
               default:
                  break;
               }
            }
            break;
         }
      }

      // Debug mode swallows all keys not handled above, so the arrows only adjust the sync offset.
      if (this.debugMode) {
         return;
      }

      if (loading || exiting || showingError) {
         return;
      }

      if (this.currentScreen.handleKey(keyCode, this.keys)) {
         this.repaint();
         return;
      }

      // On song screens, the left soft key posts 71 (screen 148) or 68 (screen 163) while a
      // session exists. On other screens with a back action or left text, it posts softKeyRight
      // when that node's key is non-zero, else leftCommand, else a plain opcode-6 pop once the
      // main menu has been shown. Screen 3 sets both nodes to key 0, so the key has no effect
      // there.
      if (this.keys.leftSoftKey == keyCode) {
         if (this.currentScreen.itemId == 148) {
            if (ListLayout.activeHandler == null) {
               return;
            }

            this.enqueue(new PropertyNode(71));
            return;
         }

         if (this.currentScreen.itemId == 163) {
            if (ListLayout.activeHandler == null) {
               return;
            }

            this.enqueue(new PropertyNode(68));
            return;
         }

         if (this.currentScreen.hasBackAction() || this.currentScreen.getLeftText() != null) {
            if (this.currentScreen.softKeyRight != null && this.currentScreen.softKeyRight.key != 0) {
               this.enqueue(this.currentScreen.softKeyRight);
               return;
            }

            if (this.currentScreen.leftCommand != null) {
               this.enqueue(this.currentScreen.leftCommand);
               return;
            }

            if (hasMainMenu) {
               this.enqueue(new PropertyNode(6));
            }
         }

         return;
      }

      // The right soft key posts the screen's rightCommand, or opcode 10 to activate the selected
      // item.
      if (this.keys.rightSoftKey == keyCode) {
         if (this.currentScreen.rightCommand == null) {
            this.enqueue(new PropertyNode(10));
            return;
         }

         this.enqueue(this.currentScreen.rightCommand);
         return;
      }

      // Unless LayoutConfig.ignoreBackKey is set, the back key acts like the left soft key, except
      // that softKeyRight is posted even when its key is 0 and leftCommand is not consulted.
      if (this.keys.backKey == keyCode) {
         if (LayoutConfig.ignoreBackKey) {
            return;
         }

         if (this.currentScreen.itemId == 148) {
            if (ListLayout.activeHandler == null) {
               return;
            }

            this.enqueue(new PropertyNode(71));
            return;
         }

         if (this.currentScreen.itemId == 163) {
            if (ListLayout.activeHandler == null) {
               return;
            }

            this.enqueue(new PropertyNode(68));
            return;
         }

         if (this.currentScreen.hasBackAction() || this.currentScreen.getLeftText() != null) {
            if (null != this.currentScreen && null != this.currentScreen.softKeyRight) {
               this.enqueue(this.currentScreen.softKeyRight);
               return;
            }

            if (hasMainMenu) {
               this.enqueue(new PropertyNode(6));
            }
         }

         return;
      }

      // Outside song screens, up and down post opcodes 7 and 8, and fire posts 10. Left and right
      // post the screen's middleCommand and defaultCommand, which settings screens 88 and 90 use
      // to change a value.
      if (1 != this.currentScreen.state) {
         switch(key) {
         case UP:
            this.enqueue(new PropertyNode(7));
            return;
         case LEFT:
            if (null != this.currentScreen.middleCommand) {
               this.enqueue(this.currentScreen.middleCommand);
            }

            return;
         case RIGHT:
            if (null != this.currentScreen.defaultCommand) {
               this.enqueue(this.currentScreen.defaultCommand);
            }

            return;
         case DOWN:
            this.enqueue(new PropertyNode(8));
            return;
         default:
            if (this.keys.fireKey == keyCode) {
               this.enqueue(new PropertyNode(10));
               return;
            }
            break;
         }
      }

      // Song screens pass the key to SoftKeys as a press, with the frame timer's elapsed time;
      // other screens reset SoftKeys.
      switch(this.currentScreen.state) {
      case 1:
         Integer val = (Integer)Flags.getValue(0);
         val.intValue();
         this.keys.onKey(keyCode, key, this.ticker.getElapsed(), true);
         return;
      default:
         this.keys.reset();
      }
   }

   /**
    * Mirrors keyPressed for releases: menu screens ignore up, down and fire releases, song screens
    * report the release to SoftKeys, and other keys reset it.
    */
   public final void keyReleased(int keyCode) {
      if (null != this.currentScreen) {
         int key = this.getGameAction(keyCode);
         if (1 != this.currentScreen.state) {
            switch(key) {
            case UP:
            case DOWN:
               return;
            default:
               if (this.keys.fireKey == keyCode) {
                  return;
               }
            }
         }

         switch(this.currentScreen.state) {
         case 1:
            Integer val = (Integer)Flags.getValue(0);
            val.intValue();
            this.keys.onKey(keyCode, key, this.ticker.getElapsed(), false);
            return;
         default:
            this.keys.reset();
         }
      }
   }

   /**
    * Builds song list 161 from the ResourceTable in slot 5 of the message. A row is listed only
    * when progress.allPrevCompleted is true for it. Locked entries in that row are listed only
    * when progress.allCompleted is also true.
    */
   private void buildSongListScreen(ListLayout layout, PropertyNode action) {
      layout.setLayout(0, 2, 2, 0, 0, 3);
      layout.setCursor(1, 15);
      layout.setTitle(getString(47), LayoutConfig.getRowHeight());
      layout.addFlags(2);
      ResourceTable table = (ResourceTable)action.get(5);
      layout.addText((new StringBuffer()).append(getString(24)).append(": ").append(this.progress.getRewards()).toString(), 1);
      int songCount = table.getRowCount();
      StringBuffer display = new StringBuffer();
      Integer mode = (Integer)Flags.getValue(1);
      int currentMode;
      if (null == mode) {
         currentMode = 0;
      } else {
         currentMode = mode;
      }

      int yPosition2 = LayoutConfig.getRowHeight() + LayoutConfig.getCenterY();
      layout.addLabel(difficultyLabel(currentMode), this.painter.width - 40, yPosition2);
      // Row headers cycle through four images by row number; for example, row 5 uses starchart[1].
      Image[] starchart = new Image[]{this.imageLoader.getSpriteImage(11), this.imageLoader.getSpriteImage(13), this.imageLoader.getSpriteImage(12), this.imageLoader.getSpriteImage(33)};

      for(int i = 0; i < songCount; ++i) {
         if (this.progress.allPrevCompleted(table, currentMode, i)) {
            boolean unlocked = this.progress.allCompleted(table, currentMode, i);
            int stageCount = table.getEntryCount(i);
            if (i > 0) {
               layout.addText("\n", 1);
            }

            if (starchart[i % starchart.length] != null && stageCount > 0) {
               layout.addText(table.getName(i), 8197);
               layout.addWidget(new Container(starchart[i % starchart.length], 0, 0), 37);
            } else if (stageCount > 0) {
               layout.addText(table.getName(i), 1);
            }

            layout.addSpace(layout.getLineHeight(1));

            for(int j = 0; j < stageCount; ++j) {
               Cell entry = table.getEntry(i, j);
               if (unlocked || !entry.locked) {
                  String stageName = table.getEntryText(i, j);
                  display.setLength(0);
                  // Starred entries are indented with spaces to make room for the star icon:
                  // (starWidth / spaceWidth) << 1 spaces, so a 12-pixel star and a 3-pixel space
                  // give 8.
                  if (entry.starred) {
                     int spaceSize = songSkin.charWidth(' ');
                     int starUnits = this.imageLoader.getSpriteImage(0).getWidth();

                     for(int k = 0; k < starUnits / spaceSize << 1; ++k) {
                        display.append(" ");
                     }
                  }

                  display.append(stageName);
                  layout.addText(display.toString(), 5);
                  if (entry.starred) {
                     layout.addWidget(new Container(this.imageLoader.getSpriteImage(0), -15, 0), 33);
                  }

                  // Each entry gets two items, for k = 0 and k = 1, labelled with
                  // LayoutConfig.getSizeName(k) and the best count. Selecting one runs a chain:
                  // set flag 0 to k (the g or d tier letter in loadStage), then opcode 100 to trim
                  // the stack below this screen down to screen 3, then opcode 2 to start song
                  // screen 163 at row i, entry j.
                  for(int k = 0; k < 2; ++k) {
                     PropertyNode entryAction = (new PropertyNode(13, 0)).put(2, new Integer(k));
                     entryAction.next = new PropertyNode(100, 3);
                     entryAction.next.next = (new PropertyNode(2, 163, i, j)).put(5, table);
                     int rowFlag = 0;
                     // 4096 is the same flag screen 82 uses for its active option; here it marks
                     // the k = 0 item of the song started last.
                     if (k == 0 && (i == this.menuRow && j == this.menuCol)) {
                        rowFlag = 4096;
                     }

                     int bestScore = this.progress.getCount(entry, currentMode, k);
                     display.setLength(0);
                     display.append("     ");
                     display.append(LayoutConfig.getSizeName(k));
                     display.append("    ");
                     // Layout 3 moves the count onto a second line.
                     if (LayoutConfig.layoutIndex == 3) {
                        display.append("\n     ");
                     }

                     display.append("" + bestScore);
                     layout.addItem(display.toString(), entryAction, 4 | rowFlag);
                     int rating = this.progress.getStars(entry, currentMode, k);
                     // A star ribbon is added only when the stored rating is above zero.
                     if (rating > 0) {
                        Container ribbon = new Container(this.staronSprite, this.staroffSprite, rating, rating, 0, 0, 0);
                        layout.addWidget(ribbon, 2065);
                     }
                  }

                  GameUtils.collectGarbage();
               }
            }
         }
      }

      layout.setLeftSoftkeyFrame(4);
      layout.setRightSoftkeyFrame(1);
   }

   /**
    * Builds difficulty screen 160. /local.txt is read once here, and the same table goes into each
    * item's follow-up push of song list 161, after flag 1 is set to the chosen level. Slow
    * handsets offer levels 0 and 1; others offer 0 to 2.
    */
   private void buildDifficultyScreen(ListLayout layout, PropertyNode action) {
      layout.acceptsDeferred = true;
      layout.backgroundId = 2;
      layout.setLayout(0, 1, 2, 0, 0, 3);
      layout.setTitle(getString(12), LayoutConfig.getRowHeight());
      layout.setCursor(1, 15);
      layout.addImage(16);
      layout.addImage(17);
      layout.addImage(15);
      layout.addFlags(1);
      ResourceTable entry = this.loadLocalText();
      int maxLevel = LayoutConfig.slowHandset ? 1 : 2;

      for(int value = 0; value <= maxLevel; ++value) {
         PropertyNode newAction = (new PropertyNode(13, 1)).put(2, new Integer(value));
         newAction.next = (new PropertyNode(3, 161)).put(5, entry);
         layout.addItem(difficultyLabel(value), newAction);
      }

      layout.softKeyRight = new PropertyNode(2, 3);
      layout.setLeftSoftkeyFrame(4);
      layout.setRightSoftkeyFrame(1);
   }

   /**
    * Maps a level to its string id: 0 to 13, 1 to 14 (15 on slow handsets), 2 to 15, and anything
    * else to 16.
    */
   private static String difficultyLabel(int level) {
      int id;
      if (level == 0) {
         id = 13;
      } else if (level == 1) {
         id = LayoutConfig.slowHandset ? 15 : 14;
      } else if (level == 2) {
         id = 15;
      } else {
         id = 16;
      }

      return getString(id);
   }

   /**
    * Builds picks list 67 with eight items, each pushing detail screen 68 with the pick number in
    * y. Locked picks show painter frame 12. Frame 13 is passed as the second painter, with an x
    * offset that depends on whether layout 5 is in use.
    */
   private void buildPicksScreen(ListLayout layout) {
      layout.backgroundId = 2;
      layout.setTitle(getString(57), LayoutConfig.getRowHeight());
      layout.addText(" ", 1);
      if (LayoutConfig.layoutIndex != 3 && LayoutConfig.layoutIndex != 2) {
         layout.setArrows(6, 7, this.painter.height / 2, 0, this.painter.width * 7 / 9);
      }

      for(int i = 0; i < 8; ++i) {
         layout.addItem(getString(i + 58), new PropertyNode(3, 68, i));
         int slot = i;
         if (!this.progress.isUnlocked(i)) {
            slot = 12;
         }

         if (this.pickPainters[13] != null) {
            if (LayoutConfig.layoutIndex == 5) {
               layout.addWidget(new Container(this.pickPainters[slot], this.pickPainters[13], -this.pickPainters[13].getWidth() / 6, this.pickPainters[13].getHeight() / 2), 545);
            } else {
               layout.addWidget(new Container(this.pickPainters[slot], this.pickPainters[13], -this.pickPainters[13].getWidth() / 13, 0), 545);
            }
         }

         layout.addSpace(15);
      }

      layout.setLeftSoftkeyFrame(4);
      layout.setRightSoftkeyFrame(1);
   }

   /**
    * Platform commands: BACK mirrors the back soft key, OK and ITEM activate the selection, and
    * EXIT posts 15 to destroy the app. Other command types are ignored.
    */
   public final void commandAction(Command c, Displayable d) {
      switch(c.getCommandType()) {
      case Command.BACK:
         if (null != this.currentScreen && null != this.currentScreen.softKeyRight) {
            this.enqueue(this.currentScreen.softKeyRight);
            return;
         }

         if (hasMainMenu) {
            this.enqueue(new PropertyNode(6));
            return;
         }
         break;
      case Command.OK:
      case Command.ITEM:
         this.enqueue(new PropertyNode(10));
         break;
      case Command.EXIT:
         this.enqueue(new PropertyNode(15));
         return;
      default:
         break;
      }
   }

   /**
    * Interprets one message by its key as an opcode. It is called from processQueue on the tick
    * thread; a thrown Error stops the current drain, and unknown opcodes throw.
    */
   private synchronized void handleMessage(PropertyNode msg) {
      if (null == msg) {
         return;
      }

      Session currentHandler = ListLayout.activeHandler;
      switch(msg.key) {
      case 0:
         return;
      // Opcode 1 rethrows the Error in slot 15, or raises one with the text in slot 3.
      // processQueue catches it, which ends that drain.
      case 1: {
         Error error = (Error)msg.get(15);
         String errorMessage = (String)msg.get(3);
         if (null != error) {
            throw error;
         }

         if (null != errorMessage) {
            throw new Error(errorMessage);
         }

         throw new Error();
      }
      // These opcodes show a new screen: 3 pushes it over the current one, 5 replaces the current
      // one (keeping its parent and stopping the session when it replaces a song screen), and 2
      // starts a new stack with it. A null from buildScreen means the builder queued another
      // message instead, so the stack is left as it is.
      case 2:
      case 3:
      case 5:
         try {
            ListLayout screen = this.buildScreen(msg);
            if (null == screen) {
               return;
            }

            if (3 == msg.key) {
               if (null != this.currentScreen) {
                  screen.parent = this.currentScreen;
               }
            } else if (5 == msg.key) {
               if (null != this.currentScreen) {
                  if (null != ListLayout.activeHandler && (this.currentScreen.itemId == 163 || this.currentScreen.itemId == 148)) {
                     ListLayout.activeHandler.pause();
                     ListLayout.activeHandler.setStopped(true);
                  }

                  screen.parent = this.currentScreen.parent;
               }
            } else if (2 == msg.key) {
               this.currentScreen = screen;
            }

            screen.attach(this.painter, this.arrowWidth, this.imageLoader);
            // Screen 3 reopens with the selection kept in scrollOffset.
            if (screen.itemId == 3) {
               screen.select(this.scrollOffset);
            }

            this.currentScreen = screen;
            if (this.pendingRefresh) {
               this.ensureMainScreen();
               this.pendingRefresh = false;
            }
            break;
         } catch (Throwable e) {
            throw e;
         }
      // Opcode 4 pops screens until it reaches one whose exitMask shares a bit with x. Screen 3's
      // mask of -1 stops any non-zero x, and options screen 80 has 0x10000000, so a dialog 240
      // with y 268435456 returns there. An emptied stack is rebuilt by ensureMainScreen.
      case 4: {
         int screenMask = msg.x;
         if (null == this.currentScreen && null != ListLayout.activeHandler) {
            ListLayout.activeHandler.pause();
            ListLayout.activeHandler.setStopped(true);
         }

         while(null != this.currentScreen) {
            if (0 != (screenMask & this.currentScreen.exitMask)) {
               break;
            }

            this.currentScreen = this.currentScreen.parent;
         }

         if (null == this.currentScreen) {
            this.ensureMainScreen();
            return;
         }
         break;
      }
      // Opcode 6 stops any session. It then pops one screen when x is 0, or pops down to the
      // screen whose itemId is x; if none matches, main menu 3 is pushed.
      case 6: {
         int screenId = msg.x;
         if (null != this.currentScreen && ListLayout.activeHandler != null) {
            ListLayout.activeHandler.pause();
            ListLayout.activeHandler.setStopped(true);
         }

         if (0 == screenId && null != this.currentScreen) {
            this.currentScreen = this.currentScreen.parent;
            return;
         }

         while(null != this.currentScreen && screenId != this.currentScreen.itemId) {
            this.currentScreen = this.currentScreen.parent;
         }

         if (this.currentScreen == null) {
            this.enqueue(new PropertyNode(3, 3));
            return;
         }
         break;
      }
      // Selection moves: 7 goes up one, 8 down one, and 9 to index x. The index returned by select
      // is remembered for screen 3.
      case 7:
      case 8:
      case 9:
         if (null != this.currentScreen) {
            int topIndex = this.currentScreen.getSelectedIndex();
            int targetIndex;
            if (7 == msg.key) {
               targetIndex = topIndex - 1;
            } else if (8 == msg.key) {
               targetIndex = topIndex + 1;
            } else {
               targetIndex = msg.x;
            }

            int newTopIndex = this.currentScreen.select(targetIndex);
            if (3 == this.currentScreen.itemId) {
               this.scrollOffset = newTopIndex;
               return;
            }
         }
         break;
      // Opcode 10 queues the selected item's action.
      case 10:
         if (null != this.currentScreen) {
            this.enqueue(this.currentScreen.getSelectedAction());
            return;
         }
         break;
      // Opcode 13 stores slot 2 of the message into flag slot x, or clears that flag when slot 2
      // is empty.
      case 13: {
         int flag = msg.x;
         Object value = msg.get(2);
         if (null == value) {
            Flags.clearValue(flag);
            return;
         }

         Flags.setValue(flag, value);
         return;
      }
      case 15:
         this.midlet.destroyApp(true);
         return;
      case 16:
         return;
      // Opcode 17 ends a song. With resumePending set (from opcode 68) it shows pause menu 242.
      // Otherwise it records score, rating and streak in progress, saves settings, and pushes
      // results 164 followed by one unlock screen 165 per set bit of unlockBits; bits 0b101 give
      // screens for picks 0 and 2. exiting is held meanwhile, so the wait message covers the
      // screen.
      case 17:
         this.pendingRefresh = true;
         exiting = true;
         if (null != currentHandler) {
            currentHandler.pause();
            currentHandler.setStopped(true);
         }

         if (this.resumePending) {
            this.enqueue(new PropertyNode(3, 242));
            this.resumePending = false;
         } else {
            ScoreTracker finalScore = currentHandler.getScore();
            this.progress.update(currentHandler.songTable, currentHandler.mode, finalScore.score, finalScore.getRating(), finalScore.getBestStreak(), currentHandler.row, currentHandler.difficulty, currentHandler.options);
            this.saveSettings();
            this.pendingBytes = null;
            this.readOffset = 0;
            this.writeOffset = 0;
            this.pendingPayload = null;
            this.payloadOffset = 0;
            this.payloadLength = 0;
            this.pendingName = null;
            this.pendingContent = null;
            this.savedRow = -1;
            this.savedCol = 1;
            GameUtils.collectGarbage();
            this.enqueue(new PropertyNode(3, 164));
            if (this.progress.unlockBits != 0) {
               for(int i = 0; i < 8; ++i) {
                  if ((this.progress.unlockBits >> i & 1) == 1) {
                     this.enqueue(new PropertyNode(3, 165, i));
                  }
               }

               this.progress.unlockBits = 0;
            }
         }

         exiting = false;
         return;
      case 18:
      case 19:
      case 20:
      case 22:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
         return;
      case 51:
         if (LayoutConfig.cacheSongList) {
            return;
         }
         break;
      case 52:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
         return;
      // Opcode 67 stores the URL in slot 31 as LayoutConfig.basePath and destroys the app.
      case 67:
         LayoutConfig.basePath = (String)msg.get(31);
         this.midlet.destroyApp(true);
         return;
      // Opcode 68 pauses. With flag 14 set, the song table and position are kept for opcode 69;
      // then opcode 17 runs with resumePending set.
      case 68:
         this.resumePending = true;
         if (currentHandler != null && Flags.isSet(14)) {
            this.savedMenu = currentHandler.songTable;
            this.savedMenuRow = currentHandler.row;
            this.savedMenuCol = currentHandler.col;
         }

         this.enqueue(new PropertyNode(17));
         return;
      // Opcode 69 restarts the saved song on a fresh stack and clears the saved position.
      case 69: {
         PropertyNode resumed = (new PropertyNode(2, 163, this.savedMenuRow, this.savedMenuCol)).put(5, this.savedMenu);
         this.savedMenu = null;
         this.savedMenuRow = -1;
         this.savedMenuCol = -1;
         this.enqueue(resumed);
         return;
      }
      case 70:
         return;
      // Opcodes 71 and 72 request ensureMainScreen after the next screen build; 72 also posts 45,
      // which handleMessage ignores.
      case 71:
         this.pendingRefresh = true;
         return;
      case 72:
         this.pendingRefresh = true;
         this.enqueue(new PropertyNode(45));
         return;
      case 73:
      case 74:
      case 75:
      case 76:
      case 78:
         return;
      // Opcode 80 switches the language to index x.
      case 80:
         loadLanguage(msg.x);
         return;
      // Opcode 100 edits the stack below the current screen without leaving it. x 0 drops the
      // screen directly beneath; other values make the first screen below whose itemId is x (or
      // the bottom screen) the new parent.
      case 100: {
         int screenId = msg.x;
         if (null != this.currentScreen && null != this.currentScreen.parent) {
            if (0 == screenId) {
               this.currentScreen.parent = this.currentScreen.parent.parent;
               return;
            }

            ListLayout it;
            for(it = this.currentScreen.parent; null != it.parent && screenId != it.itemId; it = it.parent) {
            }

            this.currentScreen.parent = it;
            if (screenId == 3 && null == it) {
               this.ensureMainScreen();
            }

            return;
         }
         break;
      }
      default:
         throw new Error((new StringBuffer()).append("bogus opcode: ").append(msg.key).toString());
      }
   }

   /**
    * Inserts a line break inside runs of non-blank characters longer than width. Counting resets
    * at spaces and newlines, and a break goes before the character met when the count already
    * exceeds width. For example, "abcdef" with width 3 becomes "abcd\nef".
    */
   private static String wrapText(String text, int width) {
      StringBuffer out = new StringBuffer(text);
      int chars = 0;

      for(int i = 0; i < out.length(); ++i) {
         if (out.charAt(i) != ' ' && out.charAt(i) != '\n') {
            if (chars > width) {
               out.insert(i, '\n');
               chars = 0;
            }
         } else {
            chars = 0;
         }

         ++chars;
      }

      return out.toString();
   }

   /**
    * Creates a ListLayout for screen id x, applies the shared defaults (soft keys, colours,
    * palette, arrows, viewport) and then the per-screen setup. Returns null for screens that only
    * redirect or get skipped, after queuing the message that replaces them; unknown ids throw.
    */
   private ListLayout buildScreen(PropertyNode msg) {
      int id = msg.x;
      ListLayout screen = new ListLayout(id);
      this.hideWaitPopup(false);
      screen.setSoftkeys(this.softkeysPainter);
      screen.backgroundId = 0;
      screen.backgroundColor = 8454143;
      screen.setLayout(0, 1, 2, 0, 0, 3);
      switch(screen.itemId) {
      case 147:
         screen.setPalette(LayoutConfig.getOffsetC(0), LayoutConfig.getOffsetC(1), LayoutConfig.getOffsetC(2));
         break;
      case 149:
         screen.setPalette(LayoutConfig.getOffsetB(0), LayoutConfig.getOffsetB(1), LayoutConfig.getOffsetB(2));
         break;
      default:
         screen.setPalette(LayoutConfig.getOffsetA(0), LayoutConfig.getOffsetA(1), LayoutConfig.getOffsetA(2));
      }

      screen.setArrows(6, 7, this.painter.height / 2 + LayoutConfig.getUpArrowOffset(), this.painter.height - LayoutConfig.getDownArrowOffset(), this.painter.width / 2 + LayoutConfig.getArrowOffsetX());
      // The viewport is set only after screen 6 has loaded the soft key sheet, and it leaves room
      // above that strip.
      if (this.softkeysSprite != null) {
         screen.setViewport(LayoutConfig.getItemGap(), LayoutConfig.getCenterY(), LayoutConfig.getWidth() - LayoutConfig.getItemGap(), this.painter.height - LayoutConfig.getCenterY() - 2 - this.softkeysSprite.getHeight() + screen.getLineHeight(1));
      }

      switch(id) {
      case 1: {
         // Splash screens chain. Each one shown replaces itself with index y + 1 on the left soft
         // key or when its 3000 timeout expires. A splash whose image is missing, or background 5
         // unless isPrimaryCarrier(), is skipped at once. An index past the splash tables ends the
         // chain with screen 6.
         int logoIndex = msg.y;
         setWaitVisible(true);
         boolean loaded;
         if (logoIndex >= 0 && logoIndex < this.splashBackgroundIds.length && logoIndex < this.splashColors.length) {
            screen.state = 2;
            screen.backgroundColor = this.splashColors[logoIndex];
            screen.backgroundId = this.splashBackgroundIds[logoIndex];
            if (this.imageLoader.getBackgroundImage(screen.backgroundId) != null && (5 != screen.backgroundId || LayoutConfig.isPrimaryCarrier())) {
               screen.softKeyLeft = new PropertyNode(5, 1, logoIndex + 1);
               screen.setTimeout(3000L);
               screen.setLayout(1, 1, 2, 0, 0, 0);
               if (GameUtils.getBooleanProperty("MAM-Preload-GFX-During-Splash", false)) {
                  // Warm the image cache while the splash is on screen
                  switch(logoIndex) {
                  case 0:
                     this.imageLoader.getSpriteImage(15);
                     this.imageLoader.getBackgroundImage(1);
                     break;
                  case 1:
                     this.imageLoader.getSprite(2);
                     this.imageLoader.getSprite(3);
                     this.imageLoader.getSprite(15);
                     this.imageLoader.getSprite(16);
                     this.imageLoader.getSprite(17);
                     this.imageLoader.getBackgroundImage(0);
                     this.imageLoader.getSpriteImage(14);
                     break;
                  default:
                     break;
                  }
               }

               loaded = true;
            } else {
               this.enqueue(new PropertyNode(5, 1, logoIndex + 1));
               loaded = false;
            }
         } else {
            // Past the last splash, showingError is set so drawFrame shows the wait message until
            // screen 5, 6 or 8 is current. Images are purged if configured, and screen 6 replaces
            // the splash.
            showingError = true;
            this.repaint();
            if (LayoutConfig.purgeSplashScreens) {
               this.imageLoader.dispose(this.paintLock);
               SpriteCache.reset();
            }

            this.enqueue(new PropertyNode(5, 6));
            loaded = false;
         }

         if (loaded == false) {
            return null;
         }
         break;
      }
      // Exit screen 2: its left soft key and its 3000 timeout both post 15, which destroys the
      // app. With hasExit or demo mode, a buy node is offered as the left label and as
      // softKeyRight.
      case 2: {
         screen.setLayout(1, 2, 2, 0, 0, 0);
         screen.state = 2;
         screen.setOffset(0, this.painter.height / 20);
         screen.setHeader(getString(144));
         screen.backgroundId = 3;
         screen.backgroundColor = this.splashColors[0];
         screen.softKeyLeft = new PropertyNode(15);
         if (hasExit || LayoutConfig.demoMode) {
            PropertyNode buy = new PropertyNode(67);
            buy.put(31, LayoutConfig.mediaRoot);
            screen.setLeftSoftkey(buyLabel, buy);
            screen.softKeyRight = buy;
         }

         screen.setRightSoftkey(getString(2), screen.softKeyLeft);
         screen.setTimeout(3000L);
         screen.setBottomMargin(this.painter.getLineHeight());
         if (LayoutConfig.demoMode && !hasExit && !hasMenu) {
            screen.addLabel(getString(169), this.painter.width / 2, this.painter.height - screen.bottomMargin, Graphics.HCENTER | Graphics.BOTTOM);
         } else {
            screen.addLabel(getString(143), this.painter.width / 2, this.painter.height - screen.bottomMargin, Graphics.HCENTER | Graphics.BOTTOM);
         }

         screen.setFooter("");
         break;
      }
      // Main menu screen 3 sets hasMainMenu, and its exitMask of -1 stops any opcode-4 unwind.
      case 3: {
         if (!hasMainMenu) {
            hasMainMenu = true;
         }

         screen.exitMask = -1;
         screen.acceptsDeferred = true;
         screen.backgroundId = 1;
         screen.setLayout(1, 1, 2, 2, 1, 2);
         screen.addImage(0);
         if (LayoutConfig.demoMode) {
            screen.setHeader(getString(161));
         } else {
            screen.clearHeader();
         }

         screen.addImage(16);
         screen.addImage(17);
         screen.addFlags(1);
         screen.setCursor(1, 15);
         // The viewport runs from below the header image down to the screen bottom, less half the
         // up arrow's frame height plus 2, or less LayoutConfig.getTopOffset() when that sprite is
         // missing.
         int headerHeight = this.imageLoader.getSpriteImage(14).getHeight();
         int bottom = this.painter.height - headerHeight;
         Gauge upArrow = this.imageLoader.getSprite(15);
         if (upArrow != null) {
            bottom -= upArrow.sheet.getFrameHeight(0, 0) / 2 + 2;
         } else {
            bottom -= LayoutConfig.getTopOffset();
         }

         screen.setViewport(0, headerHeight, 0, bottom);
         Gauge rightArrow = this.imageLoader.getSprite(17);
         if (rightArrow != null) {
            screen.setArrows(6, 7, 0, 0, rightArrow.x - rightArrow.sheet.getWidth() / 2);
         } else if (LayoutConfig.layoutIndex == 3) {
            screen.setArrows(6, 7, 0, 0, this.painter.width * 7 / 8);
         } else {
            screen.setArrows(6, 7, 0, 0, this.painter.width * 3 / 4);
         }

         // The play item goes to difficulty screen 160 when flag 5 is set, and otherwise to 87,
         // which redirects through 89 to 160. Its chain then clears flag 11 and sets flag 14.
         PropertyNode action;
         if (null != Flags.getValue(5)) {
            action = new PropertyNode(3, 160);
         } else {
            action = new PropertyNode(3, 87);
         }

         action.next = new PropertyNode(13, 11);
         action.next.put(2, Flags.OFF_VALUE);
         action.next.next = new PropertyNode(13, 14);
         action.next.next.put(2, Flags.ON_VALUE);
         screen.addItem(getString(3), action);
         PropertyNode lockedAction = null;
         // In demo mode, locked items open screen 98 with y 1.
         if (LayoutConfig.demoMode) {
            lockedAction = new PropertyNode(3, 98, 1);
         }

         if ((LayoutConfig.isPrimaryCarrier() || LayoutConfig.isSecondaryCarrier()) && LayoutConfig.demoMode) {
            screen.addItem(getString(4), lockedAction);
         }

         if (LayoutConfig.mediaPath != null && LayoutConfig.mediaPath.length() > 0) {
            screen.addItem(getString(28), LayoutConfig.demoMode ? lockedAction : new PropertyNode(3, 97));
         }

         screen.addItem(getString(57), LayoutConfig.demoMode ? lockedAction : new PropertyNode(3, 67));
         screen.addItem(getString(6), new PropertyNode(3, 80));
         if (hasMenu) {
            screen.addItem(buyLabel, new PropertyNode(3, 96));
         }

         screen.addItem(getString(2), new PropertyNode(3, 4));
         // These key-0 nodes make the left soft key and the back key post no-ops on the main menu.
         screen.softKeyRight = new PropertyNode(0);
         screen.leftCommand = new PropertyNode(0);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Quit confirmation: yes replaces it with exit screen 2, and no pops back.
      case 4: {
         screen.setCursor(1, 15);
         screen.setTitle(getString(2), LayoutConfig.getRowHeight());
         screen.softKeyRight = new PropertyNode(6);
         PropertyNode confirm = new PropertyNode(5, 2);
         screen.addText(getString(124), 1);
         screen.addSpace(screen.getLineHeight(1));
         screen.addItem(getString(10), confirm);
         screen.addItem(getString(11), screen.softKeyRight);
         screen.setLeftSoftkeyFrame(4);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Sound prompt: yes and no replace it with screen 7, carrying y 2 or y 1.
      case 5: {
         screen.backgroundId = -1;
         screen.addImage(0);
         screen.addImage(16);
         screen.addImage(17);
         screen.addImage(2);
         screen.addImage(3);
         screen.addFlags(1);
         screen.setCursor(1, 15);
         screen.setOffset(0, this.imageLoader.getSpriteImage(14).getHeight() + 2);
         screen.setRightSoftkeyFrame(1);
         screen.setHeader(getString(7));
         PropertyNode soundOn = new PropertyNode(5, 7, 2);
         screen.addItem(getString(10), soundOn);
         screen.addItem(getString(11), new PropertyNode(5, 7, 1));
         screen.setLayout(1, 1, 2, 1, 1, 2);
         setWaitVisible(false);
         break;
      }
      // Language screen 6 also loads shared sheets once: star on and off (off falls back to on),
      // the 14-frame picks sheet with one painter per frame, and the soft key strip.
      case 6: {
         if (LayoutConfig.purgeSplashScreens) {
            this.imageLoader.dispose(this.paintLock);
            SpriteCache.reset();
         }

         if (this.staronSprite == null) {
            this.staronSprite = SpriteSheet.create("staron", 1, 1);
            this.staroffSprite = SpriteSheet.create("staroff", 1, 1);
            if (this.staroffSprite == null) {
               this.staroffSprite = this.staronSprite;
            }
         }

         if (this.picksSprite == null) {
            this.picksSprite = SpriteSheet.create("picks", 14, 1);
            this.pickPainters = new Gauge[14];

            for(int i = 0; i < 14; ++i) {
               if (this.picksSprite != null) {
                  int spriteHeight = this.picksSprite.getHeight() / 2;
                  this.pickPainters[i] = new Gauge(this.picksSprite, this.painter.width / 2, spriteHeight, -1);
                  this.pickPainters[i].frame = i;
               }
            }
         }

         if (this.softkeysPainter == null) {
            this.softkeysSprite = SpriteSheet.create("softkeys", 6, 1);
            this.softkeysPainter = new Gauge(this.softkeysSprite, 0, 0, -1);
         }

         screen.setSoftkeys(this.softkeysPainter);
         PropertyNode langChosen = new PropertyNode(5, 5);
         boolean loaded;
         // With several locales, HO-LangList filters the list. A value equal to one code selects
         // that code at once and skips to screen 5; otherwise the codes contained in it are
         // listed, so "en,fr" lists en and fr. A single-locale build loads index 0 and moves on.
         if (LOCALE_CODES.length != 1) {
            screen.backgroundId = -1;
            screen.addImage(16);
            screen.addImage(17);
            screen.addFlags(1);
            screen.setCursor(1, 15);
            screen.setOffset(0, this.painter.height / 4);
            String restrictedLangs = GameUtils.getAppProperty("HO-LangList");
            int i = 0;

            while(true) {
               if (i >= LOCALE_CODES.length) {
                  screen.setLayout(1, 1, 2, 1, 1, 2);
                  setWaitVisible(false);
                  screen.setRightSoftkeyFrame(1);
                  loaded = true;
                  break;
               }

               if (restrictedLangs != null && LOCALE_CODES[i].equals(restrictedLangs)) {
                  loadLanguage(i);
                  this.enqueue(langChosen);
                  loaded = false;
                  break;
               }

               if (restrictedLangs == null || restrictedLangs.indexOf(LOCALE_CODES[i]) != -1) {
                  PropertyNode langAction = new PropertyNode(80, i);
                  langAction.next = langChosen;
                  screen.addItem(LANGUAGE_NAMES[0][i], langAction);
               }

               ++i;
            }
         } else {
            loadLanguage(0);
            this.enqueue(langChosen);
            loaded = false;
         }

         if (loaded == false) {
            return null;
         }
         break;
      }
      case 7: {
         // y = 2, posted by the first item on screen 5, sets soundOn; any other value clears
         // it.
         if (msg.y == 2) {
            LayoutConfig.soundOn = true;
         } else {
            LayoutConfig.soundOn = false;
         }

         screen.backgroundId = 1;
         screen.addImage(0);
         // Nudges the two side icons 4 pixels outward before the intro animation.
         Gauge leftIcon = this.imageLoader.getSprite(2);
         if (leftIcon != null) {
            leftIcon.move(-4, 0);
         }

         Gauge rightIcon = this.imageLoader.getSprite(3);
         if (rightIcon != null) {
            rightIcon.move(4, 0);
         }

         screen.addImage(16);
         screen.addImage(17);
         screen.addImage(2);
         screen.addImage(3);
         screen.addFlags(1);
         screen.setOffset(0, this.imageLoader.getSpriteImage(14).getHeight() + 2);
         PropertyNode next = new PropertyNode(2, 3);
         if (rightIcon != null) {
            screen.selectCommand = (new PropertyNode(16, 1)).put(8, new Integer(2)).put(21, next);
            break;
         }

         this.enqueue(next);
         break;
      }
      case 67:
         this.buildPicksScreen(screen);
         break;
      // Pick detail screen 68 for pick y shows name 58 + y, the picture (frame 12 when locked),
      // text 70 + y, and string 153 for an unlocked pick. Padding around the picture is 2 plus
      // half its height, or just 2 on layout 2.
      case 68: {
         screen.setTitle(getString(57), LayoutConfig.getRowHeight());
         screen.addText(getString(58 + msg.y), 3);
         int slot = msg.y;
         if (!this.progress.isUnlocked(slot)) {
            slot = 12;
         }

         if (this.pickPainters[slot] != null) {
            int padding = 2;
            if (LayoutConfig.layoutIndex != 2) {
               padding = 2 + this.pickPainters[slot].getHeight() / 2;
            }

            screen.addSpace(padding);
            screen.addWidget(new Container(this.pickPainters[slot], 10, 0), 67);
            screen.addSpace(padding);
         }

         screen.addSpace(2);
         screen.addText(getString(70 + msg.y), 3);
         if (this.progress.isUnlocked(msg.y)) {
            if (LayoutConfig.layoutIndex == 3) {
               screen.addSpace(this.painter.getLineHeight());
            } else {
               screen.addSpace(this.painter.getLineHeight() << 1);
            }

            screen.addText(getString(153), 3);
         }

         screen.setLeftSoftkeyFrame(4);
         break;
      }
      // Options screen 80 is the target of unwind mask 0x10000000. Its About item builds its text
      // from the MIDlet-Name, MIDlet-Version and MIDlet-Vendor properties.
      case 80: {
         screen.acceptsDeferred = true;
         screen.exitMask = 268435456;
         screen.setCursor(1, 15);
         screen.setTitle(getString(6), LayoutConfig.getRowHeight());
         screen.addItem(getString(83), new PropertyNode(3, 82));
         screen.addItem(getString(84), new PropertyNode(3, 121));
         String aboutLabel = getString(18);
         PropertyNode aboutAction = new PropertyNode(3, 86);
         aboutAction.put(4, getString(18));
         String aboutText = GameUtils.getAppProperty("MIDlet-Name") + "\n" + getString(37) + ": " + GameUtils.getAppProperty("MIDlet-Version") + (LayoutConfig.demoMode ? " " + getString(160) + "\n" : "\n") + getString(38) + ": " + GameUtils.getAppProperty("MIDlet-Vendor") + "\n\n" + getString(122);
         aboutAction.put(18, aboutText);
         aboutAction.put(28, Flags.ON_VALUE);
         screen.addItem(aboutLabel, aboutAction);
         screen.setLeftSoftkeyFrame(4);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Sound setting: y 1 turns sound off, y 2 turns it on, and other values keep it. Each item
      // replaces this screen with itself, so the 4096 mark and the status line redraw.
      case 82: {
         screen.setCursor(1, 15);
         screen.setTitle(getString(83), LayoutConfig.getRowHeight());
         if (msg.y == 1) {
            LayoutConfig.soundOn = false;
         } else if (msg.y == 2) {
            LayoutConfig.soundOn = true;
         }

         PropertyNode soundOn = new PropertyNode(5, 82, 2);
         screen.addItem(getString(52), soundOn, LayoutConfig.soundOn ? 4096 : 0);
         screen.addItem(getString(53), new PropertyNode(5, 82, 1), LayoutConfig.soundOn ? 0 : 4096);
         screen.addText("\n" + getString(107) + " " + (LayoutConfig.soundOn ? getString(52) : getString(53)), 1);
         screen.setLeftSoftkeyFrame(4);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Text screen 86 reads its title from slot 4 ("_" when absent), its body from 18, back-only
      // mode from 28 and wrapping from 38. Back-only screens keep just a back frame; the others
      // get a key-0 right node and a pop on the left.
      case 86: {
         screen.setLayout(0, 2, 2, 0, 0, 0);
         String title = (String)msg.get(4);
         String body = (String)msg.get(18);
         boolean showBackOnly = msg.get(28) == Flags.ON_VALUE;
         boolean showCenter = msg.get(38) == Flags.ON_VALUE;
         screen.setTitle(null != title ? title : "_", LayoutConfig.getRowHeight());
         if (null != body) {
            screen.addParagraph(" ");
            if (showCenter) {
               int maxWidth = LayoutConfig.getWidth() - LayoutConfig.getItemGap();
               Menu font = defaultSkin;
               StringBuffer cleaned = new StringBuffer(body);

               for(int i = 0; i < cleaned.length(); ++i) {
                  if (cleaned.charAt(i) == '\r') {
                     cleaned.setCharAt(i, ' ');
                  }
               }

               String text = cleaned.toString();
               // With wrapping on, carriage returns become spaces, and columns becomes the number
               // of "W" glyphs that fit: at 10 pixels each and maxWidth 95, nine fit, so columns
               // is 9.
               int columns = 0;
               String probe = "W";
               boolean done = false;

               // Count how many wide characters fit on one line
               while(!done) {
                  if (defaultSkin.stringWidth(font.encode(probe)) > maxWidth) {
                     done = true;
                     continue;
                  }

                  probe = (new StringBuffer()).append(probe).append("W").toString();
                  ++columns;
               }

               screen.addParagraph(wrapText(text, columns));
            } else {
               screen.addParagraph(body);
            }

            screen.addParagraph(" ");
         }

         if (showBackOnly) {
            screen.setLeftSoftkeyFrame(4);
            break;
         }

         screen.softKeyRight = new PropertyNode(0);
         screen.softKeyLeft = new PropertyNode(6);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Screen 87 only redirects to 89, which redirects to 160. Screen 88 edits flag 4 between 0
      // and 1: left and right set the new value and replace the screen. The label is left-aligned
      // by the left arrow for 0 and right-aligned before the right arrow for 1, and leaving sets
      // flag 5.
      case 87:
      case 88: {
         boolean loaded;
         if (87 == screen.itemId) {
            this.enqueue(new PropertyNode(3, 89));
            loaded = false;
         } else {
            screen.softKeyLeft = new PropertyNode(6, 80);
            screen.softKeyLeft.next = (new PropertyNode(13, 5)).put(2, Flags.ON_VALUE);
            int[] labels = new int[]{21, 22};
            screen.backgroundId = 2;
            int intValue = (Integer)Flags.getValue(4);
            screen.setLayout(0, 1, 2, 0, 3, 3);
            PropertyNode back = new PropertyNode(6);
            if (screen.itemId == 88) {
               back.next = (new PropertyNode(13, 5)).put(2, Flags.ON_VALUE);
            }

            screen.setTitle(getString(92), LayoutConfig.getRowHeight());
            int labelY = LayoutConfig.getCenterY() + screen.getLineHeight(0);
            int margin = 20;
            if (LayoutConfig.layoutIndex == 5) {
               margin = 80;
            }

            Gauge leftArrow = this.imageLoader.getSprite(16);
            int labelX;
            if (leftArrow != null) {
               labelX = leftArrow.x + leftArrow.sheet.getWidth() / 2;
            } else {
               labelX = margin;
            }

            Gauge rightArrow = this.imageLoader.getSprite(17);
            if (intValue > 0) {
               if (rightArrow != null) {
                  labelX = rightArrow.x - rightArrow.sheet.getWidth() / 2 - menuSkin.stringWidth(menuSkin.encode(getString(labels[intValue])));
               } else {
                  labelX = this.painter.width - margin - menuSkin.stringWidth(menuSkin.encode(getString(labels[intValue])));
               }
            }

            screen.addLabel(getString(labels[intValue]), labelX, labelY);
            int imageId = intValue == 0 ? 4 : 5;
            if (!Flags.isSet(7)) {
               screen.addImage(imageId);
            }

            screen.addImage(16);
            screen.addImage(17);
            screen.addImage(15);
            screen.addFlags(1);
            screen.addImage(8);
            if (intValue > 0) {
               screen.middleCommand = new PropertyNode(13, 4);
               screen.middleCommand.put(2, new Integer(intValue - 1));
               screen.middleCommand.next = new PropertyNode(5, screen.itemId);
            }

            if (intValue < 1) {
               screen.defaultCommand = new PropertyNode(13, 4);
               screen.defaultCommand.put(2, new Integer(intValue + 1));
               screen.defaultCommand.next = new PropertyNode(5, screen.itemId);
            }

            if (intValue > 0) {
               screen.addImage(9);
            }

            if (intValue < 1) {
               screen.addImage(10);
            }

            screen.softKeyRight = back;
            screen.setLeftSoftkeyFrame(4);
            screen.setRightSoftkeyFrame(1);
            loaded = true;
         }

         if (loaded == false) {
            return null;
         }
         break;
      }
      // Screen 89 only redirects to difficulty 160. Screen 90 edits flag 2 from 0 to 3 with left
      // and right, showing image 11 to 14 for the level, and both soft keys set flag 3 on the way
      // out.
      case 89:
      case 90: {
         boolean loaded;
         if (89 == screen.itemId) {
            this.enqueue(new PropertyNode(3, 160));
            loaded = false;
         } else {
            screen.softKeyLeft = new PropertyNode(6, 80);
            screen.softKeyRight = new PropertyNode(6);
            screen.softKeyRight.next = (new PropertyNode(13, 3)).put(2, Flags.ON_VALUE);
            screen.softKeyLeft.next = (new PropertyNode(13, 3)).put(2, Flags.ON_VALUE);
            screen.backgroundId = 2;
            screen.addImage(16);
            screen.addImage(17);
            screen.addFlags(1);
            screen.setHeader(getString(94));
            screen.addParagraph("");
            Integer val = (Integer)Flags.getValue(2);
            int level;
            if (null == val) {
               level = 0;
            } else {
               level = val;
            }

            if (level > 0) {
               screen.middleCommand = new PropertyNode(13, 2);
               screen.middleCommand.put(2, new Integer(level - 1));
               screen.middleCommand.next = new PropertyNode(5, screen.itemId);
            }

            if (level < 3) {
               screen.defaultCommand = new PropertyNode(13, 2);
               screen.defaultCommand.put(2, new Integer(level + 1));
               screen.defaultCommand.next = new PropertyNode(5, screen.itemId);
            }

            screen.addImage((new int[]{11, 12, 13, 14})[level]);
            screen.addImage(15);
            screen.addImage(8);
            if (level > 0) {
               screen.addImage(9);
            }

            if (level < 3) {
               screen.addImage(10);
            }

            screen.setLeftSoftkeyFrame(4);
            screen.setRightSoftkeyFrame(1);
            loaded = true;
         }

         if (loaded == false) {
            return null;
         }
         break;
      }
      // Buy confirmation: yes posts 67 with LayoutConfig.mediaRoot, which stores it and closes the
      // app, and no pops.
      case 96: {
         screen.setCursor(1, 15);
         screen.setTitle(buyLabel, LayoutConfig.getRowHeight());
         screen.addText(getString(35), 1);
         screen.addSpace(screen.getLineHeight(1));
         PropertyNode buy = new PropertyNode(67);
         buy.put(31, LayoutConfig.mediaRoot);
         screen.addItem(getString(10), buy);
         screen.addSpace(2);
         screen.addItem(getString(11), new PropertyNode(6));
         screen.setLeftSoftkeyFrame(4);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Screen 97 offers LayoutConfig.mediaPath through opcode 67 on the left soft key.
      case 97: {
         screen.setTitle(getString(28), LayoutConfig.getRowHeight());
         screen.addParagraph(" ");
         screen.addText(getString(36), 2);
         screen.addParagraph(" ");
         screen.softKeyLeft = (new PropertyNode(67)).put(31, LayoutConfig.mediaPath);
         screen.softKeyRight = new PropertyNode(6);
         screen.setLeftSoftkeyFrame(5);
         screen.setRightSoftkeyFrame(2);
         break;
      }
      // Screen 98 covers locked demo content, and y 1 adds string 162. Without buy options it only
      // returns to the main menu; otherwise its left key posts the buy node.
      case 98: {
         screen.setCursor(1, 15);
         screen.setTitle(getString(158), LayoutConfig.getRowHeight());
         if (msg.y == 1) {
            screen.addText(getString(162), 1);
            screen.addSpace(screen.getLineHeight(1));
         }

         if (!hasExit && !hasMenu) {
            if (LayoutConfig.layoutIndex == 3) {
               screen.addParagraph(" ");
            }

            screen.addText(getString(168), 1);
            if (LayoutConfig.layoutIndex == 3) {
               screen.addParagraph(" ");
            }

            screen.softKeyLeft = new PropertyNode(2, 3);
            screen.setRightSoftkeyFrame(1);
            break;
         }

         screen.addText(getString(159), 1);
         screen.addParagraph(" ");
         screen.addText(getString(163), 1);
         screen.addParagraph(" ");
         PropertyNode buy = new PropertyNode(67);
         buy.put(31, LayoutConfig.mediaRoot);
         screen.softKeyRight = new PropertyNode(2, 3);
         screen.softKeyLeft = buy;
         screen.setLeftSoftkeyFrame(5);
         screen.setRightSoftkeyFrame(2);
         break;
      }
      // Help menu 121 is the target of mask 0x20000000. Each item pushes text screen 86 with a
      // title and body, and the last body is assembled from strings chosen by demo mode, carrier,
      // mediaPath and hasMenu.
      case 121: {
         screen.exitMask = 536870912;
         screen.setCursor(1, 15);
         screen.setTitle(getString(84), LayoutConfig.getRowHeight());
         PropertyNode howToPlayAction = new PropertyNode(3, 86);
         howToPlayAction.put(4, getString(87));
         howToPlayAction.put(18, getString(108));
         howToPlayAction.put(28, Flags.ON_VALUE);
         screen.addItem(getString(87), howToPlayAction);
         if (LayoutConfig.demoMode && (LayoutConfig.isPrimaryCarrier() || LayoutConfig.isSecondaryCarrier())) {
            PropertyNode promoAction = new PropertyNode(3, 86);
            promoAction.put(4, getString(4));
            promoAction.put(18, getString(109) + 15 + getString(110));
            promoAction.put(28, Flags.ON_VALUE);
            screen.addItem(getString(4), promoAction);
         }

         String picksLabel = getString(57);
         screen.addItem(picksLabel, (new PropertyNode(3, 86)).put(4, picksLabel).put(18, getString(111) + 8 + getString(112)).put(28, Flags.ON_VALUE));
         StringBuffer helpText = new StringBuffer();
         helpText.append(getString(113));
         if (LayoutConfig.demoMode && (LayoutConfig.isPrimaryCarrier() || LayoutConfig.isSecondaryCarrier())) {
            helpText.append(getString(115));
         }

         if (LayoutConfig.mediaPath != null && LayoutConfig.mediaPath.length() > 0) {
            helpText.append(getString(116));
         }

         helpText.append(getString(118));
         helpText.append(getString(119));
         if (hasMenu) {
            if (LayoutConfig.demoMode) {
               helpText.append(wrapText(buyLabel, 10) + getString(164));
            } else {
               helpText.append(wrapText(buyLabel, 10) + getString(120));
            }
         }

         PropertyNode helpAction = new PropertyNode(3, 86);
         helpAction.put(4, getString(89));
         helpAction.put(18, helpText.toString());
         helpAction.put(28, Flags.ON_VALUE);
         screen.addItem(getString(89), helpAction);
         screen.setLeftSoftkeyFrame(4);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Song screens set loading, reset the fonts to defaultSkin and dispose cached images under
      // paintLock. The Session built by loadStage becomes ListLayout.activeHandler; when loadStage
      // fails with a Throwable, it has already queued the error screen through showError.
      case 148:
      case 163: {
         loading = true;
         screen.state = 1;
         this.painter.setTitleFont(defaultSkin);
         this.painter.setFont(defaultSkin);
         this.imageLoader.dispose(this.paintLock);
         GameUtils.collectGarbage();
         this.menuRow = msg.y;
         this.menuCol = msg.z;
         this.pendingText = "";
         ResourceTable content = (ResourceTable)msg.get(5);
         ListLayout.activeHandler = this.loadStage(this.painter, content, this.menuRow, this.menuCol, false, this.layout, this.ticker);
         break;
      }
      case 160:
         this.buildDifficultyScreen(screen, msg);
         break;
      case 161:
         this.buildSongListScreen(screen, msg);
         break;
      // Results screen 164 is built from the active session: score, accuracy and best streak,
      // split into label and value lines on layout 3. Three or more stars show a star row; fewer
      // show string 145. In demo mode the left key goes to the main menu and then 98; otherwise it
      // trims the stack to 160 and replaces this screen with a freshly loaded song list.
      case 164: {
         Session handler = ListLayout.activeHandler;
         ScoreTracker score = handler.getScore();
         String songTitle = handler.songTable.getEntryText(handler.row, handler.col);
         boolean portrait = LayoutConfig.layoutIndex == 3;
         screen.setCursor(-1, -1);
         screen.setTitle(getString(54) + " " + getString(41), LayoutConfig.getRowHeight());
         screen.addParagraph(songTitle);
         if (LayoutConfig.layoutIndex != 2) {
            screen.addSpace(screen.getLineHeight(1));
         }

         if (portrait) {
            screen.addText(getString(42) + ":", 1);
            screen.addText("" + score.score, 1);
         } else {
            screen.addParagraph(getString(42) + ": " + score.score);
         }

         if (portrait) {
            screen.addText(getString(43) + ":", 1);
            screen.addText(score.getAccuracy() + "%", 1);
         } else {
            screen.addParagraph(getString(43) + ": " + score.getAccuracy() + "%");
         }

         if (portrait) {
            screen.addText(getString(95) + ":", 1);
            screen.addText("" + score.getBestStreak(), 1);
         } else {
            screen.addParagraph(getString(95) + ": " + score.getBestStreak());
         }

         int starCount = score.getRating();
         if (starCount >= 3) {
            if (this.staronSprite != null) {
               if (LayoutConfig.layoutIndex == 0 || LayoutConfig.layoutIndex == 4) {
                  screen.addSpace(menuHeight);
               }

               Container starContainer = new Container(this.staronSprite, this.staronSprite, starCount, starCount, 0, 0, this.staronSprite.getHeight() / 2);
               screen.addWidget(starContainer, 66 | (portrait ? 1 : 0));
            }
         } else {
            screen.addText(getString(145), 1);
         }

         if (portrait) {
            screen.addParagraph(" ");
         }

         exiting = true;
         ListLayout.releaseAll(this.paintLock);
         if (LayoutConfig.demoMode) {
            screen.softKeyLeft = new PropertyNode(2, 3);
         } else {
            screen.softKeyLeft = new PropertyNode(100, 160);
         }

         if (LayoutConfig.demoMode) {
            screen.softKeyLeft.next = new PropertyNode(5, 98);
         } else {
            screen.softKeyLeft.next = (new PropertyNode(5, 161)).put(5, this.loadLocalText());
         }

         screen.setRightSoftkeyFrame(1);
         screen.softKeyRight = new PropertyNode(0);
         exiting = false;
         break;
      }
      // Unlock notice for pick y.
      case 165: {
         screen.backgroundColor = this.splashColors[0];
         screen.setCursor(-1, -1);
         screen.setTitle(getString(139), LayoutConfig.getRowHeight());
         int unlockedId = msg.y;
         screen.addParagraph(getString(140));
         if (this.pickPainters[unlockedId] != null) {
            int padding = 2;
            if (LayoutConfig.layoutIndex != 2) {
               padding = 2 + this.pickPainters[unlockedId].getHeight() / 2;
            }

            screen.addSpace(padding);
            screen.addWidget(new Container(this.pickPainters[unlockedId], 10, 0), 67);
            screen.addSpace(padding);
         }

         screen.addParagraph(getString(141) + getString(58 + msg.y) + getString(142));
         screen.softKeyRight = new PropertyNode(0);
         screen.softKeyLeft = new PropertyNode(6);
         screen.setRightSoftkeyFrame(1);
         break;
      }
      // Dialog 240 stops any session and shows the title in slot 4 and the text in slot 18. Its
      // left key pops once for y 0, or unwinds with opcode 4 using mask y.
      case 240: {
         if (this.currentScreen != null && ListLayout.activeHandler != null) {
            ListLayout.activeHandler.pause();
            ListLayout.activeHandler.setStopped(true);
         }

         String dialogTitle = (String)msg.get(4);
         String dialogMessage = (String)msg.get(18);
         screen.backgroundColor = 0;
         screen.backgroundId = 0;
         screen.paddingLeft = 0;
         screen.setLayout(0, 2, 2, 4, 0, 4);
         screen.setTitle(dialogTitle, LayoutConfig.getRowHeight());
         screen.addParagraph(" ");
         screen.addText(dialogMessage, 3);
         screen.addParagraph(" ");
         int exitTarget = msg.y;
         if (0 == exitTarget) {
            screen.softKeyLeft = new PropertyNode(6);
         } else {
            screen.softKeyLeft = new PropertyNode(4, exitTarget);
         }

         screen.softKeyRight = new PropertyNode(0);
         screen.setRightSoftkey(1, screen.softKeyLeft);
         break;
      }
      // Pause menu 242: resume trims the stack to screen 3 and then posts 69, the second item
      // starts a new stack at screen 3, and the rest open sound options and how-to-play.
      case 242: {
         exiting = true;
         ListLayout.releaseAll(this.paintLock);
         screen.backgroundId = 2;
         screen.setCursor(1, 15);
         screen.setTitle(getString(135), LayoutConfig.getRowHeight());
         PropertyNode resume = new PropertyNode(100, 3);
         resume.next = new PropertyNode(69);
         screen.addItem(getString(136), resume);
         screen.addItem(getString(19), new PropertyNode(2, 3));
         screen.addItem(getString(83), new PropertyNode(3, 82));
         PropertyNode howToPlay = new PropertyNode(3, 86);
         howToPlay.put(4, getString(87));
         howToPlay.put(18, getString(108));
         howToPlay.put(28, Flags.ON_VALUE);
         screen.addItem(getString(87), howToPlay);
         screen.softKeyRight = new PropertyNode(0);
         screen.setRightSoftkeyFrame(1);
         exiting = false;
         break;
      }
      default:
         throw new Error((new StringBuffer()).append("  bogus newScreenID: ").append(id).append(" (0x").append(Integer.toHexString(id)).append(")").toString());
      }

      // A static screen with no background image and no items falls back to background 1.
      if (-1 == screen.backgroundId && 0 == screen.state && 0 == screen.getItemCount()) {
         screen.backgroundId = 1;
      }

      return screen;
   }

   /**
    * Drops song screens (state 1) from the top, then makes sure screen 3 is somewhere in the
    * stack. If it is not, a new screen 3 is built and placed at the bottom; for example, a stack
    * holding only results 164 gets screen 3 as its parent.
    */
   private void ensureMainScreen() {
      while(null != this.currentScreen && 1 == this.currentScreen.state) {
         this.currentScreen = this.currentScreen.parent;
      }

      SpriteCache.reset();
      boolean found = false;
      ListLayout last = null;

      for(ListLayout it = this.currentScreen; null != it; it = it.parent) {
         last = it;
         if (3 == it.itemId) {
            found = true;
         }
      }

      if (!found) {
         ListLayout root = this.buildScreen(new PropertyNode(2, 3));
         root.attach(this.painter, this.arrowWidth, this.imageLoader);
         root.select(this.scrollOffset);
         if (null == last) {
            this.currentScreen = root;
            return;
         }

         last.parent = root;
      }
   }

   /**
    * Posts a chain that first trims the stack beneath the current screen to screen 3, then
    * replaces the current screen with text screen 86, titled with string 145 and showing string
    * 134.
    */
   private void showError() {
      SpriteCache.reset();
      loading = false;
      String errorMessage = getString(134);
      PropertyNode root = new PropertyNode(100, 3);
      root.next = (new PropertyNode(5, 86)).put(4, getString(145)).put(18, errorMessage);
      this.enqueue(root);
   }

   /**
    * Drains messages on the tick thread, turning to the deferred list when the main queue is empty
    * and the screen accepts it. After handling any message it makes sure a screen exists and
    * repaints. Whether or not a message threw, settings are saved when the drain moved onto screen
    * 3 and ProgressTracker.flagged is set; after a throw, later messages stay queued for the next
    * pass.
    */
   private void processQueue() {
      ListLayout before = this.currentScreen;

      try {
         boolean handled = false;

         while(true) {
            PropertyNode msg = this.dequeue();
            if (null == msg && null != this.currentScreen && this.currentScreen.acceptsDeferred) {
               msg = this.dequeueDeferred();
            }

            if (null == msg) {
               break;
            }

            handled = true;
            this.handleMessage(msg);
         }

         if (handled) {
            if (null == this.currentScreen) {
               this.handleMessage(new PropertyNode(3, 3));
            }

            // With fullScreenForm set, the display is switched to an empty Form and then back to
            // this canvas.
            if (LayoutConfig.fullScreenForm) {
               Display.getDisplay(this.midlet).setCurrent(new Form(""));
               Display.getDisplay(this.midlet).setCurrent(this);
            }

            this.repaint();
         }
      } catch (Throwable e) {
         SpriteCache.reset();
         if (before != this.currentScreen && null != this.currentScreen && 3 == this.currentScreen.itemId && ProgressTracker.flagged) {
            this.saveSettings();
         }

         return;
      }

      SpriteCache.reset();
      if (before != this.currentScreen && null != this.currentScreen && 3 == this.currentScreen.itemId && ProgressTracker.flagged) {
         this.saveSettings();
      }
   }

   /**
    * Orientation lock: with HO-PORTRAIT-ONLY (checked first) or HO-LANDSCAPE-ONLY set, a wrong
    * aspect shows the overlay message and pauses the game, and the right aspect hides it and
    * repaints.
    */
   public final void sizeChanged(int newWidth, int newHeight) {
      if (GameUtils.getBooleanProperty("HO-PORTRAIT-ONLY", false)) {
         if (newWidth > newHeight) {
            overlayMessage = "Please return to Portrait mode.";
            showOverlay = true;
            this.pauseGame();
         } else {
            showOverlay = false;
            this.repaint();
         }
      } else if (GameUtils.getBooleanProperty("HO-LANDSCAPE-ONLY", false)) {
         if (newHeight > newWidth) {
            overlayMessage = "Please return to\nLandscape mode.";
            showOverlay = true;
            this.pauseGame();
         } else {
            showOverlay = false;
            this.repaint();
         }
      }

   }

   /**
    * Writes record 1 as: int version 11, int languageIndex, the Flags block, the progress block,
    * the ints of flag slots 2 and 4, then booleans for whether flags 3 and 5 are set. The first
    * save must get record id 1 from addRecord, and any exception returns false.
    */
   public final boolean saveSettings() {
      try {
         int serializationVersion = 11;
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(out);
         dout.writeInt(serializationVersion);
         dout.writeInt(languageIndex);
         Flags.save(dout);
         this.progress.save(dout, false);
         dout.writeInt((Integer)Flags.getValue(2));
         dout.writeInt((Integer)Flags.getValue(4));
         dout.writeBoolean(null != Flags.getValue(3));
         dout.writeBoolean(null != Flags.getValue(5));
         byte[] buf = out.toByteArray();
         if (this.recordStore.getNumRecords() >= 1) {
            this.recordStore.setRecord(1, buf, 0, buf.length);
            return true;
         } else {
            int index = this.recordStore.addRecord(buf, 0, buf.length);
            return 1 == index;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads record 1 in the order saveSettings wrote it, rejecting short reads and other versions.
    * Flags 3 and 5 are set from the stored booleans but not cleared by them.
    */
   private boolean loadSettings() {
      try {
         if (this.recordStore.getNumRecords() <= 0) {
            return false;
         } else {
            byte[] buf = new byte[this.recordStore.getRecordSize(1)];
            if (this.recordStore.getRecord(1, buf, 0) != buf.length) {
               return false;
            } else {
               ByteArrayInputStream in = new ByteArrayInputStream(buf);
               DataInputStream din = new DataInputStream(in);
               if (11 != din.readInt()) {
                  return false;
               } else {
                  loadLanguage(din.readInt());
                  Flags.load(din);
                  this.progress.load(din, false);
                  Flags.setValue(2, new Integer(din.readInt()));
                  Flags.setValue(4, new Integer(din.readInt()));
                  if (din.readBoolean()) {
                     Flags.setValue(3, Flags.ON_VALUE);
                  }

                  if (din.readBoolean()) {
                     Flags.setValue(5, Flags.ON_VALUE);
                  }

                  return true;
               }
            }
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads the buy setup, which needs both HO-BuySetup and HO-URL-<code>. The URL becomes
    * mediaRoot, and the label comes from HO-Label-<code> (with Unicode escapes expanded) or else
    * string 167. A case-insensitive scan sets hasMenu and hasExit; "Menu,Exit" sets both.
    */
   private static void loadBuySetup() {
      hasMenu = false;
      hasExit = false;
      String mediaPlayerRecord = GameUtils.getAppProperty("HO-BuySetup");
      String thisMediaPlayerRecord = GameUtils.getAppProperty("HO-URL-" + LOCALE_CODES[languageIndex]);
      String thisLabel = GameUtils.getAppProperty("HO-Label-" + LOCALE_CODES[languageIndex]);
      if (mediaPlayerRecord != null && thisMediaPlayerRecord != null) {
         mediaPlayerRecord = mediaPlayerRecord.toLowerCase();
         LayoutConfig.mediaRoot = thisMediaPlayerRecord;
         if (thisLabel == null) {
            buyLabel = getString(167);
         } else {
            buyLabel = GameUtils.unescapeUnicode(thisLabel);
         }

         for(int i = 0; i < mediaPlayerRecord.length() - 1; ++i) {
            if (mediaPlayerRecord.startsWith("menu", i)) {
               hasMenu = true;
            }

            if (mediaPlayerRecord.startsWith("exit", i)) {
               hasExit = true;
            }
         }

      }
   }

   /**
    * Loads the language blob only when the index changes, but rereads the buy setup on every call.
    */
   private static void loadLanguage(int newIndex) {
      String languageCode = null;
      if (newIndex >= 0) {
         languageCode = LOCALE_CODES[newIndex];
      }

      if (languageIndex != newIndex) {
         String basePath = "/language";

         try {
            int index;
            if ((index = findLanguageIndex(languageCode)) == -1) {
               index = 0;
            }

            // findLanguageIndex may mark a language-only match with 0x8000, and masking with 32767
            // keeps the table index, so 0x8001 becomes 1. A failed lookup uses index 0.
            babbleIndex = (byte)(index & 32767);
            String resource = basePath + "." + LOCALE_CODES[babbleIndex];
            // The resource "/language.<code>" starts with an int length followed by that many
            // bytes, which the loop below reads until the buffer is full.
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(resource);
            DataInputStream din = new DataInputStream(in);
            int length = din.readInt();
            babbleData = new byte[length];
            int read = 0;

            while((read += din.read(babbleData, read, length - read)) < length) {
            }

            din.close();
         } catch (IOException e) {
         }

         // babbleStream wraps the blob so that readString can reset() to its start.
         babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
         languageIndex = newIndex;
      }

      loadBuySetup();
   }

   /**
    * Tries readString up to four times and returns the first non-null result, or null.
    */
   public static String getString(int label) {
      for(int i = 0; i < 4; ++i) {
         String result;
         if (null != (result = readString(label))) {
            return result;
         }
      }

      return null;
   }

   /**
    * Looks up a locale in LOCALE_CODES, using microedition.locale when none is given. An exact
    * case-insensitive match returns its index, a match of the first two letters returns index |
    * 0x8000, and no match gives -1; single-locale builds give 0. With codes en and fr, locale
    * "fr-CA" gives 0x8001.
    */
   private static int findLanguageIndex(String localeString) {
      int langIndex = -1;

      try {
         if (localeString == null) {
            localeString = System.getProperty("microedition.locale");
         }
      } catch (Exception e) {
         localeString = null;
      }

      if (LOCALE_CODES.length <= 1) {
         return 0;
      } else {
         if (localeString != null) {
            for(int i = 0; i < LOCALE_CODES.length; ++i) {
               if (LOCALE_CODES[i].toLowerCase().compareTo(localeString.toLowerCase()) == 0) {
                  langIndex = i;
                  break;
               }
            }

            if (langIndex == -1) {
               // A match on the language part only is marked with bit 0x8000
               for(int i = 0; i < LOCALE_CODES.length; ++i) {
                  if (LOCALE_CODES[i].toLowerCase().substring(0, 2).compareTo(localeString.toLowerCase().substring(0, 2)) == 0) {
                     return i | 0x8000;
                  }
               }
            }
         }

         return langIndex;
      }
   }

   /**
    * For key n > 0, the int at byte 4(n-1) is a distance counted from the end of that int, and the
    * wanted string is a readUTF value two bytes beyond that point. For key 3, the offset is read
    * from bytes 8 to 11, then ptr bytes past byte 12 are skipped, then 2 more. It is synchronized
    * because every call shares one stream.
    */
   private static synchronized String readString(int key) {
      try {
         int ptr = 0;
         if (key <= 0) {
            return LANGUAGE_NAMES[key - 1][babbleIndex];
         } else {
            // The data starts with a table of offsets, one int per string
            --key;
            babbleStream.reset();
            babbleStream.skip(key << 2);
            ptr = babbleStream.readInt();
            babbleStream.skip(ptr);
            babbleStream.skip(2L);
            return babbleStream.readUTF();
         }
      } catch (IOException e) {
         return null;
      }
   }

   static {
      (mimeExtensions = new Hashtable()).put("audio/x-wav", ".wav");
      // Content types mapped to the file extensions loadStage appends to a song name.
      mimeExtensions.put("audio/amr", ".amr");
      mimeExtensions.put("audio/qcelp", ".qcp");
      mimeExtensions.put("audio/pmd", ".pmd");
      mimeExtensions.put("audio/midi", ".mid");
      mimeExtensions.put("audio/mpeg", ".mp3");
      // Content types the device can play over any protocol, from the null argument.
      supportedTypes = Manager.getSupportedContentTypes(null);
      // Preference order for song audio in loadStage: the first supported type whose file opens is
      // used.
      playableTypes = new String[]{"audio/x-wav", "audio/mpeg", "audio/amr", "audio/qcelp", "audio/pmd", "audio/midi"};
      overlayMessage = null;
      showOverlay = false;
      overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      buyLabel = "";
      hasExit = false;
      hasMenu = false;
      languageIndex = -1;
      babbleIndex = 0;
   }
}
