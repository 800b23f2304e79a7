/*
 * Plays a four-seat poker round with seven cards per seat, seat 0 being the player. startRound
 * ranks every seat's final seven cards up front and orders the seats by strength. onExit then
 * draws one frame per call of a pokerState machine: 22 waits, 23 antes, 24 deals, 25 picks the up
 * card, 26 bets, 27 reveals the last card, 28 shows results, and 998/999 play on undrawn after the
 * player folds. onKey moves between those states. Inherited hands[], options[] (per-state
 * counters) and static BlackjackScreen fields such as cardCount, pot, leadSeat and turnStep carry
 * state between calls, and rankHands re-reads face-up cards before each betting round.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Poker game screen.
 */
public final class PokerTable extends BlackjackScreen {

    // Ante paid by every seat at the start of a round
    private static long betUnit = 0;

    // Spacing between the cards of a seat's row
    private static int slotWidth = 19;
    /**
     * Vertical step between the cards of a side seat. drawTable recomputes it from the screen
     * height and caps it at 22, and it ends up in layout[7] and layout[15], the y step of seats 1
     * and 3.
     */
    private static int slotHeight = 22;

    // Card row of each seat: x, y, x step, y step
    private static int[] layout = {62, 250, 19, 0, 0, 80, 0, 22, 26, 0, 19, 9, 202, 36, 0, 22};

    // Chip size (sprite row 0..4) of the bet being animated, kept across its frames
    private int chipSize;

    /** Creates a poker table. */
    public PokerTable() {
        // Starting at -1 sends the first onExit calls through the entry sequence. setScreen on the
        // next line sets the same value again.
        pokerState = -1;
        // Screen 5 is the entry sequence that, in onExit, seats the opponents and then starts the
        // first round.
        setScreen(5);
        // Size of the ante and of an opening bet. Amounts are passed to formatMoney divided by 10,
        // so level 0 antes 100 (shown from 10) and any other level antes 10000 (shown from 1000).
        betUnit = (CasinoGame.location[1] == 0 ? 100L : 10000L);
    }

    /**
     * Starts a new round and ranks the best five of each seat's seven cards:
     * 102 = high card, 103 = one pair, 104 = two pair, 105 = three of a kind,
     * 106 = straight, 107 = ace-high straight, 108 = flush, 109 = full house,
     * 110 = four of a kind, 111 = straight flush, 112 = royal flush.
     */
    private void startRound() {
        // options[2] starts at 0 and ends up holding the last seat whose portrait was rebuilt, or
        // a random seat 1-3 on a timed entry.
        options[2] = 0;
        BlackjackScreen.resultCode = 0;
        // result 2 ends play at this table. Screen 10's entry sequence in onExit saves the game
        // and starts a transition, and no round is dealt.
        if (result == 2) {
            CasinoGame.mode = 0;
            setScreen(10);
            return;
        }
        // After a saved game is continued, each computer seat's portrait sprite is rebuilt from
        // its characterId. Levels 0 and 1 index different sprite ranges.
        if (result == 1) {
            for (int k = 1; k < 4; k++) {
                // Worked numbers: at level 0, characterId 1 gives sprite 93. At level 1,
                // characterId 6 gives 98 + 6 - 5 - 1 = 98.
                if (CasinoGame.location[1] == 0)
                    BlackjackScreen.spriteIds[k] = 93 + hands[k].characterId - 1;
                else if (CasinoGame.location[1] == 1)
                    BlackjackScreen.spriteIds[k] = 98 + hands[k].characterId - 5 - 1;
                assignPlayStyle(k);
                options[2] = k;
            }
            // The game is saved right after the three computer seats are rebuilt, before the table
            // is drawn.
            CasinoGame.saveGame();
        } else if (result == 0) {
            // Set by onExit() on a timed entry. loadGame runs with result temporarily at 3, and
            // result is back to 0 afterwards.
            if (BlackjackScreen.enteringTable == 1) {
                result = 3;
                // Math.abs of nextInt() % 3 is 0, 1 or 2, so the chosen seat is 1, 2 or 3 and
                // never the player's seat 0.
                options[2] = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
                CasinoGame.loadGame();
                BlackjackScreen.enteringTable = 0;
                result = 0;
            }
        }
        // The background and empty card frames are redrawn into the buffer before any card of the
        // new round is drawn on top.
        drawTable();
        // folded must be cleared before dealing, because dealNextCard skips folded seats.
        // totalStake restarts at 0 so it holds only this round's antes and bets.
        for (int k = 0; k < 4; k++) {
            hands[k].folded = false;
            hands[k].totalStake = 0;
            hands[k].actionCount = 0;
        }
        // The scans below compare neighbours in sortedCards, so they rely on descending rank order
        // with equal ranks adjacent. card % 13 is the rank (12 the ace, 0 the deuce) and card / 13
        // is the suit.
        shuffleDeck();
        for (int seat = 0; seat < 4; seat++) {
            sortHand(seat);
            // rank stays 0 until a check succeeds. Each later check runs only while it is still 0,
            // so the first hit, going from the strongest class down, is kept.
            int rank = 0;
            int suit = 0;
            int[] suited = new int[7];
            // suitCount[s] counts the cards of suit s. With seven cards, at most one suit can
            // reach five.
            int[] suitCount = new int[4];
            for (int s = 0; s < 4; s++)
                suitCount[s] = 0;
            for (int c = 0; c < 7; c++) {
                suit = hands[seat].sortedCards[c] / 13;
                suitCount[suit]++;
            }
            // Flush
            for (int s = 0; s < 4; s++)
                if (suitCount[s] >= 5) {
                    // suit keeps the flush suit, which is reused below to collect only that suit's
                    // cards.
                    rank = 108;
                    suit = s;
                    break;
                }
            if (rank == 108) {
                // suited gets every flush-suit card in descending order. The first five also
                // become rankedCards in case the hand is a plain flush.
                int n = 0;
                for (int c = 0; c < 7; c++)
                    if (hands[seat].sortedCards[c] / 13 == suit) {
                        suited[n] = hands[seat].sortedCards[c];
                        if (n < 5)
                            hands[seat].rankedCards[n] = hands[seat].sortedCards[c];
                        n++;
                    }
                // The condition is true unless the top suited card is an ace, the lowest four
                // are 5-4-3-2 and no six makes the higher run. In that case the wheel branch is
                // taken instead.
                if (suited[0] % 13 != 12 ||
                    suited[suitCount[suit] - 1] % 13 != 0 ||
                    suited[suitCount[suit] - 2] % 13 != 1 ||
                    suited[suitCount[suit] - 3] % 13 != 2 ||
                    suited[suitCount[suit] - 4] % 13 != 3 ||
                    suited[suitCount[suit] - 5] % 13 == 4) {
                    // Straight flush
                    for (int start = 0; start < suitCount[suit] - 4; start++) {
                        // run counts consecutive one-step drops from suited[start], and four drops
                        // mean five cards in a row. Example: values 24, 23, 22, 21, 20 give run 4
                        // at start 0. Raw values can be compared because every card here shares
                        // one suit.
                        int run = 0;
                        for (int step = 0; step < 4 && suited[start + step] - 1 == suited[start + step + 1]; step++)
                            run++;
                        // The loop starts at the top card, so the highest run is found first, and
                        // those five cards overwrite rankedCards.
                        if (run == 4) {
                            hands[seat].rankedCards[0] = suited[start];
                            hands[seat].rankedCards[1] = suited[start + 1];
                            hands[seat].rankedCards[2] = suited[start + 2];
                            hands[seat].rankedCards[3] = suited[start + 3];
                            hands[seat].rankedCards[4] = suited[start + 4];
                            rank = 111;
                            break;
                        }
                    }
                } else {
                    // Five-high straight flush, the ace counting low
                    hands[seat].rankedCards[0] = suited[0];
                    // Stored order is ace, then two, three, four, five. suited[count - 1] is the
                    // deuce (rank 0) and each earlier index is one rank higher.
                    hands[seat].rankedCards[1] = suited[suitCount[suit] - 1];
                    hands[seat].rankedCards[2] = suited[suitCount[suit] - 2];
                    hands[seat].rankedCards[3] = suited[suitCount[suit] - 3];
                    hands[seat].rankedCards[4] = suited[suitCount[suit] - 4];
                    rank = 111;
                }
            }
            // A straight flush headed by ace then king becomes 112. The five-high straight flush
            // also starts with an ace, but its second card is the deuce, so it stays 111.
            if (rank == 111 && hands[seat].rankedCards[0] % 13 == 12 && hands[seat].rankedCards[1] % 13 == 11)
                rank = 112;
            if (rank == 0) {
                // Four of a kind
                for (int c = 0; c < 4; c++) {
                    // same counts this card plus every later card of the same rank. c only goes up
                    // to 3, because four equal cards starting at position 4 would run past index
                    // 6.
                    int same = 1;
                    for (int o = 1; o < 7 - c; o++)
                        if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[c + o] % 13)
                            same++;

                    if (same == 4) {
                        // All four matching cards go to rankedCards[0..3].
                        int n = 0;
                        for (int d = 0; d < 7; d++)
                            if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[d] % 13) {
                                hands[seat].rankedCards[n] = hands[seat].sortedCards[d];
                                n++;
                            }

                        // The kicker is the first card of another rank among positions 0-4. With
                        // four cards of one rank, at least one of those five positions holds
                        // another rank, so rankedCards[4] is filled and rank becomes 110.
                        for (int d = 0; d < 5; d++)
                            if (hands[seat].sortedCards[c] % 13 != hands[seat].sortedCards[d] % 13) {
                                hands[seat].rankedCards[4] = hands[seat].sortedCards[d];
                                rank = 110;
                                break;
                            }

                        break;
                    }
                }
            }
            if (rank == 0) {
                // Full house
                for (int c = 0; c < 5; c++) {
                    // The first c with same == 3 is the highest three of a kind in the descending
                    // list. c stops at 4, so c + 2 stays within the seven cards.
                    int same = 1;
                    for (int o = 1; o < 7 - c; o++)
                        if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[c + o] % 13)
                            same++;

                    if (same == 3) {
                        int n = 0;
                        for (int d = 0; d < 7; d++)
                            if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[d] % 13) {
                                hands[seat].rankedCards[n] = hands[seat].sortedCards[d];
                                n++;
                            }

                        // Looks for a pair among the other ranks. pair reaches 2 at the first
                        // later card of the same rank, so the highest other pair, or two cards of
                        // a second three of a kind, fill rankedCards[3] and [4].
                        for (int p = 0; p < 6; p++) {
                            if (hands[seat].rankedCards[0] % 13 == hands[seat].sortedCards[p] % 13)
                                continue;
                            int pair = 1;
                            for (int o = 1; o < 7 - p; o++) {
                                if (hands[seat].sortedCards[p] % 13 == hands[seat].sortedCards[p + o] % 13)
                                    pair++;
                                if (pair != 2)
                                    continue;
                                hands[seat].rankedCards[3] = hands[seat].sortedCards[p];
                                hands[seat].rankedCards[4] = hands[seat].sortedCards[p + o];
                                rank = 109;
                                break;
                            }

                            if (rank != 0)
                                break;
                        }

                        // The search stops after the highest three of a kind either way. Without a
                        // pair, rank stays 0 and the straight and three-of-a-kind checks run next.
                        break;
                    }
                }
            }
            if (rank == 0) {
                // Straight: keep the highest card of each rank, then look for five in a row
                int[] distinct = new int[7];
                // count is how many distinct ranks distinct[] holds, in descending order, keeping
                // the higher raw value of each rank.
                int count = 0;
                for (int c = 0; c < 6; c++) {
                    // same counts how many of the next two cards share this card's rank. At c == 5
                    // only index 6 is compared, so the loop never reads past the seventh card.
                    int same = 0;
                    for (int o = 1; o < 3; o++) {
                        if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[c + o] % 13)
                            same++;
                        if (c == 5)
                            break;
                    }

                    // A pair keeps the higher raw value of the two and skips the partner. Three of
                    // a kind keeps the highest of the three and skips two.
                    if (same == 1) {
                        if (hands[seat].sortedCards[c] > hands[seat].sortedCards[c + 1])
                            distinct[count] = hands[seat].sortedCards[c];
                        else
                            distinct[count] = hands[seat].sortedCards[c + 1];
                        count++;
                        c++;
                    } else
                    if (same == 2) {
                        if (hands[seat].sortedCards[c] > hands[seat].sortedCards[c + 1]) {
                            if (hands[seat].sortedCards[c] > hands[seat].sortedCards[c + 2])
                                distinct[count] = hands[seat].sortedCards[c];
                            else
                                distinct[count] = hands[seat].sortedCards[c + 2];
                        } else
                        if (hands[seat].sortedCards[c + 1] > hands[seat].sortedCards[c + 2])
                            distinct[count] = hands[seat].sortedCards[c + 1];
                        else
                            distinct[count] = hands[seat].sortedCards[c + 2];
                        count++;
                        c += 2;
                    } else {
                        distinct[count] = hands[seat].sortedCards[c];
                        count++;
                    }
                    // Once c is 5 the loop will not visit index 6, so the seventh card is added
                    // here. Example: ranks K K Q J 9 9 5 step from the 9 pair at 4 to c = 5, add
                    // the 5, and give distinct K, Q, J, 9, 5.
                    if (c == 5) {
                        distinct[count] = hands[seat].sortedCards[c + 1];
                        count++;
                    }
                }

                // A straight needs at least five distinct ranks.
                if (count >= 5) {
                    // Wheel straight: an ace at the top and 5-4-3-2 at the bottom, with no six
                    // for a higher run. It is stored ace first and ranked 106, below any higher
                    // straight.
                    if (distinct[0] % 13 == 12 &&
                        distinct[count - 1] % 13 == 0 &&
                        distinct[count - 2] % 13 == 1 &&
                        distinct[count - 3] % 13 == 2 &&
                        distinct[count - 4] % 13 == 3 &&
                        distinct[count - 5] % 13 != 4) {
                        // Stored in the same order as the five-high straight flush: ace first,
                        // then two up to five.
                        hands[seat].rankedCards[0] = distinct[0];
                        hands[seat].rankedCards[1] = distinct[count - 1];
                        hands[seat].rankedCards[2] = distinct[count - 2];
                        hands[seat].rankedCards[3] = distinct[count - 3];
                        hands[seat].rankedCards[4] = distinct[count - 4];
                        rank = 106;
                    } else {
                        // Runs are tried from the highest start, comparing ranks only, so the
                        // highest straight is taken. Example: distinct ranks A K Q J 10 5 give a
                        // run at start 0.
                        for (int start = 0; start < count - 4; start++) {
                            int run = 0;
                            for (int step = 0; step < 4; step++) {
                                if (distinct[start + step] % 13 - 1 != distinct[start + step + 1] % 13)
                                    break;
                                run++;
                                if (run == 4) {
                                    hands[seat].rankedCards[0] = distinct[start];
                                    hands[seat].rankedCards[1] = distinct[start + 1];
                                    hands[seat].rankedCards[2] = distinct[start + 2];
                                    hands[seat].rankedCards[3] = distinct[start + 3];
                                    hands[seat].rankedCards[4] = distinct[start + 4];
                                    // Only a run led by an ace (A K Q J 10) gets 107. Every other
                                    // straight found here, such as 9 8 7 6 5, gets 106.
                                    if (hands[seat].rankedCards[0] % 13 == 12)
                                        rank = 107;
                                    else
                                        rank = 106;
                                    break;
                                }
                            }

                            if (run == 4)
                                break;
                        }
                    }
                }
            }
            if (rank == 0) {
                // Three of a kind
                int c = 0;
                // Three of a kind sits in adjacent positions of the sorted cards, so comparing
                // each card with the next two is enough. c stops at 4, so c + 2 stays in range.
                while (c < 5) {
                    int same = 0;
                    for (int o = 1; o < 3; o++)
                        if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[c + o] % 13)
                            same++;

                    // c is left at the first card of the three, and the kicker loop below uses it.
                    if (same == 2) {
                        hands[seat].rankedCards[0] = hands[seat].sortedCards[c];
                        hands[seat].rankedCards[1] = hands[seat].sortedCards[c + 1];
                        hands[seat].rankedCards[2] = hands[seat].sortedCards[c + 2];
                        rank = 105;
                        break;
                    }
                    c++;
                }

                if (rank != 0) {
                    // Kickers are the first two cards of another rank, which in descending order
                    // are the two highest. Example: 9 9 9 K 7 4 2 gives rankedCards 9 9 9 K 7.
                    int n = 3;
                    for (int d = 0; d < 7; d++) {
                        if (hands[seat].sortedCards[c] % 13 != hands[seat].sortedCards[d] % 13) {
                            hands[seat].rankedCards[n] = hands[seat].sortedCards[d];
                            n++;
                        }
                        if (n == 5)
                            break;
                    }
                }
            }
            if (rank == 0) {
                // Two pair, one pair or high card
                int n = 0;
                // Each adjacent equal pair adds both its cards. Three and four of a kind were
                // ruled out above, so each rank gives at most one pair here.
                for (int c = 0; c < 6; c++) {
                    if (hands[seat].sortedCards[c] % 13 == hands[seat].sortedCards[c + 1] % 13) {
                        hands[seat].rankedCards[n++] = hands[seat].sortedCards[c];
                        hands[seat].rankedCards[n++] = hands[seat].sortedCards[c + 1];
                    }
                    // The first two pairs found are the two highest, and a third pair is not taken
                    // as a pair. The kicker is the first card of neither pair's rank, which may
                    // come from that third pair.
                    if (n == 4) {
                        rank = 104;
                        for (int d = 0; d < 7; d++) {
                            if (hands[seat].rankedCards[0] % 13 != hands[seat].sortedCards[d] % 13 &&
                                    hands[seat].rankedCards[2] % 13 != hands[seat].sortedCards[d] % 13) {
                                hands[seat].rankedCards[4] = hands[seat].sortedCards[d];
                                break;
                            }
                        }
                        break;
                    }
                }

                // With one pair, rankedCards[2..4] become the three highest other cards.
                if (n == 2) {
                    rank = 103;
                    int m = 2;
                    for (int d = 0; d < 7; d++) {
                        if (hands[seat].rankedCards[0] % 13 != hands[seat].sortedCards[d] % 13) {
                            hands[seat].rankedCards[m] = hands[seat].sortedCards[d];
                            m++;
                        }
                        if (m == 5)
                            break;
                    }
                } else if (n == 0) {
                    // No pair: the top five sorted cards are the hand.
                    rank = 102;
                    for (int d = 0; d < 5; d++)
                        hands[seat].rankedCards[d] = hands[seat].sortedCards[d];
                }
            }
            // handRank is assigned only here in this class and stays fixed for the round.
            // chooseAction, resolveRound's ordering and the result screen read it.
            hands[seat].handRank = rank;
        }

        // Order the seats from the strongest hand to the weakest
        int[] ranks = new int[4];
        // Insertion sort of the seats by handRank, highest first. Equal ranks are ordered by
        // compareHands, and the two entries are swapped when it returns 1 for the earlier and
        // later seat.
        int[] order = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            ranks[seat] = hands[seat].handRank;
            order[seat] = seat;
        }

        for (int n = 1; n < 4; n++) {
            for (int p = n; p > 0; p--)
                if (ranks[p] == ranks[p - 1]) {
                    if (compareHands(order[p - 1], order[p]) == 1) {
                        int savedRank = ranks[p - 1];
                        int savedSeat = order[p - 1];
                        ranks[p - 1] = ranks[p];
                        order[p - 1] = order[p];
                        ranks[p] = savedRank;
                        order[p] = savedSeat;
                    }
                } else
                if (ranks[p] > ranks[p - 1]) {
                    int savedRank = ranks[p - 1];
                    int savedSeat = order[p - 1];
                    ranks[p - 1] = ranks[p];
                    order[p - 1] = order[p];
                    ranks[p] = savedRank;
                    order[p] = savedSeat;
                } else {
                    // A lower rank than the left neighbour ends this pass.
                    break;
                }
        }

        // seatOrder becomes each seat's place, 0 for the strongest hand. Example: ranks 103, 108,
        // 103, 102 for seats 0-3 give seat 1 place 0 and seat 3 place 3, with seats 0 and 2 in
        // places 1 and 2 in the order compareHands decides.
        for (int seat = 0; seat < 4; seat++) {
            for (int p = 0; p < 4; p++)
                if (seat == order[p]) {
                    hands[seat].seatOrder = p;
                    break;
                }
        }

        // The round's counters start clean. pokerState 22 then waits in onKey for the start key,
        // which takes the antes.
        BlackjackScreen.selectedHand = 0;
        BlackjackScreen.cardCount = 0;
        BlackjackScreen.pot = 0;
        BlackjackScreen.winnings = 0;
        pokerState = 22;
    }

    /** Opens the pause overlay, remembering the current state. */
    private void suspend() {
        // The current state is kept in CasinoGame.menuReturnPhase, and a resume key in state 9 returns to
        // it.
        CasinoGame.menuReturnPhase = pokerState;
        // While paused, onExit redraws only states 23, 24 and 28, plus the hand panel; any other
        // saved state shows just the panel.
        pokerState = 9;
    }

    /**
     * Picks a chip's start position at a seat and its random target in the pot area.
     * @param seat Seat position (0-3)
     * @param chip Chip index
     */
    private static void placeChip(int seat, int chip) {
        // x and y are random points within an eighth of the screen size around the centre. Seats 0
        // and 2 use x and seats 1 and 3 use y, and the other coordinate is fixed at that seat's
        // edge.
        int x = GameCanvas.randomBetween(GameCanvas.centerX - GameCanvas.screenWidth / 8, GameCanvas.centerX + GameCanvas.screenWidth / 8);
        int y = GameCanvas.randomBetween(GameCanvas.centerY - GameCanvas.screenHeight / 8, GameCanvas.centerY + GameCanvas.screenHeight / 8);
        switch (seat) {
            case 0:
                BlackjackScreen.chipStartX[0] = x;
                // 14 px above seat 0's card row, which drawTable puts at screenHeight - 16 - 49.
                BlackjackScreen.chipStartY[0] = GameCanvas.screenHeight - 16 - 49 - 14;
                break;

            case 1:
                BlackjackScreen.chipStartX[1] = 38;
                BlackjackScreen.chipStartY[1] = y;
                break;

            case 2:
                BlackjackScreen.chipStartX[2] = x;
                BlackjackScreen.chipStartY[2] = 49;
                break;

            case 3:
                BlackjackScreen.chipStartX[3] = GameCanvas.screenWidth - 38 - 14;
                BlackjackScreen.chipStartY[3] = y - 16;
                break;
        }
        // Targets fall in the middle third of the screen. Example: screenWidth 240 gives x from 80
        // to 160 - 14 = 146. Callers in this class pass the same number as seat and chip.
        BlackjackScreen.chipTargetX[chip] = GameCanvas.randomBetween(GameCanvas.screenWidth / 3, (GameCanvas.screenWidth << 1) / 3 - 14);
        BlackjackScreen.chipTargetY[chip] = GameCanvas.randomBetween((GameCanvas.screenHeight - 16) / 3, (GameCanvas.screenHeight - 16 << 1) / 3 - 14);
    }

    /** Animates the antes moving into the pot. */
    private void animateAntes() {
        // Each frame starts from the buffer image, so the moving chips are drawn fresh with no
        // trail.
        GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
        drawBalances();
        // Each chip is drawn options[0]/6 of the way from its start to its target. Example: start
        // y 240 and target y 110 at frame 3 give 240 + (-130) * 3 / 6 = 175.
        for (int i = 0; i < 4; i++)
            GameCanvas.drawSprite(BlackjackScreen.chipStartX[i] + (BlackjackScreen.chipTargetX[i] - BlackjackScreen.chipStartX[i]) * options[0] / 6, BlackjackScreen.chipStartY[i] + (BlackjackScreen.chipTargetY[i] - BlackjackScreen.chipStartY[i]) * options[0] / 6, 39, 0, 0, 16, 15);

        // The frame only advances in state 23, so the paused redraw in state 9 repeats the same
        // frame.
        if (pokerState == 23)
            options[0]++;
        // After frame 6 the chips are stamped at their targets into the buffer so they remain on
        // the table, and dealing of the first card begins.
        if (options[0] > 5) {
            for (int j = 0; j < 4; j++)
                GameCanvas.drawSprite(BlackjackScreen.chipTargetX[j], BlackjackScreen.chipTargetY[j], 39, 0, 0, 16, 15, GameCanvas.bufferGraphics);

            pokerState = 100;
            startDealing();
        }
        GameCanvas.leftSoftkey = 7;
    }

    /** Starts dealing the next card to every seat. */
    private void startDealing() {
        // options[0] is the frame of the card in flight and options[1] how many seats the current
        // card has reached. Both restart for each new card round.
        options[0] = 0;
        options[1] = 0;
        pokerState = 24;
    }

    /** Draws the table background and empty card slots. */
    private static void drawTable() {
        // Tiles image 21 over the whole screen in 32 px steps before the centre image and the card
        // frames are drawn.
        GameCanvas.clearBuffer();
        for (int x = 0; x < GameCanvas.screenWidth; x += 32) {
            for (int y = 0; y < GameCanvas.screenHeight; y += 32)
                GameCanvas.drawImage(21, x, y, 20);

        }

        // Anchor 3 is HCENTER | VCENTER, so image 22 is centred on centerX and (screenHeight - 16)
        // / 2.
        GameCanvas.drawImage(22, GameCanvas.centerX, (GameCanvas.screenHeight - 16) / 2, 3);
        // The height left after 16 px, two 49 px card rows and 60 px is split into six gaps for
        // seven overlapping cards. Example: screenHeight 320 gives 146 / 6 = 24, capped to 22.
        slotHeight = (GameCanvas.screenHeight - 16 - 49 - 60 - 49) / 6;
        if (slotHeight > 22)
            slotHeight = 22;
        // Same for the width. Example: screenWidth 240 gives (240 - 76 - 38) / 6 = 21, capped to
        // 20.
        slotWidth = (GameCanvas.screenWidth - 76 - 38) / 6;
        if (slotWidth > 20)
            slotWidth = 20;
        // Four entries per seat: x, y, x step, y step. Seat 0 runs along the bottom from x 57,
        // seat 1 down the left from y 89, seat 2 along the top from x 19, and seat 3 down the
        // right from y 20.
        layout[0] = 57;
        layout[1] = GameCanvas.screenHeight - 16 - 49;
        layout[2] = slotWidth;
        layout[3] = 0;
        layout[4] = 0;
        layout[5] = 89;
        layout[6] = 0;
        layout[7] = slotHeight;
        layout[8] = 19;
        layout[9] = 0;
        layout[10] = slotWidth;
        layout[11] = 0;
        layout[12] = GameCanvas.screenWidth - 38;
        layout[13] = 20;
        layout[14] = 0;
        layout[15] = slotHeight;
        GameCanvas.setColor(181, 181, 173);
        // A grey frame 1 px larger than each row sits behind it. Horizontal rows are 38 + 6 steps
        // wide and 49 tall, and vertical rows are 38 wide and 49 + 6 steps tall.
        for (int seat = 0; seat < 4; seat++)
            if (seat == 0 || seat == 2)
                GameCanvas.fillRect(layout[seat * 4] - 1, layout[seat * 4 + 1] - 1, 38 + 6 * layout[seat * 4 + 2] + 2, 51);
            else
                GameCanvas.fillRect(layout[seat * 4] - 1, layout[seat * 4 + 1] - 1, 40, 49 + 6 * layout[seat * 4 + 3] + 2);

        GameCanvas.flushBuffer();
    }

    /**
     * Draws a card at a seat's slot, or at an absolute position when flag 2 is set.
     * Flag 1 lowers the card; a negative card draws its back.
     */
    private static void drawCard(int seatOrX, int slotOrY, int card, int flags, Graphics g) {
        int x;
        int y;
        if ((flags & 2) != 0) {
            x = seatOrX;
            y = slotOrY;
        } else {
            // Without flag 2, the position is the seat's origin plus slot times its step. Example:
            // seat 0, slot 3 and slotWidth 20 give x = 57 + 60 = 117 at y layout[1].
            int left = layout[seatOrX * 4];
            int top = layout[seatOrX * 4 + 1];
            x = left + layout[seatOrX * 4 + 2] * slotOrY;
            y = top + layout[seatOrX * 4 + 3] * slotOrY;
        }
        // Flag 1 drops the card by 5 px. startBettingRound uses this for cards that are not part of the
        // hand, so the hand's cards stand out.
        if ((flags & 1) != 0)
            y += 5;
        // Sprite 33 is the card back. A face uses sprite 29 + suit at column rank * 38 in 38 x 49
        // cells. Example: card 27 is sprite 31, rank 1, source x 38.
        int sprite = 33;
        int face = 0;
        if (card >= 0) {
            sprite = 29 + card / 13;
            face = card % 13;
        }
        GameCanvas.drawSprite(x, y, sprite, face * 38, 0, 38, 49, g);
    }

    /**
     * Deals the current card to the next seat.
     */
    private void dealNextCard() {
        // Dealing starts at seat leadSeat and goes around the table. options[1] counts the seats
        // served for the current card (0-3).
        int seat = (BlackjackScreen.leadSeat + options[1]) % 4;
        // A folded seat gets no card and no animation frame. options[1] still moves on, so the
        // seat count for this card still reaches four.
        if (hands[seat].folded) {
            options[1]++;
            // Four seats visited means this card round is complete and cardCount moves to the next
            // card. The branches match the ones for a seat that got its card.
            if (options[1] > 3) {
                BlackjackScreen.cardCount++;
                options[1] = 0;
                // After three cards the player picks the up card, and after the fourth to sixth a
                // betting round starts. After the seventh, the reveal runs if the player is still
                // in; otherwise betting goes on directly.
                if (BlackjackScreen.cardCount == 3) {
                    startUpCardChoice();
                } else if (BlackjackScreen.cardCount > 3 && BlackjackScreen.cardCount < 7) {
                    startBettingRound();
                } else if (BlackjackScreen.cardCount == 7) {
                    if (!hands[0].folded) {
                        startReveal();
                    } else {
                        startBettingRound();
                    }
                }
            }
            return;
        } else {
            // The frame only advances in state 24, so pausing freezes the card in flight.
            if (pokerState == 24)
                options[0]++;
            // Frame 2 lands the card in the buffer. Slots 0-2 and 6 are drawn face down and slots
            // 3-5 face up; every seat's slot 2 is turned up after the choice in onKey state 25.
            if (options[0] == 2) {
                CasinoGame.scheduleCue(136, false);
                if (BlackjackScreen.cardCount < 3) {
                    drawPlayerCard(seat, 1);
                } else if (BlackjackScreen.cardCount > 2 && BlackjackScreen.cardCount < 6) {
                    drawPlayerCard(seat, 0);
                } else if (BlackjackScreen.cardCount == 6) {
                    drawPlayerCard(seat, 1);
                }
                // The updated buffer is shown at once, so the landed card appears this frame.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                drawBalances();
                options[1]++;
                // The frame counter restarts for the next seat.
                options[0] = 0;
                if (options[1] > 3) {
                    BlackjackScreen.cardCount++;
                    options[1] = 0;
                    if (BlackjackScreen.cardCount == 3) {
                        startUpCardChoice();
                    } else if (BlackjackScreen.cardCount > 3 && BlackjackScreen.cardCount < 7) {
                        startBettingRound();
                    } else if (BlackjackScreen.cardCount == 7) {
                        if (!hands[0].folded)
                            startReveal();
                        else
                            startBettingRound();
                    }
                }
            } else if (options[0] == 1) {
                // Frame 1 draws a card back one step out from the centre toward the seat:
                // down-right for seat 0, left for 1, up-left for 2 and right for 3. Example: seat
                // 1 is drawn at centerX - 30, centerY + 8.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                drawBalances();
                switch (seat) {
                    case 0:
                        GameCanvas.drawImage(33, GameCanvas.centerX + options[0] * 15, GameCanvas.centerY + options[0] * 30, 3);
                    break;

                    case 1:
                        GameCanvas.drawImage(33, GameCanvas.centerX - options[0] * 30, GameCanvas.centerY + 8 * options[0], 3);
                    break;

                    case 2:
                        GameCanvas.drawImage(33, GameCanvas.centerX - options[0] * 15, GameCanvas.centerY - options[0] * 30, 3);
                    break;

                    case 3:
                        GameCanvas.drawImage(33, GameCanvas.centerX + options[0] * 30, GameCanvas.centerY - 8 * options[0], 3);
                    break;
                }
            }
        }
        GameCanvas.leftSoftkey = 7;
        if (hands[0].folded) {
            GameCanvas.graphics.setColor(255, 255, 255);
            GameCanvas.rightSoftkey = 5;
        }
    }

    /**
     * Draws the current card of a seat.
     * @param seat Player seat
     * @param faceDown 0=show card, otherwise its back
     */
    private void drawPlayerCard(int seat, int faceDown) {
        // cardCount is both the slot and the index into dealtCards. Callers set cardCount to the
        // slot they want first, as onKey state 25, onExit state 27 and resolveRound do.
        drawCard(seat, BlackjackScreen.cardCount, faceDown == 0 ? hands[seat].dealtCards[BlackjackScreen.cardCount] : -1, 0, GameCanvas.bufferGraphics);
    }

    /** Lets the player pick which of the first three cards to show. */
    private void startUpCardChoice() {
        // Focus starts on the middle card, and choiceMade stays 0 until a confirm key in onKey
        // state 25.
        BlackjackScreen.focusedItem = 1;
        BlackjackScreen.choiceMade = 0;
        pokerState = 25;
    }

    /** Starts a betting round, raising the player's cards that make up the hand. */
    private void startBettingRound() {
        // Before any seat acts, resetSeats clears owed amounts and action counts, and rankHands
        // sets leadSeat from the face-up cards.
        resetSeats();
        rankHands();
        // When the player's evaluated hand is better than high card, the player's row is redrawn.
        // Cards in bestCards[] stay up and the rest are lowered. Before the seventh card, resultCode
        // (the hand of the visible cards so far) is used instead of the final rank.
        if (!hands[0].folded) {
            evaluateHand(0);
            int shownRank;
            if (BlackjackScreen.cardCount < 7)
                shownRank = BlackjackScreen.resultCode;
            else
                shownRank = hands[0].handRank;
            // High card marks no cards, so the player's row is left as it is.
            if (shownRank != 102) {
                // The clip covers only seat 0's row: from layout[0], layout[1], 38 + 6 * slotWidth
                // wide and 49 tall.
                GameCanvas.bufferGraphics.setClip(layout[0], layout[1], 38 + layout[2] * 6, 49);
                drawTable();
                // Each dealt card is drawn again. A card found among the used bestCards entries
                // stays at normal height, and the rest get flag 1 and sit 5 px lower.
                for (int n = 0; n < BlackjackScreen.cardCount; n++) {
                    int inHand = 0;
                    switch (shownRank) {
                        case 103:
                            // Only the first 2, 3, 4 or 5 entries of bestCards[] matter, depending on
                            // how many cards make the hand type.
                            inHand = hands[0].dealtCards[n] != hands[0].bestCards[0] && hands[0].dealtCards[n] != hands[0].bestCards[1] ? 0 : 1;
                            break;

                        case 104:
                            inHand = hands[0].dealtCards[n] != hands[0].bestCards[0] && hands[0].dealtCards[n] != hands[0].bestCards[1] && hands[0].dealtCards[n] != hands[0].bestCards[2] && hands[0].dealtCards[n] != hands[0].bestCards[3] ? 0 : 1;
                            break;

                        case 105:
                            inHand = hands[0].dealtCards[n] != hands[0].bestCards[0] && hands[0].dealtCards[n] != hands[0].bestCards[1] && hands[0].dealtCards[n] != hands[0].bestCards[2] ? 0 : 1;
                            break;

                        case 106:
                        case 107:
                        case 108:
                        case 109:
                        case 111:
                        case 112:
                            inHand = hands[0].dealtCards[n] != hands[0].bestCards[0] && hands[0].dealtCards[n] != hands[0].bestCards[1] && hands[0].dealtCards[n] != hands[0].bestCards[2] && hands[0].dealtCards[n] != hands[0].bestCards[3] && hands[0].dealtCards[n] != hands[0].bestCards[4] ? 0 : 1;
                            break;

                        case 110:
                            inHand = hands[0].dealtCards[n] != hands[0].bestCards[0] && hands[0].dealtCards[n] != hands[0].bestCards[1] && hands[0].dealtCards[n] != hands[0].bestCards[2] && hands[0].dealtCards[n] != hands[0].bestCards[3] ? 0 : 1;
                            break;
                    }
                    drawCard(0, n, hands[0].dealtCards[n], inHand != 0 ? 0 : 1, GameCanvas.bufferGraphics);
                }
            }
        }
        // turnStep 0 makes onExit() pick the next seat to act.
        BlackjackScreen.turnStep = 0;
        // options[2] counts turns taken from leadSeat, and options[3] is the animation frame of
        // the current action.
        options[2] = 0;
        options[3] = 0;
        pokerState = 26;
    }

    /**
     * Draws the action and amount label next to a player seat.
     */
    private static void drawAmountLabel(int seat, long amount, int action) {
        // The label reads message action + 156, then "$ " and the amount divided by 10. Example:
        // action 1 for 100 passes 10 to formatMoney.
        String s = new StringBuffer().append(Messages.get(action + 156)).append(" $ ").append(GameCanvas.formatMoney(amount / 10L)).toString();
        int w = 10 + GameCanvas.lightFont.measureWidth(s);
        int x = 0;
        int y = 0;
        switch (seat) {
            case 0:
                // Seats 0 and 2 centre the label on their row near the bottom or top edge. Seats 1
                // and 3 keep the box 10 px from the left or right border, because x is the box
                // centre and the box is w wide.
                x = layout[0] + (38 + 6 * layout[2]) / 2;
                y = GameCanvas.screenHeight - 16 - 24;
                break;

            case 1:
                x = 10 + w / 2;
                y = layout[5] + (49 + 6 * layout[7]) / 2;
                break;

            case 2:
                x = layout[8] + (38 + 6 * layout[10]) / 2;
                y = 24;
                break;

            case 3:
                x = GameCanvas.screenWidth - 10 - w / 2;
                y = layout[13] + (49 + 6 * layout[15]) / 2;
                break;
        }
        // The box is w wide (text width plus 10) and 20 px tall, centred on x and y.
        GameCanvas.drawRoundedBox(x - w / 2, y - 10, w, 20, 5, 5, 0xc0c0c0, 0x202020);
        GameCanvas.lightFont.drawTextAligned(s, x, y, 3);
    }

    /**
     * Draws one button of the betting action menu.
     */
    private void drawActionButton(int item, int enabled) {
        // Buttons sit in a 3 x 2 grid of 65 px cells with 2 px gaps, 2 + 2 * 2 + 2 * 65 + 65 + 2 =
        // 203 px wide, which left centres. Example: item 4 is column 1, row 1, at x 69 and y 4 +
        // lineHeight.
        int lineHeight = ImageCache.getHeight(14);
        int left = (GameCanvas.screenWidth - 203) / 2;
        int top = (GameCanvas.screenHeight - (lineHeight * 2 + 6)) / 2;
        int column = item % 3;
        int x = 2 + 2 * column + column * 65;
        int row = item / 3;
        int y = 2 + 2 * row + row * lineHeight;
        // Style 14 is enabled and 15 disabled. The focused item switches to 16 on frames where bit
        // 4 of ticks is clear, so it blinks.
        int style = enabled == 0 ? 15 : 14;
        // hoverTicks is reset for unfocused items and while the menu state 29 is showing.
        if (BlackjackScreen.focusedItem != item || pokerState == 29) {
            GameCanvas.hoverTicks[item] = 0;
        } else if ((GameCanvas.ticks & 4) == 0) {
            style = 16;
        }
        GameCanvas.drawBevel(left + x, top + y, 65, style, 5);
        // The caption is message item + 162.
        GameCanvas.drawTextBlock(GameCanvas.lightFont, left + x + 4, top + y + lineHeight / 2, 57, item + 162, null, item, 21);
    }

    /**
     * Applies the player's chosen betting action.
     */
    private void applyBetAction(int action) {
        // Action codes: 0 puts in nothing, 1 opens with betUnit, and 2 pays what the seat owes. 3
        // and 4 pay that and then raise by a quarter or a half of the pot. 5 puts in nothing here
        // and folds after the animation in onExit. Action 0 turns off the zero-cost option for
        // everyone and lets every seat fold.
        if (action == 0) {
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].foldable = 1;
            }

            hands[0].canRaise = 0;
        } else if (action == 1) {
            // After an opening bet every seat owes betUnit. The player's own debt is cleared at
            // the end of the method.
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].canCall = 0;
                hands[k].foldable = 1;
                hands[k].bet = betUnit;
            }
            // A balance short of betUnit goes in whole.
            long stake = CasinoGame.balances[0] < betUnit ? CasinoGame.balances[0] : betUnit;
            BlackjackScreen.pot += stake;
            hands[0].totalStake += stake;
            CasinoGame.balances[0] -= stake;
            BlackjackScreen.actionAmount += stake;
        } else if (action == 2) {
            hands[0].canRaise = 0;
            // When the balance can't cover the owed amount, the whole balance goes in. Example:
            // owing 300 with 200 left puts 200 in the pot and leaves 0.
            if (hands[0].bet > CasinoGame.balances[0]) {
                BlackjackScreen.pot += CasinoGame.balances[0];
                hands[0].totalStake += CasinoGame.balances[0];
                BlackjackScreen.actionAmount += CasinoGame.balances[0];
                CasinoGame.balances[0] = 0;
            } else {
                BlackjackScreen.pot += hands[0].bet;
                CasinoGame.balances[0] -= hands[0].bet;
                hands[0].totalStake += hands[0].bet;
                BlackjackScreen.actionAmount += hands[0].bet;
            }
        } else if (action == 4 || action == 3) {
            // Raises first pay the owed amount, then size the raise on the pot including that
            // payment.
            BlackjackScreen.pot += hands[0].bet;
            CasinoGame.balances[0] -= hands[0].bet;
            hands[0].totalStake += hands[0].bet;
            BlackjackScreen.actionAmount += hands[0].bet;
            long raise;
            if (action == 4)
                raise = BlackjackScreen.pot >> 1;
            else
                raise = BlackjackScreen.pot >> 2;
            // The raise is rounded down to a multiple of 10 and capped at the balance. Example:
            // pot 1030 with action 3 gives 1030 >> 2 = 257, rounded to 250.
            if ((raise = (raise / 10L) * 10L) > CasinoGame.balances[0]) {
                raise = CasinoGame.balances[0];
                CasinoGame.balances[0] = 0;
            } else {
                CasinoGame.balances[0] -= raise;
            }
            BlackjackScreen.pot += raise;
            hands[0].totalStake += raise;
            BlackjackScreen.actionAmount += raise;
            // Every seat now owes the raise on top of what it already owed. raiseCount lets
            // computer strategy 1 fold once more than two raises have happened.
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].canCall = 0;
                hands[k].foldable = 1;
                hands[k].bet += raise;
            }

            BlackjackScreen.raiseCount++;
        }
        // The acting seat owes nothing more for now. turnStep 2 starts the chip animation.
        hands[0].bet = 0;
        // turnStep 2 plays the chip animation in onExit. State 26 then folds the seat if the
        // action was 5 and passes the turn on.
        BlackjackScreen.turnStep = 2;
    }

    /** Draws pot and player balances. */
    private static void drawBalances() {
        // The pot box sits on the left from y 59 to 79 and the player's balance is right-aligned,
        // both divided by 10. Anchor 6 is VCENTER | LEFT and 10 is VCENTER | RIGHT.
        String s = new StringBuffer().append("$ ").append(GameCanvas.formatMoney(BlackjackScreen.pot / 10L)).toString();
        int w = 6 + GameCanvas.lightFont.measureWidth(s);
        GameCanvas.drawBorderedBox(-1, 59, w, 20, 12632256, 0x202020);
        GameCanvas.lightFont.drawTextAligned(s, 2, 69, 6);
        String s1 = new StringBuffer().append("$ ").append(GameCanvas.formatMoney(CasinoGame.balances[0] / 10L)).toString();
        w = 6 + GameCanvas.lightFont.measureWidth(s1);
        // screenHeight - 16 - 49 - 20 - 10 puts the 20 px box 10 px above seat 0's card row.
        int y = GameCanvas.screenHeight - 16 - 49 - 20 - 10;
        GameCanvas.drawBorderedBox((GameCanvas.screenWidth - w) + 1, y, w, 20, 12632256, 0x202020);
        GameCanvas.lightFont.drawTextAligned(s1, GameCanvas.screenWidth - 2, y + 10, 10);
    }

    /** Starts the reveal of the player's last card. */
    private void startReveal() {
        // options[3] is the y of the card back covering the seventh card, starting right over it
        // at centerY - 20. options[2] drives the blink, and options[1] counts frames after the
        // player reveals.
        BlackjackScreen.choiceMade = 0;
        options[3] = GameCanvas.centerY - 20;
        options[1] = 0;
        options[2] = 0;
        pokerState = 27;
    }

    /** Resolves the round by determining the winner and paying out the pot. */
    private void resolveRound() {
        // The winner is the non-folded seat with the smallest seatOrder, that is the best hand
        // still in, and options[0] holds it.
        boolean flag = false;
        long excess = 0;
        for (int k = 0; k < 4; k++) {
            for (int j = 0; j < 4; j++)
                if (hands[j].seatOrder == k && !hands[j].folded) {
                    flag = true;
                    options[0] = j;
                    break;
                }

            if (flag)
                break;
        }

        // The winner becomes leadSeat.
        BlackjackScreen.leadSeat = options[0];
        BlackjackScreen.winnings = 0;
        // A winner whose balance is 0 or less takes at most its own totalStake from each other
        // seat. Example: winner staked 300 and the others 500, 200 and 300, giving winnings 300 +
        // 200 + 300 = 800 and excess 200.
        if (CasinoGame.balances[hands[options[0]].characterId] <= 0) {
            // An all-in winner only takes as much from each seat as it put in
            for (int i = 0; i < 4; i++)
                if (i != options[0]) {
                    if (hands[i].totalStake > hands[options[0]].totalStake) {
                        excess += hands[i].totalStake - hands[options[0]].totalStake;
                        BlackjackScreen.winnings += hands[options[0]].totalStake;
                    } else {
                        BlackjackScreen.winnings += hands[i].totalStake;
                    }
                }

            // The excess goes to the best-placed other seat still in the hand.
            if (excess != 0) {
                flag = false;
                for (int place = 1; place < 4; place++) {
                    for (int k = 0; k < 4; k++)
                        if (hands[k].seatOrder == place && !hands[k].folded && k != options[0]) {
                            CasinoGame.balances[hands[k].characterId] += excess;
                            flag = true;
                            break;
                        }

                    if (flag)
                        break;
                }

            }
        } else {
            // winnings collects everyone else's stake. The winner's own stake is added back
            // separately below.
            BlackjackScreen.winnings = hands[0].totalStake + hands[1].totalStake + hands[2].totalStake + hands[3].totalStake - hands[options[0]].totalStake;
        }
        // options[4] counts the seats still in. With two or more, the computer seats' seven cards
        // are drawn face up.
        options[4] = 0;
        for (int k = 0; k < 4; k++)
            if (!hands[k].folded)
                options[4]++;
        for (int seat = 1; seat < 4; seat++)
            if (!hands[seat].folded && options[4] >= 2) {
                // cardCount serves as the slot index for drawPlayerCard and is left at 7 after the
                // loop.
                for (BlackjackScreen.cardCount = 0; BlackjackScreen.cardCount < 7; BlackjackScreen.cardCount++)
                    drawPlayerCard(seat, 0);

            }

        // options[1] 0 starts the result screen with the winner's hand, and 1 goes straight to the
        // seat panels when only one seat was left.
        if (options[4] >= 2)
            options[1] = 0;
        else
            options[1] = 1;
        // The winner receives winnings plus its own stake back. Example: 800 + 300 = 1100 in the
        // case above.
        CasinoGame.balances[hands[options[0]].characterId] += BlackjackScreen.winnings;
        CasinoGame.balances[hands[options[0]].characterId] += hands[options[0]].totalStake;
        if (options[0] == 0) {
            // Cue 156 when the player wins, 157 otherwise.
            CasinoGame.scheduleCue(156, false);
        } else {
            CasinoGame.scheduleCue(157, false);
        }
        options[2] = 0;
        pokerState = 28;
    }

    /**
     * Draws a player's panel with the amount won or lost and the hand name on the result screen.
     */
    private void drawPlayerPanel(int x, int y, int seat) {
        // The winner's panel shows + winnings and every other seat shows - its own total stake,
        // both divided by 10.
        long amount = options[0] == seat ? BlackjackScreen.winnings : hands[seat].totalStake;
        String s = new StringBuffer().append(options[0] == seat ? "+" : "-").append(GameCanvas.formatMoney(amount / 10L)).append(" $").toString();
        int textWidth = GameCanvas.lightFont.measureWidth(s);
        int sprite = options[0] == seat ? 82 : 81;
        // Seats 0 and 1 build their panel rightward from x, and seats 2 and 3 leftward from x.
        boolean leftSide = seat == 0 || seat == 1;
        int pos = x;
        if (leftSide) {
            GameCanvas.drawSprite(pos, y, sprite, 0, 0, 39, 37);
            // Portrait row 1 (source y 30) is used for the winner and row 2 (source y 60) for the
            // others.
            GameCanvas.drawSprite(x + 2, y + 4, BlackjackScreen.spriteIds[seat], 0, (options[0] == seat ? 1 : 2) * 30, 30, 30);
            pos += 39;
            // The strip behind the text is tiled in 8 px pieces until it covers textWidth, then
            // capped. Example: textWidth 20 takes tiles at 0, 8 and 16, 24 px in all, plus the
            // cap.
            for (int n = 0; n < textWidth; n += 8) {
                GameCanvas.drawSprite(pos, y + 20, sprite, 9, 38, 8, 17);
                pos += 8;
            }

            GameCanvas.drawSprite(pos, y + 20, sprite, 18, 38, 8, 17);
            GameCanvas.lightFont.drawTextAligned(s, x + 42, y + 34, 36);
            // The hand name appears only when two or more seats reached the end and this seat did
            // not fold. Label index 0 is high card.
            if (!hands[seat].folded && options[4] >= 2) {
                BlackjackScreen.drawAlignedLabel(36, y + 2, hands[seat].handRank - 102, 20);
            }
        } else {
            pos -= 39;
            GameCanvas.drawSprite(pos, y, sprite, 40, 0, 39, 37);
            GameCanvas.drawSprite(pos + 8, y + 4, BlackjackScreen.spriteIds[seat], 0, (options[0] == seat ? 1 : 2) * 30, 30, 30);
            pos -= 8;
            for (int n = 0; n < textWidth; n += 8) {
                GameCanvas.drawSprite(pos, y + 20, sprite, 9, 38, 8, 17);
                pos -= 8;
            }

            GameCanvas.drawSprite(pos, y + 20, sprite, 0, 38, 8, 17);
            GameCanvas.lightFont.drawTextAligned(s, x - 42, y + 34, 40);
            if (!hands[seat].folded && options[4] >= 2) {
                BlackjackScreen.drawAlignedLabel(GameCanvas.screenWidth - 36, y + 2, hands[seat].handRank - 102, 24);
            }
        }
    }

    /**
     * Draws the poker result screen with hand rankings and amounts won.
     */
    private void drawResultScreen() {
        GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
        if (options[1] == 0) {
            // View 0 waits 10 frames, then shows the winner's portrait, hand name and five
            // rankedCards overlapped 19 px apart.
            if (options[2] >= 10) {
                int y = (GameCanvas.screenHeight - 16 - 124) / 2;
                BlackjackScreen.drawFramedBox(GameCanvas.centerX - 70, y, 140, 124, 4);
                y += 13;
                BlackjackScreen.drawFramedBox(GameCanvas.centerX + 70 - 13 - 30 - 6, y, 35, 35, 3);
                GameCanvas.drawSprite(GameCanvas.centerX + 70 - 13 - 30 - 3, y + 3, BlackjackScreen.spriteIds[options[0]], 0, 30, 30, 30);
                BlackjackScreen.drawAlignedLabel(GameCanvas.centerX - 70 + 45, y + 18, hands[options[0]].handRank - 102, 3);

                for (int n = 0; n < 5; n++) {
                    // Example: n = 2 gives x = centerX - 57 + 38.
                    int x = GameCanvas.centerX - 57 + n * 38 / 2;
                    BlackjackScreen.drawCard(hands[options[0]].rankedCards[n], x, y + 30 + 6 + 13);
                }

            }
            options[2]++;
        } else if (options[1] == 1) {
            // With a single seat left the panels appear after 10 frames, otherwise at once.
            if (options[4] == 1 && options[2] < 10) {
                options[2]++;
            } else {
                // Panels sit at the four seats: bottom-left, above seat 1's column, top-right and
                // below seat 3's column.
                drawPlayerPanel(0, GameCanvas.screenHeight - 16 - 37, 0);
                drawPlayerPanel(0, layout[5] - 37, 1);
                drawPlayerPanel(GameCanvas.screenWidth, 0, 2);
                int y = layout[13] + 49 + 6 * layout[15];
                drawPlayerPanel(GameCanvas.screenWidth, y, 3);
            }
        } else if (options[1] == 2) {
            // View 2 plays cue 148 on frame 1 and marks each seat whose balance is 0 or less with
            // sprite 11. The sprite switches to its second frame (source y 32) from frame 4.
            if (options[2] == 1) {
                CasinoGame.scheduleCue(148, false);
            }
            int frame = options[2] < 4 ? 0 : 32;
            // dx and dy centre the 53 x 32 sprite on a row 38 + 6 steps wide or a column 49 + 6
            // steps tall.
            int dx = (38 + 6 * layout[2] - 53) / 2;
            int dy = (49 + 6 * layout[7] - 32) / 2;
            if (CasinoGame.balances[hands[0].characterId] <= 0) {
                GameCanvas.drawSprite(layout[0] + dx, GameCanvas.screenHeight - 16 - 32 - 3, 11, 0, frame, 53, 32);
            }
            if (CasinoGame.balances[hands[1].characterId] <= 0) {
                GameCanvas.drawSprite(3, layout[5] + dy, 11, 0, frame, 53, 32);
            }
            if (CasinoGame.balances[hands[2].characterId] <= 0) {
                GameCanvas.drawSprite(layout[8] + dx, 3, 11, 0, frame, 53, 32);
            }
            if (CasinoGame.balances[hands[3].characterId] <= 0) {
                GameCanvas.drawSprite((GameCanvas.screenWidth - 53) - 3, layout[13] + dy, 11, 0, frame, 53, 32);
            }
            options[2]++;
        }
        GameCanvas.leftSoftkey = 0;
        GameCanvas.rightSoftkey = -1;
    }

    /**
     * Classifies every seat's face-up cards and picks the seat that acts first.
     */
    private void rankHands() {
        // shownRanks[] holds each seat's class computed from its face-up cards (in upCards[]) only,
        // using the same 102-112 codes. It is the information other seats may use. leadSeat
        // becomes the seat that acts first.
        for (int k = 0; k < 4; k++)
            shownRanks[k] = 102;

        // The face-up count is cardCount - 2 up to six cards (1, 2, 3, 4). The seventh card is
        // dealt face down, so seven cards still show four.
        switch (BlackjackScreen.cardCount) {
            default:
            break;

            case 3:
                // One up card each: the highest rank leads, and equal ranks are decided by raw
                // card value in higherCard. No betting has happened yet, so folds are not checked.
                BlackjackScreen.leadSeat = higherCard(higherCard(0, 1, 0), higherCard(2, 3, 0), 0);
            break;

            case 4:
                for (int seat = 0; seat < 4; seat++) {
                    // Two cards up. A pair ranks 103, and upCards[] is reordered so that upCards[0]
                    // holds the higher card.
                    if (hands[seat].upCards[0] % 13 == hands[seat].upCards[1] % 13) {
                        shownRanks[seat] = 103;
                        if (hands[seat].upCards[0] < hands[seat].upCards[1]) {
                            int card = hands[seat].upCards[1];
                            hands[seat].upCards[1] = hands[seat].upCards[0];
                            hands[seat].upCards[0] = card;
                        }
                    } else
                    if (hands[seat].upCards[0] % 13 < hands[seat].upCards[1] % 13) {
                        // Without a pair, the higher rank is moved to upCards[0].
                        int card = hands[seat].upCards[0];
                        hands[seat].upCards[0] = hands[seat].upCards[1];
                        hands[seat].upCards[1] = card;
                    }
                }

                // Seats 0-1 and 2-3 are compared, then the two winners. Folds only happen in
                // betting rounds and this is the first, so all four seats take part.
                BlackjackScreen.leadSeat = compareTwoShown(compareTwoShown(0, 1), compareTwoShown(2, 3));
            break;

            case 5: {
                for (int seat = 0; seat < 4; seat++) {
                    // Insertion sort of the three up cards by rank, highest first.
                    for (int n = 1; n < 3; n++) {
                        for (int p = n; p > 0 && hands[seat].upCards[p] % 13 > hands[seat].upCards[p - 1] % 13; p--) {
                            int card = hands[seat].upCards[p - 1];
                            hands[seat].upCards[p - 1] = hands[seat].upCards[p];
                            hands[seat].upCards[p] = card;
                        }

                    }

                }

                for (int seat = 0; seat < 4; seat++) {
                    int same = 0;
                    for (int n = 1; n < 3; n++)
                        if (hands[seat].upCards[0] % 13 == hands[seat].upCards[n] % 13)
                            same++;

                    // After the sort, upCards[0] matching both others is three of a kind, and
                    // matching one is a pair at 0-1. A pair at 1-2 is swapped so the pair is at
                    // 0-1 and the lone card at index 2. Example: K 9 9 becomes 9 9 K.
                    if (same == 2)
                        shownRanks[seat] = 105;
                    else
                    if (same == 1)
                        shownRanks[seat] = 103;
                    else
                    if (hands[seat].upCards[1] % 13 == hands[seat].upCards[2] % 13) {
                        shownRanks[seat] = 103;
                        int card = hands[seat].upCards[2];
                        hands[seat].upCards[2] = hands[seat].upCards[0];
                        hands[seat].upCards[0] = card;
                    }
                }

                // Folded seats drop out of the bracket. When both seats of one half are out, the
                // other half's winner leads.
                if (hands[0].folded && hands[1].folded) {
                    BlackjackScreen.leadSeat = compareThreeShown(2, 3);
                    return;
                }
                int firstPair;
                if (!hands[0].folded && hands[1].folded)
                    firstPair = 0;
                else
                if (hands[0].folded && !hands[1].folded)
                    firstPair = 1;
                else
                    firstPair = compareThreeShown(0, 1);
                int secondPair;
                if (hands[2].folded && hands[3].folded) {
                    BlackjackScreen.leadSeat = firstPair;
                    return;
                }
                if (!hands[2].folded && hands[3].folded)
                    secondPair = 2;
                else
                if (hands[2].folded && !hands[3].folded)
                    secondPair = 3;
                else
                    secondPair = compareThreeShown(2, 3);
                BlackjackScreen.leadSeat = compareThreeShown(firstPair, secondPair);
            break;
            }

            case 6:
                // The four up cards are sorted here, and case 6 has no break, so it continues into
                // case 7's classification. At seven cards no sort runs, and case 7 works on the
                // order left from the previous call.
                for (int seat = 0; seat < 4; seat++) {
                    for (int n = 1; n < 4; n++) {
                        for (int p = n; p > 0 && hands[seat].upCards[p] % 13 > hands[seat].upCards[p - 1] % 13; p--) {
                            int card = hands[seat].upCards[p - 1];
                            hands[seat].upCards[p - 1] = hands[seat].upCards[p];
                            hands[seat].upCards[p] = card;
                        }

                    }

                }

            case 7: {
                for (int seat = 0; seat < 4; seat++) {
                    int same = 0;
                    for (int n = 1; n < 4; n++)
                        if (hands[seat].upCards[0] % 13 == hands[seat].upCards[n] % 13)
                            same++;

                    // same counts up cards matching upCards[0]: 3 is four of a kind and 2 is three
                    // of a kind at 0-2. Three of a kind at 1-3 is moved to 0-2 by swapping indexes
                    // 0 and 3.
                    if (same == 3)
                        shownRanks[seat] = 110;
                    else
                    if (same == 2)
                        shownRanks[seat] = 105;
                    else
                    if (same == 0 && hands[seat].upCards[1] % 13 == hands[seat].upCards[2] % 13 && hands[seat].upCards[1] % 13 == hands[seat].upCards[3] % 13) {
                        shownRanks[seat] = 105;
                        int card = hands[seat].upCards[0];
                        hands[seat].upCards[0] = hands[seat].upCards[3];
                        hands[seat].upCards[3] = card;
                    }
                }

                // Two pair keeps the higher pair at 0-1 with the higher raw card first. A single
                // pair is moved to 0-1, with the other two after it in descending order. Example:
                // K Q Q 5 becomes Q Q K 5.
                for (int seat = 0; seat < 4; seat++)
                    if (shownRanks[seat] < 105) {
                        if (hands[seat].upCards[0] % 13 == hands[seat].upCards[1] % 13 && hands[seat].upCards[2] % 13 == hands[seat].upCards[3] % 13) {
                            shownRanks[seat] = 104;
                            if (hands[seat].upCards[0] < hands[seat].upCards[1]) {
                                int card = hands[seat].upCards[0];
                                hands[seat].upCards[0] = hands[seat].upCards[1];
                                hands[seat].upCards[1] = card;
                            }
                        } else
                        if (hands[seat].upCards[0] % 13 == hands[seat].upCards[1] % 13)
                            shownRanks[seat] = 103;
                        else
                        if (hands[seat].upCards[1] % 13 == hands[seat].upCards[2] % 13) {
                            shownRanks[seat] = 103;
                            int card = hands[seat].upCards[0];
                            hands[seat].upCards[0] = hands[seat].upCards[2];
                            hands[seat].upCards[2] = card;
                        } else
                        if (hands[seat].upCards[2] % 13 == hands[seat].upCards[3] % 13) {
                            shownRanks[seat] = 103;
                            int first = hands[seat].upCards[0];
                            int second = hands[seat].upCards[1];
                            hands[seat].upCards[0] = hands[seat].upCards[2];
                            hands[seat].upCards[1] = hands[seat].upCards[3];
                            hands[seat].upCards[2] = first;
                            hands[seat].upCards[3] = second;
                        }
                    }

                if (hands[0].folded && hands[1].folded) {
                    BlackjackScreen.leadSeat = compareFourShown(2, 3);
                    return;
                }
                int firstPair;
                if (!hands[0].folded && hands[1].folded)
                    firstPair = 0;
                else
                if (hands[0].folded && !hands[1].folded)
                    firstPair = 1;
                else
                    firstPair = compareFourShown(0, 1);
                int secondPair;
                if (hands[2].folded && hands[3].folded) {
                    BlackjackScreen.leadSeat = firstPair;
                    return;
                }
                if (!hands[2].folded && hands[3].folded)
                    secondPair = 2;
                else
                if (hands[2].folded && !hands[3].folded)
                    secondPair = 3;
                else
                    secondPair = compareFourShown(2, 3);
                BlackjackScreen.leadSeat = compareFourShown(firstPair, secondPair);
            break;
            }
        }
    }

    /**
     * Returns the seat whose face-up card at the given index is higher.
     */
    private int higherCard(int i, int j, int index) {
        // The higher rank wins. On equal rank the higher raw value, which differs by suit,
        // decides. Example: cards 12 and 25 are both rank 12, so the seat holding 25 wins.
        int winner;
        if (hands[i].upCards[index] % 13 == hands[j].upCards[index] % 13) {
            if (hands[i].upCards[index] > hands[j].upCards[index])
                winner = i;
            else
                winner = j;
        } else
        if (hands[i].upCards[index] % 13 > hands[j].upCards[index] % 13)
            winner = i;
        else
            winner = j;
        return winner;
    }

    /**
     * Compares two seats' two face-up cards.
     */
    private int compareTwoShown(int i, int j) {
        int winner;
        // Different classes: the higher code wins. Both showing a pair: pair rank, then raw value.
        // Neither showing a pair: first card's rank, then second card's rank, then the first
        // card's raw value.
        if (shownRanks[i] == shownRanks[j]) {
            if (shownRanks[i] == 103) {
                if (hands[i].upCards[0] % 13 == hands[j].upCards[0] % 13) {
                    if (hands[i].upCards[0] > hands[j].upCards[0])
                        winner = i;
                    else
                        winner = j;
                } else
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (hands[i].upCards[0] % 13 == hands[j].upCards[0] % 13) {
                if (hands[i].upCards[1] % 13 == hands[j].upCards[1] % 13) {
                    if (hands[i].upCards[0] > hands[j].upCards[0])
                        winner = i;
                    else
                        winner = j;
                } else
                if (hands[i].upCards[1] % 13 > hands[j].upCards[1] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                winner = i;
            else
                winner = j;
        } else
        if (shownRanks[i] > shownRanks[j])
            winner = i;
        else
            winner = j;
        return winner;
    }

    /**
     * Compares two seats' three face-up cards.
     */
    private int compareThreeShown(int i, int j) {
        int winner = -1;
        if (shownRanks[i] == shownRanks[j]) {
            // Three of a kind is decided by rank only.
            if (shownRanks[i] == 105) {
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (shownRanks[i] == 103) {
                // The lone kicker sits in upCards[2] after the reordering in rankHands.
                if (hands[i].upCards[0] % 13 == hands[j].upCards[0] % 13)
                    winner = higherCard(i, j, 2);
                else
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else {
                int n = 0;
                do {
                    if (n >= 3)
                        break;
                    if (hands[i].upCards[n] % 13 != hands[j].upCards[n] % 13) {
                        if (hands[i].upCards[n] % 13 > hands[j].upCards[n] % 13)
                            winner = i;
                        else
                            winner = j;
                        break;
                    }
                    n++;
                } while (true);
                // winner is still -1 only when all three ranks tie, and then the first card's raw
                // value decides.
                if (winner == -1)
                    if (hands[i].upCards[0] > hands[j].upCards[0])
                        winner = i;
                    else
                        winner = j;
            }
        } else
        if (shownRanks[i] > shownRanks[j])
            winner = i;
        else
            winner = j;
        return winner;
    }

    /**
     * Compares two seats' four face-up cards.
     */
    private int compareFourShown(int i, int j) {
        int winner = -1;
        // Relies on the order rankHands left. Four or three of a kind compare upCards[0]; two pair
        // compares the top pair, then the pair at index 2; one pair compares the pair, then
        // kickers at 2 and 3; otherwise rank by rank.
        if (shownRanks[i] == shownRanks[j]) {
            if (shownRanks[i] == 110) {
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (shownRanks[i] == 105) {
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (shownRanks[i] == 104) {
                if (hands[i].upCards[0] % 13 == hands[j].upCards[0] % 13) {
                    // For two pair, upCards[2] holds the second pair.
                    if (hands[i].upCards[2] % 13 == hands[j].upCards[2] % 13) {
                        // Identical pair ranks fall back to the raw value of upCards[0].
                        if (hands[i].upCards[0] > hands[j].upCards[0])
                            winner = i;
                        else
                            winner = j;
                    } else
                    if (hands[i].upCards[2] % 13 > hands[j].upCards[2] % 13)
                        winner = i;
                    else
                        winner = j;
                } else
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else
            if (shownRanks[i] == 103) {
                if (hands[i].upCards[0] % 13 == hands[j].upCards[0] % 13) {
                    if (hands[i].upCards[2] % 13 == hands[j].upCards[2] % 13) {
                        // For one pair, upCards[2] and upCards[3] are the kickers.
                        if (hands[i].upCards[3] % 13 == hands[j].upCards[3] % 13) {
                            if (hands[i].upCards[2] > hands[j].upCards[2])
                                winner = i;
                            else
                                winner = j;
                        } else
                        if (hands[i].upCards[3] % 13 > hands[j].upCards[3] % 13)
                            winner = i;
                        else
                            winner = j;
                    } else
                    if (hands[i].upCards[2] % 13 > hands[j].upCards[2] % 13)
                        winner = i;
                    else
                        winner = j;
                } else
                if (hands[i].upCards[0] % 13 > hands[j].upCards[0] % 13)
                    winner = i;
                else
                    winner = j;
            } else {
                int n = 0;
                do {
                    if (n >= 4)
                        break;
                    if (hands[i].upCards[n] % 13 != hands[j].upCards[n] % 13) {
                        if (hands[i].upCards[n] % 13 > hands[j].upCards[n] % 13)
                            winner = i;
                        else
                            winner = j;
                        break;
                    }
                    n++;
                } while (true);
                if (winner == -1)
                    if (hands[i].upCards[0] > hands[j].upCards[0])
                        winner = i;
                    else
                        winner = j;
            }
        } else
        if (shownRanks[i] > shownRanks[j])
            winner = i;
        else
            winner = j;
        return winner;
    }


    /** Resets all seats for a new round of betting. */
    private void resetSeats() {
        // At the start of each betting round every seat may use the zero-cost, opening and raise
        // options. No seat may fold (foldable 0) until some seat takes action 0, 1, 3 or 4.
        for (int k = 0; k < 4; k++) {
            hands[k].canCall = 1;
            hands[k].canRaise = 1;
            hands[k].canCheck = 1;
            hands[k].foldable = 0;
            hands[k].actionCount = 0;
            hands[k].bet = 0;
        }

        BlackjackScreen.raiseCount = 0;
    }

    /**
     * Chooses and applies an action for a computer-controlled seat.
     */
    private int chooseAction(int seat) {
        int action = -1;
        // A seat's third action in a round, or its second in the four-card round, can no longer
        // raise.
        hands[seat].actionCount++;
        if (hands[seat].actionCount == 3)
            hands[seat].canRaise = 0;
        if (BlackjackScreen.cardCount == 4 && hands[seat].actionCount == 2)
            hands[seat].canRaise = 0;
        // On its first action in each round a seat picks a strategy level (0 to 6) in
        // hands[].strategy, and later actions in the round reuse it. The choice compares its real
        // rank against the face-up classes of the other seats.
        if (hands[seat].actionCount == 1) {
            // handRank is the seven-card rank set in startRound, so computer seats compare the
            // hand they will finish with against what the others show.
            int roll;
            switch (BlackjackScreen.cardCount) {
                // At six cards, stronger counts non-folded others whose shown class beats this
                // seat's handRank, or equals it with a higher top up card than rankedCards[0].
                // tied counts every other seat with an equal class.
                case 6: {
                    int stronger = 0;
                    int tied = 0;
                    for (int other = 0; other < 4; other++) {
                        if (hands[other].folded)
                            continue;
                        if (shownRanks[other] < hands[seat].handRank || other == seat)
                            continue;
                        if (shownRanks[other] == hands[seat].handRank) {
                            if (hands[other].upCards[0] % 13 > hands[seat].rankedCards[0] % 13)
                                stronger++;
                            tied++;
                        } else {
                            stronger++;
                        }
                    }

                    // Facing stronger shows, two pair or better takes strategy 2. Otherwise
                    // strategy 1 when stronger equals tied; else strategy 1 on one roll in four
                    // and strategy 0 on the rest.
                    if (stronger > 0) {
                        if (hands[seat].handRank >= 104) {
                            hands[seat].strategy = 2;
                        } else if (hands[seat].handRank >= 106) {
                            hands[seat].strategy = 3;
                        } else if (stronger == tied) {
                            hands[seat].strategy = 1;
                        } else {
                            roll = Math.abs(GameCanvas.random.nextInt() % 4);
                            if (roll == 0)
                                hands[seat].strategy = 1;
                            else
                                hands[seat].strategy = 0;
                        }
                    } else if (hands[seat].handRank == 103) {
                        hands[seat].strategy = 2;
                    } else if (hands[seat].handRank == 102) {
                        roll = Math.abs(GameCanvas.random.nextInt() % 4);
                        if (roll == 0)
                            hands[seat].strategy = 2;
                        else
                            hands[seat].strategy = 1;
                    } else {
                        roll = Math.abs(GameCanvas.random.nextInt() % 5);
                        if (roll > 2)
                            hands[seat].strategy = 4;
                        else if (roll > 0)
                            hands[seat].strategy = 3;
                        else
                            hands[seat].strategy = 6;
                    }
                    break;
                }

                // At seven cards, any other seat showing a higher class, or the same class with a
                // higher top up card, makes the seat take strategy 0.
                case 7: {
                    int stronger = 0;
                    for (int other = 0; other < 4; other++) {
                        if (hands[other].folded)
                            continue;
                        if (shownRanks[other] < hands[seat].handRank || other == seat)
                            continue;
                        if (shownRanks[other] != hands[seat].handRank || hands[other].upCards[0] % 13 > hands[seat].rankedCards[0] % 13)
                            stronger++;
                    }

                    if (stronger >= 1) {
                        hands[seat].strategy = 0;
                    } else if (hands[seat].handRank >= 108) {
                        roll = Math.abs(GameCanvas.random.nextInt() % 3);
                        if (roll == 0)
                            hands[seat].strategy = 6;
                        else
                            hands[seat].strategy = 4;
                    } else if (hands[seat].handRank >= 105) {
                        if (hands[seat].seatOrder == 1) {
                            roll = Math.abs(GameCanvas.random.nextInt() % 2);
                            if (roll == 1)
                                hands[seat].strategy = 4;
                            else
                                hands[seat].strategy = 3;
                        } else {
                            roll = Math.abs(GameCanvas.random.nextInt() % 3);
                            if (roll == 0)
                                hands[seat].strategy = 4;
                            else
                            if (roll == 1)
                                hands[seat].strategy = 3;
                            else
                                hands[seat].strategy = 2;
                        }
                    } else if (hands[seat].handRank == 104) {
                        if (hands[seat].rankedCards[0] % 13 > 9) {
                            roll = Math.abs(GameCanvas.random.nextInt() % 3);
                            if (roll == 0)
                                hands[seat].strategy = 4;
                            else
                            if (roll == 1)
                                hands[seat].strategy = 3;
                            else
                                hands[seat].strategy = 2;
                        } else {
                            roll = Math.abs(GameCanvas.random.nextInt() % 3);
                            if (roll == 0)
                                hands[seat].strategy = 3;
                            else
                            if (roll == 1)
                                hands[seat].strategy = 2;
                            else
                                hands[seat].strategy = 1;
                        }
                    } else if (hands[seat].handRank == 103) {
                        roll = Math.abs(GameCanvas.random.nextInt() % 4);
                        if (roll == 0)
                            hands[seat].strategy = 2;
                        else
                            hands[seat].strategy = 1;
                    } else {
                        roll = Math.abs(GameCanvas.random.nextInt() % 4);
                        if (roll == 0)
                            hands[seat].strategy = 1;
                        else
                            hands[seat].strategy = 0;
                    }
                    break;
                }

                // At four cards the choice is random: strategy 4 on one roll in three, else 3.
                case 4:
                    roll = Math.abs(GameCanvas.random.nextInt() % 3);
                    if (roll == 0)
                        hands[seat].strategy = 4;
                    else
                        hands[seat].strategy = 3;
                    break;

                case 5: {
                    // trips counts other seats showing three of a kind. Any such seat overrides
                    // the choice made below with the cautious picks at the end.
                    int trips = 0;
                    for (int other = 0; other < 4; other++)
                        if (shownRanks[other] == 105 && other != seat)
                            trips++;

                    // Below two pair: strategy 3 when this seat shows a pair, else 2, 3 or 1 by
                    // roll. Up to the ace-high straight: 4 when showing a pair, else a roll of 7
                    // weighted by level. Flush or better: 4 on rolls 4-6, 3 on 1-3 and 2 on 0.
                    if (hands[seat].handRank < 104) {
                        roll = Math.abs(GameCanvas.random.nextInt() % 3);
                        if (shownRanks[seat] == 103) {
                            hands[seat].strategy = 3;
                        } else {
                            if (roll == 0)
                                hands[seat].strategy = 2;
                            else
                            if (roll == 1)
                                hands[seat].strategy = 3;
                            else
                                hands[seat].strategy = 1;
                        }
                    } else if (hands[seat].handRank < 108) {
                        if (shownRanks[seat] == 103) {
                            hands[seat].strategy = 4;
                        } else {
                            roll = Math.abs(GameCanvas.random.nextInt() % 7);
                            // Level 0: roll 6 gives 4, rolls 3-5 give 3, rolls 1-2 give 2 and roll
                            // 0 gives 1. Other levels: rolls 4-6 give 4, rolls 1-3 give 3 and roll
                            // 0 gives 1.
                            if (CasinoGame.location[1] == 0) {
                                if (roll > 5)
                                    hands[seat].strategy = 4;
                                else
                                if (roll > 2)
                                    hands[seat].strategy = 3;
                                else if (roll > 0)
                                    hands[seat].strategy = 2;
                                else
                                    hands[seat].strategy = 1;
                            } else {
                                if (roll > 3) {
                                    hands[seat].strategy = 4;
                                } else if (roll >= 1) {
                                    hands[seat].strategy = 3;
                                } else if (roll != 1) {
                                    hands[seat].strategy = 1;
                                } else {
                                    hands[seat].strategy = 2;
                                }
                            }
                        }
                    } else {
                        roll = Math.abs(GameCanvas.random.nextInt() % 7);
                        if (roll > 3)
                            hands[seat].strategy = 4;
                        else if (roll > 0)
                            hands[seat].strategy = 3;
                        else
                            hands[seat].strategy = 2;
                    }
                    // Against a shown three of a kind, three of a kind or better takes 1 on one
                    // roll in four, else 2. Weaker hands take 0 on one roll in four, else 1.
                    if (trips > 0) {
                        if (hands[seat].handRank >= 105) {
                            roll = Math.abs(GameCanvas.random.nextInt() % 4);
                            if (roll == 0)
                                hands[seat].strategy = 1;
                            else
                                hands[seat].strategy = 2;
                        } else {
                            roll = Math.abs(GameCanvas.random.nextInt() % 4);
                            if (roll == 0)
                                hands[seat].strategy = 0;
                            else
                                hands[seat].strategy = 1;
                        }
                    }
                    break;
                }
            }
        }
        // The strategy and the seat's open options pick the action. 0L >= balance means the seat
        // has nothing left, and then 0 or 2 is taken instead of a move that needs money.
        switch (hands[seat].strategy) {
            case 0:
                // Strategy 0 folds on one roll in five even when action 0 is open and on one in
                // four when only opening is, and it folds outright when neither is open.
                if (hands[seat].canCheck == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll == 0)
                        action = 5;
                    else
                    if (roll > 2)
                        action = 0;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 1;
                } else
                if (hands[seat].canCall == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 4);
                    if (roll == 0)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 1;
                    else
                    if (roll <= 1)
                        action = 5;
                    else
                        action = 2;
                } else {
                    action = 5;
                }
                break;

            case 1:
                // Strategy 1 opens on two rolls in five while action 0 or opening is open,
                // otherwise takes 0 or pays. When neither is open, it pays unless more than two
                // raises have happened.
                if (hands[seat].canCheck == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll > 1)
                        action = 0;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 1;
                } else
                if (hands[seat].canCall == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll > 1)
                        action = 2;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 1;
                } else if (BlackjackScreen.raiseCount > 2L) {
                    action = 5;
                } else {
                    action = 2;
                }
                break;

            case 2:
                // Strategy 2 mixes quarter-pot raises with opening and paying. When neither action
                // 0 nor opening is open, it raises only on a roll of 4 with canRaise set and
                // enough balance to cover its debt.
                if (hands[seat].canCheck == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll < 2)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 3;
                    else
                    if (roll < 3)
                        action = 0;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 1;
                } else
                if (hands[seat].canCall == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll < 2)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 3;
                    else
                    if (roll < 3)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 1;
                    else
                        action = 2;
                } else {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (hands[seat].canRaise == 1) {
                        if (roll == 4)
                            action = hands[seat].bet >= CasinoGame.balances[hands[seat].characterId] ? 2 : 3;
                        else
                            action = 2;
                    } else {
                        action = 2;
                    }
                }
                break;

            case 3:
                // Strategy 3 raises a quarter or half pot on most rolls. The bet comparisons fall
                // back to paying when the balance can't cover what the seat owes.
                if (hands[seat].canCheck == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll == 0)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 1;
                    else
                    if (roll == 1)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 4;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 3;
                } else
                if (hands[seat].canCall == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll == 0)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 1;
                    else
                    if (roll == 1)
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 4;
                    else
                        action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 3;
                } else if (hands[seat].canRaise == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 5);
                    if (roll == 0)
                        action = 2;
                    else
                    if (roll == 1)
                        action = hands[seat].bet <= CasinoGame.balances[hands[seat].characterId] ? 4 : 2;
                    else
                        action = hands[seat].bet > CasinoGame.balances[hands[seat].characterId] ? 2 : 3;
                } else {
                    action = 2;
                }
                break;

            case 4:
                // Strategy 4 raises half the pot when action 0 is open and a quarter when opening
                // is open. Otherwise, while raising is allowed, it raises half the pot on two
                // rolls in three and a quarter on the third.
                if (hands[seat].canCheck == 1)
                    action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 4;
                else
                if (hands[seat].canCall == 1)
                    action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 3;
                else if (hands[seat].canRaise == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 3);
                    if (roll == 0)
                        action = hands[seat].bet <= CasinoGame.balances[hands[seat].characterId] ? 3 : 2;
                    else
                        action = hands[seat].bet > CasinoGame.balances[hands[seat].characterId] ? 2 : 4;
                } else {
                    action = 2;
                }
                break;

            case 6:
                // Strategy 6 opens with betUnit whenever action 0 or opening is open, and
                // otherwise raises like strategy 4.
                if (hands[seat].canCheck == 1)
                    action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 0 : 1;
                else
                if (hands[seat].canCall == 1)
                    action = 0L >= CasinoGame.balances[hands[seat].characterId] ? 2 : 1;
                else if (hands[seat].canRaise == 1) {
                    int roll = Math.abs(GameCanvas.random.nextInt() % 3);
                    if (roll == 0)
                        action = hands[seat].bet <= CasinoGame.balances[hands[seat].characterId] ? 3 : 2;
                    else
                        action = hands[seat].bet > CasinoGame.balances[hands[seat].characterId] ? 2 : 4;
                } else {
                    action = 2;
                }
                break;
        }
        // Action 0: nobody may use the zero-cost option again this round, every seat may fold, and
        // this seat can't raise afterwards.
        if (action == 0) {
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].foldable = 1;
            }

            hands[seat].canRaise = 0;
        } else if (action == 1) {
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].canCall = 0;
                hands[k].foldable = 1;
                hands[k].bet = betUnit;
            }
            // From here on the amounts match applyBetAction, except that actionAmount is set rather
            // than added to. A short balance goes in whole.
            long stake = CasinoGame.balances[hands[seat].characterId] < betUnit ? CasinoGame.balances[hands[seat].characterId] : betUnit;
            BlackjackScreen.pot += stake;
            hands[seat].totalStake += stake;
            BlackjackScreen.actionAmount = stake;
            CasinoGame.balances[hands[seat].characterId] -= stake;
        } else if (action == 2) {
            // Paying also clears this seat's own canCall and canRaise. A balance short of the owed
            // amount goes in whole, leaving 0.
            hands[seat].canCall = 0;
            hands[seat].canRaise = 0;
            if (hands[seat].bet > CasinoGame.balances[hands[seat].characterId]) {
                BlackjackScreen.pot += CasinoGame.balances[hands[seat].characterId];
                hands[seat].totalStake += CasinoGame.balances[hands[seat].characterId];
                BlackjackScreen.actionAmount += CasinoGame.balances[hands[seat].characterId];
                CasinoGame.balances[hands[seat].characterId] = 0;
            } else {
                BlackjackScreen.pot += hands[seat].bet;
                CasinoGame.balances[hands[seat].characterId] -= hands[seat].bet;
                hands[seat].totalStake += hands[seat].bet;
                BlackjackScreen.actionAmount += hands[seat].bet;
            }
        } else if (action == 4 || action == 3) {
            BlackjackScreen.pot += hands[seat].bet;
            CasinoGame.balances[hands[seat].characterId] -= hands[seat].bet;
            hands[seat].totalStake += hands[seat].bet;
            BlackjackScreen.actionAmount += hands[seat].bet;
            long raise;
            if (action == 4)
                raise = BlackjackScreen.pot >> 1;
            else
                raise = BlackjackScreen.pot >> 2;
            // Dividing by 10 and comparing raise * 10 rounds down to a multiple of 10, as in
            // applyBetAction. Example: pot 1030 with action 3 gives 257, then 25, then 250.
            if ((raise /= 10L) * 10L > CasinoGame.balances[hands[seat].characterId]) {
                raise = CasinoGame.balances[hands[seat].characterId];
                CasinoGame.balances[hands[seat].characterId] = 0;
            } else {
                CasinoGame.balances[hands[seat].characterId] -= raise * 10L;
                raise *= 10L;
            }
            BlackjackScreen.pot += raise;
            hands[seat].totalStake += raise;
            BlackjackScreen.actionAmount += raise;
            for (int k = 0; k < 4; k++) {
                hands[k].canCheck = 0;
                hands[k].canCall = 0;
                hands[k].foldable = 1;
                hands[k].bet += raise;
            }

            BlackjackScreen.raiseCount++;
        }
        // The acting seat's debt is settled while other seats keep what they owe, so state 26
        // keeps going around until no seat still in owes anything.
        hands[seat].bet = 0;
        return action;
    }

    /** Draws the centered message with a progress bar while the rest of the round plays out. */
    private static void drawHelp() {
        // Message 235 sits in a box at the centre with a bar that fills by 23 px per card after
        // the third. Example: cardCount 5 gives 46 px.
        String s = Messages.get(235);
        int w = 10 + GameCanvas.lightFont.measureWidth(s);
        GameCanvas.drawRoundedBox(GameCanvas.centerX - w / 2, GameCanvas.centerY - 11, w, 22, 10, 10, 0x8fff00, 0);
        GameCanvas.lightFont.drawTextAligned(s, GameCanvas.centerX, GameCanvas.centerY, 3);
        GameCanvas.fillRect(GameCanvas.centerX - 47, GameCanvas.centerY + 14, 92, 6, 0);
        GameCanvas.fillRect(GameCanvas.centerX - 46, GameCanvas.centerY + 15, (BlackjackScreen.cardCount - 3) * 23, 4, 0x8fff00);
        GameCanvas.leftSoftkey = 7;
    }

    /** Executes one game tick, advancing animations and game state. */
    public final void onExit() {
        // Counters for states 23, 24, 26 and 27 advance only when pokerState equals that state.
        // This lets the pause state 9 redraw 23 and 24 without moving them on.
        switch (pokerState) {
            case -1:
                switch (BlackjackScreen.screenId) {

                    case 10:
                        // Screen 10: on its second call after setScreen, the game moves to state
                        // 10, saves and starts transition 2.
                        if (BlackjackScreen.subStep == 1) {
                            CasinoGame.state = 10;
                            CasinoGame.saveGame();
                            CasinoGame.startTransition(2);
                        }
                        break;

                    // Screen 5 seats the opponents on its third call and sets every portrait: 62
                    // for the player, and the 93 or 98 range for the others by casinoIndex.
                    case 5:
                        if (BlackjackScreen.subStep == 2)
                        {
                            seatOpponents();
                            BlackjackScreen.spriteIds[0] = 62;
                            if (CasinoGame.casinoIndex == 0) {
                                for (int i = 1; i < 4; i++)
                                    BlackjackScreen.spriteIds[i] = 93 + hands[i].characterId - 1;

                            } else {
                                for (int j = 1; j < 4; j++)
                                    BlackjackScreen.spriteIds[j] = 98 + hands[j].characterId - 5 - 1;

                            }
                            BlackjackScreen.spriteIds[4] = 19;
                            BlackjackScreen.spriteIds[6] = 20;
                            break;
                        }
                        // Once both counters pass their thresholds and location[1] is below 2, the
                        // previous round is settled and a new one started. startRound moves
                        // pokerState to 22 when it deals, which ends this sequence.
                        if (BlackjackScreen.subStep > 3 && CasinoGame.transitionStep > 5 && CasinoGame.location[1] < 2) {
                            settleRound();
                            // With result 0, enteringTable 1 makes startRound load the game and
                            // pick a random seat before dealing.
                            BlackjackScreen.enteringTable = 1;
                            startRound();
                        }
                    break;
                }
                // subStep and transitionStep rise once per call, and the loading bar is drawn with
                // the new step.
                BlackjackScreen.subStep++;
                CasinoGame.drawLoadingBar(++CasinoGame.transitionStep);
            break;

            case 9:
                // Paused: the paused state's frame is redrawn without advancing, because the
                // animation code checks pokerState.
                switch (CasinoGame.menuReturnPhase) {
                    case 23:
                        animateAntes();
                    break;

                    case 24:
                        dealNextCard();
                    break;

                    case 28:
                        drawResultScreen();
                    break;
                }
                // The hand panel chosen by keys 13-16 is drawn over the frozen frame.
                drawHandPanel();
            break;

            case 22:
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                GameCanvas.leftSoftkey = 0;
                GameCanvas.rightSoftkey = -1;
                // Waiting for the start key: with result 0 the centre label shows, plus the hand
                // panel if one is selected. Otherwise only the table image is drawn until onKey
                // clears result.
                if (result == 0) {
                    BlackjackScreen.drawCenteredLabel();
                    if (BlackjackScreen.selectedHand != 0)
                        drawHandPanel();
                }
            break;

            case 23:
                animateAntes();
            break;

            case 24:
                dealNextCard();
            break;

            case 25: {
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                drawBalances();
                // The three cards are 48 px apart and the focus outline is drawn at 48 *
                // focusedItem. Example: focusedItem 2 puts it at x + 106 - 2, framing the third
                // card.
                int x = (GameCanvas.screenWidth - 154) / 2;
                int y = (GameCanvas.screenHeight - 69 - 16) / 2;
                BlackjackScreen.drawFramedBox(x, y, 154, 69, 4);
                BlackjackScreen.drawCard(hands[0].dealtCards[0], x + 10, y + 10);
                BlackjackScreen.drawCard(hands[0].dealtCards[1], x + 38 + 20, y + 10);
                BlackjackScreen.drawCard(hands[0].dealtCards[2], x + 76 + 30, y + 10);
                GameCanvas.drawOutline(x + 10 - 2 + 48 * BlackjackScreen.focusedItem, y + 10 - 2, 41, 52, 0xffff00);
                GameCanvas.drawOutline(x + 10 - 1 + 48 * BlackjackScreen.focusedItem, y + 10 - 1, 39, 50, 0xff0000);
                GameCanvas.leftSoftkey = 0;
                GameCanvas.rightSoftkey = -1;
            break;
            }

            case 26: {
                boolean flag = false;
                int active = 0;
                // turnStep 0 means the next seat must act. options[2] counts turns from leadSeat
                // around the table.
                if (BlackjackScreen.turnStep == 0) {
                    BlackjackScreen.actingSeat = (BlackjackScreen.leadSeat + options[2]) % 4;
                    // Betting goes on while some seat still in owes money or has not acted this
                    // round, and at least two seats remain. Example: four seats each with
                    // actionCount 1 and bet 0 end the round.
                    for (int k = 0; k < 4; k++)
                        if (!hands[k].folded) {
                            if (hands[k].bet != 0 || hands[k].actionCount == 0)
                                flag = true;
                            active++;
                        }

                    if (active < 2)
                        flag = false;
                    // Round over: the showdown after seven cards, an early result when three seats
                    // have folded, otherwise the next card is dealt.
                    if (!flag) {
                        BlackjackScreen.turnStep = 10;
                        if (BlackjackScreen.cardCount == 7) {
                            resolveRound();
                        } else {
                            int foldedCount = 0;
                            for (int k = 0; k < 4; k++)
                                if (hands[k].folded)
                                    foldedCount++;

                            if (foldedCount == 3) {
                                resolveRound();
                            } else {
                                startDealing();
                            }
                        }
                    } else {
                        // A folded seat only uses up its turn. options[2] moves on and turnStep
                        // stays 0, so the next call picks the next seat.
                        if (!hands[BlackjackScreen.actingSeat].folded) {
                            BlackjackScreen.actionAmount = 0;
                            if (BlackjackScreen.actingSeat == 0) {
                                // Owing more than the balance, or having no balance, turns off
                                // raising and opening.
                                if (hands[0].bet > CasinoGame.balances[0]) {
                                    hands[0].canRaise = 0;
                                    hands[0].canCall = 0;
                                }
                                if (CasinoGame.balances[0] == 0) {
                                    hands[0].canRaise = 0;
                                    hands[0].canCall = 0;
                                }
                                // Same limits as chooseAction: no raise on the third action, or on
                                // the second at four cards.
                                hands[0].actionCount++;
                                if (BlackjackScreen.cardCount == 4 && hands[0].actionCount == 2)
                                    hands[0].canRaise = 0;
                                if (hands[0].actionCount == 3)
                                    hands[0].canRaise = 0;
                                // Initial focus: item 1 if raising is allowed, else item 2 if
                                // folding is allowed, else item 5.
                                if (hands[0].canRaise == 1) {
                                    BlackjackScreen.focusedItem = 1;
                                } else if (hands[0].foldable == 1) {
                                    BlackjackScreen.focusedItem = 2;
                                } else {
                                    BlackjackScreen.focusedItem = 5;
                                }
                                // In onKey, items 0 and 1 give actions 3 and 4, item 2 action 2,
                                // item 3 action 1, item 4 action 0 and item 5 action 5. Each item
                                // is enabled by its action's flag, and item 5 is always enabled,
                                // so the left/right search in onKey finds one.
                                itemEnabled[0] = hands[0].canRaise;
                                itemEnabled[1] = hands[0].canRaise;
                                itemEnabled[2] = hands[0].foldable;
                                itemEnabled[3] = hands[0].canCall;
                                itemEnabled[4] = hands[0].canCheck;
                                itemEnabled[5] = 1;
                                options[3] = 0;
                                BlackjackScreen.turnStep = 1;
                            } else {
                                // Computer seats decide and pay at once, and turnStep 2 then
                                // animates the result.
                                BlackjackScreen.seatAction = chooseAction(BlackjackScreen.actingSeat);
                                BlackjackScreen.turnStep = 2;
                                options[3] = 0;
                            }
                        }
                        options[2]++;
                    }
                }
                if (BlackjackScreen.turnStep != 10) {
                    GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                    drawBalances();
                    GameCanvas.leftSoftkey = 7;
                    if (!hands[0].folded) {
                        int shownRank = BlackjackScreen.cardCount < 7 ? BlackjackScreen.resultCode : hands[0].handRank;
                        BlackjackScreen.drawAlignedLabel(5, GameCanvas.screenHeight - 16 - 16, shownRank - 102, 6);
                    }
                    if (BlackjackScreen.turnStep == 1) {
                        int lineHeight = ImageCache.getHeight(14);
                        // The frame sits 4 px outside the 203 px button grid and is screenWidth -
                        // 2x wide, so it is centred.
                        int x = -4 + (GameCanvas.screenWidth - 203) / 2;
                        int y = -4 + (GameCanvas.screenHeight - (lineHeight * 2 + 6)) / 2;
                        BlackjackScreen.drawFramedBox(x, y, GameCanvas.screenWidth - x * 2, GameCanvas.screenHeight - y * 2, 4);
                        drawActionButton(0, hands[0].canRaise);
                        drawActionButton(1, hands[0].canRaise);
                        drawActionButton(2, hands[0].foldable);
                        drawActionButton(3, hands[0].canCall);
                        drawActionButton(4, hands[0].canCheck);
                        drawActionButton(5, 1);
                        GameCanvas.leftSoftkey = 0;
                    } else if (BlackjackScreen.turnStep == 2) {
                        // options[3] advances only in state 26, not during the pause redraw.
                        if (pokerState == 26)
                            options[3]++;
                        if (options[3] == 1) {
                            // Chip sprite grows with the amount
                            if (BlackjackScreen.actionAmount < 2000L) {
                                // Example: actionAmount 15000 uses chip size 1, source y 15.
                                chipSize = 0;
                            } else if (BlackjackScreen.actionAmount < 50000L) {
                                chipSize = 1;
                            } else if (BlackjackScreen.actionAmount < 700000L) {
                                chipSize = 2;
                            } else if (BlackjackScreen.actionAmount < 10000000L) {
                                chipSize = 3;
                            } else {
                                chipSize = 4;
                            }
                            switch (BlackjackScreen.actingSeat) {
                                case 0:
                                    // The player uses cue 120 + action. Computer seats with
                                    // playStyle 1 use 126 + action; otherwise seats 1 and 3 use
                                    // 164 + action and seat 2 uses 158 + action.
                                    CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction, false);
                                break;

                                case 1:
                                    // Computer seats use one of two voice cue sets, chosen by
                                    // playStyle.
                                    if (hands[1].playStyle == 1)
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 6, false);
                                    else
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 44, false);
                                break;

                                case 2:
                                    if (hands[2].playStyle == 1)
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 6, false);
                                    else
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 38, false);
                                break;

                                case 3:
                                    if (hands[3].playStyle == 1)
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 6, false);
                                    else
                                        CasinoGame.scheduleCue(120 + BlackjackScreen.seatAction + 44, false);
                                break;
                            }
                            // Chip start and target are chosen on the first frame only.
                            placeChip(BlackjackScreen.actingSeat, BlackjackScreen.actingSeat);
                            // A folding seat's cards are redrawn as backs in the buffer straight
                            // away.
                            if (BlackjackScreen.seatAction == 5) {
                                for (int n = 0; n < BlackjackScreen.cardCount; n++)
                                    drawCard(BlackjackScreen.actingSeat, n, -1, 0, GameCanvas.bufferGraphics);

                            }
                        }
                        // Frames 1-4 show the label and a chip options[3]/6 of the way to its
                        // target. Frame 5 stamps the chip into the buffer, frames 6-8 show only
                        // the table, and frame 9 ends the turn. No chip is drawn when nothing was
                        // paid.
                        if (options[3] < 5) {
                            switch (BlackjackScreen.actingSeat) {
                                case 0:
                                    drawAmountLabel(0, BlackjackScreen.actionAmount, BlackjackScreen.seatAction);
                                break;

                                case 1:
                                    drawAmountLabel(1, BlackjackScreen.actionAmount, BlackjackScreen.seatAction);
                                break;

                                case 2:
                                    drawAmountLabel(2, BlackjackScreen.actionAmount, BlackjackScreen.seatAction);
                                break;

                                case 3:
                                    drawAmountLabel(3, BlackjackScreen.actionAmount, BlackjackScreen.seatAction);
                                break;
                            }
                            if (BlackjackScreen.actionAmount != 0)
                                GameCanvas.drawSprite(BlackjackScreen.chipStartX[BlackjackScreen.actingSeat] + (BlackjackScreen.chipTargetX[BlackjackScreen.actingSeat] - BlackjackScreen.chipStartX[BlackjackScreen.actingSeat]) * options[3] / 6, BlackjackScreen.chipStartY[BlackjackScreen.actingSeat] + (BlackjackScreen.chipTargetY[BlackjackScreen.actingSeat] - BlackjackScreen.chipStartY[BlackjackScreen.actingSeat]) * options[3] / 6, 39, 0, 15 * chipSize, 16, 15);
                        } else if (options[3] == 5 && BlackjackScreen.actionAmount != 0) {
                            GameCanvas.drawSprite(BlackjackScreen.chipTargetX[BlackjackScreen.actingSeat], BlackjackScreen.chipTargetY[BlackjackScreen.actingSeat], 39, 0, 15 * chipSize, 16, 15);
                            GameCanvas.drawSprite(BlackjackScreen.chipTargetX[BlackjackScreen.actingSeat], BlackjackScreen.chipTargetY[BlackjackScreen.actingSeat], 39, 0, 15 * chipSize, 16, 15, GameCanvas.bufferGraphics);
                        }
                        // The fold takes effect after the animation, and turnStep 0 then hands the
                        // turn on.
                        if (options[3] > 8) {
                            if (BlackjackScreen.seatAction == 5)
                                hands[BlackjackScreen.actingSeat].folded = true;
                            BlackjackScreen.turnStep = 0;
                        }
                    }
                    if (hands[0].folded) {
                        GameCanvas.graphics.setColor(255, 255, 255);
                        GameCanvas.rightSoftkey = 5;
                    }
                }
            break;
            }

            case 27:
                // The seventh card is drawn face up at centerY - 20 with a card back at y
                // options[3] over it. Image 57 and sprite 13 sit beside it, and the sprite
                // alternates frames each call.
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                drawBalances();
                drawCard(GameCanvas.centerX - 19, GameCanvas.centerY - 20, hands[0].dealtCards[6], 2, GameCanvas.graphics);
                drawCard(GameCanvas.centerX - 19, options[3], -1, 2, GameCanvas.graphics);
                GameCanvas.drawImage(57, GameCanvas.centerX, GameCanvas.centerY - 35, 17);
                GameCanvas.drawSprite(GameCanvas.centerX + 21, GameCanvas.centerY - 5, 13, 0, 0, 25, 27);
                if (options[2] % 2 == 1)
                    GameCanvas.drawSprite(GameCanvas.centerX + 21, GameCanvas.centerY - 5, 13, 25, 0, 25, 27);
                if (pokerState == 27) {
                    options[2]++;
                }
                // After the player reveals, onKey moves the back down to centerY, 20 px lower.
                // Seven more frames play, then slot 6 is drawn face up in the buffer and the final
                // betting round begins.
                if (BlackjackScreen.choiceMade == 1) {
                    if (pokerState == 27) {
                        options[1]++;
                    }
                    if (options[1] > 6) {
                        // cardCount is set to 6 only so drawPlayerCard draws slot 6, and it is 7
                        // for the last round.
                        BlackjackScreen.cardCount = 6;
                        drawPlayerCard(0, 0);
                        BlackjackScreen.cardCount = 7;
                        pokerState = 100;
                        startBettingRound();
                    }
                }
                GameCanvas.rightSoftkey = -1;
            break;

            case 28:
                drawResultScreen();
            break;

            case 29:
                CasinoGame.drawMenu();
            break;

            case 998: {
                // The player has folded: the remaining betting plays out without drawing
                boolean flag = false;
                int active = 0;
                // Setting options[3] to 1 makes the check below pass, so each chosen action is
                // applied on the next call without animation.
                options[3] = 1;
                if (BlackjackScreen.seatAction == 5) {
                    // A folding seat's cards are redrawn face down slot by slot, with cardCount
                    // serving as the slot and restored to its value afterwards.
                    int savedCount = BlackjackScreen.cardCount;
                    BlackjackScreen.cardCount = 0;
                    while (BlackjackScreen.cardCount < savedCount) {
                        drawPlayerCard(BlackjackScreen.actingSeat, 1);
                        BlackjackScreen.cardCount++;
                    }
                }
                if (options[3] == 1) {
                    if (BlackjackScreen.seatAction == 5)
                        hands[BlackjackScreen.actingSeat].folded = true;
                    BlackjackScreen.turnStep = 0;
                }
                if (BlackjackScreen.turnStep == 0) {
                    BlackjackScreen.actingSeat = (BlackjackScreen.leadSeat + options[2]) % 4;
                    for (int k = 0; k < 4; k++)
                        if (!hands[k].folded) {
                            if (hands[k].bet != 0 || hands[k].actionCount == 0)
                                flag = true;
                            active++;
                        }

                    if (active < 2)
                        flag = false;
                    if (!flag) {
                        BlackjackScreen.turnStep = 10;
                        // Unlike state 26, a round that ends before seven cards goes to state 999,
                        // which deals without drawing.
                        if (BlackjackScreen.cardCount >= 7) {
                            resolveRound();
                        } else {
                            int foldedCount = 0;
                            for (int k = 0; k < 4; k++)
                                if (hands[k].folded)
                                    foldedCount++;

                            if (foldedCount == 3) {
                                resolveRound();
                            } else {
                                options[0] = 0;
                                options[1] = 0;
                                pokerState = 999;
                            }
                        }
                    } else {
                        if (!hands[BlackjackScreen.actingSeat].folded) {
                            BlackjackScreen.actionAmount = 0;
                            if (BlackjackScreen.actingSeat == 0) {
                                if (hands[0].bet > CasinoGame.balances[0]) {
                                    hands[0].canRaise = 0;
                                    hands[0].canCall = 0;
                                }
                                if (CasinoGame.balances[0] == 0) {
                                    hands[0].canRaise = 0;
                                    hands[0].canCall = 0;
                                }
                                hands[0].actionCount++;
                                if (BlackjackScreen.cardCount == 4 && hands[0].actionCount == 2)
                                    hands[0].canRaise = 0;
                                if (hands[0].actionCount == 3)
                                    hands[0].canRaise = 0;
                                if (hands[0].canRaise == 1) {
                                    BlackjackScreen.focusedItem = 1;
                                } else if (hands[0].foldable == 1) {
                                    BlackjackScreen.focusedItem = 2;
                                } else {
                                    BlackjackScreen.focusedItem = 5;
                                }
                                itemEnabled[0] = hands[0].canRaise;
                                itemEnabled[1] = hands[0].canRaise;
                                itemEnabled[2] = hands[0].foldable;
                                itemEnabled[3] = hands[0].canCall;
                                itemEnabled[4] = hands[0].canCheck;
                                itemEnabled[5] = 1;
                                options[3] = 0;
                                BlackjackScreen.turnStep = 1;
                            } else {
                                BlackjackScreen.seatAction = chooseAction(BlackjackScreen.actingSeat);
                                BlackjackScreen.turnStep = 2;
                                options[3] = 0;
                            }
                        }
                        options[2]++;
                    }
                }
                drawHelp();
            break;
            }

            case 999: {
                // Deals undrawn: one seat per call, folded seats skipped, and cardCount rises
                // after four seats. At four to six cards a new betting round starts in state 998
                // with reset seats and a new leadSeat. At seven the round is resolved.
                int seat = (BlackjackScreen.leadSeat + options[1]) % 4;
                GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
                if (hands[seat].folded) {
                    options[1]++;
                    if (options[1] > 3) {
                        BlackjackScreen.cardCount++;
                        options[1] = 0;
                        if (BlackjackScreen.cardCount > 3 && BlackjackScreen.cardCount < 7) {
                            resetSeats();
                            rankHands();
                            BlackjackScreen.turnStep = 0;
                            options[2] = 0;
                            options[3] = 0;
                            pokerState = 998;
                        } else if (BlackjackScreen.cardCount >= 7) {
                            resolveRound();
                        }
                    }
                } else {
                    if (pokerState == 999)
                        options[0]++;
                    // options[0] reaches 1 at once, so each seat takes one call, and no card is
                    // drawn into the buffer.
                    if (options[0] == 1) {
                        options[1]++;
                        options[0] = 0;
                        if (options[1] > 3) {
                            BlackjackScreen.cardCount++;
                            options[1] = 0;
                            if (BlackjackScreen.cardCount > 3 && BlackjackScreen.cardCount < 7) {
                                resetSeats();
                                rankHands();
                                BlackjackScreen.turnStep = 0;
                                options[2] = 0;
                                options[3] = 0;
                                pokerState = 998;
                            } else if (BlackjackScreen.cardCount >= 7) {
                                resolveRound();
                            }
                        }
                    }
                }
                drawHelp();
            break;
            }
        }
        GameCanvas.repaintScreen();
    }

    /** Handles key input for the poker game. */
    public final void onKey(int key) {
        // flag marks states where key 11 may open the in-game menu once the switch is done.
        boolean flag = false;
        switch (pokerState) {

        case 9:
            switch (key) {

            // Keys 5, 11 and 12 resume the state saved by suspend and close the panel.
            case 5:
            case 11:
            case 12:
                pokerState = CasinoGame.menuReturnPhase;
                BlackjackScreen.selectedHand = 0;
                break;

            case 13:
                // Keys 13, 14, 15 and 16 select panels 12, 10, 11 and 13, here and in the other
                // states.
                BlackjackScreen.selectedHand = 12;
                break;

            case 14:
                BlackjackScreen.selectedHand = 10;
                break;

            case 15:
                BlackjackScreen.selectedHand = 11;
                break;

            case 16:
                BlackjackScreen.selectedHand = 13;
                break;
            }
            break;

        case 22:
            // Key 11 opens the menu only when no panel is open; with a panel open it closes the
            // panel instead.
            if (key == 11 && BlackjackScreen.selectedHand == 0)
                flag = true;
            if (result == 0) {
                switch (key) {

                case 5:
                case 10:
                case 12:
                    // Start: each seat pays betUnit from its balance into its stake and its chip
                    // is placed. The pot becomes 4 * betUnit, for example 400 at level 0, and
                    // state 23 animates the antes.
                    if (BlackjackScreen.selectedHand == 0) {
                        pokerState = 100;
                        options[0] = 0;
                        for (int seat = 0; seat < 4; seat++) {
                            placeChip(seat, seat);
                            hands[seat].totalStake += betUnit;
                            CasinoGame.balances[hands[seat].characterId] -= betUnit;
                        }

                        BlackjackScreen.pot = 4L * betUnit;
                        pokerState = 23;
                    }
                    break;

                case 11:
                    BlackjackScreen.selectedHand = 0;
                    break;

                case 13:
                    BlackjackScreen.selectedHand = 12;
                    break;

                case 14:
                    BlackjackScreen.selectedHand = 10;
                    break;

                case 15:
                    BlackjackScreen.selectedHand = 11;
                    break;

                case 16:
                    BlackjackScreen.selectedHand = 13;
                    break;

                case 18:
                    // Key 18 opens the market and remembers state 22 to come back to.
                    BlackjackScreen.marketReturnPhase = pokerState;
                    CasinoGame.openMarket();
                    break;
                }
            } else if (result == 1 || result == 3) {
                // With result 1 or 3 showing, keys 11 and 12 dismiss it and clear the timed entry.
                switch (key) {

                case 11:
                case 12:
                    BlackjackScreen.enteringTable = 0;
                    result = 0;
                    break;
                }
            }
            break;

        case 23:
            switch (key) {

            // Keys 13-16 pause the ante animation with a panel open.
            case 13:
                BlackjackScreen.selectedHand = 12;
                suspend();
                break;

            case 14:
                BlackjackScreen.selectedHand = 10;
                suspend();
                break;

            case 15:
                BlackjackScreen.selectedHand = 11;
                suspend();
                break;

            case 16:
                BlackjackScreen.selectedHand = 13;
                suspend();
                break;
            }
            flag = true;
            break;

        case 25:
            // Input is ignored once a card has been chosen.
            if (BlackjackScreen.choiceMade != 1)
                switch (key) {

                // Left keys move the focus left, wrapping from 0 to 2. The right keys at 2499 do
                // the opposite.
                case 4:
                case 15:
                    CasinoGame.scheduleCue(133, false);
                    if (--BlackjackScreen.focusedItem < 0)
                        BlackjackScreen.focusedItem = 2;
                    break;

                case 5:
                case 10:
                case 12:
                    CasinoGame.scheduleCue(134, false);
                    BlackjackScreen.choiceMade = 1;
                    // The chosen card becomes the face-up one
                    if (BlackjackScreen.focusedItem == 0) {
                        // The chosen card goes to dealtCards[2], the slot shown face up, and is
                        // copied into upCards[0]. The other two keep their order in slots 0-1.
                        hands[0].upCards[0] = hands[0].dealtCards[0];
                        // Example: dealt A, B, C with focus 0 becomes B, C, A with upCards[0] = A.
                        hands[0].dealtCards[0] = hands[0].dealtCards[1];
                        hands[0].dealtCards[1] = hands[0].dealtCards[2];
                        hands[0].dealtCards[2] = hands[0].upCards[0];
                    } else if (BlackjackScreen.focusedItem == 1) {
                        hands[0].upCards[0] = hands[0].dealtCards[1];
                        hands[0].dealtCards[1] = hands[0].dealtCards[2];
                        hands[0].dealtCards[2] = hands[0].upCards[0];
                    } else {
                        // The third card is already in slot 2.
                        hands[0].upCards[0] = hands[0].dealtCards[2];
                    }
                    // The player's own slots 0 and 1 are drawn face up on its row.
                    drawCard(0, 0, hands[0].dealtCards[0], 0, GameCanvas.bufferGraphics);
                    drawCard(0, 1, hands[0].dealtCards[1], 0, GameCanvas.bufferGraphics);
                    // cardCount 2 makes drawPlayerCard turn every seat's slot 2 face up. It is
                    // then set to 3, the number of cards dealt so far.
                    BlackjackScreen.cardCount = 2;
                    for (int seat = 0; seat < 4; seat++)
                        drawPlayerCard(seat, 0);

                    BlackjackScreen.cardCount = 3;
                    // With one up card per seat, rankHands picks leadSeat, and dealing of the
                    // fourth card starts.
                    rankHands();
                    startDealing();
                    break;

                case 6:
                case 16:
                    CasinoGame.scheduleCue(133, false);
                    if (++BlackjackScreen.focusedItem > 2)
                        BlackjackScreen.focusedItem = 0;
                    break;
                }
            flag = true;
            break;

        case 26:
            switch (key) {

            case 5:
            case 10:
            case 12:
                // Confirm applies the focused item's action and records it in seatAction for the
                // animation and cues. It is acted on only while the menu is up (turnStep 1).
                if (BlackjackScreen.turnStep == 1)
                    switch (BlackjackScreen.focusedItem) {

                    default:
                        break;

                    case 0:
                        BlackjackScreen.seatAction = 3;
                        applyBetAction(3);
                        break;

                    case 1:
                        BlackjackScreen.seatAction = 4;
                        applyBetAction(4);
                        break;

                    case 2:
                        BlackjackScreen.seatAction = 2;
                        applyBetAction(2);
                        break;

                    case 3:
                        BlackjackScreen.seatAction = 1;
                        applyBetAction(1);
                        break;

                    case 4:
                        BlackjackScreen.seatAction = 0;
                        applyBetAction(0);
                        break;

                    case 5:
                        BlackjackScreen.seatAction = 5;
                        applyBetAction(5);
                        break;
                    }
                break;

            case 11:
                // Once folded, key 11 switches to the undrawn state 998. resetSeats clears owed
                // amounts and action counts, so betting for the current card restarts from
                // leadSeat.
                if (hands[0].folded) {
                    resetSeats();
                    BlackjackScreen.turnStep = 0;
                    options[2] = 0;
                    options[3] = 0;
                    pokerState = 998;
                }
                break;

            case 13:
                // Up moves from the bottom row to the item above it, and down at 2580 the other
                // way, each only when the target item's own flag enables it.
                if (BlackjackScreen.turnStep == 1) {
                    CasinoGame.scheduleCue(133, false);
                    if (BlackjackScreen.focusedItem == 3) {
                        if (hands[0].canRaise == 1)
                            BlackjackScreen.focusedItem = 0;
                    } else if (BlackjackScreen.focusedItem == 4) {
                        if (hands[0].canRaise == 1)
                            BlackjackScreen.focusedItem = 1;
                    } else if (BlackjackScreen.focusedItem == 5 && hands[0].foldable == 1)
                        BlackjackScreen.focusedItem = 2;
                } else {
                    // Outside the menu, keys 13-16 pause with a panel.
                    BlackjackScreen.selectedHand = 12;
                    suspend();
                }
                break;

            case 14:
                if (BlackjackScreen.turnStep == 1) {
                    CasinoGame.scheduleCue(133, false);
                    if (BlackjackScreen.focusedItem == 0) {
                        if (hands[0].canCall == 1)
                            BlackjackScreen.focusedItem = 3;
                    } else if (BlackjackScreen.focusedItem == 1) {
                        if (hands[0].canCheck == 1)
                            BlackjackScreen.focusedItem = 4;
                    } else if (BlackjackScreen.focusedItem == 2)
                        BlackjackScreen.focusedItem = 5;
                } else {
                    BlackjackScreen.selectedHand = 10;
                    suspend();
                }
                break;

            case 15:
                if (BlackjackScreen.turnStep == 1) {
                    CasinoGame.scheduleCue(133, false);
                    // Left and right step to the previous or next enabled item with wrap, at most
                    // six steps.
                    for (int n = 0; n < 6; n++) {
                        if (--BlackjackScreen.focusedItem < 0)
                            BlackjackScreen.focusedItem = 5;
                        if (itemEnabled[BlackjackScreen.focusedItem] == 1)
                            break;
                    }

                } else {
                    BlackjackScreen.selectedHand = 11;
                    suspend();
                }
                break;

            case 16:
                if (BlackjackScreen.turnStep == 1) {
                    CasinoGame.scheduleCue(133, false);
                    for (int n = 0; n < 6; n++) {
                        if (++BlackjackScreen.focusedItem > 5)
                            BlackjackScreen.focusedItem = 0;
                        if (itemEnabled[BlackjackScreen.focusedItem] == 1)
                            break;
                    }

                } else {
                    BlackjackScreen.selectedHand = 13;
                    suspend();
                }
                break;
            }
            break;

        case 27:
            // Confirm or key 14 starts the reveal by moving the card back down to centerY.
            if (BlackjackScreen.choiceMade != 1) {
                switch (key) {

                case 5:
                case 10:
                case 12:
                case 14:
                    options[3] = GameCanvas.centerY;
                    BlackjackScreen.choiceMade = 1;
                    break;
                }
            }
            flag = true;
            break;

        case 28:
            // broke is set when any seat's balance is 0 or less.
            boolean broke = false;
            switch (key) {

            case 2:
            case 13:
                BlackjackScreen.selectedHand = 12;
                suspend();
                break;

            case 4:
            case 15:
                BlackjackScreen.selectedHand = 11;
                suspend();
                break;

            case 5:
            case 10:
            case 12:
                // Going from view 0 to view 1 restarts the frame counter.
                if (options[1] == 0) {
                    options[2] = 0;
                    options[1] = 1;
                } else if (options[1] == 1) {
                    // When options[4] is 0 and fewer than 8 frames have passed, this press only
                    // skips ahead to frame 8.
                    if (options[4] == 0 && options[2] < 8) {
                        options[2] = 8;
                        break;
                    }
                    for (int seat = 0; seat < 4; seat++)
                        if (CasinoGame.balances[hands[seat].characterId] <= 0)
                            broke = true;

                    // A broke seat first shows view 2; otherwise the round is settled and a new
                    // one started. In view 2 a press counts only after six frames.
                    if (broke) {
                        options[2] = 0;
                        options[1] = 2;
                    } else {
                        pokerState = 100;
                        settleRound();
                        CasinoGame.cancelCue();
                        startRound();
                    }
                } else if (options[1] == 2) {
                    if (options[2] > 6) {
                        pokerState = 100;
                        settleRound();
                        CasinoGame.cancelCue();
                        startRound();
                    }
                }
                break;

            case 6:
            case 16:
                BlackjackScreen.selectedHand = 13;
                suspend();
                break;

            case 8:
            case 14:
                BlackjackScreen.selectedHand = 10;
                suspend();
                break;
            }
            flag = true;
            break;

        case 29:
            CasinoGame.handleMenuKey(key);
            // Once the menu handler reports resumeRequested, the state saved when the menu opened
            // is restored.
            if (GameCanvas.resumeRequested) {
                CasinoGame.inGameMenu = 0;
                pokerState = CasinoGame.menuReturnPhase;
            }
        break;
    }
    // Key 11 in states 22 (with no panel open), 23, 25, 27 and 28 opens the in-game menu and saves
    // the state to return to.
    if (flag && key == 11) {
        BlackjackScreen.openInGameMenu();
        CasinoGame.menuReturnPhase = pokerState;
        pokerState = 29;
    }
}

    /** Initializes a screen transition within the poker game. */
    public final void setScreen(int screen) {
        // subStep and transitionStep restart at 0, so the entry sequence in onExit counts its
        // calls from the beginning.
        BlackjackScreen.screenId = screen;
        BlackjackScreen.subStep = 0;
        CasinoGame.transitionStep = 0;
        // Every screen change re-enters the entry sequence in onExit(), starting from tick 0.
        pokerState = -1;
    }
}
