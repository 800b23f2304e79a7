/*
 * Runs whole blackjack rounds on a BlackjackScene, calling onExit as one frame and onKey with the
 * codes Config.mapKey yields (1 is digit 1, 12 FIRE, 14 DOWN). Each test starts from stage 50,
 * where FIRE opens the betting stage 51. play then bets, deals into stage 52, replaces the dealt
 * cards with fixed ones and steps frames until stage 53, returning the change in balance.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Blackjack rounds with fixed cards, run on the real scene while the MIDlet is parked.
public class BlackjackTest {
    private BlackjackScene scene;

    @BeforeClass
    public static void start() {
        Midlet.startParked();
    }

    @Before
    public void sitDown() {
        // The static balance and bet carry over between tests, so each test resets them first.
        CasinoGame.balances[0] = 10000000L;
        BlackjackScreen.bet = 0L;
        scene = new BlackjackScene();
        while (scene.stage != 50) {
            scene.onExit();
        }
        scene.onKey(12);
        assertEquals(51, scene.stage);
    }

    // Bets 1 (a stake of 100,000), deals the given cards, hits once if asked, then stands, and
    // returns what the round did to the balance.
    private long play(int[] player, int[] dealer, boolean hit) {
        long before = CasinoGame.balances[0];
        scene.onKey(1);
        scene.onKey(12);
        assertEquals(52, scene.stage);
        assertEquals(before - 100000L, CasinoGame.balances[0]);
        // The cards are overwritten after the deal key but before any frame runs, so every later
        // frame reads the fixed cards.
        System.arraycopy(player, 0, scene.hands[0].dealtCards, 0, player.length);
        System.arraycopy(dealer, 0, scene.hands[1].dealtCards, 0, dealer.length);
        // The 500-frame cap keeps a stuck round from looping forever; the stage check below then
        // fails instead.
        for (int frame = 0; frame < 500 && scene.stage == 52; ++frame) {
            scene.onExit();
            // At the first prompt, FIRE alone answers when hit is true; otherwise DOWN comes
            // first. Clearing hit makes every later prompt take the DOWN path.
            if (scene.result == 1 && scene.modes[2] < 21 && scene.options[2] != 1) {
                if (!hit) {
                    scene.onKey(14);
                }
                scene.onKey(12);
                hit = false;
            }
        }
        assertEquals(53, scene.stage);
        return CasinoGame.balances[0] - before;
    }

    @Test
    public void aWinPaysEvenMoney() {
        // 19 against 17; the dealer, behind, draws a king and busts
        assertEquals(100000L, play(new int[]{Midlet.card(0, 8), Midlet.card(0, 7)}, new int[]{Midlet.card(1, 8), Midlet.card(1, 5), Midlet.card(2, 11)}, false));
    }

    @Test
    public void aLossTakesTheStake() {
        assertEquals(-100000L, play(new int[]{Midlet.card(0, 8), Midlet.card(0, 5)}, new int[]{Midlet.card(1, 8), Midlet.card(1, 7)}, false));
    }

    @Test
    public void aPushReturnsTheStake() {
        assertEquals(0L, play(new int[]{Midlet.card(0, 8), Midlet.card(0, 6)}, new int[]{Midlet.card(1, 8), Midlet.card(1, 6)}, false));
    }

    @Test
    public void aBlackjackPaysTwoToOne() {
        assertEquals(200000L, play(new int[]{Midlet.card(0, 12), Midlet.card(0, 11)}, new int[]{Midlet.card(1, 8), Midlet.card(1, 7)}, false));
    }

    @Test
    public void aBustLosesTheStake() {
        // 16, then a king
        assertEquals(-100000L, play(new int[]{Midlet.card(0, 8), Midlet.card(0, 4), Midlet.card(2, 11)}, new int[]{Midlet.card(1, 8), Midlet.card(1, 7)}, true));
        // The total the test expects in modes[2] is 16 plus ten for the king.
        assertEquals(26, scene.modes[2]);
    }

    @Test
    public void aZeroBetAndABetAboveTheBalanceAreRefused() {
        // With the bet still 0, FIRE is refused and result becomes 1.
        scene.onKey(12);
        assertEquals(1, scene.result);
        scene.onKey(12);
        // A balance of 50,000 is below the 100,000 stake of bet 1, so the deal is refused with
        // result 2, the stage stays 51 and the balance is untouched.
        CasinoGame.balances[0] = 50000L;
        scene.onKey(1);
        scene.onKey(12);
        assertEquals(2, scene.result);
        assertEquals(51, scene.stage);
        assertEquals(50000L, CasinoGame.balances[0]);
    }
}
