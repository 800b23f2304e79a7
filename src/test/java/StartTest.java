import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void firstStartReachesTheMainMenuInTheChosenLanguage() {
        Midlet.start();
        Midlet.toMainMenu(1);
        assertEquals(9, CasinoGame.state);
        assertEquals(1, GameCanvas.menuId);
        assertEquals(1, GameCanvas.language);
        assertEquals("DE 25", Messages.get(GameCanvas.menuItems[0]));
    }
}
