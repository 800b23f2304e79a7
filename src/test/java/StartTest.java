/*
 * Runs one first start from launch to the main menu. It waits for the two-item menu, answers the
 * dialog that follows and the next two screens, and then checks the language. The choice is also
 * stored at index 38 of the saved record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void firstStartReachesTheMainMenuInTheChosenLanguage() {
        Midlet.start();
        Midlet.waitFor(() -> CasinoGame.state == 9 && GameCanvas.menuId == 10);
        assertEquals(2, GameCanvas.itemCount);
        Midlet.press(14, 12);
        assertEquals(39, GameCanvas.dialogId);
        // sound on, then the title
        Midlet.press(12);
        assertEquals(0, GameCanvas.menuId);
        Midlet.press(12);
        assertEquals(9, CasinoGame.state);
        assertEquals(1, GameCanvas.menuId);
        assertEquals(1, GameCanvas.language);
        // The first menu item's text is read through Messages, so this checks the chosen
        // language's text.
        assertEquals("DE 25", Messages.get(GameCanvas.menuItems[0]));
        // the choice is kept for the next start
        assertEquals(1, Messages.loadRecord("casino.sav")[38]);
    }
}
