/*
 * Runs a card-table screen for four seats. A shuffled 52-card deck is dealt in blocks of seven,
 * evaluateHand ranks a seat's best five cards into a rank code and an ordered card list, and
 * compareHands settles two hands that share a rank code. handleBetKey builds a bet from typed
 * digits, takes the stake from the player's balance, puts twice the stake in the pot and deals.
 * drawBetScreen and the static draw helpers render prompts, balances, cards and framed boxes
 * through GameCanvas. Opponents come from a five-id tier chosen by CasinoGame.location[1],
 * settleRound refills and replaces broke ones, and updateScreen steps a per-screen loading
 * sequence after setScreen resets its counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Card table screen: deals seven-card hands, ranks the best five cards of each hand and handles bet entry.
class BlackjackScreen extends GameCanvas {
    static CasinoGame game;
    /**
     * Outcome flag shared by settleRound and the bet screen; 0 is normal play. handleBetKey sets 1
     * for a zero stake and 2 for a stake above the balance, and drawBetScreen shows message 228 or
     * 229 for them. settleRound sets 2 when the player is broke and 1 when an opponent was
     * replaced.
     */
    public int result;
    int pokerState = 0;
    int resultPhase = 0;
    int stage = 0;
    int bonusPhase = 0;
    int drawPokerPhase = 0;
    /**
     * Only options[0] is read here: initRound stores 0 or 1 in it and drawBetScreen uses it to
     * choose between prompt messages.
     */
    int[] options = new int[6];
    // base deck ids 0..51
    int[] deck = new int[52];
    int[] shownRanks = new int[4];
    /**
     * Sprite ids filled step by step in updateScreen; drawHandPanel reads spriteIds[seat] as the
     * portrait sprite for an opponent seat.
     */
    static int[] spriteIds = new int[30];
    /**
     * Icon ids written by updateScreen during the loading steps of screens 2 and 3.
     */
    static int[] cardIcons = new int[30];
    // table seats, 0 is the player
    Hand[] hands = new Hand[4];
    // scratch hand for evaluation
    int[] cards = new int[7];
    /**
     * compareHands reads modes[0] as the rank code of both hands when location[1] is 2, instead of
     * a hand's handRank.
     */
    int[] modes = new int[5];
    static int showdownFrames;
    static int hintFrames;
    /**
     * Current loading screen id; setScreen sets it and updateScreen switches on it.
     */
    static int screenId;
    /**
     * Step counter within the current screen; setScreen resets it to 0 and each updateScreen call
     * raises it by one.
     */
    static int subStep;
    static int focusedItem;
    static int choiceMade;
    static int enteringTable;
    static int marketReturnPhase;
    /**
     * Indexed by characterId in drawHandPanel, so the eleven entries cover ids 0 to 10.
     */
    private int[] spriteOffsets = {27, 33, 24, 29, 36, 30, 47, 22, 66, 53, 18};
    /**
     * Holds a seat index plus 10; drawHandPanel subtracts 10 to find the seat.
     */
    static int selectedHand;
    int padding;
    static int[] chipTargetX = new int[4];
    static int[] chipTargetY = new int[4];
    static int[] chipStartX = new int[4];
    static int[] chipStartY = new int[4];
    /**
     * Set by handleBetKey to twice the player's stake and shown divided by 10 in drawBalance.
     */
    static long pot = 0L;
    static long actionAmount;
    static long winnings;
    /**
     * Count typed on the bet screen, kept below 100 or 1000 depending on casinoIndex. It is scaled
     * by 100 or 1000 for display and by 100000 or 1000000 for the stake taken from the balance.
     */
    static long bet;
    /**
     * Rank code from the latest evaluateHand call, from 102 for high card to 111 for a straight
     * flush.
     */
    static int resultCode;
    static int turnStep;
    static int actingSeat;
    /**
     * Number of real cards in a seat's dealtCards that evaluateHand reads; later slots are padded
     * with 65.
     */
    public static int cardCount;
    public static int leadSeat;
    static int seatAction;
    int[] itemEnabled = new int[6];
    static int raiseCount;
    // the amount typed in the share market or for a loan payment
    static long inputValue;
    static int saveMarker;
    /**
     * Line buffer for drawMessageBox, so a wrapped message fills at most five entries.
     */
    private static String[] messageLines = new String[5];
    private static int messageLineCount;
    /**
     * Line buffer for the bet text in drawBetScreen, four entries.
     */
    private static String[] optionLines = new String[4];
    private static int optionLineCount;
    /**
     * Set to 1 by handleBetKey once the stake is taken and both seats are dealt; initRound clears
     * it.
     */
    static int dealReady;
    /**
     * drawFramedBox reads entries 1 to 5 of the row selected by its paletteIndex; entry 0 of each
     * row and the seventh entry of row 0 are not read here.
     */
    private static int[][] palette = {
            { 8692648, 2517621, 1132110, 8692648, 2517621, 11182116, 16777215 },
            { 201527, 14679231, 1781254, 9298733, 5345802, 6990372 },
            { 11182116, 16578495, 3025670, 13817690, 6655005, 8561742 },
            { 16777215, 2368548, 8485966, 4012837, 10920043, 9283544 },
            { 10240, 16578495, 3025670, 14931245, 9603082, 2101264 },
            { 1048575, 1048575, 1048575, 1048575, 1048575, 1048575 },
            { 1048575, 1048575, 1048575, 1048575, 1048575, 1048575 }
    };

    public BlackjackScreen()  {
        // A progress of 0 means no game is under way yet, so the shared balances are initialised
        // before any seat reads them.
        if (CasinoGame.progress == 0) {
            CasinoGame.initBalances();
        }
        // Every seat needs its Hand before shuffleDeck or seatOpponents write into hands[i].
        for (int i = 0; i < 4; ++i) {
            this.hands[i] = new Hand();
        }
        // The deck starts as the identity 0..51, so any later sequence of swaps leaves a full deck
        // with no duplicates.
        for (int i = 0; i < 52; ++i) {
            this.deck[i] = i;
        }
    }

    @Override
    public void onKey(final int key) {
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    /**
     * Draws a wrapped message beside a 36-pixel framed icon. The box spans the screen width minus
     * 56 pixels, and the icon frame sits just right of the box at boxWidth + 10. The text wraps 20
     * pixels narrower than the box so it clears the 10-pixel inset.
     */
    static void drawMessageBox(final int messageIndex, final int mode, final int iconId) {
        final int wrapWidth = GameCanvas.screenWidth - 30 - 6 - 20 - 20;
        BlackjackScreen.messageLineCount = GameCanvas.splitLines(Messages.get(messageIndex), GameCanvas.lightFont, wrapWidth, BlackjackScreen.messageLines);
        int boxHeight;
        // A single line still gets a 30-pixel body, so the box never gets shorter than the icon
        // frame; each extra line adds 15 pixels.
        if (BlackjackScreen.messageLineCount > 1) {
            boxHeight = BlackjackScreen.messageLineCount * 15;
        } else {
            boxHeight = 30;
        }
        // Ten pixels of padding are added. For example, three lines give 45 + 10 = 55 and one line
        // gives 30 + 10 = 40.
        boxHeight += 10;
        final int boxWidth = GameCanvas.screenWidth - 30 - 6 - 20;
        final int boxX = 10;
        // Icon 62 moves the box to the bottom, 3 pixels above a 16-pixel strip kept clear at the
        // bottom edge; every other icon keeps it 3 pixels from the top.
        final int boxY = (iconId == 62) ? (GameCanvas.screenHeight - 16 - boxHeight - 3) : 3;
        // The bottom icon frame is placed 3 + 30 + 6 pixels above that strip, and the top frame
        // starts 3 pixels from the top edge, matching the box.
        final int iconY = (iconId == 62) ? (GameCanvas.screenHeight - 16 - 3 - 30 - 6) : 3;
        GameCanvas.drawRoundedBox(boxX, boxY, boxWidth, boxHeight, 5, 5, 8405056, 4202528);
        // The 36-pixel frame leaves a 3-pixel border around the 30 by 30 sprite drawn next.
        drawFramedBox(boxWidth + 10, iconY, 36, 36, 3);
        GameCanvas.drawSprite(boxWidth + 10 + 3, iconY + 3, iconId, 0, 0, 30, 30);
        int textY = boxY;
        // Centres the block of lines vertically. With three lines in a 55-pixel box the first
        // baseline is (55 - 30) / 2 = 12 below boxY, then 27 and 42; a single line in a 40-pixel
        // box lands at 20, the middle.
        textY += (boxHeight - (BlackjackScreen.messageLineCount - 1) * 15) / 2;
        for (int i = 0; i < BlackjackScreen.messageLineCount; ++i) {
            GameCanvas.lightFont.drawTextAligned(BlackjackScreen.messageLines[i], boxX + 10, textY, 6);
            textY += 15;
        }
    }

    final void drawHandPanel() {
        // selectedHand holds a seat index offset by 10. Seat 0 gets the tall panel with balance,
        // shares and debt.
        final int handIndex = BlackjackScreen.selectedHand - 10;
        final int boxLeft = GameCanvas.centerX - 88;
        // The player's panel is 176 pixels tall to fit the profile card (50) and three 35-pixel
        // label rows below the 20-pixel top margin; an opponent needs only the profile and one
        // row.
        final int boxHeight = (handIndex == 0) ? 176 : 100;
        // Centres the panel in the screen height minus the 16-pixel bottom strip; with a 320-pixel
        // screen and the 176 panel the top is (320 - 16 - 176) / 2 = 64.
        final int boxTop = (GameCanvas.screenHeight - 16 - boxHeight) / 2;
        CasinoGame.drawPanel(boxLeft, boxTop, 176, boxHeight, 2);
        int yCursor = boxTop + 20;
        if (handIndex == 0) {
            CasinoGame.drawProfileCard(boxLeft + 10, yCursor, 156, 220, 27, 62);
            yCursor += 50;
            // Balances are kept in tenths of the shown amount, so every displayed balance is
            // divided by 10 first.
            CasinoGame.drawLabelBox(boxLeft + 10, yCursor, 156, 224, new StringBuffer().append(GameCanvas.formatMoney(CasinoGame.balances[handIndex] / 10L)).append(" $").toString());
            yCursor += 35;
            // The second label shows the count held in market[1], followed by message 244.
            CasinoGame.drawLabelBox(boxLeft + 10, yCursor, 156, 243, new StringBuffer().append(GameCanvas.formatNumber(CasinoGame.market[1])).append(Messages.get(244)).toString());
            yCursor += 35;
            CasinoGame.drawLabelBox(boxLeft + 10, yCursor, 156, 245, new StringBuffer().append(GameCanvas.formatMoney(CasinoGame.debt / 10L)).append(" $").toString());
        }
        else {
            // An opponent's portrait uses message 64 + characterId, the sprite offset listed for
            // that character and the sprite id stored for the seat.
            CasinoGame.drawProfileCard(boxLeft + 10, yCursor, 156, 64 + this.hands[handIndex].characterId, this.spriteOffsets[this.hands[handIndex].characterId], BlackjackScreen.spriteIds[handIndex]);
            yCursor += 50;
            // An opponent's balance is looked up by its characterId rather than by seat, because
            // balances belong to the characters.
            CasinoGame.drawLabelBox(boxLeft + 10, yCursor, 156, 224, new StringBuffer().append(GameCanvas.formatMoney(CasinoGame.balances[this.hands[handIndex].characterId] / 10L)).append(" $").toString());
        }
        // While the panel is open the left softkey shows no label and the right softkey carries
        // the -2 value.
        GameCanvas.leftSoftkey = GameCanvas.noLabel;
        GameCanvas.rightSoftkey = -2;

    }

    // Cards are coded suit * 13 + rank; a negative code draws the card back.
    static void drawCard(final int code, final int x, final int y) {
        int offsetCol = 0;
        // Row 33, column 0 is the card back used for negative codes.
        int offsetRow = 33;
        if (code >= 0) {
            // Suit picks the sprite row from 29 upward and rank picks the column; code 27 gives
            // row 29 + 2 = 31 and column 1, so the source x is 38.
            offsetRow = 29 + code / 13;
            offsetCol = code % 13;
        }
        // Each card is a 38 by 49 cell in its sprite row.
        GameCanvas.drawSprite(x, y, offsetRow, offsetCol * 38, 0, 38, 49);
    }

    public static void drawBalance() {
        // Mode 5 has no pot, so only the balance box is drawn then.
        if (CasinoGame.mode != 5) {
            final String potDigits = new StringBuffer().append("$ ").append(GameCanvas.formatMoney(BlackjackScreen.pot / 10L)).toString();
            // The box is the text width plus 6 pixels, and it starts at x -1 so its left border
            // sits off-screen.
            final int potWidth = 6 + GameCanvas.lightFont.measureWidth(potDigits);
            GameCanvas.drawBorderedBox(-1, 59, potWidth, 20, 12632256, 2105376);
            GameCanvas.lightFont.drawTextAligned(potDigits, 2, 69, 6);
        }
        final long balance = CasinoGame.balances[0] / 10L;
        final String balanceDigits = new StringBuffer().append("$ ").append(GameCanvas.formatMoney(balance)).toString();
        final int textWidth = 6 + GameCanvas.lightFont.measureWidth(balanceDigits);
        // The balance box sits 10 pixels above a 20-pixel band above a 49-pixel card row, measured
        // from the 16-pixel bottom strip, and is right-aligned 2 pixels from the edge.
        final int boxY = GameCanvas.screenHeight - 16 - 49 - 20 - 10;
        GameCanvas.drawBorderedBox(GameCanvas.screenWidth - textWidth + 1, boxY, textWidth, 20, 12632256, 2105376);
        GameCanvas.lightFont.drawTextAligned(balanceDigits, GameCanvas.screenWidth - 2, boxY + 10, 10);
    }

    /**
     * Swaps each position with a random position and then deals four blocks of seven. Each seat
     * gets the same seven cards in both dealtCards and sortedCards, so sortHand can reorder
     * sortedCards while dealtCards keeps the deal order.
     */
    public final void shuffleDeck() {
        for (int i = 0; i < 52; ++i) {
            final int swap = this.deck[i];
            // The remainder of nextInt by 52 lies between -51 and 51, so its absolute value is
            // always a valid index.
            final int pick = Math.abs(GameCanvas.random.nextInt() % 52);
            this.deck[i] = this.deck[pick];
            this.deck[pick] = swap;
        }
        // Seat 0 gets deck[0..6], seat 1 deck[7..13], seat 2 deck[14..20] and seat 3 deck[21..27];
        // deck[28..51] are not dealt here.
        for (int j = 0; j < 7; ++j) {
            this.hands[0].dealtCards[j] = this.deck[j];
            this.hands[0].sortedCards[j] = this.deck[j];
            this.hands[1].dealtCards[j] = this.deck[j + 7];
            this.hands[1].sortedCards[j] = this.deck[j + 7];
            this.hands[2].dealtCards[j] = this.deck[j + 14];
            this.hands[2].sortedCards[j] = this.deck[j + 14];
            this.hands[3].dealtCards[j] = this.deck[j + 21];
            this.hands[3].sortedCards[j] = this.deck[j + 21];
        }
        // upCards takes each seat's dealt cards 2..5.
        for (int k = 0; k < 4; ++k) {
            this.hands[0].upCards[k] = this.hands[0].dealtCards[k + 2];
            this.hands[1].upCards[k] = this.hands[1].dealtCards[k + 2];
            this.hands[2].upCards[k] = this.hands[2].dealtCards[k + 2];
            this.hands[3].upCards[k] = this.hands[3].dealtCards[k + 2];
        }
    }

    /**
     * Insertion sort of a seat's sortedCards by rank, highest first. Suits are ignored, and
     * because the swap needs a strictly higher rank, cards of equal rank keep their dealt order.
     */
    public void sortHand(final int hand) {
        for (int i = 1; i < 7; ++i) {
            int j;
            // For example codes 13, 25 and 40 (ranks 0, 12 and 1) end as 25, 40, 13.
            for (j = i; j > 0 && this.hands[hand].sortedCards[j] % 13 > this.hands[hand].sortedCards[j - 1] % 13; --j) {
                final int swap = this.hands[hand].sortedCards[j - 1];
                this.hands[hand].sortedCards[j - 1] = this.hands[hand].sortedCards[j];
                this.hands[hand].sortedCards[j] = swap;
            }
        }
    }

    public final void settleRound() {
        this.result = 0;
        // A player with no money left ends the round at once with result 2, and no opponent is
        // checked.
        if (CasinoGame.balances[0] <= 0L) {
            this.result = 2;
            return;
        }
        // Only seats 1 to 3 are checked, and each broke opponent is refilled and then swapped out.
        for (int i = 1; i < 4; ++i) {
            if (CasinoGame.balances[this.hands[i].characterId] <= 0L) {
                if (this.hands[i].characterId < 6) {
                    // Character ids below 6 are refilled to 10000000 × 100 and the rest to
                    // 30000000 × 100; the multiply is done on the long balance, so neither product
                    // is limited to the int range.
                    CasinoGame.balances[this.hands[i].characterId] = 10000000L;
                    CasinoGame.balances[this.hands[i].characterId] *= 100L;
                }
                else {
                    CasinoGame.balances[this.hands[i].characterId] = 30000000L;
                    CasinoGame.balances[this.hands[i].characterId] *= 100L;
                }
                // replace the broke opponent with one not already seated
                for (int j = 1 + CasinoGame.location[1] * 5; j < 6 + CasinoGame.location[1] * 5; ++j) {
                    if (j != this.hands[1].characterId && j != this.hands[2].characterId && j != this.hands[3].characterId) {
                        this.hands[i].characterId = j;
                        // If the newly seated character is broke too, --i makes the outer loop
                        // revisit this seat, so that character is refilled and replaced in turn.
                        if (CasinoGame.balances[this.hands[i].characterId] <= 0L) {
                            --i;
                            break;
                        }
                        break;
                    }
                }
                // Any replacement reports result 1, even when the player is solvent.
                this.result = 1;
            }
        }
        // Requests a garbage collection once all seats are checked.
        System.gc();
    }

    /**
     * This shuffles ids 1..5 and seats the first three in the tier picked by location[1], so the
     * three opponents always differ. Seat 0 is always the player with id 0.
     */
    public final void seatOpponents() {
        // Starts from ids 1 to 5, which are offset below into the tier given by location[1].
        final int[] ids = new int[5];
        for (int j = 1; j < 6; ++j) {
            ids[j - 1] = j;
        }
        // Uses the same swap-with-a-random-index pass as shuffleDeck, over five ids.
        for (int i = 0; i < 5; ++i) {
            final int swap = ids[i];
            final int pick = Math.abs(GameCanvas.random.nextInt() % 5);
            ids[i] = ids[pick];
            ids[pick] = swap;
        }
        this.hands[0].characterId = 0;
        // With location[1] equal to 1, for example, the three opponents take three distinct ids
        // from 6 to 10.
        this.hands[1].characterId = ids[0] + 5 * CasinoGame.location[1];
        this.hands[2].characterId = ids[1] + 5 * CasinoGame.location[1];
        this.hands[3].characterId = ids[2] + 5 * CasinoGame.location[1];
        // The player seat's style is set directly; the opponents get theirs from assignPlayStyle,
        // which needs the characterId set just above.
        this.hands[0].playStyle = 0;
        this.assignPlayStyle(1);
        this.assignPlayStyle(2);
        this.assignPlayStyle(3);
    }

    /**
     * Maps a seat's characterId to playStyle: ids 1 to 4 and 6 to 9 get 0, and every other id,
     * including 5 and 10, gets 1.
     */
    public final void assignPlayStyle(final int hand) {
        switch (this.hands[hand].characterId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9: {
                this.hands[hand].playStyle = 0;
                return;
            }
            default: {
                this.hands[hand].playStyle = 1;
                return;
            }
        }
    }

    // Ranks the hand's best five cards into resultCode: 102 high card, 103 pair, 104 two pairs,
    // 105 three of a kind, 106 straight, 107 ace-high straight, 108 flush, 109 full house,
    // 110 four of a kind, 111 straight flush. Card 65 marks an empty slot, rank 12 is the ace.
    public final void evaluateHand(final int hand) {
        // Slots at or past cardCount become 65. With cardCount 5, for example, slots 5 and 6 hold
        // 65 and only five real cards are ranked.
        for (int i = 0; i < 7; ++i) {
            if (i >= BlackjackScreen.cardCount) {
                this.cards[i] = 65;
            }
            else {
                this.cards[i] = this.hands[hand].dealtCards[i];
            }
        }
        // Sorts the scratch cards by rank, highest first. Filler 65 has rank 0 and never moves
        // ahead of an equal rank, so fillers stay at the tail, and every later pass relies on that
        // order.
        for (int i = 1; i < 7; ++i) {
            int pos;
            for (pos = i; pos > 0 && this.cards[pos] % 13 > this.cards[pos - 1] % 13; --pos) {
                final int card = this.cards[pos];
                this.cards[pos] = this.cards[pos - 1];
                this.cards[pos - 1] = card;
            }
        }
        int flushRank;
        int suitIndex;

        flushRank = 0;
        suitIndex = 0;
        final int[] suited = new int[7];
        final int[] suitCount = new int[4];
        // Counts cards per suit; at most one suit can reach five of seven cards.
        for (int suit = 0; suit < 4; ++suit) {
            suitCount[suit] = 0;
        }
        for (int pos = 0; pos < 7; ++pos) {
            // A filler 65 would give suit 5, outside the four-entry count array, so fillers are
            // skipped.
            if (this.cards[pos] != 65) {
                final int suit = this.cards[pos] / 13;
                ++suitCount[suit];
                suitIndex = suit;
            }
        }
        for (int suit = 0; suit < 4; ++suit) {
            if (suitCount[suit] >= 5) {
                flushRank = 108;
                suitIndex = suit;
                break;
            }
        }
        int suitedCount = 0;
        if (flushRank == 108) {
            // This copies the flush suit's cards, still in rank order, into suited and also into
            // the ranked cards (rankedCards at the draw-poker table, bestCards elsewhere), so a
            // plain flush keeps these cards even when no straight flush is found.
            final int[] flushCards = (CasinoGame.location[1] == 2) ? this.hands[hand].rankedCards : this.hands[hand].bestCards;
            // suitedCount ends equal to suitCount[suitIndex], and suited[0] is the highest card of
            // the flush suit.
            for (int k = 0; k < 7; ++k) {
                if (this.cards[k] != 65 && this.cards[k] / 13 == suitIndex) {
                    suited[suitedCount] = (flushCards[suitedCount] = this.cards[k]);
                    ++suitedCount;
                }
            }
            // Wheel test. The highest suited card is an ace and the four lowest suited cards are
            // 2, 3, 4 and 5 (ranks 0..3), which makes a five-high straight flush unless a suited
            // six makes the higher run.
            if (suited[0] % 13 != 12 || suited[suitCount[suitIndex] - 1] % 13 != 0 || suited[suitCount[suitIndex] - 2] % 13 != 1 || suited[suitCount[suitIndex] - 3] % 13 != 2 || suited[suitCount[suitIndex] - 4] % 13 != 3 || suited[suitCount[suitIndex] - 5] % 13 == 4) {
                // Slides a five-card window down the suited cards. Within one suit, consecutive
                // ranks differ by exactly 1 in code, so the raw codes can be compared. For
                // example, suited codes 25, 24, 23, 22, 21, 18 give a run of 4 at start 0.
                // Stopping at count - 4 keeps start + 4 in range.
                for (int start = 0; start < suitCount[suitIndex] - 4; ++start) {
                    int run = 0;
                    // The run stops at the first gap, so only four steps in a row make a straight
                    // flush.
                    for (int step = 0; step < 4 && suited[start + step] - 1 == suited[start + step + 1]; ++step) {
                        ++run;
                    }
                    if (run == 4) {
                        // location[1] == 2 stores the ranked cards in rankedCards, which
                        // compareHands reads; every other table writes bestCards. Every pass below
                        // follows the same split.
                        if (CasinoGame.location[1] == 2) {
                            this.hands[hand].rankedCards[0] = suited[start];
                            this.hands[hand].rankedCards[1] = suited[start + 1];
                            this.hands[hand].rankedCards[2] = suited[start + 2];
                            this.hands[hand].rankedCards[3] = suited[start + 3];
                            this.hands[hand].rankedCards[4] = suited[start + 4];
                        }
                        else {
                            this.hands[hand].bestCards[0] = suited[start];
                            this.hands[hand].bestCards[1] = suited[start + 1];
                            this.hands[hand].bestCards[2] = suited[start + 2];
                            this.hands[hand].bestCards[3] = suited[start + 3];
                            this.hands[hand].bestCards[4] = suited[start + 4];
                        }
                        flushRank = 111;
                        break;
                    }
                }
            }
            else {
                if (CasinoGame.location[1] == 2) {
                    this.hands[hand].rankedCards[0] = suited[0];
                    this.hands[hand].rankedCards[1] = suited[suitCount[suitIndex] - 1];
                    this.hands[hand].rankedCards[2] = suited[suitCount[suitIndex] - 2];
                    this.hands[hand].rankedCards[3] = suited[suitCount[suitIndex] - 3];
                    this.hands[hand].rankedCards[4] = suited[suitCount[suitIndex] - 4];
                }
                else {
                    this.hands[hand].bestCards[0] = suited[0];
                    this.hands[hand].bestCards[1] = suited[suitCount[suitIndex] - 1];
                    this.hands[hand].bestCards[2] = suited[suitCount[suitIndex] - 2];
                    this.hands[hand].bestCards[3] = suited[suitCount[suitIndex] - 3];
                    this.hands[hand].bestCards[4] = suited[suitCount[suitIndex] - 4];
                }
                // The wheel is stored as ace first and then two, three, four and five, the order
                // compareHands expects for straights.
                flushRank = 111;
            }
        }
        // resultCode stays 108 when a flush has no run, with the flush cards already in place from
        // the copy above.
        BlackjackScreen.resultCode = flushRank;
        if (flushRank != 0) {
            return;
        }
        int quadsRank = 0;

        // Four equal ranks are adjacent after the sort, so the group must start at index 3 or
        // earlier.
        for (int first = 0; first < 4; ++first) {
            if (this.cards[first] != 65) {
                int found = 1;
                // The count stops at cardCount, so filler slots past the dealt cards are not
                // compared.
                for (int step = 1; step < BlackjackScreen.cardCount - first; ++step) {
                    if (this.cards[first + step] != 65 && this.cards[first] % 13 == this.cards[first + step] % 13) {
                        ++found;
                    }
                }
                if (found == 4) {
                    if (CasinoGame.location[1] == 2) {
                        int slot = 0;
                        for (int other = 0; other < 7; ++other) {
                            // Copies the four matching cards into slots 0 to 3.
                            if (this.cards[first] % 13 == this.cards[other] % 13) {
                                this.hands[hand].rankedCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                        // The kicker is the first of the top five sorted cards with another rank:
                        // cards[4] when the four sit at 0 to 3, otherwise cards[0].
                        for (int other = 0; other < 5; ++other) {
                            if (this.cards[first] % 13 != this.cards[other] % 13) {
                                this.hands[hand].rankedCards[4] = this.cards[other];
                                break;
                            }
                        }
                    }
                    else {
                        int slot = 0;
                        for (int other = 0; other < 7; ++other) {
                            if (this.cards[first] % 13 == this.cards[other] % 13) {
                                this.hands[hand].bestCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                        for (int other = 0; other < 5; ++other) {
                            if (this.cards[first] % 13 != this.cards[other] % 13) {
                                this.hands[hand].bestCards[4] = this.cards[other];
                                break;
                            }
                        }
                    }
                    quadsRank = 110;
                    break;
                }
            }
        }
        BlackjackScreen.resultCode = quadsRank;
        if (quadsRank != 0) {
            return;
        }
        int fullHouseRank = 0;

        // Looks for three of a kind, starting at index 4 at most. Only the first card of a group
        // sees three matches, and four of a kind has already returned.
        for (int first = 0; first < 5; ++first) {
            if (this.cards[first] != 65) {
                int matches = 1;
                for (int step = 1; step < 7 - first; ++step) {
                    if (this.cards[first] % 13 == this.cards[first + step] % 13 && this.cards[first + step] != 65) {
                        ++matches;
                    }
                }
                if (matches == 3) {
                    if (CasinoGame.location[1] == 2) {
                        int slot = 0;
                        // The three cards are copied from the top five sorted cards into slots 0
                        // to 2.
                        for (int other = 0; other < 5; ++other) {
                            if (this.cards[first] % 13 == this.cards[other] % 13) {
                                this.hands[hand].rankedCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                    }
                    else {
                        int slot = 0;
                        for (int other = 0; other < 5; ++other) {
                            if (this.cards[first] % 13 == this.cards[other] % 13) {
                                this.hands[hand].bestCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                    }
                    // Searches the other ranks for a pair, highest first. A second set of three
                    // also counts, because pairCount reaches 2 at its second card. For example, K
                    // K K 9 9 9 4 fills slots 3 and 4 with two nines.
                    for (int second = 0; second < 6; ++second) {
                        if (this.cards[first] % 13 != this.cards[second] % 13 && this.cards[second] != 65) {
                            int pairCount = 1;
                            // Fillers are skipped, so a 65 cannot pair with a real two.
                            for (int step = 1; step < 7 - second; ++step) {
                                if (this.cards[second + step] != 65) {
                                    if (this.cards[second] % 13 == this.cards[second + step] % 13) {
                                        ++pairCount;
                                    }
                                    if (pairCount == 2) {
                                        if (CasinoGame.location[1] == 2) {
                                            this.hands[hand].rankedCards[3] = this.cards[second];
                                            this.hands[hand].rankedCards[4] = this.cards[second + step];
                                        }
                                        else {
                                            this.hands[hand].bestCards[3] = this.cards[second];
                                            this.hands[hand].bestCards[4] = this.cards[second + step];
                                        }
                                        fullHouseRank = 109;
                                        break;
                                    }
                                }
                            }
                        }
                        // The highest pair found is kept.
                        if (fullHouseRank != 0) {
                            break;
                        }
                    }
                    // Only the highest three of a kind is tried; if it has no pair the search
                    // stops and the hand falls through to the straight test.
                    break;
                }
            }
        }
        BlackjackScreen.resultCode = fullHouseRank;
        if (fullHouseRank != 0) {
            return;
        }
        int straightRank;

        int distinctCount = 0;
        final int[] distinct = new int[7];
        straightRank = 0;
        // collect one card per rank, keeping the highest card of each group
        for (int pos = 0; pos < 6; ++pos) {
            // Four of a kind has returned earlier, so a rank group here has at most three cards
            // and looking two cards ahead is enough.
            if (this.cards[pos] != 65) {
                int same = 0;
                for (int next = 1; next < 3; ++next) {
                    if (this.cards[pos + next] == 65) {
                        break;
                    }
                    if ((this.cards[pos] % 13 == this.cards[pos + next] % 13)) {
                        ++same;
                    }
                    // At index 5 only cards[6] is left to look at, so the look-ahead stops after
                    // one card and never reads past the seven slots.
                    if (pos == 5) {
                        break;
                    }
                }
                // For a pair, the card with the higher raw code is kept and its partner is skipped
                // by the extra ++pos.
                if (same == 1) {
                    if (this.cards[pos] > this.cards[pos + 1]) {
                        distinct[distinctCount] = this.cards[pos];
                    }
                    else {
                        distinct[distinctCount] = this.cards[pos + 1];
                    }
                    ++distinctCount;
                    ++pos;
                }
                else if (same == 2) {
                    // For three of a kind, the highest raw code of the three is kept and pos jumps
                    // past the group.
                    if (this.cards[pos] > this.cards[pos + 1]) {
                        if (this.cards[pos] > this.cards[pos + 2]) {
                            distinct[distinctCount] = this.cards[pos];
                        }
                        else {
                            distinct[distinctCount] = this.cards[pos + 2];
                        }
                    }
                    else if (this.cards[pos + 1] > this.cards[pos + 2]) {
                        distinct[distinctCount] = this.cards[pos + 1];
                    }
                    else {
                        distinct[distinctCount] = this.cards[pos + 2];
                    }
                    ++distinctCount;
                    pos += 2;
                }
                else if (this.cards[pos] != 65) {
                    distinct[distinctCount] = this.cards[pos];
                    ++distinctCount;
                }
                // When pos lands on 5, cards[6] is appended directly, because the loop ends before
                // cards[6] gets a pass of its own. It may be a 65 filler. For example, ranks A K K
                // Q J 10 9 give distinct A K Q J 10 9, six entries.
                if (pos == 5) {
                    distinct[distinctCount] = this.cards[6];
                    ++distinctCount;
                }
            }
        }
        // Fewer than five distinct ranks cannot hold a straight.
        if (distinctCount < 5) {
            straightRank = 0;
        }
        else {
            // Wheel test on distinct ranks: an ace on top and 2, 3, 4, 5 at the tail, with no six
            // for a higher run. A trailing empty card 65 has rank 0 and would look like a two, so
            // it is ruled out.
            if (distinct[0] % 13 != 12 || distinct[distinctCount - 1] % 13 != 0 || distinct[distinctCount - 2] % 13 != 1 || distinct[distinctCount - 3] % 13 != 2 || distinct[distinctCount - 4] % 13 != 3 || distinct[distinctCount - 1] == 65 || distinct[distinctCount - 5] % 13 == 4) {
                // Checks each five-entry window for four steps of descending rank; a filler as the
                // next card ends the run.
                for (int start = 0; start < distinctCount - 4; ++start) {
                    int run = 0;
                    int step = 0;
                    // With the A K Q J 10 9 example, start 0 reaches run 4 on A K Q J 10.
                    while (step < 4 && distinct[start + step] % 13 - 1 == distinct[start + step + 1] % 13 && distinct[start + step + 1] != 65) {
                        if (++run != 4) {
                            ++step;
                            continue;
                        }
                        if (CasinoGame.location[1] == 2) {
                            this.hands[hand].rankedCards[0] = distinct[start];
                            this.hands[hand].rankedCards[1] = distinct[start + 1];
                            this.hands[hand].rankedCards[2] = distinct[start + 2];
                            this.hands[hand].rankedCards[3] = distinct[start + 3];
                            this.hands[hand].rankedCards[4] = distinct[start + 4];
                        }
                        else {
                            this.hands[hand].bestCards[0] = distinct[start];
                            this.hands[hand].bestCards[1] = distinct[start + 1];
                            this.hands[hand].bestCards[2] = distinct[start + 2];
                            this.hands[hand].bestCards[3] = distinct[start + 3];
                            this.hands[hand].bestCards[4] = distinct[start + 4];
                        }
                        // A run topped by an ace is code 107, any other run 106. The wheel in the
                        // else branch below also stores 106.
                        if (distinct[start] % 13 == 12) {
                            straightRank = 107;
                        }
                        else {
                            straightRank = 106;
                        }
                        break;
                    }
                    if (run == 4) {
                        // Leaves the window loop once a run of four is found, so the highest
                        // straight is kept.
                        break;
                    }
                }
            }
            else {
                if (CasinoGame.location[1] == 2) {
                    this.hands[hand].rankedCards[0] = distinct[0];
                    this.hands[hand].rankedCards[1] = distinct[distinctCount - 1];
                    this.hands[hand].rankedCards[2] = distinct[distinctCount - 2];
                    this.hands[hand].rankedCards[3] = distinct[distinctCount - 3];
                    this.hands[hand].rankedCards[4] = distinct[distinctCount - 4];
                }
                else {
                    this.hands[hand].bestCards[0] = distinct[0];
                    this.hands[hand].bestCards[1] = distinct[distinctCount - 1];
                    this.hands[hand].bestCards[2] = distinct[distinctCount - 2];
                    this.hands[hand].bestCards[3] = distinct[distinctCount - 3];
                    this.hands[hand].bestCards[4] = distinct[distinctCount - 4];
                }
                straightRank = 106;
            }
        }
        BlackjackScreen.resultCode = straightRank;
        if (straightRank != 0) {
            return;
        }
        int tripsRank = 0;

        // A set of three sits in adjacent slots after the sort, so comparing the next two cards is
        // enough; four of a kind and full houses have already returned.
        for (int first = 0; first < 5; ++first) {
            if (this.cards[first] != 65) {
                int matches = 0;
                for (int j = 1; j < 3; ++j) {
                    if (this.cards[first + j] != 65 && this.cards[first] % 13 == this.cards[first + j] % 13) {
                        ++matches;
                    }
                }
                if (matches == 2) {
                    if (CasinoGame.location[1] == 2) {
                        this.hands[hand].rankedCards[0] = this.cards[first];
                        this.hands[hand].rankedCards[1] = this.cards[first + 1];
                        this.hands[hand].rankedCards[2] = this.cards[first + 2];
                        int slot = 3;
                        // Kickers come from the top five sorted cards whose rank differs from the
                        // set, filling slots from 3 up.
                        for (int other = 0; other < 5; ++other) {
                            if (this.hands[hand].rankedCards[0] % 13 != this.cards[other] % 13) {
                                this.hands[hand].rankedCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                    }
                    else {
                        this.hands[hand].bestCards[0] = this.cards[first];
                        this.hands[hand].bestCards[1] = this.cards[first + 1];
                        this.hands[hand].bestCards[2] = this.cards[first + 2];
                        int slot = 3;
                        for (int other = 0; other < 5; ++other) {
                            if (this.hands[hand].bestCards[0] % 13 != this.cards[other] % 13) {
                                this.hands[hand].bestCards[slot] = this.cards[other];
                                ++slot;
                            }
                        }
                    }
                    tripsRank = 105;
                    break;
                }
            }
        }
        BlackjackScreen.resultCode = tripsRank;
        if (tripsRank != 0) {
            return;
        }
        int pairRank = 0;
        int pairCards;

        pairCards = 0;
        // Each pair is two adjacent cards of equal rank; fillers are skipped so a 65 cannot pair
        // with a two.
        for (int pos = 0; pos < 6; ++pos) {
            if (this.cards[pos] != 65) {
                // Each pair found is written at slot pairCards, so the first pair fills slots 0
                // and 1 and the second fills 2 and 3.
                if (this.cards[pos] % 13 == this.cards[pos + 1] % 13 && this.cards[pos + 1] != 65) {
                    if (CasinoGame.location[1] == 2) {
                        this.hands[hand].rankedCards[pairCards] = this.cards[pos];
                        this.hands[hand].rankedCards[pairCards + 1] = this.cards[pos + 1];
                    }
                    else {
                        this.hands[hand].bestCards[pairCards] = this.cards[pos];
                        this.hands[hand].bestCards[pairCards + 1] = this.cards[pos + 1];
                    }
                    pairCards += 2;
                }
                // The sort puts the two highest pairs first, and the loop stops there, so a third
                // pair is not stored as a pair.
                if (pairCards == 4) {
                    pairRank = 104;
                    if (CasinoGame.location[1] == 2) {
                        // The kicker is the highest of the top five cards outside both pair ranks.
                        // For example, K K Q Q 7 7 5 takes a 7.
                        for (int other = 0; other < 5; ++other) {
                            if (this.hands[hand].rankedCards[0] % 13 != this.cards[other] % 13 && this.hands[hand].rankedCards[2] % 13 != this.cards[other] % 13) {
                                this.hands[hand].rankedCards[4] = this.cards[other];
                                break;
                            }
                        }
                    }
                    else {
                        for (int other = 0; other < 5; ++other) {
                            if (this.hands[hand].bestCards[0] % 13 != this.cards[other] % 13 && this.hands[hand].bestCards[2] % 13 != this.cards[other] % 13) {
                                this.hands[hand].bestCards[4] = this.cards[other];
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // One pair: slots 2 to 4 take the three highest cards of other ranks from all seven.
        if (pairCards == 2) {
            pairRank = 103;
            int slot = 2;
            if (CasinoGame.location[1] == 2) {
                for (int other = 0; other < 7; ++other) {
                    if (this.hands[hand].rankedCards[0] % 13 != this.cards[other] % 13) {
                        this.hands[hand].rankedCards[slot] = this.cards[other];
                        ++slot;
                    }
                    if (slot == 5) {
                        break;
                    }
                }
            }
            else {
                for (int other = 0; other < 7; ++other) {
                    if (this.hands[hand].bestCards[0] % 13 != this.cards[other] % 13) {
                        this.hands[hand].bestCards[slot] = this.cards[other];
                        ++slot;
                    }
                    if (slot == 5) {
                        break;
                    }
                }
            }
        }
        else if (pairCards == 0) {
            // No pair: slots 0 to 4 take the top five sorted cards, which include fillers when
            // fewer than five cards were dealt.
            if (CasinoGame.location[1] == 2) {
                for (int other = 0; other < 5; ++other) {
                    this.hands[hand].rankedCards[other] = this.cards[other];
                }
            }
            else {
                for (int other = 0; other < 5; ++other) {
                    this.hands[hand].bestCards[other] = this.cards[other];
                }
            }
            pairRank = 102;
        }
        // resultCode is 102, 103 or 104 here, since every lower rank ends in one of those cases.
        BlackjackScreen.resultCode = pairRank;
    }

    // Returns 0 if the first hand wins, 1 otherwise, -1 for an unknown rank.
    public final int compareHands(final int first, final int second) {
        // Stays -1 only for rank codes the switch does not list.
        int winner = -1;
        // The rank code comes from modes[0] when location[1] == 2, otherwise from the first
        // hand's handRank. Both hands are assumed to hold the same rank code, and the comparison
        // always reads rankedCards.
        int rank = (CasinoGame.location[1] == 2) ? this.modes[0] : this.hands[first].handRank;
        switch (rank) {
            case 102:
            case 108: {
                int i = 0;
                // Compares ranks slot by slot from the top; the first difference decides.
                while (i < 5) {
                    if (this.hands[first].rankedCards[i] % 13 != this.hands[second].rankedCards[i] % 13) {
                        if (this.hands[first].rankedCards[i] % 13 > this.hands[second].rankedCards[i] % 13) {
                            winner = 0;
                        }
                        else {
                            winner = 1;
                        }
                        break;
                    }
                    ++i;
                }
                // When all five ranks are equal, the higher raw code in slot 0 wins, meaning the
                // higher suit index at the same rank. For example, 51 against 25 (both rank 12)
                // gives 1.
                if (winner == -1) {
                    if (this.hands[first].rankedCards[0] > this.hands[second].rankedCards[0]) {
                        winner = 0;
                    }
                    else {
                        winner = 1;
                    }
                    break;
                }
                break;
            }
            case 103: {
                // Equal pair ranks fall back to the kickers; otherwise the higher pair rank wins.
                if (this.hands[first].rankedCards[0] % 13 == this.hands[second].rankedCards[0] % 13) {
                    // Kickers sit in slots 2 to 4, highest first.
                    for (int k = 2; k < 5; ++k) {
                        if (this.hands[first].rankedCards[k] % 13 != this.hands[second].rankedCards[k] % 13) {
                            if (this.hands[first].rankedCards[k] % 13 > this.hands[second].rankedCards[k] % 13) {
                                winner = 0;
                            }
                            else {
                                winner = 1;
                            }
                            break;
                        }
                    }
                    // Equal kickers are settled by the raw code of slot 2, so suit index breaks
                    // the tie.
                    if (winner == -1) {
                        if (this.hands[first].rankedCards[2] > this.hands[second].rankedCards[2]) {
                            winner = 0;
                        }
                        else {
                            winner = 1;
                        }
                        break;
                    }
                    break;
                }
                else {
                    if (this.hands[first].rankedCards[0] % 13 > this.hands[second].rankedCards[0] % 13) {
                        winner = 0;
                        break;
                    }
                    winner = 1;
                    break;
                }
            }
            case 104: {
                // Compares the top pair in slot 0, then the second pair in slot 2, then the kicker
                // rank in slot 4, and finally the kicker's raw code.
                if (this.hands[first].rankedCards[0] % 13 == this.hands[second].rankedCards[0] % 13) {
                    if (this.hands[first].rankedCards[2] % 13 == this.hands[second].rankedCards[2] % 13) {
                        if (this.hands[first].rankedCards[4] % 13 == this.hands[second].rankedCards[4] % 13) {
                            if (this.hands[first].rankedCards[4] > this.hands[second].rankedCards[4]) {
                                winner = 0;
                            }
                            else {
                                winner = 1;
                            }
                            break;
                        }
                        if (this.hands[first].rankedCards[4] % 13 > this.hands[second].rankedCards[4] % 13) {
                            winner = 0;
                            break;
                        }
                        winner = 1;
                        break;
                    }
                    else {
                        if (this.hands[first].rankedCards[2] % 13 > this.hands[second].rankedCards[2] % 13) {
                            winner = 0;
                            break;
                        }
                        winner = 1;
                        break;
                    }
                }
                else {
                    if (this.hands[first].rankedCards[0] % 13 > this.hands[second].rankedCards[0] % 13) {
                        winner = 0;
                        break;
                    }
                    winner = 1;
                    break;
                }
            }
            case 105:
            // Only the rank in slot 0 is compared, so a full house's pair is not consulted, and
            // equal ranks report 1.
            case 109: {
                if (this.hands[first].rankedCards[0] % 13 > this.hands[second].rankedCards[0] % 13) {
                    winner = 0;
                }
                else {
                    winner = 1;
                }
                break;
            }
            // Straights compare the rank of their second card, since the wheel keeps its ace in
            // slot 0 and its two in slot 1; the raw code of the top card settles a tie.
            case 106:
            case 111: {
                if (this.hands[first].rankedCards[1] % 13 == this.hands[second].rankedCards[1] % 13) {
                    if (this.hands[first].rankedCards[0] > this.hands[second].rankedCards[0]) {
                        winner = 0;
                    }
                    else {
                        winner = 1;
                    }
                    break;
                }
                if (this.hands[first].rankedCards[1] % 13 > this.hands[second].rankedCards[1] % 13) {
                    winner = 0;
                    break;
                }
                winner = 1;
                break;
            }
            // Compares the raw code of slot 0. For code 107 both top cards are aces, so the suit
            // index decides.
            case 107:
            case 112: {
                if (this.hands[first].rankedCards[0] > this.hands[second].rankedCards[0]) {
                    winner = 0;
                    break;
                }
                winner = 1;
                break;
            }
            // Only the rank of the four cards in slot 0 is compared.
            case 110: {
                if (this.hands[first].rankedCards[0] % 13 > this.hands[second].rankedCards[0] % 13) {
                    winner = 0;
                    break;
                }
                winner = 1;
                break;
            }
            default:
                break;
        }
        return winner;
    }

    /**
     * Resets the in-game menu state before building the menu from ids 8 and 36.
     */
    static void openInGameMenu() {
        GameCanvas.resumeRequested = false;
        CasinoGame.location[3] = 0;
        CasinoGame.inGameMenu = 1;
        CasinoGame.buildMenu(8, 36);
    }

    /**
     * Resets both step counters, so the next updateScreen calls run the new screen's sequence from
     * its first step.
     */
    public void setScreen(final int screen) {
        BlackjackScreen.screenId = screen;
        BlackjackScreen.subStep = 0;
        CasinoGame.transitionStep = 0;
        CasinoGame.state = -1;
    }

    public static void updateScreen() {
        switch (BlackjackScreen.screenId) {
            // Screen 0 only acts at step 2, where it fills two sprite slots.
            case 0: {
                if (BlackjackScreen.subStep == 1) {
                    break;
                }
                if (BlackjackScreen.subStep == 2) {
                    BlackjackScreen.spriteIds[0] = 62;
                    BlackjackScreen.spriteIds[6] = 20;
                    break;
                }
                break;
            }
            // Screen 2 fills sprite ids 1 to 9 at step 1, two more slots at step 2 and the icon
            // table at step 3.
            case 2: {
                if (BlackjackScreen.subStep == 1) {
                    // After this loop, spriteIds[1..9] hold 0 to 8.
                    for (int i = 0; i < 9; ++i) {
                        BlackjackScreen.spriteIds[i + 1] = i;
                    }
                    break;
                }
                if (BlackjackScreen.subStep == 2) {
                    BlackjackScreen.spriteIds[16] = 28;
                    BlackjackScreen.spriteIds[17] = 20;
                    break;
                }
                if (BlackjackScreen.subStep == 3) {
                    for (int k = 0; k < 2; ++k) {
                        BlackjackScreen.cardIcons[k + 16] = k + 25;
                    }
                    BlackjackScreen.cardIcons[7] = 10;
                    BlackjackScreen.cardIcons[8] = 61;
                    BlackjackScreen.cardIcons[9] = 58;
                    BlackjackScreen.cardIcons[10] = 63;
                    if (CasinoGame.transitionStep < 5) {
                        BlackjackScreen.subStep = 3;
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Screen 3 sets sprite ids 0 to 3 to 67 through 70 and one icon at step 1.
                if (BlackjackScreen.subStep == 1) {
                    for (int i = 0; i < 4; ++i) {
                        BlackjackScreen.spriteIds[i] = i + 67;
                    }
                    BlackjackScreen.cardIcons[0] = 62;
                    break;
                }
                break;
            }
            case 10: {
                // Screen 10 switches to mode 0 and state 10, saves, and starts transition 2 at its
                // first step.
                if (BlackjackScreen.subStep == 1) {
                    CasinoGame.mode = 0;
                    CasinoGame.state = 10;
                    CasinoGame.saveGame();
                    CasinoGame.startTransition(2);
                    break;
                }
                break;
            }
            case 20: {
                // Screen 20 clears the buffer to black at step 2 and draws losePixels[0] over it.
                if (BlackjackScreen.subStep == 2) {
                    GameCanvas.bufferGraphics.setColor(0, 0, 0);
                    GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.drawImage(GameCanvas.bufferGraphics, CasinoGame.losePixels[0], 0, 0, 20);
                    break;
                }
                // Screen 20 leaves only after step 3 and once transitionStep has passed 5.
                if (BlackjackScreen.subStep > 3 && CasinoGame.transitionStep > 5) {
                    CasinoGame.leaveScreen();
                    break;
                }
                break;
            }
            default:
                break;
        }
        // subStep advances on every call, so each branch above runs once at its step. transitionStep
        // also advances and drives the loading bar.
        ++BlackjackScreen.subStep;
        CasinoGame.drawLoadingBar(CasinoGame.transitionStep += 1);
    }

    /**
     * Draws two centred message rows in a framed box at least 100 pixels wide; highlightRow 0 or 1
     * fills one row and a negative value fills none.
     */
    static void drawTwoLineDialog(final int id1, final int id2, final int highlightRow) {
        final String message1 = Messages.get(id1);
        final String message2 = Messages.get(id2);
        int boxWidth = GameCanvas.menuFont.measureWidth(message1);
        final int width2 = GameCanvas.menuFont.measureWidth(message2);
        // The box is as wide as the wider of the two messages.
        if (width2 > boxWidth) {
            boxWidth = width2;
        }
        if (100 > boxWidth) {
            boxWidth = 100;
        }
        final int boxX = GameCanvas.centerX - boxWidth / 2;
        final int boxY = GameCanvas.centerY - 20;
        final int boxHeight = 20;
        // The frame adds 5 pixels on every side around two 20-pixel rows.
        drawFramedBox(boxX - 5, boxY - 5, boxWidth + 10, boxHeight * 2 + 10, 4);
        if (highlightRow >= 0) {
            // Row 0 is filled from centerY - 20 and row 1 from centerY, matching the text centred
            // at centerY - 10 and centerY + 10.
            GameCanvas.fillRect(GameCanvas.centerX - boxWidth / 2, GameCanvas.centerY - boxHeight + highlightRow * boxHeight, boxWidth, boxHeight, 348294);
        }
        GameCanvas.menuFont.drawTextAligned(message1, GameCanvas.centerX, GameCanvas.centerY - 10, 3);
        GameCanvas.menuFont.drawTextAligned(message2, GameCanvas.centerX, GameCanvas.centerY + 10, 3);
    }

    public final void initRound() {
        // The low bit of ticks picks one of two prompt messages at random.
        this.options[0] = GameCanvas.ticks & 1;
        // Clears the outcome flag and deal flag, so a new round starts at the bet prompt.
        this.result = 0;
        BlackjackScreen.dealReady = 0;
    }

    public final void drawBetScreen() {
        // Icon 46 or 47 is passed to drawMessageBox; neither is 62, so the message box stays at
        // the top.
        final int messageId = (CasinoGame.mode == 2) ? 46 : 47;
        GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
        drawBalance();
        if (this.result == 0) {
            // The prompt is message 225 or, for the other options[0] value, message 226 or 227
            // depending on casinoIndex.
            drawMessageBox((this.options[0] == 0) ? 225 : ((CasinoGame.casinoIndex == 0) ? 226 : 227), 0, messageId);
            // The shown bet scales the typed count by 100 or 1000; a count of 57 at casino 0 reads
            // as 5700.
            final long betAmount = BlackjackScreen.bet * ((CasinoGame.casinoIndex == 0) ? 100 : 1000);
            final String text = new StringBuffer().append(Messages.get(230)).append("|").append(GameCanvas.formatNumber(betAmount)).append("$").toString();
            BlackjackScreen.optionLineCount = GameCanvas.splitLines(text, GameCanvas.lightFont, 140, BlackjackScreen.optionLines);
            // One extra line of height leaves a margin; two lines make a 45-pixel box.
            final int boxHeight = (BlackjackScreen.optionLineCount + 1) * 15;
            int textY = GameCanvas.centerY - boxHeight / 2;
            final int boxX = GameCanvas.centerX - 75;
            final int boxY = textY;
            final int boxWidth = 150;
            drawFramedBox(boxX, boxY, boxWidth, boxHeight, 4);
            for (int lineY = textY += 15, i = 0; i < BlackjackScreen.optionLineCount; ++i) {
                GameCanvas.lightFont.drawTextAligned(BlackjackScreen.optionLines[i], GameCanvas.centerX, lineY, 3);
                lineY += 15;
            }
        }
        else if (this.result == 1) {
            drawMessageBox(228, 0, messageId);
        }
        else if (this.result == 2) {
            drawMessageBox(229, 0, messageId);
        }
        GameCanvas.leftSoftkey = 0;
        // The right softkey gets value 10 only once a nonzero bet is entered, and -1 otherwise.
        GameCanvas.rightSoftkey = ((BlackjackScreen.bet > 0L) ? 10 : -1);
    }

    public final void handleBetKey(final int key) {
        // The typed count stays below 100 at casino 0 and below 1000 elsewhere.
        final int maxBet = (CasinoGame.casinoIndex == 0) ? 100 : 1000;
        if (this.result == 0) {
            if (key == 13) {
                // Key 13 raises the count by one up to maxBet - 1, and key 14 lowers it but not
                // below 0.
                if (BlackjackScreen.bet < maxBet - 1) {
                    ++BlackjackScreen.bet;
                }
            }
            else if (key == 14) {
                if (BlackjackScreen.bet > 0L) {
                    --BlackjackScreen.bet;
                }
            }
            else if (key >= 0 && key <= 9) {
                CasinoGame.scheduleCue(140, false);
                // Appends the digit and drops the leading digit on overflow; with maxBet 100,
                // pressing 7 on 45 gives 457 % 100 = 57.
                BlackjackScreen.bet *= 10L;
                BlackjackScreen.bet += key;
                BlackjackScreen.bet = BlackjackScreen.bet % maxBet;
            }
            else if (key == 11) {
                // Key 11 deletes the last typed digit.
                BlackjackScreen.bet /= 10L;
            }
            else if (key == 12 || key == 10) {
                CasinoGame.scheduleCue(134, false);
                // Key 12 or 10 confirms. The stake is the count times 100000 or 1000000, so 57 at
                // casino 0 costs 5700000 from the balance.
                final long stake = BlackjackScreen.bet * ((CasinoGame.casinoIndex == 0) ? 100000 : 1000000);
                // A zero stake reports result 1 and leaves the balance untouched.
                if (stake == 0L) {
                    this.result = 1;
                }
                else if (stake <= CasinoGame.balances[0]) {
                    this.result = 0;
                    // The pot holds twice the stake; in the example, 11400000.
                    BlackjackScreen.pot = stake << 1;
                    final long[] balances = CasinoGame.balances;
                    final int playerSeat = 0;
                    balances[playerSeat] -= stake;
                    // Saves the reduced balance before the cards are shuffled and dealt.
                    CasinoGame.saveGame();
                    this.shuffleDeck();
                    // Overwrites the first five dealtCards of seats 0 and 1 with deck[0..4] and
                    // deck[5..9], after shuffleDeck has dealt seven-card blocks.
                    for (int i = 0; i < 5; ++i) {
                        this.hands[0].dealtCards[i] = this.deck[i];
                        this.hands[1].dealtCards[i] = this.deck[i + 5];
                    }
                    BlackjackScreen.dealReady = 1;
                }
                else {
                    // A stake larger than the balance reports result 2.
                    this.result = 2;
                }
            }
        }
        else if (this.result == 1 || this.result == 2) {
            // While message 228 or 229 is shown, any key clears the bet and returns to the prompt.
            BlackjackScreen.bet = 0L;
            this.result = 0;
        }
    }

    // Draws the digits of value right to left, starting at x.
    public final void drawNumber(long value, int x, final int y, final int digitWidth, final int digitHeight, final int imageIndex) {
        final Image image = ImageCache.getImage(imageIndex);
        // Runs at least once, so a value of 0 still draws one 0 digit; each digit is cut from the
        // strip at digitWidth × digit.
        while (true) {
            final int digit = (int)(value % 10L);
            value /= 10L;
            GameCanvas.drawImageRegion(x, y, image, digitWidth * digit, 0, digitWidth, digitHeight);
            x -= digitWidth;
            if (value <= 0L) {
                break;
            }
        }
    }

    /**
     * Draws digits right to left in fixed 3 by 5 cells, starting 4 pixels left of x; the
     * digitWidth and digitHeight arguments are not read.
     */
    public final void drawSmallNumber(long value, int x, final int y, final int digitWidth, final int digitHeight, final int imageIndex) {
        final Image image = ImageCache.getImage(imageIndex);
        x -= 4;
        while (true) {
            final int digit = (int)(value % 10L);
            value /= 10L;
            // For 120 the 0 is drawn at x - 4, the 2 at x - 7 and the 1 at x - 10.
            GameCanvas.drawImageRegion(x, y, image, digit * 3, 0, 3, 5);
            x -= 3;
            if (value <= 0L) {
                break;
            }
        }
    }

    /**
     * Fills the box with palette entry 1, then draws outlines in entries 2 to 4, each one pixel
     * further in, and fills the inside with entry 5.
     */
    static void drawFramedBox(final int x, final int y, final int width, final int height, final int paletteIndex) {
        GameCanvas.fillRect(x, y, width, height, palette[paletteIndex][1]);
        GameCanvas.drawOutline(x + 1, y + 1, width - 3, height - 3, palette[paletteIndex][2]);
        GameCanvas.drawOutline(x + 2, y + 2, width - 5, height - 5, palette[paletteIndex][3]);
        GameCanvas.drawOutline(x + 3, y + 3, width - 6, height - 6, palette[paletteIndex][4]);
        GameCanvas.fillRect(x + 3, y + 3, width - 6, height - 6, palette[paletteIndex][5]);
    }

    static void drawCenteredLabel() {
        final int imageIndex = 91;
        int boxWidth = ImageCache.getWidth(imageIndex);
        final String text = Messages.get(155);
        final int textWidth = GameCanvas.lightFont.measureWidth(text);
        // The banner is at least as wide as image 91 and grows to fit the text.
        if (textWidth > boxWidth) {
            boxWidth = textWidth;
        }
        GameCanvas.drawBanner(GameCanvas.centerX - boxWidth / 2, GameCanvas.centerY - ImageCache.getHeight(imageIndex) / 2, boxWidth, imageIndex, boxWidth / 3);
        // blink the label
        if ((GameCanvas.ticks & 4) == 0) {
            // Tick bit 4 shows the text for four ticks and hides it for the next four.
            GameCanvas.outlineFont.drawTextAligned(text, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
    }

    static void drawAlignedLabel(int drawX, int drawY, final int messageId, final int align) {
        final String text = Messages.get(messageId + 168);
        // The box is the text width plus 6, leaving 3 pixels of padding on each side.
        final int textWidth = 6 + GameCanvas.outlineFont.measureWidth(text);
        final int boxHeight = 16;
        final int padding = 3;
        // align is a Graphics anchor; VCENTER centres on the 16-pixel box.
        if ((align & Graphics.BOTTOM) != 0) {
            // Offsets for BOTTOM and RIGHT move the box so its bottom or right edge lands on the
            // given point; HCENTER and VCENTER centre it.
            drawY -= boxHeight;
        }
        if ((align & Graphics.RIGHT) != 0) {
            drawX -= textWidth;
        }
        if ((align & Graphics.HCENTER) != 0) {
            drawX -= textWidth / 2;
        }
        if ((align & Graphics.VCENTER) != 0) {
            drawY -= 8;
        }
        GameCanvas.drawRoundedBox(drawX, drawY, textWidth, boxHeight, 5, 5, 6328560, 11587824);
        // The text is drawn 8 pixels down, the vertical middle of the 16-pixel box.
        GameCanvas.outlineFont.drawTextAligned(text, drawX + padding, drawY + 8, 6);
    }
}
