/*
 * Plays five-card draw on a SlotGameScreen, using onExit as one frame and the codes from
 * Config.mapKey (1 draw, 12 FIRE, 15 LEFT, 16 RIGHT). sitDown sets location[1] to 2 before
 * building the screen, steps to phase 40, then bets into phase 42. deal overwrites both hands and
 * deck entries 10 to 20 before stepping to phase 43. The player then holds cards, draws, and the
 * test either reads the hands or steps to phase 45 for the showdown result.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// Five-card draw against the dealer with fixed cards, on the real screen while the MIDlet is
// parked.
public class DrawPokerTest {
    private SlotGameScreen table;

    @BeforeClass
    public static void start() {
        Midlet.startParked();
    }

    // Bets 1 (a stake of 100,000) and deals the given hands, with deck cards 10.. after them.
    @Before
    public void sitDown() {
        // This must be set before the screen is constructed.
        CasinoGame.location[1] = 2;
        CasinoGame.balances[0] = 10000000L;
        BlackjackScreen.bet = 0L;
        table = new SlotGameScreen();
        while (table.drawPokerPhase != 40) {
            table.onExit();
        }
        table.onKey(12);
        table.onKey(1);
        table.onKey(12);
        assertEquals(42, table.drawPokerPhase);
    }

    private void deal(int[] player, int[] dealer) {
        System.arraycopy(player, 0, table.hands[0].dealtCards, 0, 5);
        System.arraycopy(dealer, 0, table.hands[1].dealtCards, 0, 5);
        // Suit is index % 4 and rank comes from {0, 1, 2, 4, 6} at index % 5. For example, index
        // 12 gives suit 0 and rank 2, and index 13 gives suit 1 and rank 4.
        for (int index = 10; index < 21; ++index) {
            // any five in a row of these make no pair, straight or flush
            table.deck[index] = Midlet.card(index % 4, new int[]{0, 1, 2, 4, 6}[index % 5]);
        }
        while (table.drawPokerPhase != 43) {
            table.onExit();
        }
    }

    private void holdAll() {
        // FIRE holds the selected card and RIGHT moves to the next one, so five rounds hold every
        // slot.
        for (int slot = 0; slot < 5; ++slot) {
            table.onKey(12);
            table.onKey(16);
        }
    }

    // Draws, runs the showdown and returns modes[2]: 0 when the player wins.
    private int drawAndShow() {
        table.onKey(1);
        while (table.drawPokerPhase != 45) {
            table.onExit();
        }
        return table.modes[2];
    }

    private static int[] sorted(int[] cards) {
        int[] copy = Arrays.copyOf(cards, 5);
        Arrays.sort(copy);
        return copy;
    }

    private static final int[] FLUSH_KING = {Midlet.card(2, 11), Midlet.card(2, 8), Midlet.card(2, 6), Midlet.card(2, 3), Midlet.card(2, 0)};
    private static final int[] FLUSH_ACE = {Midlet.card(3, 12), Midlet.card(3, 7), Midlet.card(3, 5), Midlet.card(3, 2), Midlet.card(3, 0)};
    private static final int[] HIGH_CARD = {Midlet.card(0, 5), Midlet.card(1, 7), Midlet.card(0, 9), Midlet.card(1, 10), Midlet.card(3, 2)};

    @Test
    public void aDrawReplacesExactlyTheUnheldCards() {
        deal(HIGH_CARD, FLUSH_KING);
        assertEquals(2, CasinoGame.location[2]);
        // hold the first and the third card
        table.onKey(15);
        table.onKey(15);
        table.onKey(12);
        table.onKey(16);
        table.onKey(16);
        table.onKey(12);
        table.onKey(1);
        // The held cards come first, in their order, followed by deck entries 12, 13 and 14 in
        // place of the three unheld cards.
        assertArrayEquals(new int[]{HIGH_CARD[0], HIGH_CARD[2], table.deck[12], table.deck[13], table.deck[14]},
                Arrays.copyOf(table.hands[0].dealtCards, 5));
    }

    @Test
    public void theDealerKeepsItsPairAndDrawsThree() {
        int[] pair = {Midlet.card(0, 3), Midlet.card(1, 3), Midlet.card(2, 11), Midlet.card(3, 7), Midlet.card(0, 0)};
        deal(HIGH_CARD, pair);
        table.onKey(1);
        assertArrayEquals(new int[]{Midlet.card(0, 3), Midlet.card(1, 3), table.deck[16], table.deck[17], table.deck[18]},
                Arrays.copyOf(table.hands[1].dealtCards, 5));
    }

    @Test
    public void aDealerHoldingAFlushKeepsItsOwnFiveCards() {
        deal(HIGH_CARD, FLUSH_KING);
        table.onKey(1);
        // Sorting both sides compares the five cards regardless of their order in the hand.
        assertArrayEquals(sorted(FLUSH_KING), sorted(table.hands[1].dealtCards));
        // 1 rather than 0: the player's high card loses to the flush.
        assertEquals(1, drawAndShow());
        assertArrayEquals(sorted(FLUSH_KING), sorted(table.hands[1].dealtCards));
    }

    @Test
    public void theWinnerTakesThePot() {
        int[] fullHouse = {Midlet.card(0, 4), Midlet.card(1, 4), Midlet.card(2, 4), Midlet.card(0, 9), Midlet.card(1, 9)};
        deal(fullHouse, FLUSH_KING);
        holdAll();
        assertEquals(0, drawAndShow());
        table.onKey(12);
        // Starting from 10,000,000, the net gain is the 100,000 stake. The same value at index 11
        // of "casino.sav" shows the result was saved.
        assertEquals(10100000L, CasinoGame.balances[0]);
        assertEquals(10100000L, Messages.loadRecord("casino.sav")[11]);
    }

    @Test
    public void aTieOfFlushesIsDecidedByTheirCards() {
        deal(FLUSH_ACE, FLUSH_KING);
        holdAll();
        assertEquals(0, drawAndShow());
        // Both flushes get the same rank value, so the player's win comes from comparing the
        // cards.
        assertEquals(108, table.modes[0]);
        assertEquals(108, table.modes[1]);
    }
}
