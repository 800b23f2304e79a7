/*
 * Checks the main menu, options, help, about, pause and sound cues of one MIDlet, started once at
 * the main menu. It mostly presses keys and reads GameCanvas's menu fields. The options test
 * changes three settings and then sets them back, so later tests see the same texts.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The menus of one running MIDlet; each test starts and ends at the main menu.
public class MenuTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
        Midlet.toMainMenu(0);
    }

    @Test
    public void mainMenuWrapsAndOffersContinueOnlyWithProgress() {
        // Only the first itemCount entries of menuItems are live; with no game yet, item 24 is not
        // among 25 to 29.
        int[] items = new int[GameCanvas.itemCount];
        System.arraycopy(GameCanvas.menuItems, 0, items, 0, items.length);
        assertArrayEquals(new int[]{25, 26, 27, 28, 29}, items);
        Midlet.press(13);
        // UP from the first item wraps to the last, and DOWN from there wraps back.
        assertEquals(4, GameCanvas.selectedItem);
        Midlet.press(14);
        assertEquals(0, GameCanvas.selectedItem);
    }

    @Test
    public void optionsTakeEffectAndAreSavedOnBack() {
        Midlet.choose(26);
        assertEquals(5, GameCanvas.menuId);
        // RIGHT and DOWN step through three rows, changing each one; key 11 returns to the main
        // menu and saves them.
        Midlet.press(16, 14, 16, 14, 16, 11);
        assertEquals(1, GameCanvas.menuId);
        int[] saved = Messages.loadRecord("casino.sav");
        assertEquals(0, saved[4]);
        assertEquals(1, saved[5]);
        assertEquals(1, saved[38]);
        assertEquals(11, Config.speed);
        // The language change applies to texts at once; LEFT on the same rows undoes all three
        // settings.
        assertEquals("DE 25", Messages.get(25));
        Midlet.choose(26);
        Midlet.press(15, 14, 15, 14, 15, 11);
        assertEquals("EN 25", Messages.get(25));
    }

    @Test
    public void helpPagesScrollOnlyWithinTheirTextAndGoBackToTheirTopic() {
        Midlet.choose(27);
        Midlet.choose(44);
        assertEquals(3, GameCanvas.menuId);
        assertEquals(Messages.get(55), GameCanvas.lines[0]);
        Midlet.press(16, 16, 16);
        // The first help page fits its text, so RIGHT leaves the scroll at 0.
        assertEquals(0, GameCanvas.scroll);
        Midlet.press(11);
        // Back lands on the topic list with the chosen topic still selected.
        assertEquals(44, GameCanvas.menuItems[GameCanvas.selectedItem]);
        Midlet.choose(47);
        assertEquals(12, GameCanvas.menuId);
        Midlet.choose(49);
        assertEquals(13, GameCanvas.menuId);
        assertEquals(Messages.get(59), GameCanvas.lines[0]);
        Midlet.press(11, 11, 11);
        assertEquals(1, GameCanvas.menuId);
        // Three backs climb to the main menu, where item 27 is still selected.
        assertEquals(27, GameCanvas.menuItems[GameCanvas.selectedItem]);
    }

    @Test
    public void aboutShowsTheVersion() {
        Midlet.choose(28);
        assertEquals(6, GameCanvas.menuId);
        assertEquals(Messages.get(34) + "1.0.0" + Messages.get(35), GameCanvas.lines[0]);
        Midlet.press(11);
        assertEquals(1, GameCanvas.menuId);
    }

    @Test
    public void pauseStopsTheFramesUntilTheCanvasIsShownAgain() {
        // pauseApp sets Config.paused and stops the frame counter; showNotify restarts frames even
        // before startApp clears the flag.
        GameMidlet.instance.pauseApp();
        assertTrue(Config.paused);
        // a frame already under way ends first
        Midlet.sleep(300);
        int frame = GameCanvas.ticks;
        Midlet.sleep(400);
        assertEquals(frame, GameCanvas.ticks);
        Midlet.canvas.showNotify();
        Midlet.waitFor(() -> GameCanvas.ticks > frame + 2);
        GameMidlet.instance.startApp();
        assertFalse(Config.paused);
    }

    @Test
    public void aCueReachesTheMusicPlayerOnlyWithSoundOn() {
        Midlet.choose(26);
        // sound on, then off: the cue of the toggle is dropped with the sound off
        Midlet.press(16);
        // soundEnabled tells whether that toggle turned sound on; if it did, one more press turns
        // it off.
        boolean on = ((Integer) Midlet.get(CasinoGame.class, "soundEnabled")) == 1;
        if (on) {
            Midlet.press(16);
        }
        Midlet.sleep(1100);
        CasinoGame.scheduleCue(146, false);
        Midlet.sleep(500);
        // With sound off, the cue never reaches MusicPlayer.
        assertFalse(Integer.valueOf(146).equals(Midlet.get(MusicPlayer.class, "lastTrackId")));
        Midlet.press(16);
        Midlet.sleep(1100);
        CasinoGame.scheduleCue(146, false);
        Midlet.waitFor(() -> Integer.valueOf(146).equals(Midlet.get(MusicPlayer.class, "lastTrackId")));
        Midlet.press(11);
        // no track is stored under 200; the next cue still plays
        Midlet.sleep(1100);
        CasinoGame.scheduleCue(200, false);
        Midlet.sleep(1100);
        CasinoGame.scheduleCue(147, false);
        Midlet.waitFor(() -> Integer.valueOf(147).equals(Midlet.get(MusicPlayer.class, "lastTrackId")));
    }
}
