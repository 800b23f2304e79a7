/**
 * Blackjack table: the player's hand (bottom) against the dealer's hand (top),
 * with dealer chatter shown through message boxes.
 */
public final class BlackjackScene extends BlackjackScreen {

    private static int altLayout;
    private static int remarkOffset;
    private static int doubleLayout;

    /**
     * Stage -1 is the loading stage: onExit keeps calling updateScreen until subStep reaches 3,
     * and only then does startIntro move the scene to stage 50.
     */
    public BlackjackScene() {
        this.stage = -1;
        setScreen(0);
    }

    // Action-key dispatch for this scene.
    public final void onKey(int key) {
        // Only stages that set consume let key 11 open the in-game menu below; the menu stage
        // leaves it false, so key 11 there reaches only handleMenuKey.
        boolean consume = false;

        switch (this.stage) {
            case 29:
                // In-game menu.
                CasinoGame.handleMenuKey(key);
                if (GameCanvas.resumeRequested) {
                    CasinoGame.inGameMenu = 0;
                    // menuReturnPhase puts back whichever stage was active when the menu opened,
                    // so a round in progress continues with its counters unchanged.
                    this.stage = CasinoGame.menuReturnPhase;
                }
                break;

            case 50:
                // Intro: confirm goes on to betting, or leaves the table on a low balance.
                switch (key) {
                    // Keys 5, 10 and 12 act as confirm throughout this scene.
                    case 5:
                    case 10:
                    case 12:
                        if (this.options[0] == 3) {
                            this.options[0] = 4;
                        } else if (this.options[0] == 4) {
                            CasinoGame.mode = 0;
                            CasinoGame.state = 10;
                            CasinoGame.saveGame();
                            CasinoGame.inGameMenu = 0;
                            CasinoGame.startTransition(2);
                            this.options[1] = 0;
                            CasinoGame.subState = 2;
                        } else {
                            this.initRound();
                            this.stage = 51;
                        }
                        break;
                }
                consume = true;
                break;

            case 51:
                // Betting (blackjack-specific editor).
                if ((bet == 0L) && (key == 11)) {
                    consume = true;
                }
                handleBetKey(key);
                // Once the bet editor reports dealReady as 1, all round state is cleared (card
                // counts, totals, blackjack flags, outcome code), and location[2] is set to 0 so
                // the hit/stand selector starts on hit. With result 0, onExit then plays the deal
                // animation.
                if (dealReady == 1) {
                    this.result = 0;
                    CasinoGame.location[2] = 0;
                    this.modes[0] = 0;
                    this.modes[1] = 0;
                    this.modes[2] = 0;
                    this.modes[3] = 0;
                    this.modes[4] = 0;
                    this.options[0] = 0;
                    this.options[2] = 0;
                    this.options[3] = 0;
                    this.options[4] = 0;
                    this.stage = 52;
                    // altLayout comes from the parity of ticks and doubleLayout from the parity of
                    // halfTicks. Together with remarkOffset they are fixed for the whole round and
                    // choose only which showdown message, row and box size appear.
                    remarkOffset = GameCanvas.randomBetween(0, 4);
                    altLayout = GameCanvas.ticks & 1;
                    doubleLayout = GameCanvas.halfTicks & 1;
                }
                break;

            case 52:
                // Play a round.
                if ((this.result == 1) & (this.modes[2] < 21) & (this.modes[0] < 5)) {
                    switch (key) {
                        case 2:
                        case 8:
                        case 13:
                        case 14:
                            // The XOR flips location[2] between 0 (hit) and 1 (stand), which
                            // drawTwoLineDialog uses as the highlighted row.
                            CasinoGame.location[2] ^= 1;
                            break;
                        case 5:
                        case 10:
                        case 12:
                            // Hit: the card count is raised before computeTotal(0) so that the
                            // total includes the new card; options[0] restarts the draw animation,
                            // and hintFrames restarts the 12-frame chatter window.
                            if (CasinoGame.location[2] == 0) {
                                CasinoGame.scheduleCue(134, false);
                                this.result = 2;
                                this.modes[0]++;
                                this.computeTotal(0);
                                this.options[0] = 0;
                                hintFrames = 0;
                            } else if (CasinoGame.location[2] == 1) {
                                CasinoGame.scheduleCue(134, false);
                                this.result = 4;
                                showdownFrames = 0;
                                hintFrames = GameCanvas.ticks & 1;
                                this.computeTotal(1);
                                this.evaluateRound();
                                this.options[0] = 0;
                            }
                            break;
                    }
                }
                consume = true;
                break;

            case 53:
                // Settled — confirm starts the next round (back to the intro).
                switch (key) {
                    case 5:
                    case 10:
                    case 12:
                        // cancelCue stops any pending cue, such as the win or loss cue scheduled
                        // by settleBet, before the intro starts again.
                        CasinoGame.cancelCue();
                        this.startIntro();
                        break;
                }
                consume = true;
                break;
        }

        // Key 11 opens the menu, remembering the current stage.
        if (consume) {
            if (key == 11) {
                BlackjackScreen.openInGameMenu();
                // The current stage is saved in CasinoGame.menuReturnPhase, and case 29 restores it when the
                // menu closes.
                CasinoGame.menuReturnPhase = this.stage;
                this.stage = 29;
            }
        }
    }

    // Per-frame paint.
    public final void onExit() {
        int x;
        int y;

        switch (this.stage) {
            case -1:
                BlackjackScreen.updateScreen();
                if (BlackjackScreen.subStep == 3) {
                    startIntro();
                }
                return;

            case 29:
                CasinoGame.drawMenu();
                return;

            case 50:
                // Intro: backdrop plus one dealer line. Lines 0-2 are picked at
                // random; 3 and 4 are shown on a low balance, and confirming on 4
                // leaves the table.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                // The intro line index in options[0] maps to text ids 179-183, each with its own
                // row argument.
                if (this.options[0] == 0) {
                    BlackjackScreen.drawMessageBox(179, 0, 46);
                } else if (this.options[0] == 1) {
                    BlackjackScreen.drawMessageBox(180, 1, 46);
                } else if (this.options[0] == 2) {
                    BlackjackScreen.drawMessageBox(181, 1, 46);
                } else if (this.options[0] == 3) {
                    BlackjackScreen.drawMessageBox(182, 0, 46);
                } else if (this.options[0] == 4) {
                    BlackjackScreen.drawMessageBox(183, 0, 46);
                }
                drawCenteredLabel();
                GameCanvas.leftSoftkey = 0;
                GameCanvas.rightSoftkey = -1;
                return;

            case 51:
                drawBetScreen();
                return;

            case 52:
                // Deal / hand play.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                BlackjackScreen.drawBalance();
                // Deal: options[0] counts frames 0-8. On frames 0 and 4 the moving card image is
                // drawn near the player side (centerY+20), and on frames 2 and 6 near the dealer
                // side (centerY-20). Frames 1, 3, 5 and 7 add the player's first card, the
                // dealer's first, the player's second and the dealer's face-down second.
                if (this.result == 0) {
                    if ((this.options[0] == 0) | (this.options[0] == 4)) {
                        GameCanvas.drawImage(33, GameCanvas.centerX,
                                GameCanvas.centerY + 20, 3);
                    } else if ((this.options[0] == 2) | (this.options[0] == 6)) {
                        GameCanvas.drawImage(33, GameCanvas.centerX,
                                GameCanvas.centerY - 20, 3);
                    }
                    if (((this.options[0] == 1) | (this.options[0] == 3)
                            | (this.options[0] == 5) | (this.options[0] == 7))
                            & (this.stage == 52)) {
                        // Combined with the outer test, this plays cue 146 only when options[0] is
                        // 1.
                        if (this.options[0] > 0 & this.options[0] < 3) {
                            CasinoGame.scheduleCue(146, false);
                        }
                    }
                    if (this.options[0] >= 1) {
                        this.drawHand(0, 2, 1, false);
                    }
                    if (this.options[0] >= 3) {
                        this.drawHand(1, 2, 1, false);
                    }
                    if (this.options[0] >= 5) {
                        this.drawHand(0, 2, 2, false);
                    }
                    if (this.options[0] >= 7) {
                        this.drawHand(1, 2, 2, true);
                    }
                    if (this.stage == 52) {
                        this.options[0]++;
                    }
                    // After frame 8 both hands hold two cards, but only the player's total is
                    // computed, so the dealer's label stays hidden while its second card is face
                    // down.
                    if (this.options[0] >= 9) {
                        this.result = 1;
                        hintFrames = 0;
                        this.options[0] = 0;
                        this.modes[0] = 2;
                        this.modes[1] = 2;
                        this.computeTotal(0);
                    }
                } else if (this.result == 1) {
                    this.drawHand(0, this.modes[0], this.modes[0], false);
                    this.drawHand(1, 2, 2, true);
                    // A player blackjack totals 21, so neither chatter nor the hit/stand dialog
                    // appears; options[0] just counts up until the stand below fires.
                    if (this.options[2] == 1) {
                        if (this.stage == 52) {
                            this.options[0]++;
                        }
                    } else {
                        // Dealer chatter depends on the player's total; five cards end the
                        // turn like 21.
                        if (this.modes[2] < 16 && this.modes[0] < 5) {
                            if (hintFrames < 12) {
                                BlackjackScreen.drawMessageBox(184, 0, 46);
                            }
                        } else if (this.modes[2] < 21 && this.modes[0] < 5) {
                            if (hintFrames < 12) {
                                BlackjackScreen.drawMessageBox(185, 0, 46);
                            }
                        } else if (this.modes[2] > 21) {
                            BlackjackScreen.drawMessageBox(188, 1, 46);
                            if (this.stage == 52) {
                                this.options[0]++;
                            }
                        } else if (this.modes[2] == 21 || this.modes[0] == 5) {
                            BlackjackScreen.drawMessageBox(186, 0, 46);
                            if (this.stage == 52) {
                                this.options[0]++;
                            }
                        }
                        if (this.stage == 52) {
                            // hintFrames counts frames here, so the hint boxes show only for the
                            // first 12 frames after each choice.
                            hintFrames++;
                        }
                    }
                    this.drawBadges();
                    if (this.modes[2] < 21 && this.modes[0] < 5) {
                        BlackjackScreen.drawTwoLineDialog(231, 232,
                                CasinoGame.location[2]);
                    }
                    // Automatic stand, taking the same steps as the stand key in onKey.
                    if (this.options[0] > 8) {
                        this.result = 4;
                        showdownFrames = 0;
                        hintFrames = GameCanvas.ticks & 1;
                        this.computeTotal(1);
                        this.evaluateRound();
                        this.options[0] = 0;
                    }
                } else if (this.result == 2) {
                    // 2 = player hit: animate the new card, then back to the
                    // hit/stand choice.
                    if (this.options[0] < 2) {
                        // Example: after a hit from two cards modes[0] is 3. On frames 0 and 1
                        // only two cards are drawn, with the moving card image on frame 1. From
                        // frame 2 the third card appears with cue 136. Because span equals the
                        // drawn count, the hand re-centres as it grows.
                        x = this.modes[0] - 1;
                    } else {
                        x = this.modes[0];
                    }
                    if ((this.options[0] == 2) & (this.stage == 52)) {
                        CasinoGame.scheduleCue(136, false);
                    }
                    this.drawHand(0, x, x, false);
                    this.drawHand(1, 2, 2, true);
                    if (this.options[0] == 1) {
                        GameCanvas.drawImage(33, GameCanvas.centerX,
                                GameCanvas.centerY + 20, 3);
                    }
                    if (this.stage == 52) {
                        this.options[0]++;
                    }
                    // Once options[0] reaches 6, control returns to the hit/stand choice with
                    // hintFrames at 0, so the chatter box shows again for 12 frames.
                    if (this.options[0] > 5) {
                        this.result = 1;
                        this.options[0] = 0;
                    }
                } else if (this.result == 3) {
                    // 3 = dealer draws a card: animate it, then evaluate again.
                    if (this.options[0] < 2) {
                        // Same timing as the player's hit. The showdown has already raised the
                        // dealer's count before this state starts, so frames 0 and 1 still show
                        // the old hand.
                        x = this.modes[1] - 1;
                    } else {
                        x = this.modes[1];
                    }
                    if ((this.options[0] == 2) & (this.stage == 52)) {
                        CasinoGame.scheduleCue(136, false);
                    }
                    this.drawHand(0, this.modes[0], this.modes[0], false);
                    this.drawHand(1, x, x, false);
                    if (this.options[0] == 1) {
                        GameCanvas.drawImage(33, GameCanvas.centerX,
                                GameCanvas.centerY - 20, 3);
                    }
                    if (this.stage == 52) {
                        this.options[0]++;
                    }
                    // The new dealer card is added to the dealer's total and evaluateRound runs
                    // again, so the dealer keeps drawing for as long as the outcome comes out as
                    // 2.
                    if (this.options[0] > 5) {
                        this.result = 4;
                        hintFrames = GameCanvas.ticks & 1;
                        this.options[0] = 0;
                        showdownFrames = 0;
                        this.computeTotal(1);
                        this.evaluateRound();
                    }
                } else if (this.result == 4) {
                    // 4 = showdown: outcome chatter, then settle or let the
                    // dealer draw.
                    this.drawHand(0, this.modes[0], this.modes[0], false);
                    this.drawHand(1, this.modes[1], this.modes[1], false);
                    this.drawBadges();
                    // showdownFrames counts the frames since the dealer's cards were shown, so the
                    // outcome message waits 7 frames.
                    if (showdownFrames > 6) {
                        // A dealer blackjack shows no outcome chatter; the settlement below
                        // decides it from the player's blackjack flag alone.
                        if (this.options[3] != 1) {
                            if (this.options[4] == 2) {
                                BlackjackScreen.drawMessageBox(187, 0, 46);
                            } else if (this.options[4] == 3) {
                                // doubleLayout, fixed for the round, chooses between two push
                                // lines and their box sizes.
                                if (doubleLayout != 0) {
                                    BlackjackScreen.drawMessageBox(190, 0, 62);
                                } else {
                                    BlackjackScreen.drawMessageBox(189, 0, 46);
                                }
                            } else {
                                x = -1;
                                y = 0;
                                // Codes 4 and 5 (player ahead) and 1 (player loses) each pick a
                                // text base and a row: with altLayout 0 they use bases 191 and 195
                                // on rows 1 and 2, otherwise bases 203 and 199 on row 0.
                                if ((this.options[4] == 4) | (this.options[4] == 5)) {
                                    if (altLayout == 0) {
                                        x = 191;
                                        y = 1;
                                    } else {
                                        x = 203;
                                    }
                                } else if (this.options[4] == 1) {
                                    if (altLayout == 0) {
                                        x = 195;
                                        y = 2;
                                    } else {
                                        x = 199;
                                    }
                                }
                                if (x != -1) {
                                    // Four consecutive text ids per outcome line (base +
                                    // remarkOffset 0..3) give variety. The base, row and box size
                                    // are picked per round by the layout flags set when betting
                                    // ends.
                                    BlackjackScreen.drawMessageBox(x + remarkOffset, y,
                                            altLayout == 0 ? 62 : 46);
                                }
                            }
                        }
                        if (this.stage == 52) {
                            this.options[0]++;
                        }
                    }
                    if (this.stage == 52) {
                        showdownFrames++;
                    }
                    // The showdown waits until options[0] passes 7. options[0] only advances once
                    // showdownFrames passes 6, so about 15 frames go by before the round settles.
                    if (this.options[0] > 7) {
                        // A dealer blackjack is a push when the player also has blackjack and a
                        // loss otherwise, whatever options[4] holds.
                        if (this.options[3] == 1) {
                            if (this.options[2] == 1) {
                                this.modes[4] = 2;
                            } else {
                                this.modes[4] = 1;
                            }
                            this.settleBet();
                        } else if (this.options[4] == 1) {
                            this.modes[4] = 1;
                            this.settleBet();
                        } else if (this.options[4] == 2) {
                            // Code 2 sends the dealer back to draw one more card (result 3). The
                            // count is raised here, so the draw animation shows the hand growing,
                            // and the outcome is evaluated again after that card.
                            this.result = 3;
                            this.modes[1]++;
                            this.options[0] = 0;
                        } else if (this.options[4] == 3) {
                            this.modes[4] = 2;
                            this.settleBet();
                        } else if ((this.options[4] == 4) | (this.options[4] == 5)) {
                            this.modes[4] = 0;
                            this.settleBet();
                        }
                    }
                }
                if (this.stage != 29) {
                    GameCanvas.leftSoftkey = 0;
                    GameCanvas.rightSoftkey = -1;
                }
                return;

            case 53:
                // Settlement: both hands face up and the outcome banner.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                BlackjackScreen.drawBalance();
                this.drawHand(0, this.modes[0], this.modes[0], false);
                this.drawHand(1, this.modes[1], this.modes[1], false);
                this.drawBadges();
                // The outcome banner shows for the first 25 frames of stage 53: image 287 for a
                // win, 286 for a loss and 288 for a push, while both hands and the badges stay on
                // screen.
                if (this.options[0] < 25) {
                    if (this.modes[4] == 0) {
                        GameCanvas.drawImage(GameCanvas.graphics, 287,
                                GameCanvas.centerX, GameCanvas.centerY - 8, 0);
                    } else if (this.modes[4] == 1) {
                        GameCanvas.drawImage(GameCanvas.graphics, 286,
                                GameCanvas.centerX, GameCanvas.centerY - 8, 0);
                    } else {
                        GameCanvas.drawImage(GameCanvas.graphics, 288,
                                GameCanvas.centerX, GameCanvas.centerY - 8, 0);
                    }
                }
                if (this.stage == 53) {
                    // options[0] keeps counting past 25, so the banner stays off until a confirm
                    // key starts the next intro.
                    this.options[0]++;
                }
                GameCanvas.leftSoftkey = 0;
                GameCanvas.rightSoftkey = -1;
                return;
        }
    }

    // ============================================================
    // Internal helpers for the blackjack scene.
    // ============================================================

    // Starts the intro: resets the round and picks the dealer's opening line
    // (line 3 when the balance is at or below the table's limit).
    private void startIntro() {
        // Image 24 is drawn on bufferGraphics rather than the frame graphics, centred horizontally
        // and in the height above the bottom 16 pixels.
        GameCanvas.drawImage(GameCanvas.bufferGraphics, 24, GameCanvas.centerX,
                (GameCanvas.screenHeight - 16) / 2, 3);

        this.result = 0;
        cardCount = 0;
        pot = 0L;
        // ticks % 3 picks intro line 0-2; this assumes ticks is not negative.
        this.options[0] = GameCanvas.ticks % 3;
        // The low-balance limit depends on casinoIndex: 100000 in casino 0, otherwise 1000000.
        if (CasinoGame.balances[0] <= (CasinoGame.casinoIndex == 0 ? 100000 : 1000000)) {
            this.options[0] = 3;
        }
        this.stage = 50;
    }

    // Draws the first endIdx cards of a hand (0 = player at the bottom,
    // 1 = dealer at the top), centred as if it held span cards, the last one
    // face down when holeDown is set, followed by the hand's total.
    private void drawHand(int who, int span, int endIdx, boolean holeDown) {
        int top;
        int first;
        int baseX;
        int y;
        int label;

        // The dealer row's top is at y 3; the player row's top is screenHeight - 68, leaving 16 +
        // 49 + 3 pixels below it.
        top = who != 0 ? 3 : GameCanvas.screenHeight - 16 - 49 - 3;
        // Cards overlap with a 19-pixel step, because idx * 38 is halved after multiplying.
        // Example: screenWidth 176 and span 2 give first = (176 - 57) / 2 = 59, so the cards sit
        // at x 59 and 78. Because first depends on span and not on endIdx, a partly dealt hand is
        // drawn at its final positions.
        first = (GameCanvas.screenWidth - (span + 1) * 38 / 2) / 2;
        for (int idx = 0; idx < endIdx; idx++) {
            BlackjackScreen.drawCard(this.hands[who].dealtCards[idx], first + idx * 38 / 2, top);
            // The face-down image (card -1) is drawn over the last dealt card at the same x,
            // hiding it.
            if (idx == endIdx - 1 && holeDown) {
                BlackjackScreen.drawCard(-1, (GameCanvas.screenWidth - (span + 1) * 38 / 2) / 2
                        + idx * 38 / 2, top);
            }
        }
        // Example: width 176 and span 2 give baseX = (176 + 95) / 2 = 135, so the tens digit sits
        // at x 117 and the units digit at 125, 20 pixels below the hand's top.
        baseX = (GameCanvas.screenWidth + ((span + 1) + 2) * 38 / 2) / 2;
        y = top + 20;
        // A total of 0 draws nothing, which keeps the dealer's total hidden until computeTotal(1)
        // runs at the stand. Digits come from spriteIds[6] in 7x9 cells, digit d at x offset d *
        // 7: for example, 18 draws cell 1 and then cell 8, and a total under 10 draws only one
        // digit.
        if ((label = who == 0 ? this.modes[2] : this.modes[3]) > 0) {
            if (label / 10 != 0) {
                GameCanvas.drawSprite(baseX - 18, y, spriteIds[6], label / 10 * 7, 0, 7, 9);
            }
            GameCanvas.drawSprite(baseX - 10, y, spriteIds[6], label % 10 * 7, 0, 7, 9);
        }
    }

    // Bust badges for either hand and blackjack badges (options[2]/options[3]).
    private void drawBadges() {
        // The player's badges sit at the left near the bottom, above the 16-pixel band, and the
        // dealer's at the left near the top; image 289 marks a bust and image 290 a blackjack.
        if (this.modes[2] > 21) {
            GameCanvas.drawImage(GameCanvas.graphics, 289, 5,
                    GameCanvas.screenHeight - 16 - 25, 1);
        }
        if (this.modes[3] > 21) {
            GameCanvas.drawImage(GameCanvas.graphics, 289, 5, 10, 1);
        }
        if (this.options[2] == 1) {
            GameCanvas.drawImage(GameCanvas.graphics, 290, 5,
                    GameCanvas.screenHeight - 16 - 20, 2);
        }
        if (this.options[3] == 1) {
            GameCanvas.drawImage(GameCanvas.graphics, 290, 5, 5, 3);
        }
    }

    // options[4] outcome codes: 1 = player loses, 2 = dealer must draw,
    //   3 = push, 4 = dealer bust, 5 = player blackjack ahead.
    private void evaluateRound() {
        // A player bust is checked first, so it loses even when the dealer has also busted.
        // Example: player 18 against dealer 15 gives 2 (dealer draws); if the dealer then reaches
        // 20 the code is 1, at 18 it is 3, at 24 it is 4. A tie at 16 or below, such as 16 against
        // 16, also makes the dealer draw.
        if (this.modes[2] <= 21) {
            if (this.modes[2] > this.modes[3]) {
                // A player blackjack ahead of the dealer takes code 5 and settles as a win without
                // the dealer drawing.
                if (this.options[2] == 1) {
                    this.options[4] = 5;
                } else {
                    this.options[4] = 2;
                }
            } else if (this.modes[2] == this.modes[3]) {
                if (this.modes[2] > 16) {
                    this.options[4] = 3;
                } else {
                    this.options[4] = 2;
                }
            } else if (this.modes[3] > 21) {
                this.options[4] = 4;
            } else {
                this.options[4] = 1;
            }
        } else {
            this.options[4] = 1;
        }
    }

    // Best total: one ace counts 11 unless that busts, the rest count 1.
    // options[who+2] is set for a two-card ace plus ten-value hand.
    private void computeTotal(int who) {
        int best;
        int card;
        int faceAces;

        best = 0;
        card = 0;
        faceAces = 0;
        // Only the first modes[who] dealt cards count. dealtCards % 13 + 2 gives a rank from 2 to
        // 14, where 11-13 count as 10 and 14 is the ace.
        for (int idx = 0; idx < this.modes[who]; idx++) {
            card = this.hands[who].dealtCards[idx] % 13 + 2;
            if ((card > 10) & (card < 14)) {
                card = 10;
            } else if (card == 14) {
                faceAces++;
                card = 0;
            }
            best += card;
        }
        // Every ace but one counts 1; the last counts 1 if the rest already exceed 10, else 11.
        // Example: A, A, 9 gives 9, then 10, then 21; A, K, 5 gives 15, then 16.
        if (faceAces > 0) {
            best += faceAces - 1;
            if (best > 10) {
                best++;
            } else {
                best += 11;
            }
        }
        // The blackjack flag needs exactly two cards with a single ace, the other card ranking
        // 10-13. This method only ever sets the flag; it is cleared when betting ends.
        if (this.modes[who] == 2 && faceAces == 1) {
            card = this.hands[who].dealtCards[0] % 13 + 2;
            if (card == 14) {
                card = this.hands[who].dealtCards[1] % 13 + 2;
                if (card > 9) {
                    this.options[who + 2] = 1;
                }
            } else if (card > 9) {
                this.options[who + 2] = 1;
            }
        }
        this.modes[who + 2] = best;
    }

    // Pays out by modes[4]: 0 = win (the pot, plus half again on a blackjack),
    // 1 = loss, otherwise push (half the pot).
    private void settleBet() {
        // options[0] is reset so that stage 53 counts banner frames from 0.
        this.options[0] = 0;
        // Example with pot 1000: a win adds 1000, or 1500 with a player blackjack; a push adds
        // 500; a loss adds nothing. Cue 156 plays on a win and cue 157 otherwise.
        if (this.modes[4] == 0) {
            CasinoGame.balances[0] += pot;
            if (this.options[2] == 1) {
                CasinoGame.balances[0] = CasinoGame.balances[0] + (pot >> 1);
            }
            CasinoGame.scheduleCue(156, false);
        } else if (this.modes[4] == 1) {
            CasinoGame.scheduleCue(157, false);
        } else {
            CasinoGame.balances[0] = CasinoGame.balances[0] + (pot >> 1);
            CasinoGame.scheduleCue(157, false);
        }
        // The pot is cleared after payment so that nothing carries into the next round; startIntro
        // clears it as well.
        pot = 0L;
        this.stage = 53;
    }

    // Sorts the hand's cards by rank, highest first.
    public final void sortHand(int who) {
        int tmp;

        // This insertion sort only covers sortedCards[0..6], so the hand must hold at least seven
        // entries. Only the rank (mod 13) is compared, and the sort is stable, so equal ranks keep
        // their order.
        for (int outer = 1; outer < 7; outer++) {
            // Under computeTotal's mapping the ace is card % 13 == 12, so aces sort first and twos
            // (0) sort last.
            for (int inner = outer; inner > 0
                    && this.hands[who].sortedCards[inner] % 13 > this.hands[who].sortedCards[inner - 1] % 13; inner--) {
                tmp = this.hands[who].sortedCards[inner - 1];
                this.hands[who].sortedCards[inner - 1] = this.hands[who].sortedCards[inner];
                this.hands[who].sortedCards[inner] = tmp;
            }
        }
    }
}
