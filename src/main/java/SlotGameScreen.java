/**
 * Two-hand card game built on BlackjackScreen. doubleFlag holds the phase: 29 menu, 40 intro, 41
 * betting, 42 dealing, 43 choose holds, 45 result, -1 loading.
 */
public final class SlotGameScreen extends BlackjackScreen {
   private int flipFlag = 0;

   public SlotGameScreen() {
      this.doubleFlag = -1;
      this.setScreen(0);
   }

   public final void onKey(int key) {
      boolean consumed = false;
      switch(this.doubleFlag) {
      case 29:
         // Phase 29 is the in-game menu; once it finishes, play goes back to the phase kept in
         // CasinoGame.spare.
         CasinoGame.handleMenuKey(key);
         if (GameCanvas.resumeRequested) {
            CasinoGame.inGameMenu = 0;
            this.doubleFlag = CasinoGame.spare;
         }
         break;
      case 40: {
         BlackjackScreen bj = this;
         switch(key) {
         case 5:
         case 10:
         case 12:
            // Intro message 3 (low balance) moves on to 4; confirming 4 saves and leaves the game,
            // and any other message starts a round.
            if (bj.options[0] == 3) {
               bj.options[0] = 4;
            } else if (bj.options[0] == 4) {
               CasinoGame.mode = 0;
               CasinoGame.state = 10;
               CasinoGame.saveGame();
               CasinoGame.inGameMenu = 0;
               CasinoGame.startTransition(2);
               CasinoGame.mode = 0;
               bj.options[1] = 0;
               CasinoGame.subState = 2;
            } else {
               bj.initRound();
               bj.doubleFlag = 41;
            }
         // The confirm keys fall through to this so that they are also consumed.
         default:
            consumed = true;
         }
         break;
      }
      case 41:
         // Key 11 is consumed while the bet is zero, and below that consuming key 11 opens the
         // menu.
         if (BlackjackScreen.bet == 0L && key == 11) {
            consumed = true;
         }

         if (key == 18) {
            // Stores the current phase before the loan screen opens.
            BlackjackScreen.doubleCount = this.doubleFlag;
            CasinoGame.openMarket();
         } else {
            this.handleBetKey(key);
            if (BlackjackScreen.dealReady == 1) {
               this.beginCountdown();
            }
         }
         break;
      case 43: {
         BlackjackScreen bj = this;
         switch(key) {
         case 1:
            CasinoGame.scheduleCue(134, false);
            bj.doubleFlag = 100;
            int count = 0;
            int[] picked = new int[5];

            int idx;
            for(idx = 0; idx < 5; ++idx) {
               if (bj.modes[idx] == 1) {
                  picked[count] = bj.hands[0].dealtCards[idx];
                  ++count;
               }
            }

            for(idx = 0; idx < count; ++idx) {
               bj.hands[0].dealtCards[idx] = picked[idx];
            }

            for(idx = count; idx < 5; ++idx) {
               bj.hands[0].dealtCards[idx] = bj.deck[idx + 10];
            }

            // modes[0] now holds the held count, used later as the starting point of the redraw
            // animation.
            bj.modes[0] = count;
            BlackjackScreen.cardCount = 5;
            bj.evaluateHand(1);
            // The opponent's redraw depends on its hand rank: 102 keeps one high card, 103 keeps
            // two, 105 keeps three, 104 keeps four and 106 or higher stands.
            switch(BlackjackScreen.resultCode) {
            case 102:
               if (bj.cards[0] % 13 != 12 && bj.cards[0] % 13 != 11 && bj.cards[0] % 13 != 10) {
                  bj.modes[1] = 0;

                  for(idx = 0; idx < 5; ++idx) {
                     bj.hands[1].dealtCards[idx] = bj.deck[idx + 16];
                  }
               } else {
                  bj.modes[1] = 1;
                  bj.hands[1].dealtCards[0] = bj.cards[0];

                  for(idx = 0; idx < 4; ++idx) {
                     bj.hands[1].dealtCards[idx + 1] = bj.deck[idx + 16];
                  }
               }
               break;
            case 103:
               bj.modes[1] = 2;
               bj.hands[1].dealtCards[0] = bj.hands[1].rankedCards[0];
               bj.hands[1].dealtCards[1] = bj.hands[1].rankedCards[1];
               bj.hands[1].dealtCards[2] = bj.deck[16];
               bj.hands[1].dealtCards[3] = bj.deck[17];
               bj.hands[1].dealtCards[4] = bj.deck[18];
               break;
            case 104:
               bj.modes[1] = 4;

               for(idx = 0; idx < 4; ++idx) {
                  bj.hands[1].dealtCards[idx] = bj.hands[1].rankedCards[idx];
               }

               // idx is 4 after the loop, so only the last card is replaced.
               bj.hands[1].dealtCards[idx] = bj.deck[16];
               break;
            case 105:
               bj.modes[1] = 3;

               for(idx = 0; idx < 3; ++idx) {
                  bj.hands[1].dealtCards[idx] = bj.hands[1].rankedCards[idx];
               }

               bj.hands[1].dealtCards[3] = bj.deck[16];
               bj.hands[1].dealtCards[4] = bj.deck[17];
               break;
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
               bj.modes[1] = 5;

               for(idx = 0; idx < 5; ++idx) {
                  bj.hands[1].dealtCards[idx] = bj.hands[1].rankedCards[idx];
               }
            }

            this.beginCountdown();
            break;
         case 2:
            // Key 2 clears every hold.
            for(int slot = 0; slot < 5; ++slot) {
               this.modes[slot] = 0;
            }
            break;
         case 4:
         case 15:
            CasinoGame.scheduleCue(133, false);
            // The cursor moves over the five cards and wraps from one end to the other.
            if (--CasinoGame.location[2] < 0) {
               CasinoGame.location[2] = 4;
            }
            break;
         case 5:
         case 10:
         case 12:
            CasinoGame.scheduleCue(134, false);
            if (this.modes[CasinoGame.location[2]] == 0) {
               this.modes[CasinoGame.location[2]] = 1;
            } else {
               this.modes[CasinoGame.location[2]] = 0;
            }
            break;
         case 8:
         case 16:
            CasinoGame.scheduleCue(133, false);
            if (++CasinoGame.location[2] > 4) {
               CasinoGame.location[2] = 0;
            }
         }

         consumed = true;
         break;
      }
      case 45:
         switch(key) {
         case 5:
         case 10:
         case 12:
            if (this.result == 0) {
               if (this.modes[2] == 0) {
                  CasinoGame.balances[0] += BlackjackScreen.pot;
               }

               CasinoGame.saveGame();
               if (this.modes[2] == 0) {
                  CasinoGame.scheduleCue(156, false);
               } else {
                  CasinoGame.scheduleCue(157, false);
               }

               this.result = 1;
            } else if (this.result == 3) {
               CasinoGame.cancelCue();
               this.startSelection();
            }
         }
      }

      // Any consumed key 11 opens the menu and keeps the phase to come back to.
      if (consumed && key == 11) {
         BlackjackScreen.resetState();
         CasinoGame.spare = this.doubleFlag;
         this.doubleFlag = 29;
      }

   }

   private void startSelection() {
      GameCanvas.drawImage(GameCanvas.bufferGraphics, 23, GameCanvas.centerX, (GameCanvas.screenHeight - 16) / 2, 3);
      this.result = 0;
      BlackjackScreen.cardCount = 0;
      BlackjackScreen.pot = 0L;
      // Picks an intro message at random from 0..2; a balance of 1,000,000 or less forces message
      // 3.
      this.options[0] = GameCanvas.ticks % 3;
      if (CasinoGame.balances[0] <= 1000000L) {
         this.options[0] = 3;
      }

      // flipFlag is toggled each round and is not read in this class.
      this.flipFlag ^= 1;
      this.doubleFlag = 40;
   }

   public final void onExit() {
      switch(this.doubleFlag) {
      case -1:
         BlackjackScreen.updateScreen();
         if (BlackjackScreen.subStep == 3) {
            this.startSelection();
         }
         break;
      case 29:
         CasinoGame.drawMenu();
         break;
      case 40: {
         BlackjackScreen bj = this;
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         if (bj.options[0] == 0) {
            BlackjackScreen.drawMessageBox(209, 0, 47);
         } else if (bj.options[0] == 1) {
            BlackjackScreen.drawMessageBox(210, 1, 47);
         } else if (bj.options[0] == 2) {
            BlackjackScreen.drawMessageBox(211, 1, 47);
         } else if (bj.options[0] == 3) {
            BlackjackScreen.drawMessageBox(212, 0, 47);
         } else if (bj.options[0] == 4) {
            BlackjackScreen.drawMessageBox(213, 0, 47);
         }

         BlackjackScreen.drawCenteredLabel();
         GameCanvas.leftSoftkey = 0;
         GameCanvas.rightSoftkey = -1;
         break;
      }
      case 41:
         this.drawBetScreen();
         break;
      case 42: {
         SlotGameScreen slots = this;
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         if (BlackjackScreen.cardCount == 0) {
            // Dealing animation: cards appear one step at a time
            this.drawSlots(0, (slots.options[0] + 2) / 2, 5);
            this.drawSlots(1, (slots.options[0] + 1) / 2, 5);
            if (slots.options[0] == 1) {
               CasinoGame.scheduleCue(146, false);
            }

            ++slots.options[0];
            if (slots.options[0] >= 10) {
               slots.doubleFlag = 100;
               SlotGameScreen slotsScreen = slots;

               int slot;
               for(slot = 0; slot < 5; ++slot) {
                  slotsScreen.modes[slot] = 0;
               }

               BlackjackScreen.cardCount = 5;
               slotsScreen.evaluateHand(0);
               CasinoGame.location[2] = 2;
               slotsScreen.result = 0;
               slotsScreen.doubleFlag = 43;
            }
         } else {
            if (slots.options[0] < 3) {
               this.drawSlots(0, slots.modes[0], 0);
               this.drawSlots(1, slots.modes[1], slots.modes[1]);
            } else {
               int left;
               // After a redraw, cards from the held count onward are shown one per frame, three
               // frames after the start, capped at 5.
               if ((left = slots.options[0] - 3 + slots.modes[0]) > 5) {
                  left = 5;
               }

               this.drawSlots(0, left, 0);
               int right;
               if ((right = slots.options[0] - 3 + slots.modes[1]) > 5) {
                  right = 5;
               }

               this.drawSlots(1, right, right);
               if (slots.options[0] - 3 + slots.modes[1] < 5) {
                  CasinoGame.scheduleCue(136, false);
               }

               // At frame 7 both hands are ranked; a higher resultCode wins and a tie goes to
               // compareHands. modes[2] is 0 when the player wins.
               if (slots.options[0] == 7) {
                  SlotGameScreen slotsScreen = slots;
                  BlackjackScreen.cardCount = 5;
                  slotsScreen.evaluateHand(0);
                  slotsScreen.modes[0] = BlackjackScreen.resultCode;
                  slotsScreen.evaluateHand(1);
                  slotsScreen.modes[1] = BlackjackScreen.resultCode;

                  int idx;
                  for(idx = 0; idx < 5; ++idx) {
                     slotsScreen.hands[1].dealtCards[idx] = slotsScreen.hands[1].rankedCards[idx];
                  }

                  if (slotsScreen.modes[0] == slotsScreen.modes[1]) {
                     slotsScreen.modes[2] = slotsScreen.compareHands(0, 1);
                  } else if (slotsScreen.modes[0] > slotsScreen.modes[1]) {
                     slotsScreen.modes[2] = 0;
                  } else {
                     slotsScreen.modes[2] = 1;
                  }

                  slotsScreen.options[0] = 0;
                  slotsScreen.options[1] = GameCanvas.ticks & 1;
                  if (++slotsScreen.options[2] > 3) {
                     slotsScreen.options[2] = 0;
                  }

                  slotsScreen.options[3] = 0;
                  slotsScreen.doubleFlag = 45;
               }
            }

            ++slots.options[0];
         }

         // Drawing continues about every 7 ticks while the animation runs.
         GameCanvas.leftSoftkey = 7;
         break;
      }
      case 43: {
         SlotGameScreen slots = this;
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         this.drawSlots(0, 5, 0);
         this.drawSlots(1, 5, 5);

         int slot;
         for(slot = 0; slot < 5; ++slot) {
            if (slots.modes[slot] == 1) {
               // Row y of the player's cards; it must match the y used in drawSlots for reel 0.
               int y = GameCanvas.screenHeight - 16 - 49 - 3;
               GameCanvas.drawImage(59, (GameCanvas.screenWidth - 195) / 2 + slot * 39 + 19, y + 24, 3);
            }
         }

         BlackjackScreen.drawAlignedLabel(2, GameCanvas.screenHeight - 16 - 49 - 5, BlackjackScreen.resultCode - 102, 36);
         BlackjackScreen.drawMessageBox(219, 0, 47);
         BlackjackScreen.drawTwoLineDialog(217, 218, -1);
         // Blinking frame around the selected card
         if (slots.doubleFlag != 29 && (GameCanvas.ticks & 4) == 0) {
            slot = GameCanvas.screenHeight - 16 - 49 - 3;
            int x;
            GameCanvas.fillRect((x = (GameCanvas.screenWidth - 195) / 2 + 39 * CasinoGame.location[2]) - 2, slot - 2, 41, 52, 16711680);
            GameCanvas.fillRect(x - 1, slot - 1, 39, 50, 16746496);
         }

         if (slots.doubleFlag != 29) {
            GameCanvas.leftSoftkey = 11;
            GameCanvas.rightSoftkey = -1;
         }
         break;
      }
      case 45: {
         SlotGameScreen slots = this;
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         if (slots.result == 0) {
            this.drawSlots(0, 5, 0);
            this.drawSlots(1, 5, 5);
            // Picks the opponent's remark from its rank, with a random 50% chance from options[1].
            if (slots.modes[1] >= 105 && slots.options[1] == 1) {
               BlackjackScreen.drawMessageBox(214, 1, 47);
            } else if (slots.modes[1] == 102 && slots.options[1] == 1) {
               BlackjackScreen.drawMessageBox(215, 2, 47);
            } else {
               BlackjackScreen.drawMessageBox(216, 1, 47);
            }

            GameCanvas.leftSoftkey = 0;
         } else if (slots.result == 1) {
            this.drawSlots(0, 5, 0);
            this.drawSlots(1, 5, 0);
            BlackjackScreen.drawAlignedLabel(GameCanvas.screenWidth - 2, 54, slots.modes[1] - 102, 24);
            if (slots.modes[2] == 0) {
               GameCanvas.drawImage(GameCanvas.graphics, 287, GameCanvas.centerX, GameCanvas.centerY - 8, 0);
            } else {
               GameCanvas.drawImage(GameCanvas.graphics, 286, GameCanvas.centerX, GameCanvas.centerY - 8, 0);
            }

            // The result is shown for about 16 frames, then phase 45 moves to state 3, which waits
            // for a key.
            if (++slots.options[3] > 15) {
               slots.options[3] = 0;
               slots.result = 3;
            }

            GameCanvas.leftSoftkey = 7;
         } else if (slots.result == 3) {
            this.drawSlots(0, 5, 0);
            this.drawSlots(1, 5, 0);
            BlackjackScreen.drawAlignedLabel(GameCanvas.screenWidth - 2, 54, slots.modes[1] - 102, 24);
            GameCanvas.leftSoftkey = 0;
         }

         BlackjackScreen.drawAlignedLabel(2, GameCanvas.screenHeight - 16 - 49 - 5, slots.modes[0] - 102, 36);
      }
      }

   }

   private void beginCountdown() {
      this.options[0] = 0;
      this.doubleFlag = 42;
   }

   /**
    * Draws count cards of one hand; slots before revealed are drawn as card backs (-1). Reel 0 is
    * at the bottom and reel 1 at the top.
    */
   private void drawSlots(int reel, int count, int revealed) {
      int y = reel == 0 ? GameCanvas.screenHeight - 16 - 49 - 3 : 3;
      int x = (GameCanvas.screenWidth - 195) / 2;

      int slot;
      for(slot = 0; slot < count; ++slot) {
         BlackjackScreen.drawCard(slot >= revealed ? this.hands[reel].dealtCards[slot] : -1, x, y);
         x += 39;
      }

   }
}
