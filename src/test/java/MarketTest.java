/*
 * Trades shares and pays down the loan on the floor of one new game started for the class. Screen
 * steps are read from uiState and money from the game's static fields. typeTrade and backToFloor
 * wrap the key presses around the status screens, so each test begins and ends on the floor.
 * Because the tests share the balance and share count, each one reads its starting values first.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The share market and the loan payment, on the floor of one running MIDlet.
public class MarketTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
        Midlet.toMainMenu(0);
        Midlet.newGameToFloor();
    }

    private static int[] uiState() {
        return (int[]) Midlet.get(CasinoGame.class, "uiState");
    }

    // Opens the market's amount screen to buy (0) or sell (1) and types amount.
    private static void typeTrade(int side, int... digits) {
        // Pound, then key 10, opens the market; key 16 flips uiState[6] when it is not yet the
        // wanted side.
        Midlet.press(18, 10);
        if (uiState()[6] != side) {
            Midlet.press(16);
        }
        Midlet.press(12);
        assertEquals(3, uiState()[2]);
        Midlet.press(digits);
        Midlet.press(12);
    }

    private static void backToFloor() {
        // Key 11 backs out one screen per press until the status state 22 is left.
        while (CasinoGame.state == 22) {
            Midlet.press(11);
        }
    }

    @Test
    public void aBuyAndASellMoveMoneyAndSharesByThePriceAndFee() {
        long price = CasinoGame.market[0];
        long balance = CasinoGame.balances[0];
        int shares = CasinoGame.market[1];
        typeTrade(0, 1, 0);
        assertEquals(4, uiState()[2]);
        // Screen 4 waits for a confirmation, and no money moves before FIRE.
        assertEquals(balance, CasinoGame.balances[0]);
        Midlet.press(12);
        assertEquals(shares + 10, CasinoGame.market[1]);
        // Each bought share costs the price plus a 5% fee rounded down. At a price of 2,000 this
        // is 10 × (2,000 + 100) = 21,000.
        assertEquals(balance - 10 * (price + price / 20), CasinoGame.balances[0]);
        // The trade is saved at once, and slot 35 holds the share count.
        assertEquals(shares + 10, Messages.loadRecord("casino.sav")[35]);
        backToFloor();
        balance = CasinoGame.balances[0];
        typeTrade(1, 4);
        assertEquals(5, uiState()[2]);
        Midlet.press(12);
        assertEquals(shares + 6, CasinoGame.market[1]);
        // Each sold share pays the price less 10% rounded down: at 2,000, 4 × 1,800 = 7,200.
        assertEquals(balance + 4 * (price - price / 10), CasinoGame.balances[0]);
        backToFloor();
    }

    @Test
    public void refusedTradesChangeNothing() {
        long balance = CasinoGame.balances[0];
        int shares = CasinoGame.market[1];
        typeTrade(0, 9, 9, 9, 9, 9);
        // A buy of 99,999 is refused with screen 6, and FIRE then returns to screen 1.
        assertEquals(6, uiState()[2]);
        Midlet.press(12);
        assertEquals(1, uiState()[2]);
        backToFloor();
        typeTrade(1, 1, 0, 0);
        assertEquals(7, uiState()[2]);
        backToFloor();
        assertEquals(balance, CasinoGame.balances[0]);
        assertEquals(shares, CasinoGame.market[1]);
    }

    @Test
    public void debugKeysDoNothingWithoutTheCheatProperty() {
        long balance = CasinoGame.balances[0];
        Midlet.press(18, 3, 6);
        assertEquals(balance, CasinoGame.balances[0]);
        backToFloor();
    }

    @Test
    public void loanPaymentsArePartialRefusedOrFull() {
        ((int[]) Midlet.get(CasinoGame.class, "tutorialProgress"))[0] = 1;
        long balance = CasinoGame.balances[0];
        long debt = CasinoGame.debt;
        Midlet.press(17);
        assertEquals(10, CasinoGame.phase);
        // a partial payment: one unit is 10,000
        Midlet.press(1, 12);
        assertEquals(4, uiState()[5]);
        assertEquals(debt - 10000L, CasinoGame.debt);
        assertEquals(balance - 10000L, CasinoGame.balances[0]);
        Midlet.press(12, 12);
        assertEquals(0, CasinoGame.phase);
        // refused: less than 10,000,000 would remain
        Midlet.press(17, 9, 9, 9, 9, 12);
        assertEquals(1, uiState()[5]);
        assertEquals(debt - 10000L, CasinoGame.debt);
        Midlet.press(12);
        assertEquals(0, CasinoGame.phase);
        // paying it all refunds the overpayment
        CasinoGame.debt = 20000L;
        balance = CasinoGame.balances[0];
        // Five units offer 50,000 against a debt of 20,000, but only 20,000 leaves the balance and
        // screen 3 follows.
        Midlet.press(17, 5, 12);
        assertEquals(3, uiState()[5]);
        assertEquals(0L, CasinoGame.debt);
        assertEquals(balance - 20000L, CasinoGame.balances[0]);
        Midlet.press(12, 12, 12, 12, 12, 12);
        assertEquals(0, CasinoGame.phase);
        // With no debt left, star no longer opens the payment.
        Midlet.press(17);
        assertEquals(0, CasinoGame.phase);
    }

    @Test
    public void theStatusPanelReturnsToTheTablesPhase() {
        Midlet.walkTo(1);
        Midlet.enterTable();
        Midlet.waitFor(() -> Midlet.screen().pokerState == 22);
        Midlet.press(18);
        assertEquals(22, CasinoGame.state);
        Midlet.press(10, 12);
        assertEquals(0, uiState()[2]);
        Midlet.press(11);
        // Backing out of the panel returns to table state 2 with pokerState still 22.
        assertEquals(2, CasinoGame.state);
        assertEquals(22, Midlet.screen().pokerState);
        Midlet.press(11);
        Midlet.choose(37);
        Midlet.waitFor(() -> CasinoGame.state == 20);
        // 300,000,000 is enough to enter spot 3, unlike the new-game balance.
        CasinoGame.balances[0] = 300000000L;
        Midlet.walkTo(3);
        Midlet.enterTable();
        Midlet.waitFor(() -> Midlet.screen().drawPokerPhase == 40);
        Midlet.press(12, 18);
        assertEquals(22, CasinoGame.state);
        Midlet.press(11);
        // The panel opened after FIRE returns to draw-poker phase 41.
        assertEquals(41, Midlet.screen().drawPokerPhase);
        Midlet.press(11);
        Midlet.choose(37);
        Midlet.waitFor(() -> CasinoGame.state == 20);
    }
}
