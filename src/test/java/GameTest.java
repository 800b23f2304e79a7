/*
 * Plays stretches of the game through the Midlet helper, which presses keys on one running MIDlet
 * and waits for its frames, then asserts on the game's static fields and the casino.sav record.
 * All tests share that MIDlet, so each leaves it at the main menu for the next. Many set balances,
 * debt, shares or the bailout count directly to reach a case fast. switchCasino, the walk to the
 * floor's exit, is where bailouts and endings are checked.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// New game, continue, the floor, bailout, endings and the save record, in one running MIDlet;
// each test starts and ends at the main menu.
public class GameTest {
    /**
     * Runs once for the class; language 0 confirms the first language without moving the
     * selection.
     */
    @BeforeClass
    public static void start() {
        Midlet.start();
        Midlet.toMainMenu(0);
    }

    private static int[] uiState() {
        return (int[]) Midlet.get(CasinoGame.class, "uiState");
    }

    // Walks to the exit and waits until the other casino is entered.
    private static void switchCasino() {
        Midlet.walkTo(5);
        Midlet.press(12);
        // The floor is state 20, so the wait ends once another screen replaces it or the location
        // is reset below the exit spot 5.
        Midlet.waitFor(() -> CasinoGame.state != 20 || CasinoGame.location[1] < 5);
        // the entry goes on within the frame that restored the location
        Midlet.frames(2);
    }

    @Test
    public void newGameShowsTheStoryAndReachesTheFloorWithNewGameValues() {
        Midlet.choose(25);
        if (GameCanvas.dialogId == 40) {
            Midlet.press(12);
        }
        Midlet.waitFor(() -> CasinoGame.state == 8);
        assertEquals(Messages.get(75), GameCanvas.lines[0]);
        Midlet.press(12, 12);
        assertEquals(Messages.get(77), GameCanvas.lines[0]);
        Midlet.press(12);
        Midlet.waitFor(() -> CasinoGame.state == 20);
        assertEquals(5, CasinoGame.phase);
        assertEquals(5000000000L, CasinoGame.debt);
        assertEquals(50000000L, CasinoGame.balances[0]);
        assertEquals(0, CasinoGame.market[1]);
        int[] saved = Messages.loadRecord("casino.sav");
        // The long debt fills two int slots, the low word in 7 and the high word in 8:
        // 5,000,000,000 is 1 × 2^32 + 705,032,704. The mask keeps a low word with its top bit set
        // from sign-extending.
        assertEquals(5000000000L, saved[7] & 0xffffffffL | (long) saved[8] << 32);
        // the first-arrival tutorial: three lines, then six with the guide
        Midlet.press(12, 12, 12);
        assertEquals(1, CasinoGame.progress);
        Midlet.press(12, 12, 12, 12, 12, 12);
        assertEquals(0, CasinoGame.phase);
        Midlet.floorToMainMenu();
        // Once a game exists, item 24 is listed second; it is the item the continue test chooses.
        assertEquals(24, GameCanvas.menuItems[1]);
    }

    @Test
    public void continueLoadsTheSavedBalanceDebtAndShares() {
        Midlet.newGameToFloor();
        CasinoGame.balances[0] = 77000000L;
        CasinoGame.market[1] = 12;
        // Leaving the floor this way writes the record that continue reads back below.
        Midlet.floorToMainMenu();
        CasinoGame.balances[0] = 1L;
        CasinoGame.debt = 2L;
        CasinoGame.market[1] = 3;
        Midlet.choose(24);
        Midlet.waitFor(() -> CasinoGame.state == 20);
        assertEquals(77000000L, CasinoGame.balances[0]);
        assertEquals(5000000000L, CasinoGame.debt);
        assertEquals(12, CasinoGame.market[1]);
        Midlet.floorToMainMenu();
    }

    @Test
    public void everySavedFieldIsLoadedBack() {
        int[] original = Messages.loadRecord("casino.sav");
        int[] record = new int[200];
        // Each slot gets its own value, so a field read from or written to the wrong slot shows up
        // in the comparison.
        for (int slot = 0; slot < 40; ++slot) {
            record[slot] = 1000 + slot;
        }
        record[6] = 0;
        record[38] = 1;
        record[39] = 1;
        // With frames stopped, the running game cannot save or change fields between the load and
        // the save.
        CasinoGame.setPaused(true);
        Midlet.sleep(400);
        Messages.saveRecord("casino.sav", record);
        CasinoGame.loadGame();
        Messages.saveRecord("casino.sav", original);
        CasinoGame.saveGame();
        int[] saved = Messages.loadRecord("casino.sav");
        // The original record and state are put back before the assert, so a failure still leaves
        // a normal game.
        Messages.saveRecord("casino.sav", original);
        CasinoGame.loadGame();
        CasinoGame.setPaused(false);
        assertArrayEquals(Arrays.copyOf(record, 40), Arrays.copyOf(saved, 40));
    }

    @Test
    public void enteringAndLeavingTablesKeepsTheBalances() {
        Midlet.newGameToFloor();
        long[] balances = CasinoGame.balances.clone();
        // Spot 2 opens the table with mode 2 and spot 1 the one with mode 1; either is ready when
        // stage reaches 50 or pokerState reaches 22.
        for (int spot : new int[]{2, 1}) {
            Midlet.walkTo(spot);
            Midlet.enterTable();
            assertEquals(spot == 2 ? 2 : 1, CasinoGame.mode);
            Midlet.waitFor(() -> Midlet.screen().stage == 50 || Midlet.screen().pokerState == 22);
            assertArrayEquals(balances, CasinoGame.balances);
            Midlet.press(11);
            Midlet.choose(37);
            Midlet.waitFor(() -> CasinoGame.state == 20);
            assertEquals(0, CasinoGame.mode);
            assertArrayEquals(balances, CasinoGame.balances);
        }
        Midlet.floorToMainMenu();
    }

    @Test
    public void aTooPoorEntryShowsTheRefusalAndStaysOnTheFloor() {
        Midlet.newGameToFloor();
        Midlet.walkTo(3);
        Midlet.press(12);
        // The new-game 50,000,000 is too little for spot 3, so the refusal shows as uiState[3]
        // 104.
        assertEquals(104, uiState()[3]);
        Midlet.press(12, 12);
        assertEquals(0, uiState()[3]);
        assertEquals(20, CasinoGame.state);
        assertEquals(3, CasinoGame.location[1]);
        Midlet.floorToMainMenu();
    }

    @Test
    public void aBailoutPaysTheFirstLoan() {
        Midlet.newGameToFloor();
        CasinoGame.balances[0] = 1000000L;
        switchCasino();
        assertEquals(2, CasinoGame.phase);
        Midlet.press(12);
        // The bailout lends 100,000,000 and adds it to both values: 1,000,000 becomes 101,000,000
        // and 5,000,000,000 becomes 5,100,000,000.
        assertEquals(101000000L, CasinoGame.balances[0]);
        assertEquals(5100000000L, CasinoGame.debt);
        Midlet.press(12, 12, 12);
        assertEquals(0, CasinoGame.phase);
        assertEquals(1, Midlet.get(CasinoGame.class, "bailouts"));
        Midlet.floorToMainMenu();
    }

    @Test
    public void theWinningEndingNeedsNoDebtAndMoreThanTwoAndAHalfMillionShares() throws Exception {
        Midlet.newGameToFloor();
        CasinoGame.debt = 0L;
        CasinoGame.market[1] = 2500000;
        switchCasino();
        // Exactly 2,500,000 shares is not enough even with no debt, so the floor remains.
        assertEquals(20, CasinoGame.state);
        CasinoGame.market[1] = 2500001;
        switchCasino();
        assertEquals(56, CasinoGame.state);
        assertEquals(Messages.get(79), GameCanvas.lines[0]);
        Midlet.press(12);
        Midlet.waitFor(() -> CasinoGame.state == 9 && GameCanvas.menuId == 1);
        assertEquals(100, CasinoGame.progress);
    }

    @Test
    public void theLosingEndingFollowsTwoBailoutsWithFewerThanFiftyShares() throws Exception {
        Midlet.newGameToFloor();
        Midlet.field(CasinoGame.class, "bailouts").set(null, 2);
        CasinoGame.balances[0] = 1000000L;
        CasinoGame.market[1] = 50;
        switchCasino();
        assertEquals(2, CasinoGame.phase);
        assertEquals(10, uiState()[1]);
        // With two bailouts taken, phase 2 still comes up but with uiState[1] 10, and confirming
        // it adds no money.
        Midlet.press(12);
        assertEquals(1000000L, CasinoGame.balances[0]);
        CasinoGame.market[1] = 49;
        switchCasino();
        assertEquals(56, CasinoGame.state);
        assertEquals(Messages.get(78), GameCanvas.lines[0]);
        Midlet.press(12);
        Midlet.waitFor(() -> CasinoGame.state == 9 && GameCanvas.menuId == 1);
        assertEquals(0, CasinoGame.progress);
    }
}
