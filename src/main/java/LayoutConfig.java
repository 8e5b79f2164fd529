/*
 * Holds global settings for the game, filled once by configure from application properties and the
 * screen size, then read statically by the rest of the code. configure picks a layout index from 0
 * to 5 and, for indices 1, 2 and 3, a variant; every size, offset and arrow getter branches on
 * those two values. loadImage uses the prefix list chosen there to find screen-specific image
 * files. configure must run before any getter that reads screenSize, because that field is only
 * assigned there. Before it runs, loadImage returns null because no prefixes exist.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class LayoutConfig
{
   private LayoutConfig() {}

   /**
    * Starts as true until configure reads the Master-Mute property, whose fallback is false.
    */
   private static boolean masterMute = true;
   public static String basePath = "";
   public static boolean soundOn = false;
   public static int cleanupThreshold = 0;
   public static boolean purgeSplashScreens = false;
   public static boolean cacheSongList = true;
   public static boolean hideStatus = false;
   public static boolean fullScreenForm = false;
   private static boolean isSprintCarrier = false;
   private static boolean isCinCarrier = false;
   private static boolean isTmoCarrier = false;
   public static boolean ignoreBackKey = false;
   public static boolean pendingFlag = false;
   public static boolean showBowties = false;
   public static boolean menuFont = true;
   public static boolean songFont = true;
   public static boolean demoMode = false;
   public static boolean enableDebug = false;
   public static int layoutIndex = 0; 
   private static int layoutVariant = 0; 
   /**
    * Filename prefixes that loadImage tries in order, with the empty prefix first in every layout;
    * null until configure runs.
    */
   private static String[] prefixes = null;
   public static int spacingX;
   public static int spacingY;
   public static int margin;
   public static String mediaRoot = null;
   public static String mediaPath = null;
   public static boolean useAltPath = false;   

   public static boolean isMasterMute() { return masterMute; }
   /**
    * Each offset table has one row per layout index and three columns, so i must be 0 to 2, and
    * the current layoutIndex selects the row.
    */
   public static int getOffsetA(int i) { return offsetsA[layoutIndex][i]; }
   public static int getOffsetB(int i) { return offsetsB[layoutIndex][i]; }
   public static int getOffsetC(int i) { return offsetsC[layoutIndex][i]; }
   /**
    * The cursor X offset is 0 only in layout 2 and the Y offset is 0 only in layout 1; all other
    * layouts use 5 and 2.
    */
   public static int getCursorOffsetX() { return (layoutIndex == 2) ? 0 : 5; }
   public static int getCursorOffsetY() { return (layoutIndex == 1) ? 0 : 2; }
   /**
    * Maps 0 and 1 to two fixed GameCanvas strings; every other value gets one shared fallback
    * string.
    */
   public static String getSizeName(int i)
   {
      switch (i)
      {
         case 0:
            return GameCanvas.getString(48);
         case 1:
            return GameCanvas.getString(49);
		 default:
		    return GameCanvas.getString(16);
      }
   }

   private static final int[][] offsetsA = {
      {0, -6,  0},
      {0, -3, -3},
      {0, -4,  0},
      {0, -6, -6},
      {0, -6,  0},
      {0, -6,  0}
   };

   private static final int[][] offsetsB = {
      {0, -4, -4},  
      {0, -4, -4},
      {0, -4, -4},
      {0, -4, -4},
      {0, -4, -4},
      {0, -4, -4}
   };

   private static final int[][] offsetsC = {
      {0, -10, -3},
      {0, -10, -3},
      {0, -10, -3},
      {0, -10, -3},
      {0, -10, -3},
      {0, -10, -3}
   };

   private static GraphicsContext screenSize; 
   /**
    * Number of values in each layoutTable triple, used as the stride by the arrow getters.
    */
   private static int columnCount = 3;
   // Three values per layout index and variant pair.
   private static int[] layoutTable = {
                 104, -53, 30, 104, -53, 30, 
                  72, -30, 30,  72, -30, 30, 
                  99, -18, 28,  99, -15, 28, 
                  56, -25, 18,  56, -19, 18, 
                 104, -71, 42, 104, -71, 42, 
                 140, -35, 40, 140, -35, 40  
   };  

   public static void configure(MIDlet m, GraphicsContext g)
   {
      GameUtils.setMidlet(m);

      // demoMode is true unless the HO-DEMO property exactly matches this literal, so a missing
      // property also gives demo mode.
      demoMode = !("HO-02031959".equals(GameUtils.getAppProperty("HO-DEMO")));

      GameUtils.getIntProperty("HO-VOFFSET", 0);

      masterMute = GameUtils.getBooleanProperty("Master-Mute", false);

      GameUtils.getBooleanProperty("No-Mute-Foreground", false);

      GameUtils.getBooleanProperty("Use-Sprint-Exit", false);

      // Pick the layout and image prefixes from the screen size.
      if (g.width > 300)
      {
         // Any screen wider than 300 lands here, whatever its height.
         layoutIndex = 5;
         prefixes = new String[] { "", "qvga_wide_" };
      }
      else if ((g.width >= 230) && g.height < 400)
      {
         // A 240x320 screen takes this branch and a 240x400 one takes the next.
         layoutIndex = 0;
         prefixes = new String[] { "", "qvga_" };
      }
      else if ((g.width >= 230) && (g.height >= 400))
      {
         layoutIndex = 4;
         prefixes = new String[] { "", "instinct_" };
      }
      else if ((g.height < 165) && (g.width < 150))
      {
         // Small screens: 128x128 gives index 3 with variant 1, and 128x160 gives variant 0.
         layoutIndex = 3;
         prefixes = new String[] { "", "subqcif_" };
         if (g.height < 132)
            layoutVariant = 1;
         else
            layoutVariant = 0;
      }
      else if (g.width > 200)
      {
         // Reached only for widths 201 to 229; for example 220x176 gives index 2 with variant 0,
         // because the height is at least 160.
         layoutIndex = 2;
         prefixes = new String[] { "", "qcifwide_", "qcif_" };
         if (g.height < 160)
            layoutVariant = 1;
         else
            layoutVariant = 0;
      }
      else
      {
         // Everything else ends up here, such as 176x208 (variant 1, height under 210) or 176x220
         // (variant 0).
         layoutIndex = 1;
         prefixes = new String[] { "", "qcif_" };
         if (g.height < 210)
            layoutVariant = 1;
         else
            layoutVariant = 0;
      }

      // The horizontal spacing is 7 in every layout; only the vertical spacing differs, 1 for
      // indices 1, 2 and 4 and 3 for the rest.
      margin = 4;
      if ((1 == layoutIndex) || (2 == layoutIndex) || (4 == layoutIndex))
      {
         spacingX = 7;
         spacingY = 1;
      }
      else
      {
         spacingX = 7;
         spacingY = 3;
      }

      cleanupThreshold = GameUtils.getIntProperty("Cleanup-Threshold", 0);
      purgeSplashScreens = GameUtils.getBooleanProperty("Purge-Splash-Screens", false);
      cacheSongList = GameUtils.getBooleanProperty("Cache-Song-List", true);

      isSprintCarrier = "spr".equals(GameUtils.getAppProperty("JCI-Carrier-Id"));
      // One flag covers both carrier ids "cin" and "att".
      isCinCarrier = "cin".equals(GameUtils.getAppProperty("JCI-Carrier-Id")) || "att".equals(GameUtils.getAppProperty("JCI-Carrier-Id"));
      isTmoCarrier = "tmo".equals(GameUtils.getAppProperty("JCI-Carrier-Id"));

      ignoreBackKey = GameUtils.getBooleanProperty("Ignore-Back-Key", false);
      showBowties = GameUtils.getBooleanProperty("Show-Bowties", false);

      fullScreenForm = GameUtils.getBooleanProperty("Full-Screen-Form", false);

      enableDebug = GameUtils.getBooleanProperty("Enable-Debug", false);

      // The current field values are passed as fallbacks, so a missing property keeps the true
      // default.
      menuFont = GameUtils.getBooleanProperty("Menu-Font", menuFont);

      songFont = GameUtils.getBooleanProperty("Song-Font", songFont);

      // Kept so getScreenWidth, getCenterY and getHalfHeightOffset can derive positions from the
      // actual screen.
      screenSize = g;

      // Only the exact value "single" turns key-press support off; any other value, or no
      // property, leaves it on.
      keypressSupport = !("single".equals(GameUtils.getAppProperty("keypress_support")));

      audioSyncOffset = GameUtils.getIntProperty("audio_sync_offset", 0);
      
      slowHandset = "slow" .equals(GameUtils.getAppProperty("handset_capability")); 

      GameUtils.getBooleanProperty("enable_solo_song_list_cache", false);

      smsPauseCheck = GameUtils.getBooleanProperty("check_sms_pause_state", false);
 
   }

   public static int getScreenWidth()
   {
      return screenSize.width;
   }
   /**
    * Returns the flag set when JCI-Carrier-Id is "spr".
    */
   public static boolean isSecondaryCarrier()
   {
      return isSprintCarrier;
   }
   /**
    * Returns the flag set when the carrier id is "cin" or "att".
    */
   public static boolean isPrimaryCarrier()
   {
      return isCinCarrier;
   }

   // Tries each layout prefix in turn and returns the first image found.
   public static Image loadImage(String name)
   {
      if (null == prefixes)
         return null;
      if (null == name)
         return null;

      // A .png suffix is added when missing, so "menu" and "menu.png" load the same file.
      if (!name.endsWith(".png"))
         name = name + ".png";

      // Because the empty prefix comes first, an unprefixed image wins; in layout 2, "bg" tries
      // bg.png, then qcifwide_bg.png, then qcif_bg.png.
      for (int i = 0; i < prefixes.length; i++)
      {
         String path = prefixes[i] + name;
         // A null result counts as not found, and the loop moves on to the next prefix.
         Image image = GameUtils.loadImage(path);
         if (null != image)
            return image;
      }

      return null;
   }

   /**
    * Layout 3 with a variant other than 0 or 1 falls through to 0, as does every layout except 2
    * and 3.
    */
   public static int getTopOffset()
   {
      if (layoutIndex == 2)
      {
          return 18;
      }
      else if (layoutIndex == 3)
      {
         if (layoutVariant == 0)
            return 8;
         else if (layoutVariant == 1)
            return 15;
      }

      return 0;
   }

   public static int getRowHeight()
   {
      if (layoutIndex == 0)
         return 35;
      else if (layoutIndex == 1)
         return 20;
      else if (layoutIndex == 2)
      {
         if (layoutVariant == 1)
            return 14;
         return 20;
      }
      else if (layoutIndex == 3)
      {
         if (layoutVariant == 1)
            return 12;
         return 20;
      }
      else if (4 == layoutIndex)
         return 69;
      else if (5 == layoutIndex)
         return 15;
      else
         return 35;
   }

   /**
    * Subtracts a per-layout amount from half the screen height; a 240x320 screen in layout 0 gives
    * 160 - 125 = 35. Layout 5 and any unknown index use 95.
    */
   public static int getCenterY()
   {
      int offset = 0;
      if (layoutIndex == 0)
         offset = 125;
      else if (layoutIndex == 1)
         offset = 90;
      else if (layoutIndex == 2)
      {
         if (layoutVariant == 1)
            offset = 66;
         else
            offset = 68;
      }
      else if (layoutIndex == 3)
      {
         if (layoutVariant == 1)
            offset = 52;
         else
            offset = 60;
      }
      else if (4 == layoutIndex)
         offset = 176;
      else
         offset = 95;
      return (screenSize.height / 2) - offset;
   }

   public static int getItemGap()
   {
      if (layoutIndex == 0)
         return 20;
      else if (layoutIndex == 1)
         return 14;
      else if (layoutIndex == 2)
         return 20;
      else if (layoutIndex == 3)
         return 10;
      else if (4 == layoutIndex)
         return 20;
      else if (5 == layoutIndex)
         return 40;
      else
         return 20;
   }

   /**
    * Each layout index owns two consecutive triples in layoutTable, one per variant, so its triple
    * starts at 3 * (2 * layoutIndex + layoutVariant). Layout 3 with variant 1 starts at 21, which
    * gives -19 here.
    */
   public static int getUpArrowOffset()
   {
      return layoutTable[1 + (columnCount * ((layoutIndex << 1) + layoutVariant))];
   }

   public static int getDownArrowOffset()
   {
      // Third value of the same triple; for layout 3 with variant 1 that is 18.
      return layoutTable[2 + (columnCount * ((layoutIndex << 1) + layoutVariant))];
   }

   public static int getArrowOffsetX()
   {
      // First value of the triple; for layout 3 with variant 1 that is 56, and for layout 0 with
      // variant 0 it is 104.
      return layoutTable[columnCount * ((layoutIndex << 1) + layoutVariant)];
   }

   /**
    * Layouts 0 and 4 and any unknown index share the width 220.
    */
   public static int getWidth()
   {
      if (layoutIndex == 0)
         return 220;
      else if (layoutIndex == 1)
         return 160;
      else if (layoutIndex == 2)
         return 200;
      else if (layoutIndex == 3)
         return 118;
      else if (layoutIndex == 4)
         return 220;
      else if (layoutIndex == 5)
         return 280;
      else
         return 220;
   }

   /**
    * Same pattern as getCenterY with smaller amounts: 240x320 in layout 0 gives 160 - 45 = 115.
    */
   public static int getHalfHeightOffset()
   {
      int offset = 0;
      if (layoutIndex == 0)
         offset = 45;
      else if (layoutIndex == 1)
         offset = 30;
      else if (layoutIndex == 2)
         offset = 30;
      else if (layoutIndex == 3)
         offset = 25;
      else if (4 == layoutIndex)
         offset = 41;
      else
         offset = 45;
      return (screenSize.height / 2) - offset;
   }

   /**
    * Set by configure when handset_capability is exactly "slow".
    */
   public static boolean slowHandset = false;
   
   public static boolean keypressSupport = true;
   
   /**
    * Read from audio_sync_offset by configure, and 0 when the property is missing.
    */
   public static int audioSyncOffset = 0; 
   
   /**
    * Read from check_sms_pause_state by configure, and false when the property is missing.
    */
   public static boolean smsPauseCheck = false;
}
