/*
 * Both tests share the helpers here. start runs once per class, so whichever test runs second
 * begins where the first one left the MIDlet. visit snapshots the balances, walks to a spot and
 * enters its table, and checks the mode and screen class. It then steps through key presses,
 * checking game state and phase, and leaves. Finally it compares the balances with the snapshot.
 * phase reads a different field by mode, so one helper serves both screen types.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Locations 0 and 4 of the floor: their screens open, pause, show the status panel and leave.
public class ScreensTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
        Midlet.toMainMenu(0);
        Midlet.newGameToFloor();
        CasinoGame.balances[0] = 300000000L;
    }

    private static int phase() {
        BlackjackScreen screen = Midlet.screen();
        // Mode 5 reads bonusPhase and any other mode reads resultPhase, so visit(4, 4, ...)
        // follows resultPhase.
        return CasinoGame.mode == 5 ? screen.bonusPhase : screen.resultPhase;
    }

    private static void visit(int spot, int mode, Class<?> type) {
        // The clone is a separate array, so later writes to CasinoGame.balances leave this
        // snapshot as it was.
        long[] balances = CasinoGame.balances.clone();
        Midlet.walkTo(spot);
        Midlet.enterTable();
        assertEquals(mode, CasinoGame.mode);
        assertTrue(type.isInstance(Midlet.screen()));
        Midlet.waitFor(() -> phase() == 0);
        Midlet.press(18);
        assertEquals(22, CasinoGame.state);
        Midlet.press(11);
        assertEquals(2, CasinoGame.state);
        assertEquals(0, phase());
        Midlet.press(11);
        assertEquals(29, phase());
        Midlet.press(11);
        assertEquals(0, phase());
        Midlet.press(11);
        Midlet.choose(37);
        Midlet.waitFor(() -> CasinoGame.state == 20);
        // Leaving without playing must keep every balance unchanged, element by element.
        assertArrayEquals(balances, CasinoGame.balances);
    }

    @Test
    public void locationZeroOpensTheBonusScreenAndLeavesWithTheBalance() {
        visit(0, 5, BonusScreen.class);
    }

    @Test
    public void locationFourOpensTheResultScreenAfterTheNoticeAndLeavesWithTheBalance() {
        visit(4, 4, ResultScreen.class);
    }
}
