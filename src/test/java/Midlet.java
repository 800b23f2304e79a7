import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs GameMidlet in MicroEmulator's headless mode inside the test's JVM (one
 * MIDlet per JVM, since its state is static) and presses its keys the way a player does.
 */
final class Midlet {
    static Config canvas;

    // Starts the MIDlet; extra arguments go before its class name (e.g. --propertiesjad file).
    static void start(String... extra) {
        // The system class loader makes the game's static fields the same ones the tests read and
        // write. The screen is 240 × 320.
        final List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add("GameMidlet");
        Thread host = new Thread(() -> Headless.main(args.toArray(new String[0])));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Display.getDisplay from this thread would bind another display, so the MIDlet's own is read.
        waitFor(() -> Config.display != null && Config.display.getCurrent() instanceof Config);
        canvas = (Config) Config.display.getCurrent();
    }

    // Takes the first-start path to the main menu: language, sound question, title.
    static void toMainMenu(int language) {
        waitFor(() -> CasinoGame.state == 9 && GameCanvas.menuId == 10);
        if (language == 1) {
            // Down selects the second language.
            press(14);
        }
        press(12);
        waitFor(() -> GameCanvas.dialogId == 39);
        // sound off: the emulator has no audio line here
        press(11);
        waitFor(() -> GameCanvas.menuId == 0);
        press(12);
        waitFor(() -> GameCanvas.menuId == 1);
    }

    // Presses and releases one of the game's keys (0..18) and waits until a frame has run.
    static void press(int key) {
        int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
                Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, -6, -7, canvas.getKeyCode(Canvas.FIRE),
                canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.LEFT),
                canvas.getKeyCode(Canvas.RIGHT), Canvas.KEY_STAR, Canvas.KEY_POUND};
        // These are indexes into codes: 0–9 the digit keys, 10 and 11 the key codes -6 and -7, 12
        // fire, 13–16 up, down, left and right, 17 star, 18 pound.
        canvas.keyPressed(codes[key]);
        canvas.keyReleased(codes[key]);
        // Waiting two frames means the key is handled at whatever point in a frame it arrived.
        frames(2);
    }

    // Waits until count more frames have run.
    static void frames(int count) {
        final int frame = GameCanvas.ticks;
        waitFor(() -> GameCanvas.ticks >= frame + count);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    // Selects the menu item with text id item and confirms it.
    static void choose(int item) {
        // Down steps through the wrapping menu. More tries than items means the item is not there.
        for (int tries = 0; GameCanvas.menuItems[GameCanvas.selectedItem] != item; ++tries) {
            if (tries > GameCanvas.itemCount) {
                fail("no menu item " + item);
            }
            press(14);
        }
        press(12);
    }

    // Starts the MIDlet, takes it to the main menu and stops its frames, so that a test can run
    // the table screens itself; their drawing goes to an offscreen image.
    static void startParked() {
        start();
        toMainMenu(0);
        // setPaused stops the frame loop, and the tests then call the table screens directly.
        CasinoGame.setPaused(true);
        // a frame already under way ends first
        sleep(300);
        final int frame = GameCanvas.ticks;
        sleep(400);
        if (GameCanvas.ticks != frame) {
            fail("frames still run");
        }
        // No frame draws any more, so the screens get an offscreen target of the same 240 × 320
        // size.
        GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
        // as with a game under way in the first casino
        CasinoGame.progress = 1;
        CasinoGame.casinoIndex = 0;
    }

    // Takes a started MIDlet from the main menu through a new game to the casino floor, with the
    // tutorial skipped.
    static void newGameToFloor() {
        choose(25);
        // Dialog 40 may come up, depending on earlier games. Fire confirms it.
        if (GameCanvas.dialogId == 40) {
            press(12);
        }
        waitFor(() -> CasinoGame.state == 8);
        // Key 11 skips the story.
        press(11);
        waitFor(() -> CasinoGame.state == 20 && CasinoGame.phase == 5);
        // Key 11 skips the first-arrival tutorial here.
        press(11);
        waitFor(() -> CasinoGame.phase == 0);
    }

    // From the casino floor through the pause menu's main-menu item and its dialog.
    static void floorToMainMenu() {
        press(11);
        // Item 38 of the pause menu, then fire to confirm its dialog.
        choose(38);
        press(12);
        waitFor(() -> CasinoGame.state == 9 && GameCanvas.menuId == 1);
    }

    // A card as the game codes it: suit * 13 + rank, rank 0 the two and 12 the ace.
    static int card(int suit, int rank) {
        return suit * 13 + rank;
    }

    // Walks the floor to location spot.
    static void walkTo(int spot) {
        while (CasinoGame.location[1] != spot) {
            press(16);
        }
    }

    // Confirms at the floor's current location until a table screen is entered.
    static void enterTable() {
        // Several fires may be needed before the table is entered. More than 8 tries fails the
        // test.
        for (int tries = 0; CasinoGame.state == 20; ++tries) {
            if (tries > 8) {
                fail("the table was not entered");
            }
            press(12);
        }
        waitFor(() -> CasinoGame.state == 2);
    }

    // The table screen the game is showing.
    static BlackjackScreen screen() {
        try {
            // screen is a field of the game object held in the canvas's private game field.
            return (BlackjackScreen) field(CasinoGame.class, "screen").get(field(Config.class, "game").get(canvas));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // A private static field of the game, read or written by name.
    static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            // The fields are private, so access checks are turned off.
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> owner, String name) {
        try {
            return field(owner, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 5 ms for up to 20 seconds and reports the state, phase and menu on time-out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting; state " + CasinoGame.state + " phase " + CasinoGame.phase + " menu " + GameCanvas.menuId);
            }
            sleep(5);
        }
    }
}
