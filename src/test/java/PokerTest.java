/*
 * Tests the poker table's hand ranking, tie-breaking, betting and settling on a real PokerTable
 * while the MIDlet is parked, so no game frames run alongside. Each test gets a new table, loaded
 * by calling onExit repeatedly until pokerState is 22. Helpers write cards into a hand or the
 * front of the deck, then run evaluateHand, startRound or compareHands. Results are read from hand
 * fields and from BlackjackScreen statics such as resultCode, pot and turnStep.
 */
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The poker table's rules on the real classes while the MIDlet is parked.
public class PokerTest {
    private PokerTable table;

    @BeforeClass
    public static void start() {
        Midlet.startParked();
    }

    // Seats the table in casino 0 and runs its loader up to the first hand.
    @Before
    public void sitDown() {
        CasinoGame.location[1] = 0;
        // Each test starts from a balance of 50,000,000, saved before the table is built.
        CasinoGame.balances[0] = 50000000L;
        CasinoGame.saveGame();
        table = new PokerTable();
        // onExit serves as the per-frame step and is called up to 100 times, until the loader
        // reaches pokerState 22.
        for (int frame = 0; table.pokerState != 22; ++frame) {
            assertTrue(frame < 100);
            table.onExit();
        }
    }

    private int rank(int... cards) {
        // Only the first cards.length slots are written; cardCount is set to match, and the result
        // comes back in the static resultCode.
        System.arraycopy(cards, 0, table.hands[0].dealtCards, 0, cards.length);
        BlackjackScreen.cardCount = cards.length;
        table.evaluateHand(0);
        return BlackjackScreen.resultCode;
    }

    @Test
    public void sevenCardsAreRankedFromHighCardToStraightFlush() {
        // Pair is 103, two pair 104, three of a kind 105, flush 108, full house 109 and four of a
        // kind 110. A run from ten to ace gets 107, one above the lower run's 106.
        assertEquals(102, rank(Midlet.card(0, 0), Midlet.card(1, 2), Midlet.card(2, 4), Midlet.card(3, 6), Midlet.card(0, 8), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(103, rank(Midlet.card(0, 0), Midlet.card(1, 0), Midlet.card(2, 4), Midlet.card(3, 6), Midlet.card(0, 8), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(104, rank(Midlet.card(0, 0), Midlet.card(1, 0), Midlet.card(2, 4), Midlet.card(3, 4), Midlet.card(0, 8), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(105, rank(Midlet.card(0, 0), Midlet.card(1, 0), Midlet.card(2, 0), Midlet.card(3, 6), Midlet.card(0, 8), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(106, rank(Midlet.card(0, 1), Midlet.card(1, 2), Midlet.card(2, 3), Midlet.card(3, 4), Midlet.card(0, 5), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(107, rank(Midlet.card(0, 8), Midlet.card(1, 9), Midlet.card(2, 10), Midlet.card(3, 11), Midlet.card(0, 12), Midlet.card(1, 0), Midlet.card(2, 2)));
        assertEquals(108, rank(Midlet.card(0, 0), Midlet.card(0, 2), Midlet.card(0, 4), Midlet.card(0, 6), Midlet.card(0, 9), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(109, rank(Midlet.card(0, 0), Midlet.card(1, 0), Midlet.card(2, 0), Midlet.card(3, 6), Midlet.card(0, 6), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(110, rank(Midlet.card(0, 0), Midlet.card(1, 0), Midlet.card(2, 0), Midlet.card(3, 0), Midlet.card(0, 8), Midlet.card(1, 10), Midlet.card(2, 11)));
        assertEquals(111, rank(Midlet.card(2, 3), Midlet.card(2, 4), Midlet.card(2, 5), Midlet.card(2, 6), Midlet.card(2, 7), Midlet.card(1, 10), Midlet.card(3, 11)));
    }

    @Test
    public void aSixAboveTheWheelAndTheHigherPairOfAFullHouseAreKept() {
        // With ace to six present, the run is read six-high: bestCards[0] has rank 4, the six, not
        // the ace-low wheel.
        assertEquals(106, rank(Midlet.card(0, 12), Midlet.card(1, 4), Midlet.card(2, 3), Midlet.card(3, 2), Midlet.card(0, 1), Midlet.card(1, 0), Midlet.card(2, 9)));
        assertEquals(4, table.hands[0].bestCards[0] % 13);
        assertEquals(111, rank(Midlet.card(2, 12), Midlet.card(2, 4), Midlet.card(2, 3), Midlet.card(2, 2), Midlet.card(2, 1), Midlet.card(2, 0), Midlet.card(1, 9)));
        // The same holds in one suit: the top card is the six of suit 2.
        assertEquals(Midlet.card(2, 4), table.hands[0].bestCards[0]);
        // kings full: the queens, not the fives, complete it
        assertEquals(109, rank(Midlet.card(0, 11), Midlet.card(1, 11), Midlet.card(2, 11), Midlet.card(0, 10), Midlet.card(1, 10), Midlet.card(2, 3), Midlet.card(3, 3)));
        assertEquals(10, table.hands[0].bestCards[3] % 13);
    }

    // Deals a new round with cards first in the deck, kept there by a shuffle whose every pick is
    // its own position, and returns the player's rank.
    private int deal(int... cards) throws Exception {
        for (int index = 0; index < cards.length; ++index) {
            // Each wanted card is swapped from wherever it lies into position index. The search
            // starts at index, so cards already placed are not moved.
            for (int from = index; from < 52; ++from) {
                if (table.deck[from] == cards[index]) {
                    table.deck[from] = table.deck[index];
                    table.deck[index] = cards[index];
                }
            }
        }
        Random random = GameCanvas.random;
        // GameCanvas.random is shared and static, so it is replaced only around startRound and
        // restored in the finally block even if the call throws.
        GameCanvas.random = new Random() {
            private int pick;

            @Override
            public int nextInt() {
                return pick++;
            }
        };
        try {
            Method startRound = PokerTable.class.getDeclaredMethod("startRound");
            startRound.setAccessible(true);
            startRound.invoke(table);
        } finally {
            GameCanvas.random = random;
        }
        return table.hands[0].handRank;
    }

    @Test
    public void theTableTakesTheSixHighRunOverTheWheel() throws Exception {
        assertEquals(106, deal(Midlet.card(0, 12), Midlet.card(1, 4), Midlet.card(2, 3), Midlet.card(3, 2), Midlet.card(0, 1), Midlet.card(1, 0), Midlet.card(2, 9)));
        // handRank and rankedCards are filled in by startRound, so these repeat the evaluateHand
        // checks through a real deal.
        assertEquals(4, table.hands[0].rankedCards[0] % 13);
        assertEquals(111, deal(Midlet.card(3, 12), Midlet.card(3, 4), Midlet.card(3, 3), Midlet.card(3, 2), Midlet.card(3, 1), Midlet.card(3, 0), Midlet.card(1, 9)));
        assertEquals(Midlet.card(3, 4), table.hands[0].rankedCards[0]);
    }

    // Two five-card hands of one class, compared as the draw-poker table does: 0 when the first wins.
    private int compare(int[] first, int[] second) {
        CasinoGame.location[1] = 2;
        BlackjackScreen.cardCount = 5;
        System.arraycopy(first, 0, table.hands[0].dealtCards, 0, 5);
        System.arraycopy(second, 0, table.hands[1].dealtCards, 0, 5);
        table.evaluateHand(0);
        // resultCode is overwritten by the second evaluation, so the first hand's class is kept in
        // modes[0] and must equal the second's.
        table.modes[0] = BlackjackScreen.resultCode;
        table.evaluateHand(1);
        assertEquals(table.modes[0], BlackjackScreen.resultCode);
        return table.compareHands(0, 1);
    }

    @Test
    public void tiesWithinAClassAreDecidedByTheCards() {
        // high card: the second card decides
        assertEquals(0, compare(new int[]{Midlet.card(0, 11), Midlet.card(1, 9), Midlet.card(2, 6), Midlet.card(3, 4), Midlet.card(0, 1)},
                new int[]{Midlet.card(1, 11), Midlet.card(2, 8), Midlet.card(3, 6), Midlet.card(0, 4), Midlet.card(1, 1)}));
        // a pair of the same rank: the kicker decides
        assertEquals(1, compare(new int[]{Midlet.card(0, 5), Midlet.card(1, 5), Midlet.card(2, 9), Midlet.card(3, 4), Midlet.card(0, 1)},
                new int[]{Midlet.card(2, 5), Midlet.card(3, 5), Midlet.card(0, 10), Midlet.card(1, 4), Midlet.card(2, 1)}));
        // two pairs: the higher pair decides
        assertEquals(0, compare(new int[]{Midlet.card(0, 9), Midlet.card(1, 9), Midlet.card(2, 3), Midlet.card(3, 3), Midlet.card(0, 1)},
                new int[]{Midlet.card(2, 8), Midlet.card(3, 8), Midlet.card(0, 7), Midlet.card(1, 7), Midlet.card(2, 12)}));
        // straights: the wheel is the lowest
        assertEquals(1, compare(new int[]{Midlet.card(0, 12), Midlet.card(1, 0), Midlet.card(2, 1), Midlet.card(3, 2), Midlet.card(0, 3)},
                new int[]{Midlet.card(1, 4), Midlet.card(2, 3), Midlet.card(3, 2), Midlet.card(0, 1), Midlet.card(1, 0)}));
        // four of a kind: the rank decides
        assertEquals(1, compare(new int[]{Midlet.card(0, 2), Midlet.card(1, 2), Midlet.card(2, 2), Midlet.card(3, 2), Midlet.card(0, 12)},
                new int[]{Midlet.card(0, 3), Midlet.card(1, 3), Midlet.card(2, 3), Midlet.card(3, 3), Midlet.card(0, 0)}));
    }

    // The player's turn in a betting round, owing owed, with the given pot and balance.
    private void playerTurn(long owed, long pot, long balance) {
        // pokerState 26 with turnStep 1 is the player's turn to act, and each seat's bet is what
        // it still owes.
        table.pokerState = 26;
        BlackjackScreen.turnStep = 1;
        for (int seat = 0; seat < 4; ++seat) {
            table.hands[seat].bet = owed;
        }
        BlackjackScreen.pot = pot;
        CasinoGame.balances[0] = balance;
    }

    private void act(int item) {
        // focusedItem picks the action and FIRE confirms it. After any action the turn moves to
        // step 2 and the player owes nothing.
        BlackjackScreen.focusedItem = item;
        table.onKey(12);
        assertEquals(2, BlackjackScreen.turnStep);
        assertEquals(0L, table.hands[0].bet);
    }

    @Test
    public void bettingActionsMoveTheOwedAmountAndTheRaiseIntoThePot() {
        playerTurn(500L, 2000L, 100000L);
        // Item 2 calls: the 500 owed goes from 100,000 into the pot of 2,000.
        act(2);
        assertEquals(2500L, BlackjackScreen.pot);
        assertEquals(99500L, CasinoGame.balances[0]);
        // raising half the pot: 500 owed, then half of 2,500 rounded down to 1,250
        playerTurn(500L, 2000L, 100000L);
        act(1);
        assertEquals(3750L, BlackjackScreen.pot);
        assertEquals(98250L, CasinoGame.balances[0]);
        // Another seat then owes its 500 plus the 1,250 raise, which is 1,750.
        assertEquals(1750L, table.hands[1].bet);
        // a quarter: 620 rounded down to 620, from a pot of 2,480
        playerTurn(480L, 2000L, 100000L);
        act(0);
        // The pot gets the 480 owed plus the 620 quarter: 2,000 + 480 + 620 = 3,100.
        assertEquals(3100L, BlackjackScreen.pot);
        // opening bets the ante, 100 at this table, which every other seat then owes
        playerTurn(0L, 2000L, 100000L);
        act(3);
        assertEquals(2100L, BlackjackScreen.pot);
        assertEquals(99900L, CasinoGame.balances[0]);
        assertEquals(100L, table.hands[2].bet);
        // a call short of money puts in the whole balance
        playerTurn(5000L, 2000L, 3000L);
        act(2);
        assertEquals(5000L, BlackjackScreen.pot);
        assertEquals(0L, CasinoGame.balances[0]);
    }

    @Test
    public void aFoldedPlayerPaysNoMoreAndTheWinnerTakesThePot() {
        long[] start = new long[4];
        long total = 0L;
        for (int seat = 0; seat < 4; ++seat) {
            // Each seat's balance is keyed by its characterId, so the total is the money of the
            // four players at the table.
            total += start[seat] = CasinoGame.balances[table.hands[seat].characterId];
        }
        table.onKey(12);
        long atFold = -1L;
        boolean folded = false;
        // Frames run until the player has folded and the table is back at pokerState 22. FIRE
        // answers states 25 and 28, and the player folds with item 5 at its turn.
        for (int frame = 0; atFold < 0 || table.pokerState != 22; ++frame) {
            assertTrue(frame < 3000);
            table.onExit();
            folded |= table.hands[0].folded;
            if (table.pokerState == 25 || table.pokerState == 28) {
                table.onKey(12);
            } else if (table.pokerState == 26 && BlackjackScreen.turnStep == 1) {
                // atFold records the balance just before folding, so the assert below shows
                // nothing is taken after the fold.
                atFold = CasinoGame.balances[0];
                act(5);
            }
        }
        assertTrue(folded);
        assertEquals(atFold, CasinoGame.balances[0]);
        long after = 0L;
        int gained = 0;
        for (int seat = 0; seat < 4; ++seat) {
            long balance = CasinoGame.balances[table.hands[seat].characterId];
            after += balance;
            gained += balance > start[seat] ? 1 : 0;
        }
        // Money only moves between the four seats, and exactly one of them ends ahead.
        assertEquals(total, after);
        assertEquals(1, gained);
    }

    @Test
    public void aBrokeOpponentIsRefundedAndReplaced() {
        CasinoGame.balances[0] = 100000L;
        table.hands[1].characterId = 2;
        table.hands[2].characterId = 3;
        table.hands[3].characterId = 4;
        CasinoGame.balances[2] = 0L;
        // settleRound gives result 1, restores character 2 to 1,000,000,000 and seats character 1
        // in its place.
        table.settleRound();
        assertEquals(1, table.result);
        assertEquals(1000000000L, CasinoGame.balances[2]);
        assertEquals(1, table.hands[1].characterId);
    }
}
