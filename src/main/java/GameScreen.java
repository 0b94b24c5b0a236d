/*
 * Runs a small phone game as one full-screen canvas driven by a state machine: run() samples keys
 * each frame, updateState advances the current screen and raises needRepaint, and paint then calls
 * drawState to draw that screen and the status captions. changeState switches screens and resets
 * subState, which each update and draw method uses as its own step counter. The key bit flags,
 * timers, images and scroll lines are static fields shared by the update and draw sides, and some
 * of them are also read by GameSession. Settings and a saved game are written to the record store
 * "spkr101" by writeState on exit and read back by readState, and both must keep the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own loop on a thread rather than on canvas callbacks. The screen and the game session
 * are swapped through gameState, not through separate Displayables, so commandAction has nothing
 * to do.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   /**
    * All layout assumes a 176 by 204 screen. Literal x 88 is half this width, and y values 190 to
    * 202 sit just above the bottom edge.
    */
   private static final int SCREEN_WIDTH = 176;
   private static final int SCREEN_HEIGHT = 204;
   /**
    * Byte lengths of the resources "d0" to "d3", indexed by the file number passed to
    * loadImageFromData, which reads the whole file into imageData.
    */
   private static final int[] imageSizes = new int[]{1163, 6726, 5694, 1322};
   private static final int KEY_SOFT_LEFT = 32;
   /**
    * Keys that went down since the previous frame. run() recomputes this at the start of each
    * iteration, and paint can overwrite it.
    */
   private static int pressedKeys = 0;
   /**
    * Flag of the last pressed key. keyPressed assigns rather than ORs, so it holds at most one
    * bit.
    */
   private static int keyState = 0;
   private static int prevKeyState = 0;
   /**
    * Flags of keys released before any frame had copied them into prevKeyState; paint clears these
    * and keyState together.
    */
   private static int releasedKeys = 0;
   /**
    * While positive, keyPressed ignores input; run() counts it down once per frame.
    */
   private static int keyLockFrames = 0;
   /**
    * Screen codes: 1 logo, 2 intro, 3 main menu, 5 help, 6 about, 7 settings, 9 exit confirm, 10
    * game, 13 new-game confirm, and -1 ends run().
    */
   private static int gameState = 1;
   /**
    * Step within the current screen; changeState sets it to 0 so the new screen starts at its
    * setup step.
    */
   private static int subState = 0;
   boolean paused = false;
   /**
    * Set by update code when the screen changed; run() repaints only when this is true after
    * updateState.
    */
   static boolean needRepaint = false;
   private static String leftText = null;
   private static String rightText = null;
   /**
    * Holds one whole "d" resource file so that several images can be cut from it; loadedImageIndex
    * names which file it holds, and -1 means none.
    */
   private static byte[] imageData;
   private static int loadedImageIndex = -1;
   public static int opponentIndex = 0;
   public static boolean fastCards = false;
   public static boolean running = true;
   public static boolean gameFlag = false;
   static boolean saveFlag = false;
   static int scoreA = 0;
   static int scoreB = 0;
   public Renderer renderer;
   private static GameSession gameSession = null;
   int menuIndex = 0;
   int prevMenuIndex = 0;
   int defaultMenuIndex = 0;
   String[] menuLabels;
   int settingsRow = 0;
   /**
    * Countdown in milliseconds, decremented by the frame delta in the logo and intro steps.
    */
   private static int timer = 0;
   /**
    * Second countdown for the intro's last step; the main menu and its navigation keep setting it
    * to 0.
    */
   private static int timer2 = 0;
   private static Image logoImage;
   private static Image introImage;
   private static Image leftCaptionImage;
   private static Image rightCaptionImage;
   public static Image topTileImage;
   public static Image bottomTileImage;
   public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font fontMain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public TextPanel menuPanel;
   public static TextPanel leftCaption;
   public static TextPanel rightCaption;
   public static String[] infoLines;
   public static boolean hasSave;
   public static boolean soundChosen;
   String statusText;
   static String[] scrollLines;
   public static int scrollOffset;
   /**
    * Top of the scrolling text area; setScrollLines recomputes these four values whenever new
    * lines are set.
    */
   static int listTop = 45;
   /**
    * Bottom is the top plus as many whole rows of font height + 3 as fit in 136 pixels, plus 3.
    * With a 13-pixel font, rows are 16, 136 / 16 = 8, so the bottom is 45 + 128 + 3 = 176.
    */
   static int listBottom = 45 + (fontMain.getHeight() + 3) * (136 / (fontMain.getHeight() + 3)) + 3;
   static int listHeight = listBottom - listTop;
   /**
    * Because listHeight is rows * n + 3 and 3 is less than one row, this division gives back
    * exactly n rows (8 in the example).
    */
   static int linesPerPage = listHeight / (fontMain.getHeight() + 3);

   GameScreen() {
      // Passing false to GameCanvas keeps keyPressed and keyReleased callbacks coming, which the
      // key handling below depends on.
      super(false);
      this.statusText = null;
      this.setFullScreenMode(true);
      this.paused = false;
      this.initGame();
   }

   /**
    * Called by the platform when the canvas leaves the screen; this stops sound and freezes the
    * loop.
    */
   protected final void hideNotify() {
      this.pause();
   }

   /**
    * Called by the platform when the canvas returns, so resume runs even if pause was never
    * called.
    */
   protected final void showNotify() {
      this.resume();
   }

   public final void resume() {
      // Only a real pause schedules a repaint, but the sound and screen restoring below run on
      // every show.
      if (this.paused) {
         this.paused = false;
         needRepaint = true;
      }

      // Music resumes only on menu screens; the logo and intro (states 1 and 2) and the game
      // (state 10) are excluded.
      if (SoundPlayer.isEnabled() && gameState > 2 && gameState != 10) {
         SoundPlayer.resumePlayback();
      }

      // Resets the menu to its full-redraw step, or flags the game session to redraw and reload.
      checkResumeState();
   }

   public final void pause() {
      if (!this.paused) {
         SoundPlayer.stopPlayback();
         this.paused = true;
      }

   }

   public static void clearRepaint() {
      needRepaint = false;
   }

   /**
    * Maps a key code to one bit so screens can test several keys with one mask. Each negative code
    * shares a bit with its positive twin, for example -1 and 1 give 1, and -21 and 21 give 32.
    * Codes 48 to 57, 42 and 35 are the Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND values:
    * keys 1 to 9 map to bits 256 up to 65536, key 0 to 131072, star to 262144 and pound to 524288.
    * Any other code yields 0.
    */
   private static int keyToFlag(int keyCode) {
      switch(keyCode) {
         case -22:
            return 16;
         case -21:
            return 32;
         case -20:
            return 128;
         case -10:
            return 64;
         case -6:
            return 2;
         case -5:
            return 8;
         case -2:
            return 4;
         case -1:
            return 1;
         case 1:
            return 1;
         case 2:
            return 4;
         case 5:
            return 8;
         case 6:
            return 2;
         case 20:
            return 128;
         case 21:
            return 32;
         case 22:
            return 16;
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 131072;
         case 49:
            return 256;
         case 50:
            return 512;
         case 51:
            return 1024;
         case 52:
            return 2048;
         case 53:
            return 4096;
         case 54:
            return 8192;
         case 55:
            return 16384;
         case 56:
            return 32768;
         case 57:
            return 65536;
         default:
            return 0;
      }
   }

   /**
    * Records only the newest key. It runs on the event thread while run() reads the same fields.
    */
   protected final void keyPressed(int keyCode) {
      if (keyLockFrames > 0) {
         return;
      }

      keyState = keyToFlag(keyCode);

      // 0x30 covers the two bits of codes ±22 and ±21. Pressing one of them again while the
      // previous frame still saw it down clears prevKeyState, so the next frame counts it as a
      // fresh press.
      if ((keyState & (prevKeyState & 0x30)) != 0) {
         pressedKeys = 0;
         prevKeyState = 0;
      }
   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * A key that a frame already saw is removed from keyState. A key released before any frame saw
    * it stays in keyState so one frame can still react to it, and it is marked in releasedKeys for
    * paint to clear.
    */
   protected final void keyReleased(int keyCode) {
      if ((prevKeyState & keyToFlag(keyCode)) != 0) {
         keyState &= ~keyToFlag(keyCode);
      } else {
         releasedKeys |= keyToFlag(keyCode);
      }
   }

   /**
    * Runs until gameState is -1, which only updateExitConfirm sets. Settings are saved and the app
    * is destroyed after the loop. updateState and drawState catch their own exceptions, so the outer
    * catch sees only errors outside them.
    */
   public final void run() {
      try {
         gameState = 1;
         subState = 0;
         // lastTime is reset each iteration, so elapsed is the length of the previous iteration
         // and becomes the delta that the update methods subtract from their timers.
         long lastTime = System.currentTimeMillis();
         long elapsed = 0L;

         while (gameState != -1) {
            // The lock counts down even while paused.
            if (keyLockFrames > 0) {
               keyLockFrames--;
            }

            elapsed = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

            // Paused frames neither update nor read keys; the loop only yields until resume clears
            // paused.
            if (!this.paused) {
               needRepaint = false;
               // Edge detection: with prevKeyState 0 and keyState 16, pressedKeys is 16. On the
               // next frame both are 16, so pressedKeys is 0 while the key stays held.
               pressedKeys = ~prevKeyState & keyState;
               prevKeyState = keyState;
               this.updateState((int) elapsed);

               // serviceRepaints makes paint finish before the next update, so drawState never
               // sees a state that is half updated.
               if (needRepaint) {
                  needRepaint = false;
                  this.repaint();
                  this.serviceRepaints();
               }

               Thread.yield();

               try {
                  long frameTime;

                  // Sleeps only when this frame's work took under 120 ms.
                  if ((frameTime = System.currentTimeMillis() - lastTime) < 120L) {
                     Thread.sleep(frameTime);
                  }
               } catch (Exception e) {
               }
            } else {
               Thread.yield();
            }
         }

         // Reached only after updateExitConfirm sets state -1; the current settings and game are
         // written before the MIDlet is destroyed.
         saveSettings();
         Thread.yield();
         GMidlet.instance.destroyApp(true);
      } catch (Exception e) {
         System.out.println("RUN gameState=" + gameState + "gameSubState" + subState);
      }

   }

   /**
    * Splits text into lines narrower than maxWidth pixels in font, breaking at the last space, at
    * '\n', or mid-word when a line has no space. Null text returns null, and an empty string
    * returns an empty array.
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      if (text == null) {
         return null;
      }
      // The capacity is only an estimate from the width of 'W'; the Vector grows by 10 as needed.
      Vector lines = new Vector(text.length() / (maxWidth / font.charWidth('W')), 10);
      int lineWidth = 0;
      int lineStart = 0;
      int lastSpace = 0;
      char[] chars = text.toCharArray();
      byte[] widths = new byte[chars.length];
      // char widths cached per high byte / low byte
      byte[][] widthCache = new byte[256][];

      int i;
      int pos;
      char ch;
      byte[] page;
      for (pos = 0; pos < chars.length; ++pos) {
         ch = chars[pos];
         i = ch >> 8;
         int low = ch & 255;
         // Each high byte of a char gets its own 256-entry page, created on first use, so only
         // pages that appear in the text are allocated.
         if ((page = widthCache[i]) == null) {
            widthCache[i] = page = new byte[256];
         }

         // 0 means not yet measured, so a zero-width character is measured again each time it
         // occurs.
         if (page[low] == 0) {
            page[low] = (byte) font.charWidth(ch);
         }

         widths[pos] = page[low];
      }

      for (pos = 0; pos < chars.length;) {
         ch = chars[pos];
         // A newline ends the line without being included, and the next line starts right after it
         // with zero width.
         if (ch == '\n') {
            lines.addElement(new String(chars, lineStart, pos - lineStart));
            lastSpace = ++pos;
            lineStart = pos;
            lineWidth = 0;
         } else {
            // Remembers the latest space so a too-wide line can break there.
            if (ch == 32) {
               lastSpace = pos;
            }

            lineWidth += widths[pos];
            // Example with 5-pixel characters and maxWidth 20 on "ab cd": a, b and the space reach
            // 15, and c reaches 20, so the line breaks at the space at index 2.
            if (lineWidth >= maxWidth) {
               // A space seen since the line start: the text up to it becomes a line and the next
               // line starts after it, so "ab" is emitted and "cd" begins at index 3.
               if (lastSpace != lineStart) {
                  lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                  lastSpace = lineStart = lastSpace + 1;
               } else {
                  // punctuation stays on the current line
                  if (pos + 1 < chars.length) {
                     // With no space to break at, these punctuation marks stay on the overflowing
                     // line; pos moves on without resetting the width, unless the mark is the last
                     // character.
                     if (chars[pos] == '.') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ',') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == '!') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == '?') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ')') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ';') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ':') {
                        ++pos;
                        continue;
                     }
                  }

                  // Hard break inside a word: the current character starts the next line.
                  lines.addElement(new String(chars, lineStart, pos - lineStart));
                  lastSpace = lineStart = pos;
               }

               lineWidth = 0;

               // Re-sums the width from the new line start through pos. In the example that is
               // widths[3] = 5 for "c", and then "d" brings it to 10.
               for (i = lineStart; i <= pos; ++i) {
                  lineWidth += widths[i];
               }

               ++pos;
            } else {
               ++pos;
            }
         }
      }

      // Whatever is left after the last break becomes the final line, so "cd" is emitted here.
      if (lineStart < text.length()) {
         lines.addElement(new String(chars, lineStart, chars.length - lineStart));
      }

      String[] result = new String[lines.size()];

      for (pos = 0; pos < result.length; ++pos) {
         result[pos] = (String) lines.elementAt(pos);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Drawing is clipped to the fixed screen size. A paused canvas is not drawn, but the key
    * cleanup below still runs.
    */
   public final void paint(Graphics graphics) {
      if (graphics != null) {
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         if (!this.paused) {
            this.drawState(graphics);
         }
      }

      // A quick press and release (see keyReleased) is cleared here after one drawn frame, so it
      // does not stay held.
      if (releasedKeys != 0) {
         pressedKeys = keyState;
         keyState = 0;
      }

      releasedKeys = 0;
      // Requests garbage collection after every paint to free images and strings dropped during
      // the frame.
      Runtime.getRuntime().gc();
   }

   /**
    * Reads record 1 of "spkr101" if the store has any records. menuOnly reads just the five header
    * booleans; false also reads the game fields. The store is closed before parsing, since the
    * record bytes are already copied. Any failure is logged and leaves the fields read so far.
    */
   private static void loadSettings(boolean menuOnly) {
      System.out.println("loadParams");

      try {
         RecordStore store;
         // Opening with true creates an empty store on first run, in which case nothing is read.
         if ((store = RecordStore.openRecordStore("spkr101", true)).getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            readState(in, menuOnly);
            in.close();
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         System.out.println("E:loadParams" + e.getMessage());
      }

   }

   /**
    * Serializes the state into memory first, then replaces the whole store with a single record.
    */
   private static void saveSettings() {
      System.out.println("saveParams");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         writeState(out);
         byte[] data = bytes.toByteArray();
         out.close();

         try {
            // Deleting first means the reopened store is empty, so the record is added fresh. A
            // missing store throws here and is ignored.
            RecordStore.deleteRecordStore("spkr101");
         } catch (Exception e) {
         }

         RecordStore store;
         // The setRecord branch covers a store that was not deleted; after a delete, addRecord is
         // used.
         if ((store = RecordStore.openRecordStore("spkr101", true)) != null) {
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         System.out.println("E:saveParams" + e.getMessage());
      }

   }

   private static boolean readResource(byte[] data, String name) {
      return readResourceAt(data, name, 0);
   }

   /**
    * Fills data from the start of the JAR resource "/" + name after skipping offset bytes. It
    * returns false only when an exception is raised. A stream that ends early leaves the rest of
    * data unchanged and still returns true.
    */
   private static boolean readResourceAt(byte[] data, String name, int offset) {
      try {
         InputStream in = name.getClass().getResourceAsStream("/" + name);

         // skip may skip fewer bytes than asked, so it is repeated until offset reaches 0.
         while (offset > 0) {
            offset = (int) (offset - in.skip(offset));
         }

         int read;
         // read may return fewer bytes than asked; the loop continues until data is full or read
         // returns -1.
         for (int pos = 0; pos < data.length && (read = in.read(data, pos, data.length - pos)) >= 0; pos += read) {
         }

         in.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Decodes the image stored at bytes offset to offset+length of resource "d"+fileIndex.
    * Consecutive calls with the same fileIndex reuse the bytes already read, and a different index
    * replaces them. Returns null if decoding fails.
    */
   public static final Image loadImageFromData(int offset, int length, int fileIndex) {
      if (loadedImageIndex != fileIndex) {
         // Dropping the old buffer before allocating the new one lets the two file buffers avoid
         // being live together.
         imageData = null;
         imageData = new byte[imageSizes[fileIndex]];
         readResource(imageData, "d" + fileIndex);
         loadedImageIndex = fileIndex;
      }

      try {
         System.gc();
         Runtime.getRuntime().freeMemory();
         return Image.createImage(imageData, offset, length);
      } catch (Exception e) {
         System.out.println("ERR loadImage2: " + offset + "|" + length + " num=" + fileIndex);
         return null;
      }
   }

   /**
    * Frees the cached "d" file and forces the next loadImageFromData to read it again.
    */
   private static void releaseImageData() {
      imageData = null;
      loadedImageIndex = -1;
   }

   /**
    * Loads a standalone PNG from the JAR root. It first drops the "d" file cache and collects
    * garbage to make room, and returns null on failure.
    */
   public static Image loadImage(String name) {
      try {
         releaseImageData();
         System.gc();
         Runtime.getRuntime().freeMemory();
         Image image = Image.createImage("/" + name);
         Runtime.getRuntime().freeMemory();
         return image;
      } catch (Exception e) {
         System.out.println("ERR loadImage:" + name + "|" + e.getMessage());
         return null;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Only the menu labels, renderer and an empty menu panel are built here; screen images are
    * loaded later by the logo and intro steps.
    */
   private final void initGame() {
      this.initMenuLabels();
      logoImage = null;
      this.renderer = new Renderer();
      this.menuPanel = new TextPanel();
   }

   /**
    * Note the argument order: right caption first, then left. A null text builds a caption object
    * but drawCaptions skips that side.
    */
   public static void setStatusTexts(String right, String left) {
      leftText = left;
      rightText = right;
      rightCaption = null;
      leftCaption = null;
      leftCaption = new TextPanel(leftText, 2);
      rightCaption = new TextPanel(rightText, 2);
      needRepaint = true;
   }

   /**
    * Leaving the game clears the table's images and reloads the intro picture the menus draw.
    * Going from the menu into the game drops that picture to free memory. Callers pass captions as
    * (right, left), the same order as setStatusTexts.
    */
   private static void changeState(int newState, String right, String left) {
      if (gameState == 10 && gameSession != null) {
         gameSession.table.clearImages();
         if (introImage == null) {
            introImage = loadImage("intro.png");
         }
      }

      if (gameState == 3 && newState == 10) {
         introImage = null;
         System.gc();
      }

      gameState = newState;
      subState = 0;
      needRepaint = true;
      setStatusTexts(right, left);
   }

   /**
    * Dispatches one frame of logic to the current screen. States 4, 8, 11 and 12 have no handler.
    * Exceptions are only logged, so a failing step is simply retried on the next frame.
    */
   private final void updateState(int delta) {
      try {
         switch (gameState) {
            case 1:
               updateLogo(delta);
               break;
            case 2:
               this.updateIntro(delta);
               break;
            case 3:
               this.updateMainMenu();
               break;
            case 5:
               this.updateHelp();
               break;
            case 6:
               this.updateAbout();
               break;
            case 7:
               this.updateSettings();
               break;
            case 9:
               this.updateExitConfirm();
               break;
            case 10:
               this.updateGame(delta);
               break;
            case 13:
               this.updateNewGameConfirm();
               return;
            default:
               return;
         }
      } catch (Exception e) {
         System.out.println("Exception: gamestate = " + gameState + ", gamesubstate = " + subState);
      }

   }

   /**
    * Step 0 loads the logo and starts a 1000 ms timer, step 1 counts it down, step 2 asks for the
    * prompt to be drawn, and step 3 waits for a key to choose sound on or off.
    */
   private static void updateLogo(int delta) {
      switch (subState) {
         case 0:
            logoImage = loadImage("logo.png");
            timer = 1000;
            needRepaint = true;
            ++subState;
            break;
         case 1:
            timer -= delta;
            if (timer <= 0) {
               ++subState;
            }
            break;
         case 2:
            needRepaint = true;
            ++subState;
            break;
         case 3:
            logoImage = null;
            // 4240 is 4096 | 128 | 16: the flags of key 5 and of codes ±20 and ±22.
            if ((pressedKeys & 4240) != 0) {
               changeState(2, null, null);
               soundChosen = true;
            }

            // KEY_SOFT_LEFT (32) is the bit for codes -21/21. On this screen it starts the intro
            // with soundChosen false, and 4240 starts it with soundChosen true. soundChosen later
            // decides whether SoundPlayer is enabled.
            if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
               changeState(2, null, null);
               soundChosen = false;
            }
      }

   }

   /**
    * Step 0 cuts the four frame images from resource file 0 and shows a loading text; step 1 waits
    * 1000 ms; step 2 sets up sound from the logo choice; step 3 loads the menu picture and the
    * saved header, then switches to the main menu.
    */
   private final void updateIntro(int delta) {
      switch (subState) {
         case 0:
            timer = 1000;
            // Offset and length pairs in d0; all four come from the same cached file, so it is
            // read once.
            topTileImage = loadImageFromData(913, 250, 0);
            bottomTileImage = loadImageFromData(663, 250, 0);
            leftCaptionImage = loadImageFromData(330, 333, 0);
            rightCaptionImage = loadImageFromData(0, 330, 0);
            this.statusText = StringTable.strings[25];
            needRepaint = true;
            ++subState;
            break;
         case 1:
            timer -= delta;
            if (timer > 0) {
               break;
            }

            ++subState;
            break;
         case 2:
            SoundPlayer.create();
            if (soundChosen) {
               SoundPlayer.enable();
            } else {
               SoundPlayer.disable();
            }

            ++subState;
            break;
         case 3:
            // timer2 is 0 on a first run, so this step normally continues at once.
            timer2 -= delta;
            if (timer2 > 0) {
               break;
            }

            // loadImage drops the d0 cache, but the four images already decoded from it stay
            // usable.
            introImage = loadImage("intro.png");
            SoundPlayer.playTrack(0);
            this.statusText = null;
            // Restores hasSave and fastCards before the menu decides whether to offer the continue
            // entry.
            loadSettingsSafe();
            changeState(3, null, null);
            this.menuPanel.setText(this.menuLabels[this.menuIndex], 0);
            needRepaint = true;
      }

   }

   /**
    * Index 1 is the entry that resumes a saved game. The menu skips it when hasSave is false, and
    * it is the default selection.
    */
   private void initMenuLabels() {
      this.menuLabels = new String[6];
      this.menuLabels[5] = StringTable.strings[13];
      this.menuLabels[0] = StringTable.strings[37];
      this.menuLabels[1] = StringTable.strings[44];
      this.menuLabels[2] = StringTable.strings[9];
      this.menuLabels[3] = StringTable.strings[10];
      this.menuLabels[4] = StringTable.strings[12];
      this.defaultMenuIndex = 1;
   }

   /**
    * Reads only the header booleans; loadSettings handles its own exceptions by logging them.
    */
   private static void loadSettingsSafe() {
      try {
         loadSettings(true);
      } catch (Exception e) {
         hasSave = false;
         fastCards = false;
         System.out.println("Load menu settings error");
      }

      loadSettings(true);
   }

   /**
    * Full read. It does anything only once gameSession exists, so it must be called after the
    * session is constructed.
    */
   private static void loadGameSettings() {
      loadSettings(false);
   }

   /**
    * Step 0 selects the default entry; later steps move the selection with the left and right keys
    * and open the chosen screen. The entry is shown between "<" and ">" in menuPanel.
    */
   private final void updateMainMenu() {
      switch (subState) {
         case 0:
            timer2 = 0;
            this.menuIndex = this.defaultMenuIndex;
            this.prevMenuIndex = this.menuIndex;
            // Without a save the default continue entry falls back to entry 0.
            if (this.menuIndex == 1 && !hasSave) {
               this.menuIndex = 0;
            }

            this.menuPanel.setText("<" + this.menuLabels[this.menuIndex] + ">", 0);
            needRepaint = true;
            ++subState;
            break;
         // Step 1 falls through, so the menu also reacts to keys on the frame it moves to step 2.
         case 1:
            ++subState;
         default:
            if (this.prevMenuIndex != this.menuIndex) {
               this.prevMenuIndex = this.menuIndex;
               needRepaint = true;
            }

            // 2052 is 2048 | 4, the flags of key 4 and codes ±2, and moves back. From 0 it wraps
            // to 5. From 2 without a save it lands on 1 and steps again to 0.
            if ((pressedKeys & 2052) != 0) {
               this.prevMenuIndex = this.menuIndex;
               timer2 = 0;
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = this.menuLabels.length - 1;
               }

               if (this.menuIndex == 1 && !hasSave) {
                  --this.menuIndex;
               }

               this.menuPanel.setText("<" + this.menuLabels[this.menuIndex] + ">", 0);
               needRepaint = true;
            } else if ((pressedKeys & 8200) != 0) {
               this.prevMenuIndex = this.menuIndex;
               timer2 = 0;
               ++this.menuIndex;
               if (this.menuIndex >= this.menuLabels.length) {
                  this.menuIndex = 0;
               }

               if (this.menuIndex == 1 && !hasSave) {
                  ++this.menuIndex;
               }

               this.menuPanel.setText("<" + this.menuLabels[this.menuIndex] + ">", 0);
               needRepaint = true;
            } else if ((pressedKeys & 4240) != 0) {
               this.defaultMenuIndex = this.menuIndex;
               switch (this.menuIndex) {
                  case 0:
                     // Starting over when a save exists asks for confirmation first; without a
                     // save the game starts at once and updateGame builds a new session.
                     if (hasSave) {
                        changeState(13, StringTable.strings[6], StringTable.strings[7]);
                        this.menuPanel.setText(StringTable.strings[43], 0);
                     } else {
                        changeState(10, null, null);
                     }
                     break;
                  // hasSave is true here, so updateGame reuses or restores the saved session.
                  case 1:
                     changeState(10, null, null);
                     break;
                  case 2:
                     changeState(5, null, StringTable.strings[4]);
                     this.menuPanel.setText(this.menuLabels[this.menuIndex], 0);
                     break;
                  case 3:
                     changeState(7, null, null);
                     this.menuPanel.setText(this.menuLabels[this.menuIndex], 0);
                     break;
                  case 4:
                     changeState(6, null, StringTable.strings[4]);
                     this.menuPanel.setText(this.menuLabels[this.menuIndex], 0);
                     break;
                  case 5:
                     changeState(9, StringTable.strings[6], StringTable.strings[7]);
                     this.menuPanel.setText(this.menuLabels[this.menuIndex], 0);
               }

               // menuPanel now holds the title shown at the top of the opened screen.
               needRepaint = true;
            }
      }
   }

   /**
    * Select here ends the program by setting state -1. KEY_SOFT_LEFT returns to the menu.
    */
   private final void updateExitConfirm() {
      if (subState == 0) {
         ++subState;
         setScrollLines(wrapText(StringTable.strings[19], SCREEN_WIDTH - 18, fontMain));
         setStatusTexts(StringTable.strings[6], StringTable.strings[7]);
      } else {
         updateScroll();
         if ((pressedKeys & 4240) != 0) {
            clearScrollLines();
            this.releaseMenu();
            changeState(-1, null, null);
         }

         if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
            clearScrollLines();
            changeState(3, null, null);
         }
      }

   }

   /**
    * Step 0 shows the confirmation text; select clears hasSave so updateGame starts a new session,
    * and KEY_SOFT_LEFT returns to the menu.
    */
   private final void updateNewGameConfirm() {
      if (subState == 0) {
         ++subState;
         setScrollLines(wrapText(StringTable.strings[42], SCREEN_WIDTH - 18, fontMain));
         setStatusTexts(StringTable.strings[6], StringTable.strings[7]);
      } else {
         updateScroll();
         if ((pressedKeys & 4240) != 0) {
            clearScrollLines();
            hasSave = false;
            changeState(10, null, null);
         }

         if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
            clearScrollLines();
            changeState(3, null, null);
         }
      }

   }

   /**
    * Drops the menu images before the program ends; drawState returns early for state -1, so
    * menuPanel is not drawn after it becomes null.
    */
   private final void releaseMenu() {
      introImage = null;
      leftCaptionImage = null;
      rightCaptionImage = null;
      this.menuPanel = null;
   }

   /**
    * Step 0 wraps help text 20 into the scroll area with 9 pixels of margin on each side; later
    * steps page through it until KEY_SOFT_LEFT returns to the menu.
    */
   private final void updateHelp() {
      if (subState == 0) {
         setScrollLines(wrapText(StringTable.strings[20], SCREEN_WIDTH - 18, fontMain));
         ++subState;
         needRepaint = true;
      } else {
         updateScroll();
         if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
            changeState(3, null, null);
            clearScrollLines();
         }
      }

   }

   private final void updateAbout() {
      if (subState == 0) {
         // Text 21 is followed by GMidlet.appVersion, then texts 22 and 24 on their own lines.
         infoLines = wrapText(StringTable.strings[21] + GMidlet.appVersion + "\n" + StringTable.strings[22] + "\n" + StringTable.strings[24], SCREEN_WIDTH - 18, fontMain);
         setScrollLines(infoLines);
         needRepaint = true;
         ++subState;
      } else {
         updateScroll();
         if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
            infoLines = null;
            clearScrollLines();
            changeState(3, null, null);
         }
      }

   }

   /**
    * Two rows wrap around: row 0 toggles SoundPlayer and plays track 0 when turned on, and row 1
    * toggles fastCards, which is saved in the header. KEY_SOFT_LEFT is tested after select, so
    * both can act in the same frame.
    */
   private final void updateSettings() {
      if (subState == 0) {
         this.settingsRow = 0;
         subState = 1;
         setStatusTexts(StringTable.strings[5], StringTable.strings[4]);
         needRepaint = true;
         return;
      }

      // 513 is 512 | 1, the flags of key 2 and codes ±1, and moves up a row with wrap-around.
      if ((pressedKeys & 513) != 0) {
         --this.settingsRow;
         if (this.settingsRow < 0) {
            this.settingsRow = 1;
         }

         needRepaint = true;
         return;
      }

      // 32770 is 32768 | 2, the flags of key 8 and codes ±6, and moves down a row with
      // wrap-around.
      if ((pressedKeys & 32770) != 0) {
         ++this.settingsRow;
         if (this.settingsRow >= 2) {
            this.settingsRow = 0;
         }

         needRepaint = true;
         return;
      }

      if ((pressedKeys & 4240) != 0) {
         switch (this.settingsRow) {
            case 0:
               if (SoundPlayer.isEnabled()) {
                  SoundPlayer.disable();
               } else {
                  SoundPlayer.enable();
               }

               // Checked after the toggle, so the sample plays only when sound was just turned on.
               if (SoundPlayer.isEnabled()) {
                  SoundPlayer.playTrack(0);
               }
               break;
            case 1:
               fastCards = !fastCards;
         }

         needRepaint = true;
      }

      if ((pressedKeys & KEY_SOFT_LEFT) != 0) {
         changeState(3, null, null);
      }

   }

   /**
    * Step 0 frees menu images, stops music and clears the captions; step 1 prepares the session;
    * step 2 runs one session frame per loop until the session reports it is over.
    */
   private final void updateGame(int delta) {
      switch (subState) {
         case 0:
            releaseImages();
            SoundPlayer.stopPlayback();
            setStatusTexts(null, null);
            needRepaint = true;
            ++subState;
            break;
         case 1:
            // No save: any old session's timer is cancelled and a new session replaces it.
            if (!hasSave) {
               if (gameSession != null) {
                  gameSession.timer.cancel();
               }
               gameSession = null;
               System.gc();
               Thread.yield();
               gameSession = new GameSession(GMidlet.canvas);
            } else if (gameSession == null) {
               gameSession = new GameSession(GMidlet.canvas);
               loadGameSettings();
            }

            gameSession.mode = 1;
            setStatusTexts(null, StringTable.strings[32]);
            ++subState;
            // The table image loads last, after the loading text has been drawn during steps 0 and
            // 1.
            gameSession.table.loadImage();
            break;
         case 2:
            if (!gameSession.runFrame(pressedKeys, delta)) {
               // The session ending without a quit request leaves a game to continue, so entry 1
               // becomes the menu default.
               hasSave = !GameSession.quitRequested;
               this.defaultMenuIndex = 1;
               changeState(3, null, null);
            }
      }

   }

   /**
    * Only the logo and menu pictures are dropped; the caption and tile images stay for later
    * screens.
    */
   private static void releaseImages() {
      logoImage = null;
      introImage = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Pages by a whole screen of lines. Up and down use the masks 513 and 32770, as in the settings
    * screen. Up moves back one page and stops at 0. Down moves only if another page follows.
    */
   private static void updateScroll() {
      if (scrollLines == null) {
         return;
      }

      // Text that fits on one page at offset 0 ignores the keys.
      if (scrollOffset != 0 || linesPerPage < scrollLines.length) {
         if ((pressedKeys & 513) != 0) {
            scrollOffset -= linesPerPage;
            if (scrollOffset < 0) {
               scrollOffset = 0;
               return;
            }

            needRepaint = true;
         } else if ((pressedKeys & 32770) != 0) {
            if (scrollOffset + linesPerPage >= scrollLines.length) {
               return;
            }

            scrollOffset += linesPerPage;
            needRepaint = true;
         }

      }
   }

   /**
    * Resets to the first line and fits the list below two caption rows. For example, if
    * TextPanel.measureHeight(0) were 10 and the font 13 pixels high, listTop is 24 + 20 + 2 = 46,
    * the rows are 16, (204 - 46 - 23) / 16 = 8, listBottom is 46 + 128 + 3 = 177 and linesPerPage
    * is 131 / 16 = 8.
    */
   private static void setScrollLines(String[] lines) {
      scrollLines = lines;
      scrollOffset = 0;
      listTop = 24 + 2 * TextPanel.measureHeight(0) + 2;
      listBottom = listTop + (3 + fontMain.getHeight()) * ((SCREEN_HEIGHT - listTop - 3 - 20) / (3 + fontMain.getHeight())) + 3;
      listHeight = listBottom - listTop;
      linesPerPage = listHeight / (3 + fontMain.getHeight());
   }

   private static void clearScrollLines() {
      scrollLines = null;
   }

   /**
    * Draws up to linesPerPage lines centered horizontally, starting at scrollOffset. Arrows show
    * when there is text above or below.
    */
   private void drawScrollLines(Graphics graphics) {
      if (scrollLines == null) {
         return;
      }

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setFont(fontMain);
      graphics.setColor(0);
      int textHeight = scrollLines.length * (3 + fontMain.getHeight()) - 3;
      int y = listTop + 3;
      int drawn = 0;
      // Short text on the first page is centered vertically without arrows. For 3 lines of a
      // 13-pixel font, textHeight is 3 * 16 - 3 = 45, and with listTop 46, 45 + 92 < 204, so y =
      // (204 - 45) / 2 = 79.
      if (scrollOffset == 0 && textHeight + 2 * listTop < SCREEN_HEIGHT) {
         y = (SCREEN_HEIGHT - textHeight) / 2;
      } else {
         if (scrollOffset != 0) {
            this.drawScrollUp(graphics);
         }

         if (scrollOffset + linesPerPage < scrollLines.length) {
            this.drawScrollDown(graphics);
         }
      }

      for (int line = scrollOffset; line < scrollLines.length && drawn < linesPerPage; ++line) {
         graphics.drawString(scrollLines[line], SCREEN_WIDTH / 2, y, Graphics.TOP | Graphics.HCENTER);
         y += 3 + fontMain.getHeight();
         ++drawn;
      }

   }

   /**
    * Draws the current screen and then the captions. Any exception, such as an image not loaded
    * yet, ends the paint quietly, and the captions are skipped when the screen itself fails.
    */
   private final void drawState(Graphics graphics) {
      try {
         if (gameState < 0) {
            return;
         }

         switch (gameState) {
            case 1:
               drawLogo(graphics);
               break;
            case 2:
               this.drawIntro(graphics);
               break;
            case 3:
               this.drawMainMenu(graphics);
               break;
            case 5:
               this.drawHelp(graphics);
               break;
            case 6:
               this.drawAbout(graphics);
               break;
            case 7:
               this.drawSettings(graphics);
               break;
            case 9:
               this.drawExitConfirm(graphics);
               break;
            case 10:
               drawGame(graphics);
               break;
            case 13:
               this.drawNewGameConfirm(graphics);
               break;
            default:
               break;
         }

         drawCaptions(graphics);
      } catch (Exception e) {
      }

   }

   /**
    * Step 1 shows the logo centered on white. Step 3 shows the sound prompt with texts 7 and 6 in
    * the bottom corners, matching the two keys that updateLogo accepts. Other steps draw nothing.
    */
   private static void drawLogo(Graphics graphics) {
      switch (subState) {
         case 1:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (logoImage != null) {
               graphics.drawImage(logoImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
         case 3:
            int color = graphics.getColor();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.setFont(fontMain);
            graphics.drawString(StringTable.strings[237], 88, 102, Graphics.BASELINE | Graphics.HCENTER);
            graphics.setFont(fontMain);
            graphics.drawString(StringTable.strings[7], 3, 202, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(StringTable.strings[6], SCREEN_WIDTH - 3, 202, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(color);
      }

   }

   /**
    * Shows the loading text from updateIntro near the bottom, over the intro picture once it is
    * loaded.
    */
   private final void drawIntro(Graphics graphics) {
      drawBackground(graphics, true);
      if (this.statusText != null) {
         Font font = graphics.getFont();
         graphics.setFont(fontMain);
         graphics.drawString(this.statusText, 88, 190, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setFont(font);
      }

   }

   /**
    * Clears to white (0xFFFFFF) and restores the caller's color. withIntro adds the menu picture
    * 20 pixels from the top.
    */
   private static void drawBackground(Graphics graphics, boolean withIntro) {
      int color = graphics.getColor();
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if (withIntro && introImage != null) {
         graphics.drawImage(introImage, SCREEN_WIDTH / 2, 20, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(color);
   }

   /**
    * Frame 3 is drawn just above listTop as the marker for more text above.
    */
   private final void drawScrollUp(Graphics graphics) {
      TextPanel.drawFrame(graphics, 3, SCREEN_WIDTH / 2, listTop, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Frame 4 is drawn just below listBottom as the marker for more text below.
    */
   private final void drawScrollDown(Graphics graphics) {
      TextPanel.drawFrame(graphics, 4, SCREEN_WIDTH / 2, listBottom + 1, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Step 1 draws the full background and falls through to the panel. Step 2 redraws only the
    * panel strip, which is why checkResumeState returns the menu to step 0.
    */
   private final void drawMainMenu(Graphics graphics) {
      switch (subState) {
         case 0:
            return;
         case 1:
            drawBackground(graphics, true);
         case 2:
            this.drawMenuPanel(graphics);
      }

   }

   private final void drawMenuPanel(Graphics graphics) {
      // The strip starts halfway between 216 and the picture height. For a picture 100 pixels
      // high, top = (216 + 100) / 2 = 158. It needs introImage to be loaded.
      int top = (224 + introImage.getHeight() - 8) / 2;
      graphics.setClip(0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top);
      graphics.setColor(16777215);
      graphics.fillRect(0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top);
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, top, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Steps 0 and 1 show the loading text from the intro; from step 2 the session draws the whole
    * screen.
    */
   private static void drawGame(Graphics graphics) {
      switch (subState) {
         case 0:
         case 1:
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.setFont(fontMain);
            graphics.drawString(StringTable.strings[25], 88, 190, Graphics.BOTTOM | Graphics.HCENTER);
            break;
         case 2:
            if (gameSession != null) {
               gameSession.drawScreen(graphics);
            }
      }

   }

   /**
    * Repeats a tile across the width: row 0 along the top edge, any other row along the bottom.
    * For 50-pixel tiles, 176 / 50 = 3, so four tiles at x 0, 50, 100 and 150 cover the 26-pixel
    * remainder. Both rows are counted from the top tile's width.
    */
   public static void drawTiles(Graphics graphics, int row) {
      int count = SCREEN_WIDTH / topTileImage.getWidth();

      for (int i = 0; i <= count; ++i) {
         if (row == 0) {
            graphics.drawImage(topTileImage, i * topTileImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawImage(bottomTileImage, i * bottomTileImage.getWidth(), SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }

   private final void drawHelp(Graphics graphics) {
      if (subState == 0) {
         return;
      }

      drawBackground(graphics, false);
      drawTiles(graphics, 0);
      drawTiles(graphics, 1);
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, 24, Graphics.TOP | Graphics.HCENTER);
      drawScrollLines(graphics);
   }

   private final void drawAbout(Graphics graphics) {
      if (subState == 0) {
         return;
      }

      // Unlike the help screen, the lines are drawn before the title panel here.
      drawBackground(graphics, false);
      drawTiles(graphics, 0);
      drawTiles(graphics, 1);
      drawScrollLines(graphics);
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, 24, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * The two settings rows sit one font height above and below the middle. The selected row is red
    * (0xFF0000), the other black, both with a grey (0x808080) outline.
    */
   private final void drawSettings(Graphics graphics) {
      if (subState == 0) {
         return;
      }

      drawBackground(graphics, false);
      drawTiles(graphics, 0);
      drawTiles(graphics, 1);
      int color = graphics.getColor();
      graphics.setFont(fontLarge);
      graphics.setColor(0, 0, 0);
      int firstY = SCREEN_HEIGHT / 2 - fontLarge.getHeight();
      int secondY = SCREEN_HEIGHT / 2 + fontLarge.getHeight();
      int centerX = SCREEN_WIDTH / 2;
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, 24, Graphics.TOP | Graphics.HCENTER);
      int textColor = 0;
      if (this.settingsRow == 0) {
         textColor = 16711680;
      }

      // The label for the current sound state is chosen at draw time, so toggling only needs a
      // repaint.
      if (SoundPlayer.isEnabled()) {
         drawOutlinedText(graphics, fontLarge, StringTable.strings[14], centerX, firstY, Graphics.TOP | Graphics.HCENTER, textColor, 8421504);
      } else {
         drawOutlinedText(graphics, fontLarge, StringTable.strings[15], centerX, firstY, Graphics.TOP | Graphics.HCENTER, textColor, 8421504);
      }

      if (this.settingsRow == 1) {
         textColor = 16711680;
      } else {
         textColor = 0;
      }

      if (fastCards) {
         drawOutlinedText(graphics, fontLarge, StringTable.strings[16], centerX, secondY, Graphics.TOP | Graphics.HCENTER, textColor, 8421504);
      } else {
         drawOutlinedText(graphics, fontLarge, StringTable.strings[17], centerX, secondY, Graphics.TOP | Graphics.HCENTER, textColor, 8421504);
      }

      graphics.setColor(color);
   }

   private final void drawExitConfirm(Graphics graphics) {
      if (subState == 0) {
         return;
      }

      drawBackground(graphics, false);
      drawTiles(graphics, 0);
      drawTiles(graphics, 1);
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, 24, Graphics.TOP | Graphics.HCENTER);
      drawScrollLines(graphics);
   }

   private final void drawNewGameConfirm(Graphics graphics) {
      if (subState == 0) {
         return;
      }

      drawBackground(graphics, false);
      drawTiles(graphics, 0);
      drawTiles(graphics, 1);
      this.menuPanel.draw(graphics, SCREEN_WIDTH / 2, 24, Graphics.TOP | Graphics.HCENTER);
      drawScrollLines(graphics);
   }

   /**
    * Draws the left and right status captions after every state. It needs leftCaptionImage and both
    * scrollers. Before the intro loads them, the exception ends the draw and is absorbed by
    * drawState.
    */
   private static void drawCaptions(Graphics graphics) {
      // The caption frame is 16 pixels wider than the text slot. If the text is wider, the frame
      // is stretched by drawing it twice, the second copy shifted by the overflow. For a 56-pixel
      // frame, slotWidth is 40. A caption 30 wide gives 29, so overflow = 29 - 40 + 4 = -7,
      // clamped to 0.
      int slotWidth = leftCaptionImage.getWidth() - 12 - 4;
      int leftWidth = leftCaption.getWidth() - 1;
      int rightWidth = rightCaption.getWidth() - 1;
      int widest = leftWidth > rightWidth ? leftWidth : rightWidth;
      int overflow;
      if ((overflow = widest - slotWidth + 4) < 0) {
         overflow = 0;
      }

      int rightShift = overflow;
      int leftShift = overflow;
      int leftX;
      if (leftWidth + 4 < slotWidth + leftShift) {
         // Makes the free space even so the text centers on a whole pixel. In the example the
         // space 40 - 29 = 11 is odd, so leftShift becomes 1 and leftX = 15 + (41 - 29) / 2 = 21.
         if ((slotWidth + leftShift - leftWidth) % 2 != 0) {
            ++leftShift;
         }
         leftX = 15 + (slotWidth + leftShift - leftWidth) / 2;
      } else {
         leftX = 17;
      }

      int rightX;
      if (rightWidth + 4 < slotWidth + rightShift) {
         if ((slotWidth + rightShift - rightWidth) % 2 != 0) {
            ++rightShift;
         }
         rightX = 15 + (slotWidth + rightShift - rightWidth) / 2;
      } else {
         rightX = 17;
      }

      // The left copy is clipped to x below splitX and the shifted copy to x from splitX on, so
      // together they draw one frame widened by the shift.
      int splitX = 15 + slotWidth;
      graphics.setColor(0);
      graphics.setFont(fontSmall);
      // The offsets are computed and the font set first, but on a screen's setup step nothing is
      // drawn.
      if (subState == 0) {
         return;
      }

      if (leftText != null) {
         graphics.setClip(0, 0, splitX, SCREEN_HEIGHT);
         graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(leftCaptionImage, 3, 202, Graphics.BOTTOM | Graphics.LEFT);
         graphics.setClip(splitX, 0, SCREEN_WIDTH - splitX, SCREEN_HEIGHT);
         graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(leftCaptionImage, 3 + leftShift, 202, Graphics.BOTTOM | Graphics.LEFT);
         leftCaption.draw(graphics, leftX, 198, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (rightText != null) {
         // The right caption mirrors the left: clips are reflected about the screen width and the
         // text is anchored right at 177 - rightX.
         graphics.setClip(SCREEN_WIDTH - splitX, 0, splitX, SCREEN_HEIGHT);
         graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(rightCaptionImage, SCREEN_WIDTH - 3, 202, Graphics.BOTTOM | Graphics.RIGHT);
         graphics.setClip(0, 0, SCREEN_WIDTH - splitX, SCREEN_HEIGHT);
         graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.drawImage(rightCaptionImage, SCREEN_WIDTH - 3 - rightShift, 202, Graphics.BOTTOM | Graphics.RIGHT);
         rightCaption.draw(graphics, SCREEN_WIDTH + 1 - rightX, 198, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * The menu returns to its setup step so its full background is redrawn after the canvas was
    * hidden. The game session is flagged to repaint and to reload whatever it reloads after an
    * interruption.
    */
   private static void checkResumeState() {
      if (gameState == 3) {
         subState = 0;
      }

      if (gameState == 10 && gameSession != null) {
         gameSession.repaintNeeded = true;
         gameSession.reloadPending = true;
      }

   }

   public static int getVersion() {
      return 1;
   }

   /**
    * Turns the RIGHT, HCENTER and BOTTOM anchor bits into a top-left position, then
    * draws with TOP|LEFT. Four diagonal copies in outlineColor come first, and the text in
    * color goes on top.
    */
   public static void drawOutlinedText(Graphics graphics, Font font, String text, int x, int y, int anchor, int color, int outlineColor) {
      if (text == null) {
         return;
      }

      graphics.setFont(font);
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= font.stringWidth(text);
      }

      if ((anchor & Graphics.HCENTER) != 0) {
         x -= font.stringWidth(text) / 2;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= font.getHeight();
      }

      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The record starts with five header booleans, which are always written. The game fields follow
    * only when a session exists. readState reads them in this exact order, so both methods must
    * change together.
    */
   private static void writeState(DataOutputStream out) throws IOException {
      out.writeBoolean(hasSave);
      out.writeBoolean(GameSession.quitRequested);
      out.writeBoolean(fastCards);
      out.writeBoolean(saveFlag);
      out.writeBoolean(gameFlag);
      if (gameSession != null) {
         out.writeBoolean(gameSession.wasDealt);
         out.writeBoolean(gameSession.opponentsTurn);
         out.writeBoolean(gameSession.betChoiceOpen);
         out.writeBoolean(gameSession.cardChoiceOpen);
         out.writeBoolean(gameSession.gameEnded);
         out.writeBoolean(gameSession.wonSomething);
         out.writeInt(scoreA);
         out.writeInt(scoreB);
         out.writeInt(gameSession.playerChips);
         out.writeInt(gameSession.currentBet);
         out.writeInt(gameSession.raiseAmount);
         out.writeInt(gameSession.gamePhase);
         out.writeInt(gameSession.nextPhase);
         out.writeInt(gameSession.deckIndex);
         out.writeInt(gameSession.opponentLoans);
         out.writeInt(gameSession.playerLoans);
         out.writeInt(gameSession.playerDebtCount);
         out.writeInt(gameSession.startCredit);
         out.writeInt(gameSession.startChips);
         out.writeInt(gameSession.selectedIndex);
         out.writeInt(gameSession.selectionPart);
         out.writeInt(gameSession.selectionMode);
         out.writeBoolean(gameSession.stackPlayerHand);
         out.writeBoolean(gameSession.stackOpponentHand);
         out.writeBoolean(gameSession.drawRound);
         out.writeInt(gameSession.betAmount);
         out.writeBoolean(GameSession.finished);
         out.writeBoolean(gameSession.gameOverScreen);
         out.writeInt(gameSession.lastDebtCount);
         out.writeInt(gameSession.keyStep);
         out.writeBoolean(gameSession.dealerTurn);
         out.writeBoolean(gameSession.revealed);
         out.writeBoolean(gameSession.repaintNeeded);
         out.writeBoolean(gameSession.debugLogging);
         out.writeInt(gameSession.totalBet);
         out.writeBoolean(gameSession.actionButtons[2].visible);
         out.writeInt(gameSession.table.streak);
         out.writeInt(gameSession.table.chips);
         out.writeInt(gameSession.table.debtCount);
         out.writeInt(gameSession.table.brave.value);
         out.writeInt(gameSession.table.bluff.value);
         out.writeInt(gameSession.table.luck.value);
         out.writeInt(gameSession.table.playerLuck.value);
         out.writeInt(gameSession.table.smart.value);
         out.writeInt(gameSession.table.frame);
         out.writeInt(gameSession.table.imageIndex);
         out.writeBoolean(gameSession.table.firstFrame);
         // Each card list is written as count and next index as shorts, then count cards of rank,
         // faceDown and suit.
         out.writeShort(gameSession.table.deck.count);
         out.writeShort(gameSession.table.deck.nextIndex);

         int i;
         for (i = 0; i < gameSession.table.deck.count; ++i) {
            out.writeShort(gameSession.table.deck.cards[i].rank);
            out.writeBoolean(gameSession.table.deck.cards[i].faceDown);
            out.writeShort(gameSession.table.deck.cards[i].suit);
         }

         out.writeShort(gameSession.playerHand.count);
         out.writeShort(gameSession.playerHand.nextIndex);

         for (i = 0; i < gameSession.playerHand.count; ++i) {
            out.writeShort(gameSession.playerHand.cards[i].rank);
            out.writeBoolean(gameSession.playerHand.cards[i].faceDown);
            out.writeShort(gameSession.playerHand.cards[i].suit);
         }

         out.writeShort(gameSession.deck.count);
         out.writeShort(gameSession.deck.nextIndex);

         for (i = 0; i < gameSession.deck.count; ++i) {
            out.writeShort(gameSession.deck.cards[i].rank);
            out.writeBoolean(gameSession.deck.cards[i].faceDown);
            out.writeShort(gameSession.deck.cards[i].suit);
         }

         // Exactly three info texts and five card slots are written; readState reads the same
         // counts back.
         for (i = 0; i < 3; ++i) {
            out.writeUTF(gameSession.infoTexts[i]);
         }

         for (i = 0; i < 5; ++i) {
            // frameY is written before frameX; readState reads them in the same order and passes
            // them to setFrame as (x, y).
            out.writeInt(gameSession.cardSlots[i].getFrameY());
            out.writeInt(gameSession.cardSlots[i].getFrameX());
            out.writeInt(gameSession.cardSlots[i].face);
            out.writeBoolean(gameSession.cardSlots[i].visible);
            out.writeBoolean(gameSession.cardSlots[i].fast);
            out.writeInt(gameSession.cardSlots[i].slot);
            out.writeInt(gameSession.cardSlots[i].screenXFixed);
            out.writeInt(gameSession.cardSlots[i].screenYFixed);
         }
      }

   }

   /**
    * menuOnly reads just the header. A full read fills an existing gameSession and does nothing
    * without one. A record holding only the header makes a full read stop with an IOException
    * after the header, which loadSettings catches and logs.
    */
   private static void readState(DataInputStream in, boolean menuOnly) throws IOException {
      if (menuOnly) {
         System.out.println("Read menu ps");
         hasSave = in.readBoolean();
         GameSession.quitRequested = in.readBoolean();
         fastCards = in.readBoolean();
         saveFlag = in.readBoolean();
         gameFlag = in.readBoolean();
      } else if (gameSession != null) {
         hasSave = in.readBoolean();
         GameSession.quitRequested = in.readBoolean();
         fastCards = in.readBoolean();
         saveFlag = in.readBoolean();
         gameFlag = in.readBoolean();
         gameSession.wasDealt = in.readBoolean();
         gameSession.opponentsTurn = in.readBoolean();
         gameSession.betChoiceOpen = in.readBoolean();
         gameSession.cardChoiceOpen = in.readBoolean();
         gameSession.gameEnded = in.readBoolean();
         gameSession.wonSomething = in.readBoolean();
         scoreA = in.readInt();
         scoreB = in.readInt();
         gameSession.playerChips = in.readInt();
         gameSession.currentBet = in.readInt();
         gameSession.raiseAmount = in.readInt();
         gameSession.gamePhase = in.readInt();
         gameSession.nextPhase = in.readInt();
         // Written as an int but narrowed to a short here, so values outside the short range would
         // not survive.
         gameSession.deckIndex = (short) in.readInt();
         gameSession.opponentLoans = in.readInt();
         gameSession.playerLoans = in.readInt();
         gameSession.playerDebtCount = in.readInt();
         gameSession.startCredit = in.readInt();
         gameSession.startChips = in.readInt();
         gameSession.selectedIndex = in.readInt();
         gameSession.selectionPart = in.readInt();
         gameSession.selectionMode = in.readInt();
         gameSession.stackPlayerHand = in.readBoolean();
         gameSession.stackOpponentHand = in.readBoolean();
         gameSession.drawRound = in.readBoolean();
         gameSession.betAmount = in.readInt();
         GameSession.finished = in.readBoolean();
         gameSession.gameOverScreen = in.readBoolean();
         gameSession.lastDebtCount = in.readInt();
         gameSession.keyStep = in.readInt();
         gameSession.dealerTurn = in.readBoolean();
         gameSession.revealed = in.readBoolean();
         gameSession.repaintNeeded = in.readBoolean();
         gameSession.debugLogging = in.readBoolean();
         gameSession.totalBet = in.readInt();
         gameSession.actionButtons[2].visible = in.readBoolean();
         gameSession.table.streak = in.readInt();
         gameSession.table.chips = in.readInt();
         gameSession.table.debtCount = in.readInt();
         gameSession.table.brave.value = in.readInt();
         gameSession.table.bluff.value = in.readInt();
         gameSession.table.luck.value = in.readInt();
         gameSession.table.playerLuck.value = in.readInt();
         gameSession.table.smart.value = in.readInt();
         gameSession.table.frame = in.readInt();
         gameSession.table.imageIndex = in.readInt();
         gameSession.table.firstFrame = in.readBoolean();
         // Each card list is stored as a short count and a short next index, then count cards of
         // rank (short), faceDown (boolean) and suit (short). The list is reallocated to the
         // stored count before the cards are filled in.
         gameSession.table.deck.count = in.readShort();
         gameSession.table.deck.allocate(gameSession.table.deck.count);
         gameSession.table.deck.nextIndex = in.readShort();
         int i = 0;

         MenuEntry card;
         for (i = 0; i < gameSession.table.deck.count; ++i) {
            (card = new MenuEntry()).rank = in.readShort();
            card.faceDown = in.readBoolean();
            card.suit = in.readShort();
            gameSession.table.deck.cards[i] = card;
         }

         gameSession.playerHand.count = in.readShort();
         gameSession.playerHand.allocate(gameSession.playerHand.count);
         gameSession.playerHand.nextIndex = in.readShort();

         for (i = 0; i < gameSession.playerHand.count; ++i) {
            (card = new MenuEntry()).rank = in.readShort();
            card.faceDown = in.readBoolean();
            card.suit = in.readShort();
            gameSession.playerHand.cards[i] = card;
         }

         gameSession.deck.count = in.readShort();
         gameSession.deck.allocate(gameSession.deck.count);
         gameSession.deck.nextIndex = in.readShort();

         for (i = 0; i < gameSession.deck.count; ++i) {
            (card = new MenuEntry()).rank = in.readShort();
            card.faceDown = in.readBoolean();
            card.suit = in.readShort();
            gameSession.deck.cards[i] = card;
         }

         for (i = 0; i < 3; ++i) {
            gameSession.infoTexts[i] = in.readUTF();
         }

         // Frames are read y then x, matching writeState, and applied through setFrame(x, y).
         for (i = 0; i < 5; ++i) {
            int frameY = in.readInt();
            int frameX = in.readInt();
            gameSession.cardSlots[i].setFrame(frameX, frameY);
            gameSession.cardSlots[i].face = in.readInt();
            gameSession.cardSlots[i].visible = in.readBoolean();
            gameSession.cardSlots[i].fast = in.readBoolean();
            gameSession.cardSlots[i].slot = in.readInt();
            gameSession.cardSlots[i].screenXFixed = in.readInt();
            gameSession.cardSlots[i].screenYFixed = in.readInt();
         }
      }

   }
}
