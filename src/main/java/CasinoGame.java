/*
 * Runs a two-casino game on one canvas as a state machine in the static `state` field, with
 * `render` drawing one frame per call and `onKey` reacting to keys for the same state. The states
 * are: splash (1), delegated game screen (2), scene construction (3), story fade (8), menus (9),
 * casino floor (20), loading transition (21), share market (22) and ending (56). Inside a state,
 * `phase` and the shared `uiState` counters pick the sub-screen, so drawing code and key code must
 * agree on what those counters mean. Money, debt and share holdings are written to one int array
 * by `saveGame` and read back by `loadGame`. Sound requests go through `pendingSound`, and
 * `flushCue` turns them into playback.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CasinoGame extends GameCanvas {
   /**
    * Frame counter for `drawFade`. Each call raises it by one, and each new story page sets it
    * back to zero so the strips uncover the image again.
    */
   private int fadeFrame;
   /**
    * Image id shown by the splash state. It starts at 111 and moves up by one every eleven frames
    * until it passes 113.
    */
   private static int splashImage;
   /**
    * Frames the current splash image has been shown. A key press sets it to 10, so the next frame
    * moves to the next image.
    */
   private static int splashTimer;
   /**
    * Outstanding loan, in the same units as `balances`. The screens divide it by 10 for display,
    * so the new-game value of 5,000,000,000 shows as 500,000,000 $.
    */
   static long debt = 0L;
   /**
    * Set to 1 when a payment clears the debt. While it is 1 the loan softkey is not offered and
    * key 17 does not open the loan screen. `enterCasino` clears it when a new bailout starts.
    */
   private static int loanRepaid = 0;
   /**
    * Wall-clock seconds sampled each frame. Its low bit drives `blinkPhase`.
    */
   private static int currentSecond;
   static int blinkPhase;
   static Image offscreen;
   /**
    * Stored in the second slot of the save record and restored from it.
    */
   private static int resetSlot;
   /**
    * Text id of the first line shown after a partial loan payment. The second line uses the next
    * id.
    */
   private int payMessage = 0;
   /**
    * Counts frames since `startTransition`. Mode 20 moves on once it passes 5, and the loading bar
    * width is drawn from it.
    */
   static int transitionStep;
   /**
    * Target of the current transition: 1 starts a new game, 2 reloads the save and enters the
    * casino floor, 20 returns to the main menu.
    */
   private static int transitionMode;
   /**
    * Frames since the transition began. Modes 1 and 2 also require it to be above 2 before they
    * act.
    */
   private static int transitionTicks;
   static int[] losePixels = new int[17];
   /**
    * Game screen created for the current `mode`. `enterScene` clears it, and the next state-3
    * frame builds a new one.
    */
   private BlackjackScreen screen = null;
   /**
    * Bar side for the next dialogue line: 0 draws frame image 3 at the right, 1 draws image 4 at
    * the left. The drawDialogue methods set it, and `drawBar` reads it.
    */
   private int portraitSide = 0;
   /**
    * Entry 0 becomes 1 after the spot-1 tutorial of casino 0. Entry 1 steps from 0 to 1 to 2 as
    * the tutorial dialogues finish. Entry 0 is saved and controls whether the loan key and the
    * loan softkey are available.
    */
   private static int[] tutorialProgress = new int[2];
   /**
    * One flag per slot (spot 0 to 4, plus 5 in casino 1). It is recomputed on each confirm from
    * whether `balances[0]` is strictly above `requiredFunds[slot]`.
    */
   private int[] canAfford = new int[10];
   /**
    * One flag per slot, set after the first-entry dialogue finishes. It is cleared whenever the
    * balance falls below the entry price, so that dialogue plays again later.
    */
   private int[] introShown = new int[10];
   /**
    * Counts, per slot, how often the refusal dialogue ran to its end. The floor renderer tests it
    * when picking which dialogue branch to draw.
    */
   private int[] refusals = new int[10];
   /**
    * Number of bailout loans given. The first gives 100,000,000 units and the second 200,000,000.
    * At more than one bailout with fewer than 50 shares, entering the casino shows the losing
    * ending.
    */
   private static int bailouts = 0;
   /**
    * 0 for a fresh game, 1 after the opening dialogue, 100 after the winning ending. At 100 the
    * spot-1 entry dialogue and further victory checks are skipped.
    */
   static int progress;
   /**
    * Which of the two casinos is shown, 0 or 1. It adds 5 to slot indexes and picks background and
    * text ids.
    */
   static int casinoIndex;
   /**
    * Set to 1 while the floor slides from one casino to the other. It blocks floor keys and
    * softkey updates until `enterCasino` clears it.
    */
   private static int switchingCasino;
   /**
    * 1 plays cues and 0 silences them. Only `flushCue` reads it.
    */
   private static int soundEnabled = 1;
   /**
    * Cue last passed to `MusicPlayer.play`, or -1 after a stop. `setPaused` replays it on resume
    * when the cue loops.
    */
   private static int currentSound = -1;
   /**
    * Cue waiting for `flushCue`: -1 means none and -2 means stop playback.
    */
   private static int pendingSound = -1;
   /**
    * Chooses 200 loops or 1 when the pending cue is played.
    */
   private static boolean pendingLoop = false;
   /**
    * Image shown above the text by `drawFade`. The new-game path, story confirms and `showEnding`
    * set it.
    */
   private static int fadeImage;
   /**
    * During the story it counts pages 0 to 2. During the ending it records which ending is shown:
    * 0 for the win, 1 for the loss.
    */
   private static int storyStep;
   static int state = 0;
   static int phase = 0;
   static int subState = 0;
   static int inGameMenu = 0;
   // the phase of the current game screen while its in-game menu is open
   static int menuReturnPhase;
   /**
    * Phase to return to when the in-game menu or the loan screen closes.
    */
   private static int savedPhase;
   /**
    * Game speed from 0 to 2. Each frame it sets `Config.speed` to 8, 11 or 14.
    */
   private static int speedSetting;
   /**
    * Scene built by state 3: 0 splash screen, 1 to 5 the game screens, 0 also meaning the casino
    * floor. The market's back key uses it to pick which screen field receives the return phase.
    */
   static int mode;
   /**
    * Entry 0 is the player's money in tenths of a displayed dollar, so 50,000,000 shows as
    * 5,000,000 $. All eleven entries are saved as low and high int pairs.
    */
   static long[] balances = new long[11];
   /**
    * Entry price per slot. A spot can be entered only while `balances[0]` is strictly greater than
    * this value.
    */
   private static long[] requiredFunds = new long[]{199999999L, 99999L, 99999L, 199999999L, 199999999L, 3999999999L, 1999999999L, 1999999999L, 3999999999L, 3999999999L};
   // price per hour of the day, one row per day group
   private int[][] priceCurve = new int[][]{{34, 40, 41, 42, 50, 35, 34, 32, 30, 30, 36, 38, 45, 56, 70, 74, 74, 78, 80, 79, 80, 75, 70, 62}, {60, 65, 50, 55, 70, 72, 80, 80, 79, 70, 75, 60, 68, 55, 52, 50, 53, 48, 40, 35, 30, 32, 34, 36}, {40, 45, 50, 35, 36, 46, 56, 55, 56, 54, 60, 62, 57, 67, 45, 40, 35, 30, 34, 44, 55, 60, 65, 75}, {54, 66, 75, 80, 80, 79, 75, 65, 60, 70, 80, 70, 55, 60, 70, 80, 79, 77, 69, 60, 58, 57, 40, 48}};
   /**
    * Entry 0 is the current share price, entry 1 the shares the player holds. Entries 2 and 3 are
    * only cleared and saved here.
    */
   static int[] market = new int[4];
   /**
    * Shares left to buy. Buying lowers it and selling raises it, and typed buy quantities are
    * capped to it.
    */
   private static int sharesAvailable = 5000000;
   /**
    * Per casino, how often the long first dialogue at spot 4 has finished. After one viewing the
    * shorter dialogue is used.
    */
   private static int[] cutscenesSeen = new int[2];
   /**
    * Entry 1 is the spot under the cursor: 0 to 5 on the floor, 6 during the casino slide. Entry 6
    * is the spot to return to, copied into entry 1 by `enterCasino`.
    */
   static int[] location = new int[7];
   /**
    * Counters reused by phase: 0 frames on the floor, 1 frames at a spot or bailout step, 2
    * portrait slide or market sub-screen, 3 dialogue text id or step, 4 and 5 confirmation and
    * loan-result flags, 6 buy (0) or sell (1).
    */
   private static int[] uiState = new int[7];
   // five values per location: image x, image y, label x, label y, pointer style
   private static int[] locationLayout = new int[]{33, 200, 125, 168, 1, 91, 157, 135, 146, 1, 81, 142, 115, 124, 0, 162, 139, 178, 128, 1, 26, 105, 148, 99, 0, 8, 20, 28, 200, 114, 168, 0, 83, 157, 105, 146, 0, 106, 142, 120, 124, 1, 22, 139, 60, 128, 0, 55, 105, 89, 99, 1, 8, 20};
   /**
    * Up to three centre-softkey labels, rotated every 15 ticks on the floor.
    */
   private static int[] softkeyCycle = new int[3];
   /**
    * Day of month in entry 0 and hour of day in entry 1. They are sampled when the casino is
    * entered and index `priceCurve`.
    */
   private long[] clock = new long[2];
   private Calendar calendar = Calendar.getInstance();
   /**
    * Each row lists concentric fill colours, outermost first. `drawPanel` insets each one by one
    * more pixel, so a row of six gives a five-pixel border around the last colour.
    */
   private static int[][] panelPalettes = new int[][]{{6071797, 3378931, 2984167, 2984167, 2775686, 7252201}, {3117256, 689352, 359099, 359099, 344676, 4296636}, {4299472, 2849707, 2518424, 2518424, 794926, 4693457}};
   /**
    * Only row 0 is read, by `drawBevelBox`: entry 1 is the outer edge, entry 0 the top-left edge
    * and entry 2 the face.
    */
   private static int[][] boxPalettes = new int[][]{{1921907, 8174046, 2716834}, {6380033, 14931245, 9603082}, {3366659, 13817690, 6655005}, {1921907, 8174046, 2716834}, {3067404, 1408256, 2332939}};
   /**
    * Balance units at stake in the pending trade or loan payment. `handleNumberInput` computes it,
    * and the confirmation screen shows it divided by 10.
    */
   private long pendingAmount = 0L;
   /**
    * Wrapped lines of the current dialogue line, at most four entries, filled by `layoutText`.
    */
   private static String[] textLines = new String[4];
   private static int textLineCount;
   /**
    * Height of the dialogue bar: 40 for one line, otherwise 10 plus 15 per line.
    */
   private static int textBoxHeight;
   /**
    * Time the last cue started. `scheduleCue` ignores requests made within one second of it.
    */
   private static long lastSoundTime = 0L;

   /**
    * Sets up fonts and the offscreen buffer, links `BlackjackScreen` back to this canvas, restores
    * or creates the save, and queues scene 0. The next frame therefore builds the splash screen
    * and switches to state 1.
    */
   CasinoGame() {
      GameCanvas.darkFont = new BitmapFont(105, 106, 0, 0, 0);
      GameCanvas.lightFont = new BitmapFont(105, 106, 255, 255, 255);
      GameCanvas.outlineFont = new BitmapFont(-109, 110, 0, 0, 0);
      GameCanvas.menuFont = GameCanvas.largeFont = new BitmapFont(107, 108, 255, 255, 255);
      GameCanvas.titleFont = GameCanvas.largeFont;
      GameCanvas.symbolFont = Messages.createFont(104, null, 0, 0, 0);
      splashImage = 111;
      splashTimer = 0;
      BlackjackScreen.game = this;
      // Floor and market frames copy this full-screen image to the display. `enterCasino` paints
      // the casino background into it through `bufferGraphics`.
      GameCanvas.bufferGraphics = (offscreen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight)).getGraphics();
      // `loadGame` returns false only when no record exists. In that case the default field values
      // are written at once, so the next load finds a record.
      if (!loadGame()) {
         saveGame();
      }

      enterScene(0);
      // `location` is not part of the save, so the first casino entry after start-up begins at
      // spot 2.
      location[6] = 2;
   }

   /**
    * Dropping the old screen before `System.gc` lets its memory be reclaimed before state 3 builds
    * the screen for `sceneMode` on the next frame.
    */
   private void enterScene(int sceneMode) {
      this.screen = null;
      System.gc();
      mode = sceneMode;
      state = 3;
   }

   /**
    * Resets the floor frame counter and phase so a later casino entry starts clean. State 9 then
    * routes drawing to `drawMenu` and keys to `handleMenuKey`.
    */
   public static void showMainMenu() {
      uiState[0] = 0;
      phase = 0;
      state = 9;
   }

   /**
    * Draws the current menu from the lists `buildMenu` filled and sets the softkeys for it. An
    * open confirmation dialog is drawn over the menu and replaces its softkeys.
    */
   static void drawMenu() {
      // The title image behind a menu is drawn only outside the in-game menu and not on the title
      // screen. Otherwise the screen is cleared to black.
      if (inGameMenu == 0 && GameCanvas.menuId != 0) {
         GameCanvas.drawImage(115, GameCanvas.centerX, GameCanvas.centerY, 3);
      } else {
         GameCanvas.fillScreen(0);
      }

      if (GameCanvas.dialogId == 0) {
         // Centres a 158-pixel menu area above the 16-pixel softkey strip. On a 320-pixel screen
         // this gives (320 - 174) / 2 = 73.
         int top = (GameCanvas.screenHeight - 158 - 16) / 2;
         switch(GameCanvas.menuId) {
         case 0:
            GameCanvas.drawImage(114, GameCanvas.centerX, GameCanvas.centerY, 3);
            // Bit 1 of `ticks` toggles every two frames, so the prompt blinks at that rate.
            if ((GameCanvas.ticks & 2) != 0) {
               GameCanvas.drawText(Messages.get(0), GameCanvas.centerX, GameCanvas.screenHeight - 5, 33);
            }
            break;
         case 3:
         case 6:
         case 13: {
            // Text menus fill the screen less a 32-pixel margin, capped at 240. A 220-pixel screen
            // gets a 188-pixel box.
            int boxHeight = GameCanvas.screenHeight - 32;
            if (boxHeight > 240) {
               boxHeight = 240;
            }

            GameCanvas.rightSoftkey = -2;
            int boxY = (GameCanvas.screenHeight - boxHeight - 16) / 2;
            BlackjackScreen.drawFramedBox(GameCanvas.centerX - 100 - 4, boxY, 208, boxHeight, 4);
            GameCanvas.drawTextArea(GameCanvas.centerX - 100, boxY + 5, 200, boxHeight - 10, 2);
            break;
         }
         case 5: {
            GameCanvas.leftSoftkey = GameCanvas.noLabel;
            GameCanvas.rightSoftkey = -2;
            // Each options entry takes two 20-pixel rows: its label and a row of controls below.
            // Three entries use 120 pixels, leaving (158 - 120) / 2 = 19 above the first.
            int itemY = top + (158 - (GameCanvas.itemCount << 1) * 20) / 2;

            for(int item = 0; item < GameCanvas.itemCount; ++item) {
               if (item == GameCanvas.selectedItem) {
                  GameCanvas.fillRoundRect(GameCanvas.centerX - 75 + 10, itemY, 130, 40, 5, 5, 348294);
                  GameCanvas.menuFont.drawTextResource(GameCanvas.menuItems[item], GameCanvas.centerX, itemY + 20, 33);
               } else {
                  GameCanvas.menuFont.drawTextResource(GameCanvas.menuItems[item], GameCanvas.centerX, itemY + 20, 33);
               }

               itemY += 20;
               int barX = GameCanvas.centerX - 9;

               // Three control cells 7 pixels apart. Item 31 draws one toggle, filled while sound
               // is on. Item 32 draws three bars filled up to `speedSetting`. Item 33 draws the
               // language name.
               for(int bar = 0; bar < 3; ++bar) {
                  if (GameCanvas.menuItems[item] == 31) {
                     if (bar == 0) {
                        GameCanvas.fillRect(barX, itemY + 3, 19, 12, 0);
                        if (soundEnabled > 0) {
                           GameCanvas.fillRect(barX + 1, itemY + 4, 17, 10, 16768831);
                        }
                     }
                  } else if (GameCanvas.menuItems[item] == 32) {
                     GameCanvas.fillRect(barX, itemY + 3, 5, 12, 0);
                     if (bar <= speedSetting) {
                        GameCanvas.fillRect(barX + 1, itemY + 4, 3, 10, 16768831);
                     }
                  } else if (GameCanvas.menuItems[item] == 33) {
                     GameCanvas.drawText(Items.languageNames[GameCanvas.language], GameCanvas.centerX, itemY + 9, 3);
                  }

                  barX += 7;
               }

               itemY += 20;
            }
            break;
         }
         default: {
            GameCanvas.leftSoftkey = 0;
            GameCanvas.rightSoftkey = -2;
            // Precedence groups this as menuId 1, or the language menu while no language is set,
            // so from these screens there is no screen to go back to.
            if (GameCanvas.menuId == 1 || GameCanvas.menuId == 10 && GameCanvas.language == -1) {
               GameCanvas.rightSoftkey = GameCanvas.noLabel;
            }

            int x = GameCanvas.centerX;
            // List menus centre each label on `itemY`. With five items the first centre is top +
            // (158 - 100 + 20) / 2 = top + 39.
            int itemY = top + (158 - GameCanvas.itemCount * 20 + 20) / 2;

            for(int item = 0; item < GameCanvas.itemCount; ++item) {
               String label = Messages.get(GameCanvas.menuItems[item]);
               if (item == GameCanvas.selectedItem) {
                  GameCanvas.fillRoundRect(x - 75 + 10, itemY - 9, 130, 18, 5, 5, 348294);
                  GameCanvas.menuFont.drawTextAligned(label, x, itemY, 3);
               } else {
                  GameCanvas.menuFont.drawTextAligned(label, x, itemY, 3);
               }

               itemY += 20;
            }
            break;
         }
         }
      }

      // The dialog is drawn with its own softkeys, and `handleMenuKey` sends keys to the dialog
      // before the list.
      if (GameCanvas.dialogId != 0) {
         drawDialog(Messages.get(GameCanvas.dialogId), 200, 10, 4);
         GameCanvas.leftSoftkey = 8;
         GameCanvas.rightSoftkey = 9;
      }

   }

   /**
    * Fills `GameCanvas.menuItems` with text ids for `menu` and resets selection and count. Text
    * menus 3, 6 and 13 wrap their text and return without a list. For those menus `selected` is an
    * index added to a text id, while list menus use it as the item id to highlight.
    */
   static void buildMenu(int menu, int selected) {
      int[] items;
      (items = GameCanvas.menuItems)[0] = -1;
      GameCanvas.selectedItem = 0;
      GameCanvas.itemCount = 0;
      GameCanvas.menuId = menu;
      switch(menu) {
      case 1:
         items[GameCanvas.itemCount++] = 25;
         // Continue is offered only once a game has begun.
         if (progress != 0) {
            items[GameCanvas.itemCount++] = 24;
         }

         items[GameCanvas.itemCount++] = 26;
         items[GameCanvas.itemCount++] = 27;
         items[GameCanvas.itemCount++] = 28;
         // The extra link entry appears only when a URL was configured.
         if (GameCanvas.gmgUrl != null) {
            items[GameCanvas.itemCount++] = 30;
         }

         items[GameCanvas.itemCount++] = 29;
         break;
      case 2:
         items[GameCanvas.itemCount++] = 43;
         items[GameCanvas.itemCount++] = 44;
         items[GameCanvas.itemCount++] = 45;
         items[GameCanvas.itemCount++] = 46;
         items[GameCanvas.itemCount++] = 47;
         break;
      case 3:
         // Help topics map an index 0 to 3 onto consecutive text ids starting at 54, and menu 13
         // does the same from 58.
         GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(selected + 54), GameCanvas.darkFont, 200, GameCanvas.lines);
         GameCanvas.scroll = 0;
         return;
      case 5:
         items[GameCanvas.itemCount++] = 31;
         items[GameCanvas.itemCount++] = 32;
         if (Items.languageIds.length > 1) {
            items[GameCanvas.itemCount++] = 33;
         }
         break;
      case 6:
         // The about text is built by joining two messages around the MIDlet version string.
         GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(34) + GameMidlet.version + Messages.get(35), GameCanvas.darkFont, 200, GameCanvas.lines);
         GameCanvas.scroll = 0;
         return;
      case 8:
         items[GameCanvas.itemCount++] = 36;
         // Item 37 returns to the casino floor, so it is left out while the floor is already the
         // running state.
         if (state != 20) {
            items[GameCanvas.itemCount++] = 37;
         }

         items[GameCanvas.itemCount++] = 27;
         items[GameCanvas.itemCount++] = 26;
         items[GameCanvas.itemCount++] = 38;
         items[GameCanvas.itemCount++] = 29;
         break;
      case 10:
         for(int index = 0; index < Items.languageIds.length; ++index) {
            items[GameCanvas.itemCount++] = Items.languageIds[index];
         }
         break;
      case 11:
         // Menu 11 has no items. It only opens dialog 39, which asks whether sound is on and then
         // leads to the title menu.
         GameCanvas.dialogId = 39;
         break;
      case 12:
         items[GameCanvas.itemCount++] = 48;
         items[GameCanvas.itemCount++] = 49;
         items[GameCanvas.itemCount++] = 50;
         items[GameCanvas.itemCount++] = 51;
         items[GameCanvas.itemCount++] = 52;
         items[GameCanvas.itemCount++] = 53;
         break;
      case 13:
         GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(selected + 58), GameCanvas.darkFont, 200, GameCanvas.lines);
         GameCanvas.scroll = 0;
         return;
      default:
         break;
      }

      // If no entry matches `selected`, the first item stays selected.
      for(int index = 0; index < GameCanvas.itemCount; ++index) {
         if (GameCanvas.menuItems[index] == selected) {
            GameCanvas.selectedItem = index;
         }
      }

   }

   /**
    * Handles a menu key and returns 1 only when item 37 starts the way back to the casino floor.
    * Otherwise it returns 0. An open dialog takes the key before the list does.
    */
   static int handleMenuKey(int key) {
      int result = 0;
      switch(GameCanvas.menuId) {
      case 0:
         // Any key on the title screen opens the main menu with Continue or New Game selected, and
         // queues a stop of the current cue.
         buildMenu(1, progress == 0 ? 25 : 24);
         pendingSound = -2;
         return 0;
      default:
         if (GameCanvas.dialogId != 0) {
            // Keys 5, 12 and 10 confirm the dialog and key 11 cancels it. Any other key leaves the
            // dialog open.
            if (key != 5 && key != 12 && key != 10) {
               if (key == 11) {
                  switch(GameCanvas.dialogId) {
                  case 39:
                     // Declining sound at the start-up prompt saves that choice before showing the
                     // title.
                     soundEnabled = 0;
                     saveGame();
                     buildMenu(0, -1);
                     break;
                  default:
                     break;
                  }

                  GameCanvas.dialogId = 0;
                  // This is set only after the link request in item 30 succeeded. Cancelling the
                  // exit dialog then issues a request with a null URL, and any exception from it
                  // is ignored.
                  if (GameCanvas.exitAfterRequest) {
                     GameCanvas.exitAfterRequest = false;

                     try {
                        GameMidlet.instance.platformRequest(null);
                     } catch (Exception e) {
                     }
                  }
               }
            } else {
               switch(GameCanvas.dialogId) {
               case 39:
                  soundEnabled = 1;
                  scheduleCue(132, false);
                  buildMenu(0, -1);
                  break;
               case 40:
                  // Confirming overwrite of a saved game starts transition 1, which resets all
                  // progress.
                  state = 10;
                  casinoIndex = 0;
                  startTransition(1);
                  break;
               case 41:
                  // Quitting to the main menu saves with mode 0 first, so a later Continue resumes
                  // on the casino floor.
                  mode = 0;
                  saveGame();
                  startTransition(20);
                  inGameMenu = 0;
                  buildMenu(1, progress == 0 ? 25 : 24);
                  break;
               case 42:
                  // Setting `GameMidlet.state` to 3 is how the exit dialog hands control back to
                  // the MIDlet.
                  GameMidlet.state = 3;
                  break;
               default:
                  break;
               }

               GameCanvas.dialogId = 0;
            }

            return 0;
         }

         switch(key) {
         case 2:
         case 13:
            // Up and down wrap around, so moving up from the first item selects the last.
            if (--GameCanvas.selectedItem < 0) {
               GameCanvas.selectedItem = GameCanvas.itemCount - 1;
            }
            break;
         case 4:
         case 15:
            if (GameCanvas.menuId == 5) {
               switch(GameCanvas.menuItems[GameCanvas.selectedItem]) {
               case 31:
                  soundEnabled = soundEnabled == 0 ? 1 : 0;
                  scheduleCue(133, false);
                  break;
               case 32:
                  // Adding 3 before the modulo keeps the result non-negative, so 0 wraps to 2.
                  speedSetting = (speedSetting - 1 + 3) % 3;
                  break;
               case 33:
                  GameCanvas.setLanguage((GameCanvas.language - 1 + Items.languageIds.length) % Items.languageIds.length);
                  break;
               default:
                  break;
               }
               break;
            }

            --GameCanvas.scroll;
            break;
         case 5:
         case 10:
         case 12:
            // The language menu uses the row index as the language index, then continues to the
            // sound prompt.
            if (GameCanvas.menuId == 10) {
               GameCanvas.setLanguage(GameCanvas.selectedItem);
               buildMenu(11, -1);
               break;
            }

            if (GameCanvas.itemCount > 0) {
               switch(GameCanvas.menuItems[GameCanvas.selectedItem]) {
               case 24:
                  state = 10;
                  startTransition(2);
                  break;
               case 25:
                  // Starting a new game over existing progress asks for confirmation through
                  // dialog 40 first.
                  if (progress != 0) {
                     GameCanvas.dialogId = 40;
                     break;
                  }

                  state = 10;
                  casinoIndex = 0;
                  startTransition(1);
                  break;
               case 26:
                  buildMenu(5, -1);
                  break;
               case 27:
                  buildMenu(2, -1);
                  break;
               case 28:
                  buildMenu(6, -1);
                  break;
               case 29:
                  GameCanvas.dialogId = 42;
                  break;
               case 30:
                  try {
                     if (GameMidlet.instance.platformRequest(GameCanvas.gmgUrl)) {
                        GameCanvas.dialogId = 42;
                        GameCanvas.exitAfterRequest = true;
                     }
                  } catch (Exception e) {
                  }
                  break;
               case 36:
                  // Resume sets the flag and `phase = 0`, but leaves the floor state as it is.
                  GameCanvas.resumeRequested = true;
                  phase = 0;
                  break;
               case 37:
                  mode = 0;
                  state = 10;
                  saveGame();
                  inGameMenu = 0;
                  startTransition(2);
                  result = 1;
                  break;
               case 38:
                  GameCanvas.dialogId = 41;
                  break;
               case 43:
               case 44:
               case 45:
               case 46:
                  // Remembers the chosen topic id so that Back reselects it, and passes the row
                  // index to pick the help text.
                  GameCanvas.selectedTopic = GameCanvas.menuItems[GameCanvas.selectedItem];
                  buildMenu(3, GameCanvas.selectedItem);
                  break;
               case 47:
                  buildMenu(12, -1);
                  break;
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
                  GameCanvas.selectedTopic = GameCanvas.menuItems[GameCanvas.selectedItem];
                  buildMenu(13, GameCanvas.selectedItem);
                  break;
               default:
                  break;
               }
            }
            break;
         case 6:
         case 16:
            if (GameCanvas.menuId == 5) {
               switch(GameCanvas.menuItems[GameCanvas.selectedItem]) {
               case 31:
                  soundEnabled = soundEnabled == 0 ? 1 : 0;
                  scheduleCue(133, false);
                  break;
               case 32:
                  speedSetting = (speedSetting + 1) % 3;
                  break;
               case 33:
                  GameCanvas.setLanguage((GameCanvas.language + 1) % Items.languageIds.length);
                  break;
               default:
                  break;
               }
               break;
            }

            ++GameCanvas.scroll;
            break;
         case 8:
         case 14:
            if (++GameCanvas.selectedItem >= GameCanvas.itemCount) {
               GameCanvas.selectedItem = 0;
            }
            break;
         case 11:
            switch(GameCanvas.menuId) {
            case 2:
               // Back from help or options returns to the pause menu when opened in game,
               // otherwise to the main menu, with the item that opened it selected.
               buildMenu(inGameMenu == 0 ? 1 : 8, 27);
               break;
            case 3:
               buildMenu(2, GameCanvas.selectedTopic);
               break;
            case 5:
               buildMenu(inGameMenu == 0 ? 1 : 8, 26);
               // Leaving the options menu saves, so sound and speed settings persist.
               saveGame();
               break;
            case 6:
               buildMenu(1, 28);
               break;
            case 8:
               GameCanvas.resumeRequested = true;
               phase = 0;
               break;
            case 12:
               buildMenu(2, 47);
               break;
            case 13:
               buildMenu(12, GameCanvas.selectedTopic);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return result;
      }
   }

   /**
    * Draws the story or ending page: an image at the top, eight vertical strips over it that
    * shrink frame by frame, and the scrollable text below. Strip s is covered by 16 - frame - s
    * ninths of its width, clamped to 0..9. For example, at frame 10 strip 0 is 6/9 covered and
    * strips 6 and 7 are clear, and from frame 16 on nothing covers the image.
    */
   private void drawFade() {
      GameCanvas.fillScreen(0);
      GameCanvas.drawImage(fadeImage, GameCanvas.centerX, 0, 17);
      int titleHeight = ImageCache.getHeight(fadeImage);
      Graphics g = GameCanvas.graphics;
      int fadeLevel = 16 - ++this.fadeFrame;
      // Adding 1 makes eight strips cover the width even after integer division. A 240-pixel
      // screen gives 31-pixel strips, 248 pixels in all.
      int stripWidth = GameCanvas.screenWidth / 8 + 1;

      for(int strip = 0; strip < 8; ++strip) {
         int level;
         if ((level = fadeLevel - strip) < 0) {
            level = 0;
         }

         int fillWidth;
         if (level >= 9) {
            fillWidth = stripWidth;
         } else {
            fillWidth = stripWidth * level / 9;
         }

         int stripX = strip * stripWidth;
         // Shifts `fillWidth * 255 / stripWidth` into the top byte of the colour value, so a fully
         // covered strip gets 255 there and an uncovered one 0.
         g.setColor(fillWidth * 255 / stripWidth << 24);

         g.fillRect(stripX, 0, fillWidth, titleHeight);
      }

      GameCanvas.finishFade();
      GameCanvas.drawTextArea(20, titleHeight + 5, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - titleHeight - 16 - 10, 10);
      GameCanvas.leftSoftkey = 0;
      // Only the story state offers the skip softkey, which key 11 in `onKey` carries out.
      if (state == 8) {
         GameCanvas.rightSoftkey = 5;
      }

   }

   /**
    * Shows the winning ending when the debt is paid off and more than 2,500,000 shares are held. A
    * game that already won (progress 100) never triggers it again.
    */
   private static boolean checkVictory() {
      if (debt <= 0L && market[1] > 2500000 && progress != 100) {
         showEnding(0);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Places the player on the floor of `casinoIndex`. It restores the last spot, stamps the price
    * clock and chooses the opening phase: intro, bailout, victory or a normal walk. It saves and
    * switches to state 20 unless an ending took over.
    */
   private void enterCasino() {
      pendingSound = -2;
      switchingCasino = 0;
      GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Paints the casino background into the offscreen buffer once. Every floor frame then copies
      // that buffer to the display.
      GameCanvas.drawImage(GameCanvas.bufferGraphics, 73 + casinoIndex, 0, 0, 20);
      transitionTicks = 0;
      transitionMode = 0;
      BlackjackScreen.inputValue = 0L;
      location[1] = 1;
      location[1] = location[6];
      uiState[3] = 0;
      uiState[2] = 0;
      uiState[1] = 0;
      uiState[0] = 0;
      this.calendar.setTime(new Date());
      this.clock[0] = this.calendar.get(Calendar.DAY_OF_MONTH);
      this.clock[1] = this.calendar.get(Calendar.HOUR_OF_DAY);
      // The intro dialogue (phase 5) plays only on a fresh game whose tutorial has not started.
      if (tutorialProgress[0] < 1) {
         if (progress == 0) {
            phase = 5;
         } else {
            phase = 0;
         }
      } else {
         phase = 0;
      }

      // A win takes priority over the low-funds checks below and leaves `state` set to the ending.
      if (checkVictory()) {
         return;
      }

      // At 1,000,000 units or less, a player with fewer than 50 shares and two bailouts already
      // loses. A player with 50 or more shares gets the single line at step 10 instead of a loan.
      // Anyone else starts the bailout dialogue, and `loanRepaid` is cleared so the loan key works
      // again.
      if (balances[0] <= 1000000L) {
         if (market[1] < 50 && bailouts > 1) {
            showEnding(1);
            return;
         }

         if (market[1] >= 50) {
            uiState[1] = 10;
         } else {
            uiState[1] = 0;
            loanRepaid = 0;
         }

         phase = 2;
      }

      // On day 13 at hour 7, row 13 % 4 = 1 gives 80, so the price becomes 80,000 units and is
      // displayed as 8,000 $.
      market[0] = 1000 * this.priceCurve[(int)this.clock[0] % 4][(int)this.clock[1]];
      saveGame();
      state = 20;
   }

   /**
    * Wraps a message at 180 pixels into the shared line buffer for the phase-6 text box, starting
    * unscrolled.
    */
   private static void showMessage(int textId) {
      GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(textId), GameCanvas.darkFont, 180, GameCanvas.lines);
      GameCanvas.scroll = 0;
   }

   /**
    * Wraps `text` at 190 pixels and draws it in a 200-pixel box centred above the softkey strip. A
    * non-negative style picks a framed box, a negative one the panel palette `-style`. Returns the
    * box top. Height is 17 per line plus 17, so two lines give 51 and start at boxY + 17.
    */
   static int drawDialog(String text, int boxWidth, int padding, int style) {
      int boxHeight;
      if ((boxHeight = (GameCanvas.lineCount = GameCanvas.splitLines(text, GameCanvas.lightFont, 190, GameCanvas.lines)) * 17 + 17) < 10) {
         boxHeight = 10;
      }

      int boxY = (GameCanvas.screenHeight - boxHeight - 16) / 2;
      if (style >= 0) {
         BlackjackScreen.drawFramedBox(GameCanvas.centerX - 100, boxY, 200, boxHeight, style);
      } else {
         drawPanel(GameCanvas.centerX - 100, boxY, 200, boxHeight, -style);
      }

      int lineY = boxY + (boxHeight - (GameCanvas.lineCount - 1) * 17) / 2;

      for(int line = 0; line < GameCanvas.lineCount; ++line) {
         GameCanvas.lightFont.drawTextAligned(GameCanvas.lines[line], GameCanvas.centerX, lineY, 3);
         lineY += 17;
      }

      return (GameCanvas.screenHeight - boxHeight - 16) / 2;
   }

   // Steps the dialogue text id from firstText to lastText; true once the sequence is finished.
   private static boolean advanceDialogue(int firstText, int lastText) {
      if (uiState[3] == 0) {
         uiState[3] = firstText;
      } else {
         ++uiState[3];
         if (uiState[3] > lastText) {
            uiState[3] = 0;
         }
      }

      return uiState[3] == 0;
   }

   /**
    * Draws nested rectangles, each inset one pixel more on every side. The last palette colour is
    * the interior.
    */
   static void drawPanel(int x, int y, int width, int height, int palette) {
      for(int border = 0; border < panelPalettes[palette].length; ++border) {
         GameCanvas.fillRect(x + border, y + border, width - (border << 1), height - (border << 1), panelPalettes[palette][border]);
      }

   }

   /**
    * Three overlapping fills leave the right and bottom edge in the first colour, the top and left
    * edge in the second and the inside in the third.
    */
   private static void drawBevelBox(int x, int y, int width, int height, int palette) {
      GameCanvas.graphics.setColor(boxPalettes[0][1]);
      GameCanvas.graphics.fillRect(x, y, width, height);
      GameCanvas.graphics.setColor(boxPalettes[0][0]);
      GameCanvas.graphics.fillRect(x, y, width - 1, height - 1);
      GameCanvas.graphics.setColor(boxPalettes[0][2]);
      GameCanvas.graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * Draws a 31-pixel icon tile cropped to 29 by 29 from the top-left of `iconId`, and a 120 by 30
    * box to its right with two text lines. The spare height 30 - 2h is split into thirds: with an
    * 8-pixel font the lines start at y + 4 and y + 8 + 28 / 3 = y + 17.
    */
   static void drawProfileCard(int x, int y, int width, int labelId, int value, int iconId) {
      drawBevelBox(x, y, 31, 31, 0);
      GameCanvas.drawSprite(x + 1, y + 1, iconId, 0, 0, 29, 29);
      drawBevelBox(x + 30 + 1 + 5, y, 120, 30, 0);
      int fontHeight = GameCanvas.lightFont.getHeight();
      int firstLineY = y + (30 - fontHeight * 2) / 3;
      GameCanvas.lightFont.drawTextAligned(Messages.get(222) + " " + Messages.get(labelId), x + 30 + 3 + 5, firstLineY, 20);
      // Shift binds more loosely than subtraction, so this doubles the whole spare height before
      // dividing by 3.
      int secondLineY = y + fontHeight + (30 - fontHeight * 2 << 1) / 3;
      GameCanvas.lightFont.drawTextAligned(Messages.get(223) + " " + value, x + 30 + 3 + 5, secondLineY, 20);
   }

   /**
    * Draws a 156 by 16 value box with the label text just above it and the value at its right
    * edge, 2 pixels inside.
    */
   static void drawLabelBox(int x, int y, int width, int labelId, String text) {
      drawBevelBox(x, y, 156, 16, 0);
      GameCanvas.drawTextId(labelId, x, y - 2, 36);
      GameCanvas.lightFont.drawTextAligned(text, x + 156 - 2, y + 8, 10);
   }

   /**
    * Opens the market on its summary sub-screen in buy mode. State 22 then routes keys and drawing
    * to the market code.
    */
   public static void openMarket() {
      uiState[6] = 0;
      uiState[4] = 0;
      uiState[2] = 0;
      state = 22;
   }

   /**
    * Draws the market sub-screen chosen by `uiState[2]`: 0 summary, 1 price chart and buy or sell
    * choice, 3 quantity entry, 2 loan payment, 4 and 5 trade confirmation then result, 6 to 8
    * refusal messages. The loan screen uses this method too while the floor is in phase 10.
    */
   private void drawMarket() {
      GameCanvas.graphics.drawImage(offscreen, 0, 0, 20);
      int panelY = (GameCanvas.screenHeight - 16 - 176) / 2;
      // The panel's left edge is centerX - 88, and the labels sit 10 pixels inside it.
      int labelX = GameCanvas.centerX - 88 + 5 + 5;
      switch(uiState[2]) {
      case 0:
         drawPanel(labelX - 5 - 5, panelY, 176, 176, 2);
         drawProfileCard(labelX, panelY + 20, 156, 220, 27, 62);
         // Scene mode 4 shows a zero balance on the summary.
         drawLabelBox(labelX, panelY + 70, 156, 224, GameCanvas.formatMoney((mode == 4 ? 0L : balances[0]) / 10L) + " $");
         drawLabelBox(labelX, panelY + 105, 156, 243, GameCanvas.formatNumber(market[1]) + Messages.get(244));
         drawLabelBox(labelX, panelY + 140, 156, 245, GameCanvas.formatMoney(debt / 10L) + " $");
         if (mode == 0) {
            GameCanvas.leftSoftkey = 21;
         }

         GameCanvas.rightSoftkey = -2;
         return;
      case 1:
      case 3: {
         int y;
         if (uiState[2] == 1) {
            y = (GameCanvas.screenHeight - 16 - 110 - 95) / 2;
            drawPanel(labelX - 5 - 5, y, 176, 110, 0);
            int axisWidth;
            // Reserves room for the "($)" label and centres the 120 by 75 pixel chart in the
            // remaining width.
            int chartX = (axisWidth = GameCanvas.lightFont.measureWidth("($)") + 2) + (GameCanvas.screenWidth - 120 - axisWidth) / 2;
            int chartBottom = y + 5 + 5 + 75;

            // Vertical grid lines every 8 pixels. The first is the 2-pixel y axis.
            for(int gridX = 0; gridX < 120; gridX += 8) {
               if (gridX == 0) {
                  GameCanvas.fillRect(chartX - 1, chartBottom - 75 - 1, 2, 79, 5935307);
               } else {
                  GameCanvas.fillRect(chartX + gridX, chartBottom - 75, 1, 75, 8698615);
               }
            }

            // Horizontal grid lines every 9 pixels. The first is the 2-pixel x axis.
            for(int gridY = 0; gridY < 75; gridY += 9) {
               if (gridY == 0) {
                  GameCanvas.fillRect(chartX - 2, chartBottom - gridY, 123, 2, 5935307);
               } else {
                  GameCanvas.fillRect(chartX + 1, chartBottom - gridY, 119, 1, 8698615);
               }
            }

            GameCanvas.drawText("($)", chartX - 2, chartBottom - 75, 24);
            GameCanvas.drawText("(H)", chartX + 120, chartBottom + 3, 24);
            // Plots from hour 1, or from hour 8 after 16:00, up to the current hour, 7 pixels per
            // hour. Starting at 8 keeps late hours inside the 120-pixel chart: at hour 23 there
            // are 16 segments, 112 pixels. At hour 0 nothing is drawn.
            int hour = this.clock[1] > 16L ? 8 : 1;
            GameCanvas.setColor(255, 0, 0);
            ++chartX;

            for(; hour < this.clock[1] + 1L; ++hour) {
               // Curve values are scaled by 75/100, so a price of 100 would reach the top grid
               // line.
               int fromY = this.priceCurve[(int)this.clock[0] % 4][hour - 1] * 75 / 100;
               int toY = this.priceCurve[(int)this.clock[0] % 4][hour] * 75 / 100;
               GameCanvas.graphics.drawLine(chartX, chartBottom - fromY, chartX + 7, chartBottom - toY);
               chartX += 7;
            }

            y += 110;
            GameCanvas.rightSoftkey = -2;
         } else {
            y = (GameCanvas.screenHeight - 16 - 80 - 95) / 2;
            drawPanel(labelX - 5 - 5, y, 176, 80, 0);
            String amount;
            if (BlackjackScreen.inputValue == 0L) {
               // An empty entry shows a blinking cursor, and the confirm softkey appears only once
               // a digit is typed.
               amount = ((GameCanvas.ticks & 2) == 0 ? "_" : "") + Messages.get(244);
               GameCanvas.rightSoftkey = -2;
            } else {
               amount = GameCanvas.formatNumber(BlackjackScreen.inputValue) + Messages.get(244);
               GameCanvas.rightSoftkey = 10;
            }

            if (uiState[6] == 0) {
               drawLabelBox(labelX, y + 22, 156, 246, amount);
            } else {
               drawLabelBox(labelX, y + 22, 156, 247, amount);
            }

            drawLabelBox(labelX, y + 54, 156, 224, GameCanvas.formatMoney(balances[0] / 10L) + " $");
            y += 80;
         }

         drawPanel(labelX - 5 - 5, y, 176, 95, 1);
         drawLabelBox(labelX, y + 22, 156, 250, GameCanvas.formatMoney(market[0] / 10) + " $");
         drawLabelBox(labelX, y + 54, 156, 243, GameCanvas.formatNumber(market[1]) + Messages.get(244));
         y += 74;
         String action;
         GameCanvas.drawText(action = Messages.get(uiState[6] == 0 ? 248 : 249), GameCanvas.centerX, y, 17);
         if (uiState[2] == 1) {
            // `ticks % 3` moves the arrows out by 0 to 2 pixels, and they sit half the label width
            // plus 2 from the centre.
            int arrowOffset = GameCanvas.ticks % 3 + (4 + GameCanvas.lightFont.measureWidth(action)) / 2;
            GameCanvas.drawText("<", GameCanvas.centerX - arrowOffset, y, 24);
            GameCanvas.drawText(">", GameCanvas.centerX + arrowOffset, y, 20);
         }

         GameCanvas.leftSoftkey = 0;
         return;
      }
      case 2: {
         // Loan payment screen: current debt above, typed amount and balance below.
         int y = (GameCanvas.screenHeight - 16 - 90 - 80) / 2;
         drawPanel(labelX - 5 - 5, y, 176, 90, 2);
         drawProfileCard(labelX, y + 15, 156, 221, 22, 60);
         drawLabelBox(labelX, y + 65, 156, 256, GameCanvas.formatMoney(debt / 10L) + " $");
         y += 90;
         drawPanel(labelX - 5 - 5, y, 176, 80, 2);
         String amount;
         if (BlackjackScreen.inputValue == 0L) {
            amount = ((GameCanvas.ticks & 2) == 0 ? "_" : "") + " $";
            GameCanvas.rightSoftkey = -2;
         } else {
            // Each typed unit is 10,000 balance units (see `handleNumberInput`), displayed as
            // 1,000 $. Typing 5 therefore shows 5,000 $.
            amount = GameCanvas.formatMoney(BlackjackScreen.inputValue * 1000L) + " $";
            GameCanvas.leftSoftkey = 0;
            GameCanvas.rightSoftkey = 10;
         }

         drawLabelBox(labelX, y + 22, 156, 257, amount);
         drawLabelBox(labelX, y + 54, 156, 224, GameCanvas.formatMoney(balances[0] / 10L) + " $");
         return;
      }
      case 4:
      case 5:
         // Step 0 shows price, quantity and total for approval. Step 1 shows the pool and holdings
         // after the trade.
         if (uiState[3] == 0) {
            int y = (GameCanvas.screenHeight - 16 - 150) / 2;
            drawPanel(labelX - 5 - 5, y, 176, 150, 2);
            int halfWidth = 4 + GameCanvas.lightFont.measureWidth(Messages.get(uiState[2] == 4 ? 246 : 247)) / 2;
            drawBevelBox(GameCanvas.centerX - halfWidth, y + 10, halfWidth << 1, 20, 0);
            GameCanvas.drawTextId(uiState[2] == 4 ? 246 : 247, GameCanvas.centerX, y + 10 + 10, 3);
            drawLabelBox(labelX, y + 46, 156, 250, GameCanvas.formatMoney(market[0] / 10) + " $");
            drawLabelBox(labelX, y + 78, 156, uiState[2] == 4 ? 246 : 247, GameCanvas.formatNumber(BlackjackScreen.inputValue) + Messages.get(244));
            drawLabelBox(labelX, y + 110, 156, 251, GameCanvas.formatMoney(this.pendingAmount / 10L) + " $");
            GameCanvas.drawTextBlock(GameCanvas.lightFont, labelX, y + 130, 156, uiState[2] == 4 ? 241 : 242, null, 0, 5);
            GameCanvas.leftSoftkey = 8;
            GameCanvas.rightSoftkey = 9;
            return;
         }

         if (uiState[3] == 1) {
            int y = (GameCanvas.screenHeight - 16 - 100) / 2;
            drawPanel(labelX - 5 - 5, y, 176, 100, 2);
            GameCanvas.drawTextId(uiState[2] == 4 ? 252 : 253, GameCanvas.centerX, y + 10, 17);
            drawLabelBox(labelX, y + 42, 156, 254, GameCanvas.formatNumber(sharesAvailable) + Messages.get(244));
            drawLabelBox(labelX, y + 74, 156, 255, GameCanvas.formatNumber(market[1]) + Messages.get(244));
            GameCanvas.leftSoftkey = 0;
            return;
         }
         break;
      case 6:
         // Messages for a buy that would leave too little money (6), selling more than held (7)
         // and an empty pool (8).
         drawDialog(Messages.get(258), 200, 10, -2);
         GameCanvas.leftSoftkey = 0;
         return;
      case 7:
         drawDialog(Messages.get(259), 200, 10, -2);
         GameCanvas.leftSoftkey = 0;
         return;
      case 8:
         drawDialog(Messages.get(260), 200, 10, -2);
         GameCanvas.leftSoftkey = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Edits the shared `BlackjackScreen.inputValue` and commits trades and loan payments. Digits
    * append until the value reaches 100,000. Key 11 deletes a digit or backs out when empty. Keys
    * 12 and 10 confirm: a trade in state 22, otherwise a loan payment.
    */
   private void handleNumberInput(int key) {
      if (key >= 0 && key <= 9) {
         // Up to six digits: 12345 followed by 6 gives 123456, and a further 7 restarts the value
         // at 7.
         if (BlackjackScreen.inputValue < 100000L) {
            BlackjackScreen.inputValue = BlackjackScreen.inputValue * 10L + key;
         } else {
            BlackjackScreen.inputValue = key;
         }

         // In buy mode the typed quantity is capped to the shares still available.
         if (state == 22 && uiState[6] == 0 && sharesAvailable < BlackjackScreen.inputValue) {
            BlackjackScreen.inputValue = sharesAvailable;
            return;
         }
      } else if (key == 11) {
         if (BlackjackScreen.inputValue != 0L) {
            BlackjackScreen.inputValue /= 10L;
            return;
         }

         BlackjackScreen.inputValue = 0L;
         // With nothing typed, Back leaves the loan screen or returns from quantity entry to the
         // chart.
         if (phase == 10) {
            phase = 0;
            return;
         }

         if (uiState[2] == 3) {
            uiState[2] = 1;
            return;
         }
      } else if (key == 12 || key == 10) {
         if (state == 22) {
            if (BlackjackScreen.inputValue == 0L) {
               return;
            }

            // Buying adds a twentieth of the price and selling takes off a tenth, because the
            // negative divisor makes the fee negative. At a price of 80,000 a buy costs 84,000 per
            // share and a sale yields 72,000.
            int fee = market[0] / (uiState[6] == 0 ? 20 : -10);
            this.pendingAmount = (market[0] + fee) * BlackjackScreen.inputValue;
            long shareChange = uiState[6] == 0 ? BlackjackScreen.inputValue : -BlackjackScreen.inputValue;
            // A purchase must leave at least 10,000,000 units (1,000,000 $ shown). Otherwise
            // sub-screen 6 explains the refusal.
            if (uiState[6] == 0 && balances[0] - this.pendingAmount < 10000000L) {
               uiState[2] = 6;
               BlackjackScreen.inputValue = 0L;
            } else {
               // The first confirm only moves to the confirmation screen (4 or 5). Once the key
               // handler has set `uiState[3]` to 1, the same confirm applies the trade.
               if (uiState[6] != 1 || market[1] >= -shareChange) {
                  if (uiState[3] > 0) {
                     market[1] = (int)(market[1] + shareChange);
                     sharesAvailable = (int)(sharesAvailable - shareChange);
                     // Buying subtracts the total and selling adds it, and the share counts move
                     // by the signed quantity.
                     balances[0] = balances[0] - this.pendingAmount * (uiState[6] == 0 ? 1 : -1);
                     saveGame();
                     // A trade can push holdings past the winning threshold, so victory is checked
                     // right after saving.
                     if (checkVictory()) {
                        return;
                     }
                  } else if (uiState[6] == 0 || uiState[6] == 1) {
                     uiState[3] = 0;
                     uiState[2] = uiState[6] == 0 ? 4 : 5;
                  }

                  return;
               }

               uiState[2] = 7;
               BlackjackScreen.inputValue = 0L;
            }
         } else {
            // Loan payments are typed in units of 10,000, so typing 5 pays 50,000 balance units.
            this.pendingAmount = BlackjackScreen.inputValue * 10000L;
            // A payment that would leave less than 10,000,000 units is refused with loan message
            // 1. The price is also resampled from the clock on this path.
            if (balances[0] - this.pendingAmount < 10000000L) {
               uiState[5] = 1;
               market[0] = 1000 * this.priceCurve[(int)this.clock[0] % 4][(int)this.clock[1]];
               BlackjackScreen.inputValue = 0L;
               this.pendingAmount = 0L;
               return;
            }

            if (this.pendingAmount == 0L) {
               BlackjackScreen.inputValue = 0L;
               return;
            }

            // With no debt left, loan message 2 is shown and nothing is paid.
            if (debt == 0L) {
               uiState[5] = 2;
               BlackjackScreen.inputValue = 0L;
               this.pendingAmount = 0L;
               return;
            }

            debt -= this.pendingAmount;
            balances[0] = balances[0] - this.pendingAmount;
            // A partial payment under 1,000,000 units picks text 263 or 265, and a larger one 267
            // or 269, by the parity of `ticks`. Loan message 4 then plays that id and the next.
            if (debt > 0L) {
               if (this.pendingAmount < 1000000L) {
                  this.payMessage = 263 + 2 * (GameCanvas.ticks & 1);
               } else {
                  this.payMessage = 267 + 2 * (GameCanvas.ticks & 1);
               }

               BlackjackScreen.inputValue = 0L;
               this.pendingAmount = 0L;
               saveGame();
               uiState[3] = 0;
               uiState[5] = 4;
               return;
            }

            // An overpayment is refunded: with debt 30,000 and a payment of 50,000, debt becomes
            // -20,000. The balance loses 50,000 and gets 20,000 back, a net cost of 30,000.
            if (debt <= 0L) {
               balances[0] = balances[0] - debt;
               debt = 0L;
               BlackjackScreen.inputValue = 0L;
               this.pendingAmount = 0L;
               loanRepaid = 1;
               saveGame();
               uiState[3] = 0;
               uiState[5] = 3;
            }
         }
      }

   }

   /**
    * Sends each key to the handler for the current state. The state values match the cases in
    * `render`, and many branches only change the counters that `render` reads on the next frame.
    */
   public final void onKey(int key) {
      keys:
      switch(state) {
      case 1:
         // Any key during the splash jumps to the next image on the next frame.
         splashTimer = 10;
         return;
      case 2:
         this.screen.onKey(key);
         return;
      case 8:
         switch(key) {
         case 4:
         case 15:
            --GameCanvas.scroll;
            break keys;
         case 5:
         case 10:
         case 12:
            // The story has three pages (storyStep 0 to 2). Confirm on the last page enters the
            // casino, and each earlier confirm rewraps the next text, swaps the image and restarts
            // the fade.
            if (storyStep == 2) {
               phase = 0;
               storyStep = 0;
               this.enterCasino();
               break keys;
            }

            if (++storyStep == 1) {
               fadeImage = 117;
            } else if (storyStep == 2) {
               fadeImage = 118;
            }

            GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(75 + storyStep), GameCanvas.lightFont, GameCanvas.screenWidth - 40, GameCanvas.lines);
            GameCanvas.scroll = 0;
            this.fadeFrame = 0;
            uiState[0] = 0;
            scheduleCue(143, false);
            break;
         case 6:
         case 16:
            ++GameCanvas.scroll;
            break keys;
         // Key 11 skips the rest of the story.
         case 11:
            phase = 0;
            this.enterCasino();
            break keys;
         default:
            break;
         }

         return;
      case 9:
         handleMenuKey(key);
         return;
      case 20:
         // Phase 11 means the in-game menu is open, so menu handling takes the key. While casinos
         // are switching, the movement switch is skipped.
         if (phase != 11) {
            if (switchingCasino != 1) {
               switch(key) {
               case 2:
                  // Reached only when the saved phase is the intro. It restores that phase and
                  // sets the slide counter to 6, so the portrait shows in full at once.
                  if (savedPhase == 5) {
                     uiState[2] = 6;
                     phase = savedPhase;
                  }
                  break;
               case 4:
               case 15:
                  // Walking is blocked while a dialogue runs and during the bailout, and the click
                  // is silent during the intro. Only phase 0 moves the cursor, wrapping from spot
                  // 0 to spot 5.
                  if (uiState[3] <= 0 && phase != 2) {
                     if (phase != 5) {
                        scheduleCue(133, false);
                     }

                     if (phase == 0) {
                        uiState[3] = 0;
                        uiState[2] = 0;
                        uiState[1] = 0;
                        uiState[0] = 0;
                        if (--location[1] < 0) {
                           location[1] = 5;
                        }

                        this.portraitSide = 0;
                     }
                  }
                  break;
               case 5:
               case 10:
               case 12:
                  // Acts only after `render` has counted two frames at this spot (`uiState[1]`
                  // reaches 2), and plays the click only when no dialogue is running.
                  if (phase == 0 && uiState[1] == 2) {
                     if (uiState[3] == 0) {
                        scheduleCue(134, false);
                     }

                     // Slots 0 to 4 belong to casino 0 and 5 to 9 to casino 1. Casino 1 at spot 2
                     // is slot 7.
                     int slot = location[1] + (casinoIndex == 0 ? 0 : 5);
                     switch(location[1]) {
                     case 0:
                        // Affordability is recomputed on every confirm. Falling short also clears
                        // the intro flag, so the entry dialogue plays again once funds suffice.
                        if (balances[0] > requiredFunds[slot]) {
                           this.canAfford[slot] = 1;
                        } else {
                           this.canAfford[slot] = 0;
                           this.introShown[slot] = 0;
                        }

                        // Each press advances the entry dialogue. When it ends, the spot becomes
                        // the return point and the scene is built. After the first time the scene
                        // is entered directly.
                        if (this.canAfford[slot] == 1) {
                           if (this.introShown[slot] == 0) {
                              if (casinoIndex == 0 ? advanceDialogue(122, 123) : advanceDialogue(126, 127)) {
                                 this.introShown[slot] = 1;
                                 location[6] = location[1];
                                 this.enterScene(5);
                              }
                              break;
                           }

                           location[6] = location[1];
                           this.enterScene(5);
                           break;
                        }

                        // Refusal dialogue when funds are short. The count is raised and the
                        // counters cleared only once the dialogue finishes.
                        if (casinoIndex == 0 ? advanceDialogue(124, 125) : advanceDialogue(128, 129)) {
                           ++this.refusals[slot];
                           uiState[4] = 0;
                           uiState[3] = 0;
                           uiState[2] = 0;
                        }
                        break;
                     case 1:
                        // The first visit to spot 1 in casino 0 runs the tutorial dialogue and
                        // enters scene 1 whatever the balance, then marks both tutorial counters
                        // as 1 and saves.
                        if (tutorialProgress[0] == 0 && casinoIndex == 0) {
                           if (advanceDialogue(110, 113)) {
                              location[6] = location[1];
                              tutorialProgress[1] = 1;
                              tutorialProgress[0] = 1;
                              location[1] = casinoIndex == 0 ? 0 : 1;
                              saveGame();
                              this.enterScene(1);
                           }
                           break;
                        }

                        if (balances[0] > requiredFunds[slot]) {
                           this.canAfford[slot] = 1;
                        } else {
                           this.canAfford[slot] = 0;
                           this.introShown[slot] = 0;
                        }

                        if (this.canAfford[slot] == 1) {
                           // After the winning ending the entry dialogue at spot 1 is skipped.
                           if (this.introShown[slot] == 0 && progress != 100) {
                              if (casinoIndex == 0 ? advanceDialogue(114, 115) : advanceDialogue(118, 119)) {
                                 this.introShown[slot] = 1;
                                 location[6] = location[1];
                                 location[1] = casinoIndex == 0 ? 0 : 1;
                                 saveGame();
                                 this.enterScene(1);
                              }
                              break;
                           }

                           location[6] = location[1];
                           location[1] = casinoIndex == 0 ? 0 : 1;
                           saveGame();
                           this.enterScene(1);
                           break;
                        }

                        if (casinoIndex == 0 ? advanceDialogue(116, 117) : advanceDialogue(120, 121)) {
                           ++this.refusals[slot];
                           uiState[4] = 0;
                           uiState[3] = 0;
                           uiState[2] = 0;
                        }
                        break;
                     case 2:
                        // Until the tutorial reaches step 2, spot 2 in casino 0 plays one of two
                        // tutorial dialogues and enters scene 2 free: texts 85 to 88 before the
                        // spot-1 tutorial, or 89 to 93 after it.
                        if (casinoIndex == 0 && tutorialProgress[1] < 2) {
                           if (casinoIndex == 0 && tutorialProgress[0] == 0) {
                              if (advanceDialogue(85, 88)) {
                                 location[6] = location[1];
                                 tutorialProgress[1] = 2;
                                 this.enterScene(2);
                              }
                              break;
                           }

                           if (casinoIndex == 0 && tutorialProgress[0] == 1 && advanceDialogue(89, 93)) {
                              location[6] = location[1];
                              tutorialProgress[1] = 2;
                              saveGame();
                              this.enterScene(2);
                           }
                           break;
                        }

                        if (casinoIndex == 0 && tutorialProgress[1] == 2 || casinoIndex == 1) {
                           if (balances[0] > requiredFunds[slot]) {
                              this.canAfford[slot] = 1;
                           } else {
                              this.canAfford[slot] = 0;
                              this.introShown[slot] = 0;
                           }

                           if (this.canAfford[slot] == 1) {
                              if (this.introShown[slot] == 0) {
                                 if (casinoIndex == 0 ? advanceDialogue(94, 95) : advanceDialogue(98, 99)) {
                                    this.introShown[slot] = 1;
                                    location[6] = location[1];
                                    saveGame();
                                    this.enterScene(2);
                                 }
                              } else {
                                 location[6] = location[1];
                                 saveGame();
                                 this.enterScene(2);
                              }
                           } else if (casinoIndex == 0 ? advanceDialogue(96, 97) : advanceDialogue(100, 101)) {
                              ++this.refusals[slot];
                              uiState[4] = 0;
                              uiState[3] = 0;
                              uiState[2] = 0;
                           }
                        }
                        break;
                     case 3:
                        if (balances[0] > requiredFunds[slot]) {
                           this.canAfford[slot] = 1;
                        } else {
                           this.canAfford[slot] = 0;
                           this.introShown[slot] = 0;
                        }

                        if (this.canAfford[slot] == 1) {
                           if (this.introShown[slot] == 0) {
                              if (casinoIndex == 0 ? advanceDialogue(102, 103) : advanceDialogue(106, 107)) {
                                 this.introShown[slot] = 1;
                                 location[6] = location[1];
                                 this.enterScene(3);
                              }
                              break;
                           }

                           location[6] = location[1];
                           this.enterScene(3);
                           break;
                        }

                        if (casinoIndex == 0 ? advanceDialogue(104, 105) : advanceDialogue(108, 109)) {
                           ++this.refusals[slot];
                           uiState[4] = 0;
                           uiState[3] = 0;
                           uiState[2] = 0;
                        }
                        break;
                     case 4:
                        if (balances[0] > requiredFunds[slot]) {
                           this.canAfford[slot] = 1;
                        } else {
                           this.canAfford[slot] = 0;
                        }

                        if (this.canAfford[slot] == 1) {
                           // Spot 4 builds no scene on the first confirm. Its dialogue, longer on
                           // the first viewing per casino, ends in phase 6, a text box whose
                           // confirm then enters scene 4.
                           if (cutscenesSeen[casinoIndex == 0 ? 0 : 1] < 1) {
                              if (casinoIndex == 0 ? advanceDialogue(130, 132) : advanceDialogue(137, 139)) {
                                 cutscenesSeen[casinoIndex == 0 ? 0 : 1]++;
                                 uiState[3] = 0;
                                 uiState[2] = 0;
                                 phase = 6;
                                 showMessage(casinoIndex == 0 ? 144 : 145);
                              }
                              break;
                           }

                           if (casinoIndex == 0 ? advanceDialogue(133, 134) : advanceDialogue(140, 141)) {
                              uiState[3] = 0;
                              uiState[2] = 0;
                              phase = 6;
                              showMessage(casinoIndex == 0 ? 144 : 145);
                           }
                           break;
                        }

                        if (casinoIndex == 0 ? advanceDialogue(135, 136) : advanceDialogue(142, 143)) {
                           ++this.refusals[slot];
                           uiState[4] = 0;
                           uiState[3] = 0;
                           uiState[2] = 0;
                        }
                        break;
                     case 5:
                        // Spot 5 toggles the casino and moves the cursor to 6. `render` then
                        // slides the backgrounds and calls `enterCasino` when the slide ends.
                        if (casinoIndex == 0) {
                           location[1] = 6;
                           casinoIndex = 1;
                           switchingCasino = 1;
                           break;
                        }

                        location[1] = 6;
                        casinoIndex = 0;
                        switchingCasino = 1;
                        break;
                     default:
                        break;
                     }
                     break;
                  }

                  // Each confirm advances the bailout step. At step 1 a player under 50 shares is
                  // lent 100,000,000 on the first bailout or 200,000,000 on the second, added to
                  // both debt and balance. Past step 3 the phase ends and the bailout is counted
                  // only if shares are still under 50.
                  if (phase == 2) {
                     if (++uiState[1] > 3) {
                        if (market[1] < 50) {
                           ++bailouts;
                        }

                        phase = 0;
                        break;
                     }

                     if (uiState[1] == 1) {
                        if (market[1] < 50) {
                           if (bailouts == 0) {
                              debt += 100000000L;
                              balances[0] += 100000000L;
                           } else if (bailouts == 1) {
                              debt += 200000000L;
                              balances[0] += 200000000L;
                           }
                        }

                        saveGame();
                     }
                     break;
                  }

                  // The intro takes three confirms while progress is 0, then sets progress to 1
                  // and runs six more steps. `render` shows the second text set at that point. The
                  // last step returns to phase 0 and saves.
                  if (phase == 5) {
                     uiState[2] = 0;
                     if (progress == 0) {
                        if (++uiState[3] > 2) {
                           progress = 1;
                           uiState[3] = 0;
                        }
                        break;
                     }

                     if (++uiState[3] > 5) {
                        phase = 0;
                        this.portraitSide = 0;
                        uiState[3] = 0;
                        saveGame();
                     }
                     break;
                  }

                  // Confirming the phase-6 text enters scene 4 from the current spot.
                  if (phase == 6) {
                     location[6] = location[1];
                     uiState[4] = 0;
                     uiState[3] = 0;
                     uiState[2] = 0;
                     this.enterScene(4);
                     break;
                  }

                  // Any other phase except the loan screen returns to walking.
                  if (phase != 10) {
                     phase = 0;
                  }
                  break;
               case 6:
               case 16:
                  if (uiState[3] <= 0 && phase != 2) {
                     if (phase != 5) {
                        scheduleCue(133, false);
                     }

                     if (phase == 0) {
                        uiState[3] = 0;
                        uiState[2] = 0;
                        uiState[1] = 0;
                        uiState[0] = 0;
                        if (++location[1] > 5) {
                           location[1] = 0;
                        }

                        this.portraitSide = 0;
                     }
                  }
                  break;
               case 11:
                  // Back during the intro skips all of it and marks the intro as seen.
                  if (phase == 5) {
                     progress = 1;
                     uiState[2] = 0;
                     uiState[3] = 0;
                     phase = 0;
                     this.portraitSide = 0;
                     saveGame();
                     break;
                  }

                  if (uiState[3] <= 0 && phase != 2 && phase != 10 && phase != 5) {
                     if (phase == 6) {
                        phase = 0;
                     } else if (uiState[3] == 0 && phase != 11) {
                        // Opens the in-game menu as phase 11 and remembers the phase to return to.
                        savedPhase = phase;
                        phase = 11;
                        uiState[2] = 0;
                        uiState[4] = 1;
                        BlackjackScreen.openInGameMenu();
                     } else {
                        phase = savedPhase;
                        savedPhase = 0;
                     }

                     if (uiState[3] > 0) {
                        uiState[4] = 0;
                        uiState[3] = 0;
                        uiState[2] = 0;
                     }
                  }
                  break;
               case 17:
                  // The loan key works only after the first tutorial, when no dialogue, intro,
                  // menu or loan screen is open, and only while the loan is unpaid.
                  if (uiState[3] <= 0 && phase != 10 && tutorialProgress[0] != 0 && phase != 5 && phase != 11) {
                     savedPhase = phase;
                     if (loanRepaid != 1) {
                        phase = 10;
                        uiState[2] = 2;
                        uiState[5] = 0;
                     }
                  }
                  break;
               case 18:
                  // The market key is refused during dialogues, the bailout, the intro, the menu
                  // and the loan screen. It resets the market to its summary.
                  if (uiState[3] <= 0 && phase != 2 && phase != 5 && phase != 11 && phase != 10) {
                     openMarket();
                     uiState[2] = 0;
                  }
                  break;
               default:
                  break;
               }
            }

            // Only quantity entry (sub-screen 3) and the loan screen (phase 10 with sub-screen 2)
            // take digits. On the loan screen the three result messages advance on confirm
            // instead.
            if (uiState[2] != 3 && (phase != 10 || uiState[2] != 2)) {
               break;
            }

            if (phase == 10 && (uiState[5] == 3 || uiState[5] == 4 || uiState[5] == 1)) {
               if (key != 12 && key != 5 && key != 10) {
                  break;
               }

               ++uiState[3];
               return;
            }

            this.handleNumberInput(key);
            return;
         }

         handleMenuKey(key);
         return;
      case 22: {
         // With cheat mode on, the summary screen adjusts the balance by 10,000,000 units with
         // keys 1 and 3, and by ten times that with keys 4 and 6. A decrease happens only while
         // the balance stays positive.
         if (GameCanvas.cheatMode && uiState[2] == 0) {
            int step = 10000000;
            switch(key) {
            case 1:
               if (balances[0] > step) {
                  balances[0] -= step;
               }
               break;
            case 3:
               balances[0] += step;
               break;
            case 4:
               if (balances[0] > step * 10) {
                  balances[0] -= step * 10;
               }
               break;
            case 6:
               balances[0] += step * 10;
               break;
            default:
               break;
            }
         }

         trade: {
            switch(key) {
            case 4:
            case 6:
            case 15:
            case 16:
               if (uiState[2] == 1) {
                  // Left and right on the chart toggle between buy (0) and sell (1).
                  uiState[6] ^= 1;
               }
               break trade;
            case 10:
               // Key 10 on the summary opens the chart only in scene mode 0. Otherwise it acts as
               // a confirm.
               if (uiState[2] == 0 && mode == 0) {
                  uiState[2] = 1;
                  break trade;
               }
               // falls through to confirm
            case 5:
            case 12:
               // On quantity entry, confirm only sets a flag. `handleNumberInput` below does the
               // actual check.
               if (uiState[2] == 3) {
                  uiState[4] = 1;
                  break trade;
               }

               if (uiState[2] == 1) {
                  // Choosing to buy from an empty pool shows message 8 instead of the quantity
                  // entry.
                  if (uiState[6] == 0 && sharesAvailable <= 0) {
                     uiState[2] = 8;
                     BlackjackScreen.inputValue = 0L;
                     break trade;
                  }

                  uiState[2] = 3;
                  break trade;
               }

               // On the confirmation screen the first confirm sets step 1, and `handleNumberInput`
               // then applies the trade. Confirm on the result screen or a refusal message falls
               // to the reset after this switch, which returns to the chart.
               if (uiState[2] != 4 && uiState[2] != 5) {
                  if (uiState[2] != 6 && uiState[2] != 7 && uiState[2] != 8) {
                     break trade;
                  }
               } else if (uiState[3] != 1) {
                  uiState[3] = 1;
                  break trade;
               }
               break;
            case 11:
               if (uiState[2] == 1) {
                  uiState[2] = 0;
                  break trade;
               }

               // Back from the summary returns to the screen that opened the market by writing
               // `BlackjackScreen.marketReturnPhase` into the field `mode` selects, or to the
               // floor in mode 0.
               if (uiState[2] != 3) {
                  if (uiState[2] != 4 && uiState[2] != 5) {
                     if (uiState[2] != 6 && uiState[2] != 7 && uiState[2] != 8) {
                        switch(mode) {
                        case 1:
                           this.screen.pokerState = BlackjackScreen.marketReturnPhase;
                           state = 2;
                           break;
                        case 2:
                           this.screen.stage = BlackjackScreen.marketReturnPhase;
                           state = 2;
                           break;
                        case 3:
                           this.screen.drawPokerPhase = BlackjackScreen.marketReturnPhase;
                           state = 2;
                           break;
                        case 4:
                           this.screen.resultPhase = BlackjackScreen.marketReturnPhase;
                           state = 2;
                           break;
                        case 5:
                           this.screen.bonusPhase = BlackjackScreen.marketReturnPhase;
                           state = 2;
                           break;
                        default:
                           uiState[2] = 0;
                           phase = 0;
                           state = 20;
                           break;
                        }
                     } else {
                        BlackjackScreen.inputValue = 0L;
                        this.pendingAmount = 0L;
                        uiState[2] = 1;
                        uiState[3] = 0;
                     }
                  } else {
                     // After a trade is applied, Back does nothing. Before that it abandons the
                     // trade and returns to the chart.
                     if (uiState[3] == 1) {
                        break;
                     }

                     if (uiState[3] == 0) {
                        BlackjackScreen.inputValue = 0L;
                        this.pendingAmount = 0L;
                        uiState[2] = 1;
                     }
                  }
               }
               break trade;
            default:
               break trade;
            }

            // Common reset reached from a confirm on a result or message screen: clear the entry
            // and return to the chart.
            BlackjackScreen.inputValue = 0L;
            this.pendingAmount = 0L;
            uiState[2] = 1;
            uiState[3] = 0;
         }

         // Quantity entry and the confirmation screens pass the key on, so digits and deletion
         // work there and the confirm keys commit the trade.
         if (uiState[2] != 3 && uiState[2] != 4 && uiState[2] != 5 || uiState[6] != 0 && uiState[6] != 1) {
            break;
         }

         this.handleNumberInput(key);
         break;
      }
      case 56:
         switch(key) {
         case 4:
         case 15:
            --GameCanvas.scroll;
            break keys;
         case 5:
         case 10:
         case 12:
            // Ending 0 (the win) stores progress 100, and the losing ending resets progress to 0.
            // Bailouts are cleared and saved before going back to the main menu.
            phase = 0;
            progress = storyStep == 0 ? 100 : 0;
            bailouts = 0;
            saveGame();
            pendingSound = -2;
            startTransition(20);
            inGameMenu = 0;
            buildMenu(1, progress == 0 ? 25 : 24);
            break;
         case 6:
         case 16:
            ++GameCanvas.scroll;
            break keys;
         default:
            break;
         }

         return;
      default:
         break;
      }

   }

   /**
    * Only scene mode 4 reacts to key release, by calling the screen's `onEnter`.
    */
   protected final void onKeyReleased(int key) {
      if (state == 2 && mode == 4) {
         this.screen.onEnter();
      }

   }

   /**
    * Draws one frame for the current state. It also advances the global frame counters, applies
    * the speed setting, and draws the softkeys last. `graphics` is set only for the length of this
    * call.
    */
   public final void render(Graphics g) {
      Config.speed = 8 + speedSetting * 3;
      GameCanvas.oddTick = !GameCanvas.oddTick;
      GameCanvas.halfTicks = ++GameCanvas.ticks >> 1;
      blinkPhase = (currentSecond = (int)(System.currentTimeMillis() / 1000L)) & 1;
      GameCanvas.graphics = g;
      switch(state) {
      case 1:
         GameCanvas.fillScreen(16777215);
         GameCanvas.drawImage(splashImage, GameCanvas.centerX, GameCanvas.centerY, 3);
         // Each splash image stays for eleven frames. After the last one, a single-language build
         // forces language 0. With no language chosen, the language menu opens, otherwise the
         // sound prompt.
         if (++splashTimer > 10) {
            splashTimer = 0;
            if (++splashImage > 113) {
               if (Items.languageIds.length < 2) {
                  GameCanvas.language = 0;
               }

               if (GameCanvas.language < 0) {
                  GameCanvas.setLanguage(GameCanvas.language);
                  buildMenu(10, -1);
               } else {
                  GameCanvas.setLanguage(GameCanvas.language);
                  buildMenu(11, -1);
               }

               state = 9;
            }
         }
         break;
      // While a game screen is active, the whole frame is handed to it.
      case 2:
         this.screen.onExit();
         break;
      case 3:
         // Builds the screen for `mode` and switches to state 2. Mode 0 instead starts the splash
         // (state 1). Mode 3 also resets the cursor to spot 2.
         switch(mode) {
         case 0:
            state = 1;
            this.screen = new BlackjackScreen();
            break;
         case 1:
            this.screen = new PokerTable();
            state = 2;
            break;
         case 2:
            this.screen = new BlackjackScene();
            state = 2;
            break;
         case 3:
            location[1] = 2;
            this.screen = new SlotGameScreen();
            state = 2;
            break;
         case 4:
            this.screen = new ResultScreen();
            state = 2;
            break;
         case 5:
            this.screen = new BonusScreen();
            state = 2;
            break;
         case 6:
            this.screen = new BlackjackScreen();
            break;
         default:
            break;
         }
         break;
      case 8:
         this.drawFade();
         break;
      case 9:
         drawMenu();
         break;
      case 20: {
         GameCanvas.graphics.drawImage(offscreen, 0, 0, 20);
         // Walking phase. `uiState[1]` counts two frames at a spot before confirm works, and
         // `uiState[0]` counts floor frames for the blink.
         if (phase == 0) {
            if (++uiState[1] > 1) {
               uiState[1] = 2;
            }

            int spot = location[1];
            int base = casinoIndex * 27 + spot * 5;
            // The spot highlight is drawn two frames out of every four.
            if (uiState[0] % 4 < 2) {
               if (spot < 4) {
                  GameCanvas.drawImageAt(locationLayout[base], locationLayout[base + 1], (casinoIndex == 0 ? 52 : 48) + spot);
               } else if (spot == 4) {
                  // Spot 4 is drawn as a row of copies of image 56, using the count and spacing
                  // stored in layout entries 25 and 26.
                  for(int copy = 0; copy < locationLayout[25]; ++copy) {
                     GameCanvas.drawImageAt(locationLayout[base] + copy * locationLayout[26], locationLayout[base + 1], 56);
                  }
               }
            }

            if (spot < 5) {
               int labelX = locationLayout[base + 2];
               int labelY = locationLayout[base + 3];
               int pointerStyle = locationLayout[base + 4];
               int textId = spot + 80;
               int bubbleWidth;
               // The label bubble is as wide as the text plus 10, capped at 80 and clamped to the
               // screen. It sits 19 pixels above the label point, and its tail style is the layout
               // flag plus 5.
               if ((bubbleWidth = 10 + GameCanvas.lightFont.measureWidth(Messages.get(textId))) > 80) {
                  bubbleWidth = 80;
               }

               int bubbleX;
               if ((bubbleX = labelX - bubbleWidth / 2) < 0) {
                  bubbleX = 0;
               }

               if (bubbleX + bubbleWidth > GameCanvas.screenWidth) {
                  bubbleX = GameCanvas.screenWidth - bubbleWidth;
               }

               int bubbleY;
               if ((bubbleY = labelY - 4 - 15) < 0) {
                  bubbleY = 0;
               }

               GameCanvas.drawRoundedBox(bubbleX, bubbleY, bubbleWidth, 15, 5, 5, 9474192, 16777215);
               GameCanvas.drawBubbleTail(pointerStyle + 5, labelX, bubbleY + 14);
               GameCanvas.drawTextBlock(GameCanvas.darkFont, bubbleX + 5, bubbleY + 7, bubbleWidth - 10, textId, null, 0, 20);
            }

            // The slide counter stops at 6, the point where `drawDialogue` shows the full
            // portrait.
            if (location[1] < 5 && uiState[2] < 6) {
               ++uiState[2];
            }

            int slot = location[1] + (casinoIndex == 0 ? 0 : 5);
            // While a spot's dialogue runs, `uiState[3]` holds the text id to draw. Spots 0 to 3
            // use portraits 40 to 43 and spot 4 uses portrait 27.
            if (location[1] == 0) {
               if (uiState[3] > 0) {
                  if (this.refusals[slot] > 0) {
                     if (casinoIndex == 0) {
                        if (this.canAfford[slot] != 1) {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 40);
                        } else {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 40);
                        }
                     } else {
                        this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 40);
                     }
                  } else {
                     this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 40);
                  }
               }
            } else if (location[1] == 1) {
               if (uiState[3] > 0) {
                  if (this.refusals[slot] > 0) {
                     if (this.canAfford[slot] != 1) {
                        if (this.canAfford[slot] == 1) {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 41);
                        } else {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 41);
                        }
                     } else {
                        this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 41);
                     }
                  } else {
                     this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 41);
                  }
               }
            } else if (location[1] == 2) {
               if (uiState[3] > 0) {
                  if (this.refusals[slot] > 1) {
                     if (this.canAfford[slot] != 1) {
                        this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 42);
                     } else {
                        this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 42);
                     }
                  } else {
                     this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 42);
                  }
               }
            } else if (location[1] == 3) {
               if (uiState[3] > 0) {
                  if (this.refusals[slot] > 0) {
                     if (casinoIndex == 0) {
                        if (this.canAfford[slot] != 1) {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 43);
                        } else {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 43);
                        }
                     } else {
                        this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 43);
                     }
                  } else {
                     this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 43);
                  }
               }
            } else if (location[1] == 4) {
               if (uiState[3] > 0) {
                  if (this.refusals[slot] > 0) {
                     if (this.canAfford[slot] == 1) {
                        // At spot 4 the first step of an affordable entry is drawn without a
                        // portrait, with the bar on the left.
                        if (uiState[3] == 1) {
                           this.drawDialogue(uiState[3], 1, uiState[2], -1);
                        } else {
                           this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 27);
                        }
                     } else {
                        this.drawDialogue(uiState[3], 0, uiState[2], 27);
                     }
                  } else if (uiState[3] == 1) {
                     this.drawDialogue(uiState[3], 1, uiState[2], -1);
                  } else {
                     this.drawDialogue(uiState[3], this.portraitSide, uiState[2], 27);
                  }
               }
            } else if (location[1] == 5) {
               // On spot 5 with no dialogue running, a blinking arrow points right in casino 0 and
               // left in casino 1. `blinkPhase` picks the upper or lower 17-pixel sprite row.
               if (uiState[3] == 0 && casinoIndex == 0) {
                  GameCanvas.drawSprite(GameCanvas.screenWidth - 32, GameCanvas.centerY - 8, 75, 0, blinkPhase * 17, 30, 17);
               } else if (uiState[3] == 0 && casinoIndex == 1) {
                  GameCanvas.drawSprite(3, GameCanvas.centerY - 8, 75, 30, blinkPhase * 17, 30, 17);
               }
            } else if (location[1] == 6) {
               // slides between the two casino backgrounds
               int sceneWidth = ImageCache.getWidth(73);
               // The slide takes ten frames. Moving to casino 1 shifts left by width × step / 10,
               // and moving back runs the other way. With a 240-pixel image at step 3 the offset
               // is 72 going to casino 1 and 168 going back. After frame 11 `enterCasino` finishes
               // the switch.
               ++uiState[2];
               int offset;
               if (casinoIndex == 1) {
                  if (uiState[2] < 10) {
                     offset = sceneWidth * uiState[2] / 10;
                  } else {
                     offset = sceneWidth;
                  }
               } else if (uiState[2] < 10) {
                  offset = sceneWidth - sceneWidth * uiState[2] / 10;
               } else {
                  offset = 0;
               }

               GameCanvas.pushClip();
               if (offset < sceneWidth) {
                  GameCanvas.drawImageAt(-offset, 0, 73);
               }

               if (offset > 0) {
                  GameCanvas.drawImageAt(-offset + sceneWidth, 0, 74);
               }

               GameCanvas.popClip();
               if (uiState[2] > 10) {
                  this.enterCasino();
               }

               GameCanvas.centerSoftkey = 7;
            }

            // Outside a dialogue the centre softkey rotates every 15 ticks between two labels, or
            // three once the tutorial is done and the loan is unpaid.
            if (switchingCasino == 0) {
               GameCanvas.leftSoftkey = 0;
               if (uiState[3] == 0) {
                  GameCanvas.rightSoftkey = -1;
                  int count = 0;
                  softkeyCycle[count++] = 6;
                  softkeyCycle[count++] = 22;
                  if (tutorialProgress[0] != 0 && loanRepaid != 1) {
                     softkeyCycle[count++] = 23;
                  }

                  GameCanvas.centerSoftkey = softkeyCycle[GameCanvas.ticks / 15 % count];
               }
            }

            uiState[0]++;
            break;
         }

         // Bailout dialogue. Step 10 is the single line for a player with shares. Otherwise the
         // texts start at 277 for the first bailout or 281 after it. Steps 0 and 1 use bar side 0,
         // and the portrait slides in over five frames before jumping to full.
         if (phase == 2) {
            if (uiState[1] == 10) {
               this.drawDialogue(285, 1, 0, -1);
            } else {
               int textId = (bailouts == 0 ? 277 : 281) + uiState[1];
               int side = uiState[1] < 2 ? 0 : 1;
               int slide;
               if (uiState[2] < 5) {
                  slide = ++uiState[2];
               } else {
                  slide = 6;
               }

               this.drawDialogueFromRight(textId, side, slide, 41, -1);
            }

            GameCanvas.leftSoftkey = 0;
            break;
         }

         if (phase == 5) {
            // While progress is 0 the first intro texts start at 146. After that, the six
            // remaining steps (uiState[3] 0 to 5) map to texts 149 to 154.
            if (progress == 0) {
               this.drawDialogue(146 + uiState[3], 1, uiState[2], -1);
            } else {
               switch(uiState[3]) {
               case 0:
                  this.drawDialogueFromRight(149, 1, uiState[2], 27, -1);
                  break;
               case 1:
                  this.drawDialogueFromRight(150, 0, 6, 27, -1);
                  break;
               case 2:
                  this.drawDialogueFromRight(151, 1, 6, 27, -1);
                  break;
               case 3:
                  this.drawDialogueFromRight(152, 1, 6, 27, -1);
                  break;
               case 4:
                  this.drawDialogueFromRight(153, 0, 6, 27, -1);
                  break;
               case 5:
                  this.drawDialogue(154, 1, 6, -1);
                  break;
               default:
                  break;
               }
            }

            GameCanvas.leftSoftkey = 0;
            GameCanvas.rightSoftkey = 5;
            break;
         }

         if (phase == 6) {
            // The box is sized from the lines `showMessage` wrapped, 17 pixels each plus 17.
            int boxHeight = GameCanvas.lineCount * 17 + 17;
            int boxY = (GameCanvas.screenHeight - boxHeight - 16) / 2;
            BlackjackScreen.drawFramedBox(GameCanvas.centerX - 100, boxY, 200, boxHeight, 4);
            GameCanvas.drawTextArea(GameCanvas.centerX - 90, boxY, 180, boxHeight, 12);
            GameCanvas.leftSoftkey = 0;
            GameCanvas.rightSoftkey = -2;
            break;
         }

         if (phase == 10) {
            // Loan screen, by `uiState[5]`: 0 input, 1 refused for low funds, 2 no debt (held for
            // ten frames), 3 the six-line repaid dialogue followed by a victory check, 4 the
            // two-line partial-payment dialogue. `uiState[3]` counts the lines and is advanced by
            // confirm in `onKey`.
            switch(uiState[5]) {
            case 0:
               this.drawMarket();
               break;
            case 1:
               if (uiState[3] == 0) {
                  this.drawDialogue(261, 0, 6, 41);
                  GameCanvas.leftSoftkey = 0;
                  break;
               }

               uiState[5] = 0;
               uiState[2] = 0;
               uiState[3] = 0;
               phase = 0;
               break;
            case 2:
               if (debt == 0L) {
                  this.drawDialogue(262, 0, 6, 41);
                  GameCanvas.leftSoftkey = 0;
               }

               if (++uiState[2] > 10) {
                  uiState[5] = 0;
                  uiState[2] = 6;
                  phase = 0;
               }
               break;
            case 3:
               if (uiState[3] < 6) {
                  int side = 1;
                  if (uiState[3] == 2 || uiState[3] == 3) {
                     side = 0;
                  }

                  this.drawDialogueFromRight(271 + uiState[3], side, 6, 41, -1);
                  GameCanvas.leftSoftkey = 0;
                  break;
               }

               uiState[3] = 0;
               phase = 0;
               checkVictory();
               break;
            case 4:
               if (uiState[3] == 0) {
                  this.drawDialogue(this.payMessage, 0, 6, 41);
                  GameCanvas.leftSoftkey = 0;
                  break;
               }

               if (uiState[3] == 1) {
                  this.drawDialogue(this.payMessage + 1, 1, 6, -1);
                  GameCanvas.leftSoftkey = 0;
                  break;
               }

               uiState[5] = 0;
               uiState[2] = 0;
               uiState[3] = 0;
               phase = 0;
               break;
            default:
               break;
            }
            break;
         }

         // The in-game menu is drawn over the floor image.
         if (phase == 11) {
            drawMenu();
         }
         break;
      }
      case 21:
         switch(transitionMode) {
         case 1:
         case 2:
            // New game and continue wait until the bar passes step 5 and at least three frames
            // have run, then reload the save. A new game then resets debt, shares, per-slot flags,
            // tutorial and balances, saves, and starts the story. Continue goes straight to the
            // casino floor.
            if (transitionTicks > 2 && transitionStep > 5) {
               loadGame();
               if (transitionMode == 1) {
                  // new game
                  debt = 5000000000L;
                  progress = 0;
                  tutorialProgress[1] = 0;
                  tutorialProgress[0] = 0;
                  casinoIndex = 0;
                  bailouts = 0;
                  sharesAvailable = 5000000;

                  for(int index = 0; index < 4; ++index) {
                     market[index] = 0;
                  }

                  loanRepaid = 0;

                  for(int index = 0; index < 10; ++index) {
                     this.canAfford[index] = 0;
                     this.introShown[index] = 0;
                     this.refusals[index] = 0;
                  }

                  cutscenesSeen[0] = 0;
                  cutscenesSeen[1] = 0;
                  // Balances are reset before saving so the fresh game is what a later continue
                  // restores.
                  initBalances();
                  saveGame();
                  storyStep = 0;
                  fadeImage = 116;
                  phase = 0;
                  this.fadeFrame = 0;
                  scheduleCue(142, false);
                  uiState[0] = 0;
                  GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(75), GameCanvas.lightFont, GameCanvas.screenWidth - 40, GameCanvas.lines);
                  GameCanvas.scroll = 0;
                  state = 8;
                  break;
               }

               this.enterCasino();
            }
            break;
         case 20:
            if (transitionStep > 5) {
               showMainMenu();
            }
            break;
         default:
            break;
         }

         // Counters advance after the checks, so the action happens on the frame where the step
         // reaches 6.
         ++transitionStep;
         ++transitionTicks;
         if (transitionMode != 0) {
            drawLoadingBar(transitionStep);
         }
         break;
      case 22:
         this.drawMarket();
         break;
      case 56:
         this.drawFade();
         break;
      default:
         break;
      }

      GameCanvas.drawSoftkeys();
      GameCanvas.graphics = null;
   }

   /**
    * Starting money: the player gets 50,000,000 units, 5,000,000 $ on screen. Entries 1 to 10 are
    * only set here and in the save code within this class.
    */
   static void initBalances() {
      balances[0] = 50000000L;
      balances[1] = 1200000000L;
      balances[2] = 1000000000L;
      balances[3] = 1100000000L;
      balances[4] = 1300000000L;
      balances[5] = 1400000000L;
      balances[6] = 3300000000L;
      balances[7] = 4000000000L;
      balances[8] = 3500000000L;
      balances[9] = 3500000000L;
      balances[10] = 3400000000L;
   }

   // Longs are stored as two ints, low word first.
   static void saveGame() {
      int[] data = new int[200];
      int index = 0;
      // The marker is zeroed before it is stored, so every save writes 0 in its slot.
      BlackjackScreen.saveMarker = 0;
      data[index++] = progress;
      data[index++] = resetSlot;
      data[index++] = tutorialProgress[0];
      data[index++] = tutorialProgress[1];
      data[index++] = soundEnabled;
      data[index++] = speedSetting;
      data[index++] = BlackjackScreen.saveMarker;
      data[index++] = (int)debt;
      // Unsigned shift keeps the high word intact. 5,000,000,000 is stored as low word 705,032,704
      // and high word 1.
      data[index++] = (int)(debt >>> 32);
      data[index++] = loanRepaid;
      data[index++] = sharesAvailable;

      for(int balance = 0; balance < 11; ++balance) {
         data[index++] = (int)balances[balance];
         data[index++] = (int)(balances[balance] >>> 32);
      }

      data[index++] = bailouts;

      for(int value = 0; value < 4; ++value) {
         data[index++] = market[value];
      }

      data[index++] = GameCanvas.language;
      data[index] = casinoIndex;
      Messages.saveRecord("casino.sav", data);
   }

   /**
    * Reads the record in the order `saveGame` writes it and returns false only when no record
    * exists. If the record is shorter than expected, the exception stops reading, the remaining
    * fields keep their values, and the method still returns true.
    */
   static boolean loadGame() {
      int[] data;
      if ((data = Messages.loadRecord("casino.sav")) == null) {
         return false;
      } else {
         try {
            int index = 0;
            progress = data[index++];
            resetSlot = data[index++];
            tutorialProgress[0] = data[index++];
            tutorialProgress[1] = data[index++];
            soundEnabled = data[index++];
            speedSetting = data[index++];
            BlackjackScreen.saveMarker = data[index++];
            // Masking the low word stops its sign bit from spreading into the high half. Debt is
            // read from fixed positions 7 and 8, so the running index skips two.
            debt = (long)data[7] & 0xffffffffL | ((long)data[8] & 0xffffffffL) << 32;
            index += 2;
            loanRepaid = data[index++];
            sharesAvailable = data[index++];

            for(int balance = 0; balance < 11; ++balance) {
               balances[balance] = (long)data[index] & 0xffffffffL | ((long)data[index + 1] & 0xffffffffL) << 32;
               index += 2;
            }

            bailouts = data[index++];

            for(int value = 0; value < 4; ++value) {
               market[value] = data[index++];
            }

            GameCanvas.language = data[index++];
            casinoIndex = data[index];
         } catch (Exception e) {
         }

         return true;
      }
   }

   // Leaves the game screen for the casino floor, as the screens' leave step does.
   static void leaveScreen() {
      // Mode 0 makes the next casino entry a floor walk. Transition 2 then reloads the save just
      // written and calls `enterCasino`.
      mode = 0;
      state = 10;
      saveGame();
      startTransition(2);
   }

   /**
    * Restarts both counters so the loading bar starts empty. State 21 runs the transition on the
    * following frames.
    */
   static void startTransition(int newMode) {
      transitionMode = newMode;
      transitionTicks = 0;
      transitionStep = 0;
      state = 21;
   }

   /**
    * Ending 0 is the win and 1 the loss. Each gets its own image, cue and text, and `storyStep`
    * keeps the choice for the ending's confirm key in `onKey`.
    */
   private static void showEnding(int ending) {
      storyStep = ending;
      phase = 0;
      if (storyStep == 1) {
         fadeImage = 118;
         scheduleCue(153, false);
      } else {
         fadeImage = 119;
         scheduleCue(152, false);
      }

      GameCanvas.lineCount = GameCanvas.splitLines(Messages.get(storyStep == 0 ? 79 : 78), GameCanvas.lightFont, GameCanvas.screenWidth - 40, GameCanvas.lines);
      GameCanvas.scroll = 0;
      state = 56;
   }

   /**
    * Draws a black-framed bar 83 pixels wide that fills 12 pixels per step. It is full by step 7.
    */
   static void drawLoadingBar(int step) {
      GameCanvas.fillScreen(0);
      GameCanvas.drawTextId(4, GameCanvas.centerX, GameCanvas.centerY - 4 - 15, 17);
      GameCanvas.fillRect(GameCanvas.centerX - 45, GameCanvas.centerY - 4, 85, 8, 0);
      GameCanvas.setColor(153, 148, 0);
      GameCanvas.fillRect(GameCanvas.centerX - 44, GameCanvas.centerY - 3, 83, 6);
      GameCanvas.fillRect(GameCanvas.centerX - 44, GameCanvas.centerY - 3, step * 12, 6, 16776960);
   }

   private static int layoutText(int textId) {
      textLineCount = GameCanvas.splitLines(Messages.get(textId), GameCanvas.lightFont, GameCanvas.screenWidth - 20, textLines);
      textBoxHeight = 10;
      if (textLineCount < 2) {
         textBoxHeight += 30;
      } else {
         textBoxHeight += textLineCount * 15;
      }

      return textLineCount;
   }

   private static void drawLines() {
      // The bar sits directly above the 16-pixel softkey strip, with its lines spaced 15 pixels
      // apart and centred in it.
      int top = GameCanvas.screenHeight - 16 - textBoxHeight;
      int lineY = top + (textBoxHeight - (textLineCount - 1) * 15) / 2;

      for(int line = 0; line < textLineCount; ++line) {
         GameCanvas.lightFont.drawTextAligned(textLines[line], 10, lineY, 6);
         lineY += 15;
      }

   }

   private void drawBar() {
      int top = GameCanvas.screenHeight - 16 - textBoxHeight;
      GameCanvas.fillRect(0, top, GameCanvas.screenWidth, textBoxHeight, 4202528);
      // Side 0 puts the frame image at the right edge, 60 pixels in. Side 1 puts the other image
      // at the left, 60 pixels from the edge.
      if (this.portraitSide == 0) {
         GameCanvas.drawImage(3, GameCanvas.screenWidth - 60, top, 40);
         return;
      }

      GameCanvas.drawImage(4, 60, top, 36);
   }

   /**
    * Lays out `textId`, then draws the portrait sliding in (`slide` out of 6 shown), the bar and
    * the text. Side 0 enters from the right and side 1 from the left. For a 60-pixel portrait at
    * slide 3, side 0 draws at screenWidth - 30 and side 1 at x = -30. A portrait of -1 draws no
    * image.
    */
   private void drawDialogue(int textId, int side, int slide, int portrait) {
      layoutText(textId);
      this.portraitSide = side;
      if (portrait != -1) {
         int portraitWidth = ImageCache.getWidth(portrait);
         if (side == 0) {
            int shown = portraitWidth * slide / 6;
            GameCanvas.drawImage(portrait, GameCanvas.screenWidth - shown, GameCanvas.screenHeight - 16 - textBoxHeight, 36);
         } else {
            GameCanvas.drawImage(portrait, -(portraitWidth - portraitWidth * slide / 6), GameCanvas.screenHeight - 16 - textBoxHeight, 36);
         }
      }

      this.drawBar();
      drawLines();
   }

   /**
    * Works like `drawDialogue`, but the portrait always slides in from the right. `side` only sets
    * the bar image.
    */
   private void drawDialogueFromRight(int textId, int side, int slide, int portrait, int unusedPortrait) {
      layoutText(textId);
      this.portraitSide = side;
      if (portrait != -1) {
         int shown = ImageCache.getWidth(portrait) * slide / 6;
         GameCanvas.drawImage(portrait, GameCanvas.screenWidth - shown, GameCanvas.screenHeight - 16 - textBoxHeight, 36);
      }

      this.drawBar();
      drawLines();
   }

   /**
    * A request made within one second of the last cue starting is dropped, so rapid clicks do not
    * restart playback. Requests are always stored as single plays.
    */
   static void scheduleCue(int sound, boolean loop) {
      if (System.currentTimeMillis() - lastSoundTime >= 1000L) {
         pendingSound = sound;
         pendingLoop = false;
      }
   }

   static void cancelCue() {
      pendingSound = -2;
   }

   /**
    * Turns the pending request into playback: -2 stops the music and clears state, any other cue
    * starts when sound is on. A cue requested with sound off is still recorded as current but not
    * played.
    */
   static void flushCue() {
      if (pendingSound == -2) {
         MusicPlayer.stop();
         currentSound = -1;
         pendingSound = -1;
         pendingLoop = false;
      }

      if (pendingSound != -1) {
         currentSound = pendingSound;
         pendingSound = -1;
         if (soundEnabled > 0) {
            MusicPlayer.setLoops(pendingLoop ? 200 : 1);
            MusicPlayer.play(currentSound);
            lastSoundTime = System.currentTimeMillis();
         }
      }

   }

   /**
    * Pausing stops the music and sets the player's restart flag. Resuming requeues the current cue
    * only when it loops, so single cues are not replayed.
    */
   static void setPaused(boolean paused) {
      if (Config.paused != paused) {
         Config.paused = paused;
         if (paused) {
            MusicPlayer.restartFlag = 1;
            MusicPlayer.stop();
            return;
         }

         if (currentSound != -1 && pendingLoop) {
            pendingSound = currentSound;
         }
      }
   }
}
