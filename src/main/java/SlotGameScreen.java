/**
 * Two-hand card game built on BlackjackScreen. drawPokerPhase holds the phase: 29 menu, 40 intro, 41
 * betting, 42 dealing, 43 choose holds, 45 result, -1 loading.
 */
public final class SlotGameScreen extends BlackjackScreen {
   /**
    * Toggled each time startIntro runs.
    */
   private int flipFlag = 0;

   /**
    * Starts in phase -1, where onExit keeps calling BlackjackScreen.updateScreen until subStep is
    * 3 and then starts the intro.
    */
   public SlotGameScreen() {
      this.drawPokerPhase = -1;
      this.setScreen(0);
   }

   /**
    * Routes a key by phase. consumed marks the keys after which key 11 opens the in-game menu:
    * every key in phases 40 and 43, key 11 in phase 41 only when nothing is bet, and never in
    * phase 45.
    */
   public final void onKey(int key) {
      boolean consumed = false;
      switch(this.drawPokerPhase) {
      case 29:
         // Phase 29 is the in-game menu; once it finishes, play goes back to the phase kept in
         // CasinoGame.menuReturnPhase.
         CasinoGame.handleMenuKey(key);
         if (GameCanvas.resumeRequested) {
            CasinoGame.inGameMenu = 0;
            this.drawPokerPhase = CasinoGame.menuReturnPhase;
         }
         break;
      case 40: {
         switch(key) {
         case 5:
         case 10:
         case 12:
            // options[0] is the intro message. Message 3 appears when the balance is at most
            // 1,000,000, and select moves it on to 4. Select on 4 saves and leaves through
            // transition 2 with state 10, and select on 0 to 2 starts betting.
            if (this.options[0] == 3) {
               this.options[0] = 4;
            } else if (this.options[0] == 4) {
               CasinoGame.mode = 0;
               CasinoGame.state = 10;
               CasinoGame.saveGame();
               CasinoGame.inGameMenu = 0;
               CasinoGame.startTransition(2);
               CasinoGame.mode = 0;
               this.options[1] = 0;
               CasinoGame.subState = 2;
            } else {
               this.initRound();
               this.drawPokerPhase = 41;
            }
         // The select keys fall through to here, so every key in phase 40 counts as consumed.
         default:
            consumed = true;
         }
         break;
      }
      case 41:
         // With nothing bet, key 11 is still passed to handleBetKey below and afterwards also
         // opens the menu.
         if (BlackjackScreen.bet == 0L && key == 11) {
            consumed = true;
         }

         if (key == 18) {
            // The market remembers this phase so it can return to betting.
            BlackjackScreen.marketReturnPhase = this.drawPokerPhase;
            CasinoGame.openMarket();
         } else {
            this.handleBetKey(key);
            if (BlackjackScreen.dealReady == 1) {
               this.startDeal();
            }
         }
         break;
      case 43: {
         switch(key) {
         // Draw: held cards move to the front in their order, and each free slot takes deck[10 +
         // slot]. Example: holds on slots 1 and 3 give count 2, so those two cards go to slots 0
         // and 1 and deck[12], deck[13], deck[14] go to slots 2 to 4.
         case 1:
            CasinoGame.scheduleCue(134, false);
            this.drawPokerPhase = 100;
            int count = 0;
            int[] picked = new int[5];

            int idx;
            for(idx = 0; idx < 5; ++idx) {
               if (this.modes[idx] == 1) {
                  picked[count] = this.hands[0].dealtCards[idx];
                  ++count;
               }
            }

            for(idx = 0; idx < count; ++idx) {
               this.hands[0].dealtCards[idx] = picked[idx];
            }

            for(idx = count; idx < 5; ++idx) {
               this.hands[0].dealtCards[idx] = this.deck[idx + 10];
            }

            // modes[0] now holds the number of kept cards, which phase 42 uses as the count
            // already on the table.
            this.modes[0] = count;
            BlackjackScreen.cardCount = 5;
            // Hand 1 is evaluated, and resultCode decides which of its cards stay. modes[1] gets
            // the number kept, and the new cards come from deck[16] on. A code outside 102 to 112
            // leaves hand 1 unchanged.
            this.evaluateHand(1);
            switch(BlackjackScreen.resultCode) {
            case 102:
               // For code 102 the first card is kept only when its value modulo 13 is 10, 11 or
               // 12. Example: card 25 gives 12 and is kept; card 14 gives 1, so all five are
               // replaced by deck[16] to deck[20].
               if (this.cards[0] % 13 != 12 && this.cards[0] % 13 != 11 && this.cards[0] % 13 != 10) {
                  this.modes[1] = 0;

                  for(idx = 0; idx < 5; ++idx) {
                     this.hands[1].dealtCards[idx] = this.deck[idx + 16];
                  }
               } else {
                  this.modes[1] = 1;
                  this.hands[1].dealtCards[0] = this.cards[0];

                  for(idx = 0; idx < 4; ++idx) {
                     this.hands[1].dealtCards[idx + 1] = this.deck[idx + 16];
                  }
               }
               break;
            case 103:
               this.modes[1] = 2;
               this.hands[1].dealtCards[0] = this.hands[1].rankedCards[0];
               this.hands[1].dealtCards[1] = this.hands[1].rankedCards[1];
               this.hands[1].dealtCards[2] = this.deck[16];
               this.hands[1].dealtCards[3] = this.deck[17];
               this.hands[1].dealtCards[4] = this.deck[18];
               break;
            case 104:
               this.modes[1] = 4;

               for(idx = 0; idx < 4; ++idx) {
                  this.hands[1].dealtCards[idx] = this.hands[1].rankedCards[idx];
               }

               // After the loop idx is 4, so the fifth slot takes deck[16].
               this.hands[1].dealtCards[idx] = this.deck[16];
               break;
            case 105:
               this.modes[1] = 3;

               for(idx = 0; idx < 3; ++idx) {
                  this.hands[1].dealtCards[idx] = this.hands[1].rankedCards[idx];
               }

               this.hands[1].dealtCards[3] = this.deck[16];
               this.hands[1].dealtCards[4] = this.deck[17];
               break;
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
               this.modes[1] = 5;

               for(idx = 0; idx < 5; ++idx) {
                  this.hands[1].dealtCards[idx] = this.hands[1].rankedCards[idx];
               }
            }

            this.startDeal();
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
            // Cursor moves wrap around: left from slot 0 goes to 4, and right from 4 goes to 0.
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
            // In result 0, select credits the pot to balances[0] only when modes[2] is 0, saves
            // and moves to result 1, whose 16-frame animation runs in onExit while keys are
            // ignored. Select in result 3 starts a new intro.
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
               this.startIntro();
            }
         }
      }

      // The current phase is stored so that case 29 returns to it when the menu closes.
      if (consumed && key == 11) {
         BlackjackScreen.openInGameMenu();
         CasinoGame.menuReturnPhase = this.drawPokerPhase;
         this.drawPokerPhase = 29;
      }

   }

   /**
    * Resets the round and picks the intro message: ticks % 3 gives 0 to 2, replaced by 3 when the
    * balance is at most 1,000,000. Example: a balance of 500,000 always gives message 3.
    */
   private void startIntro() {
      GameCanvas.drawImage(GameCanvas.bufferGraphics, 23, GameCanvas.centerX, (GameCanvas.screenHeight - 16) / 2, 3);
      this.result = 0;
      BlackjackScreen.cardCount = 0;
      BlackjackScreen.pot = 0L;
      this.options[0] = GameCanvas.ticks % 3;
      if (CasinoGame.balances[0] <= 1000000L) {
         this.options[0] = 3;
      }

      this.flipFlag ^= 1;
      this.drawPokerPhase = 40;
   }

   /**
    * Draws the current phase and advances the per-phase counters in options and result, so each
    * call moves an animation one step.
    */
   public final void onExit() {
      switch(this.drawPokerPhase) {
      case -1:
         BlackjackScreen.updateScreen();
         if (BlackjackScreen.subStep == 3) {
            this.startIntro();
         }
         break;
      case 29:
         CasinoGame.drawMenu();
         break;
      case 40: {
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         if (this.options[0] == 0) {
            BlackjackScreen.drawMessageBox(209, 0, 47);
         } else if (this.options[0] == 1) {
            BlackjackScreen.drawMessageBox(210, 1, 47);
         } else if (this.options[0] == 2) {
            BlackjackScreen.drawMessageBox(211, 1, 47);
         } else if (this.options[0] == 3) {
            BlackjackScreen.drawMessageBox(212, 0, 47);
         } else if (this.options[0] == 4) {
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
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         // cardCount 0 means the first deal. After the draw it is 5, and the else branch animates
         // the replacement cards.
         if (BlackjackScreen.cardCount == 0) {
            // Dealing animation: cards appear one step at a time
            this.drawHand(0, (this.options[0] + 2) / 2, 5);
            // Hand 0 gets (step + 2) / 2 cards and hand 1 gets (step + 1) / 2, all as backs, so
            // the hands alternate. Step 0 shows 1 and 0 cards, step 1 shows 1 and 1, step 2 shows
            // 2 and 1, up to step 9 with 5 and 5.
            this.drawHand(1, (this.options[0] + 1) / 2, 5);
            if (this.options[0] == 1) {
               CasinoGame.scheduleCue(146, false);
            }

            ++this.options[0];
            // After ten steps the holds are cleared and hand 0 is evaluated for the label shown in
            // phase 43. The cursor then starts on the middle card.
            if (this.options[0] >= 10) {
               this.drawPokerPhase = 100;

               int slot;
               for(slot = 0; slot < 5; ++slot) {
                  this.modes[slot] = 0;
               }

               BlackjackScreen.cardCount = 5;
               this.evaluateHand(0);
               CasinoGame.location[2] = 2;
               this.result = 0;
               this.drawPokerPhase = 43;
            }
         } else {
            // The first three steps show only the kept cards, then each step adds one card to each
            // hand, capped at 5. Example: modes[0] = 2 shows 2 cards at step 3 and all 5 from step
            // 6.
            if (this.options[0] < 3) {
               this.drawHand(0, this.modes[0], 0);
               this.drawHand(1, this.modes[1], this.modes[1]);
            } else {
               int left;
               if ((left = this.options[0] - 3 + this.modes[0]) > 5) {
                  left = 5;
               }

               this.drawHand(0, left, 0);
               int right;
               if ((right = this.options[0] - 3 + this.modes[1]) > 5) {
                  right = 5;
               }

               this.drawHand(1, right, right);
               if (this.options[0] - 3 + this.modes[1] < 5) {
                  CasinoGame.scheduleCue(136, false);
               }

               // At step 7 both hands are full and scored. modes is reused: it held hold flags in
               // phase 43 and kept counts after the draw, and now holds rank codes in modes[0] and
               // modes[1] and the winner in modes[2]. The winner is 0 when hand 0's code is
               // higher, and compareHands settles equal codes.
               if (this.options[0] == 7) {
                  BlackjackScreen.cardCount = 5;
                  this.evaluateHand(0);
                  this.modes[0] = BlackjackScreen.resultCode;
                  this.evaluateHand(1);
                  this.modes[1] = BlackjackScreen.resultCode;

                  int idx;
                  for(idx = 0; idx < 5; ++idx) {
                     this.hands[1].dealtCards[idx] = this.hands[1].rankedCards[idx];
                  }

                  if (this.modes[0] == this.modes[1]) {
                     this.modes[2] = this.compareHands(0, 1);
                  } else if (this.modes[0] > this.modes[1]) {
                     this.modes[2] = 0;
                  } else {
                     this.modes[2] = 1;
                  }

                  this.options[0] = 0;
                  // options[1] is a random bit that chooses among result messages, options[2]
                  // cycles 0 to 3, and options[3] counts the result animation.
                  this.options[1] = GameCanvas.ticks & 1;
                  if (++this.options[2] > 3) {
                     this.options[2] = 0;
                  }

                  this.options[3] = 0;
                  this.drawPokerPhase = 45;
               }
            }

            ++this.options[0];
         }

         GameCanvas.leftSoftkey = 7;
         break;
      }
      case 43: {
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         this.drawHand(0, 5, 0);
         this.drawHand(1, 5, 5);

         int slot;
         for(slot = 0; slot < 5; ++slot) {
            if (this.modes[slot] == 1) {
               // Row y of the player's cards; it must match the y used in drawHand for hand 0.
               int y = GameCanvas.screenHeight - 16 - 49 - 3;
               GameCanvas.drawImage(59, (GameCanvas.screenWidth - 195) / 2 + slot * 39 + 19, y + 24, 3);
            }
         }

         BlackjackScreen.drawAlignedLabel(2, GameCanvas.screenHeight - 16 - 49 - 5, BlackjackScreen.resultCode - 102, 36);
         BlackjackScreen.drawMessageBox(219, 0, 47);
         BlackjackScreen.drawTwoLineDialog(217, 218, -1);
         // Blinking frame around the selected card
         if (this.drawPokerPhase != 29 && (GameCanvas.ticks & 4) == 0) {
            slot = GameCanvas.screenHeight - 16 - 49 - 3;
            int x;
            // Two nested rectangles, 41 by 52 and 39 by 50, start 2 and 1 pixels outside the
            // 39-pixel card slot under the cursor.
            GameCanvas.fillRect((x = (GameCanvas.screenWidth - 195) / 2 + 39 * CasinoGame.location[2]) - 2, slot - 2, 41, 52, 16711680);
            GameCanvas.fillRect(x - 1, slot - 1, 39, 50, 16746496);
         }

         if (this.drawPokerPhase != 29) {
            GameCanvas.leftSoftkey = 11;
            GameCanvas.rightSoftkey = -1;
         }
         break;
      }
      case 45: {
         GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
         BlackjackScreen.drawBalance();
         if (this.result == 0) {
            this.drawHand(0, 5, 0);
            this.drawHand(1, 5, 5);
            // The message depends on hand 1's rank code and the random bit in options[1].
            if (this.modes[1] >= 105 && this.options[1] == 1) {
               BlackjackScreen.drawMessageBox(214, 1, 47);
            } else if (this.modes[1] == 102 && this.options[1] == 1) {
               BlackjackScreen.drawMessageBox(215, 2, 47);
            } else {
               BlackjackScreen.drawMessageBox(216, 1, 47);
            }

            GameCanvas.leftSoftkey = 0;
         } else if (this.result == 1) {
            this.drawHand(0, 5, 0);
            // Hand 1 is drawn face up from here on.
            this.drawHand(1, 5, 0);
            BlackjackScreen.drawAlignedLabel(GameCanvas.screenWidth - 2, 54, this.modes[1] - 102, 24);
            if (this.modes[2] == 0) {
               GameCanvas.drawImage(GameCanvas.graphics, 287, GameCanvas.centerX, GameCanvas.centerY - 8, 0);
            } else {
               GameCanvas.drawImage(GameCanvas.graphics, 286, GameCanvas.centerX, GameCanvas.centerY - 8, 0);
            }

            // After 16 frames the animation ends in result 3, which waits for select.
            if (++this.options[3] > 15) {
               this.options[3] = 0;
               this.result = 3;
            }

            GameCanvas.leftSoftkey = 7;
         } else if (this.result == 3) {
            this.drawHand(0, 5, 0);
            this.drawHand(1, 5, 0);
            BlackjackScreen.drawAlignedLabel(GameCanvas.screenWidth - 2, 54, this.modes[1] - 102, 24);
            GameCanvas.leftSoftkey = 0;
         }

         // Hand 0's rank label is drawn in every result sub-state.
         BlackjackScreen.drawAlignedLabel(2, GameCanvas.screenHeight - 16 - 49 - 5, this.modes[0] - 102, 36);
      }
      }

   }

   private void startDeal() {
      // options[0] restarts at 0 because phase 42 uses it as the step counter.
      this.options[0] = 0;
      this.drawPokerPhase = 42;
   }

   /**
    * Draws count cards of one hand; slots before revealed are drawn as card backs (-1). Hand 0 is
    * at the bottom and hand 1 at the top.
    */
   private void drawHand(int hand, int count, int revealed) {
      // Hand 0 sits 68 pixels above the bottom edge, the same row phase 43 uses for hold markers.
      // Five 39-pixel cards span 195 pixels, so subtracting that and halving centres the row.
      // Example: a width of 240 starts the row at x 22.
      int y = hand == 0 ? GameCanvas.screenHeight - 16 - 49 - 3 : 3;
      int x = (GameCanvas.screenWidth - 195) / 2;

      int slot;
      for(slot = 0; slot < count; ++slot) {
         BlackjackScreen.drawCard(slot >= revealed ? this.hands[hand].dealtCards[slot] : -1, x, y);
         x += 39;
      }

   }
}
