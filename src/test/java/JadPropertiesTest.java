/*
 * Starts the MIDlet with a JAD that sets the optional properties gmg_url and cheat. It then checks
 * what each one enables: a main-menu item that hands the address to the emulator, and number keys
 * that change the balance.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;

// The optional JAD properties gmg_url and cheat.
public class JadPropertiesTest {
    private static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void start() throws IOException {
        File jad = File.createTempFile("casino", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Besides the attributes a MIDlet suite needs, the JAD carries the two properties
            // under test.
            out.write("MIDlet-1: Casino, , GameMidlet\nMIDlet-Name: Casino\nMIDlet-Vendor: Casino\nMIDlet-Version: 1.0.0\n"
                    + "gmg_url: http://localhost/games\ncheat: 1\n");
        }
        // Every text the emulator reports through its message listener is kept, so the test can
        // wait for one that holds the address.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Midlet.start("--propertiesjad", jad.getPath());
        Midlet.toMainMenu(0);
    }

    @Test
    public void moreGamesIsOfferedAndOpensTheAddress() {
        Midlet.choose(30);
        Midlet.waitFor(() -> messages.stream().anyMatch(text -> text.contains("http://localhost/games")));
        assertEquals(1, GameCanvas.menuId);
    }

    @Test
    public void debugKeysChangeTheBalanceOnTheStatusPanel() {
        Midlet.newGameToFloor();
        Midlet.press(18);
        assertEquals(22, CasinoGame.state);
        long balance = CasinoGame.balances[0];
        Midlet.press(3);
        assertEquals(balance + 10000000L, CasinoGame.balances[0]);
        Midlet.press(6);
        assertEquals(balance + 110000000L, CasinoGame.balances[0]);
        // Keys 4 and 1 together take back the 110,000,000 added by keys 3 and 6.
        Midlet.press(4, 1);
        assertEquals(balance, CasinoGame.balances[0]);
        // never below zero: 4 does nothing with 100,000,000 or less
        CasinoGame.balances[0] = 100000000L;
        Midlet.press(4);
        assertEquals(100000000L, CasinoGame.balances[0]);
        Midlet.press(11);
        Midlet.floorToMainMenu();
    }
}
