import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuitTest {
    /**
     * Reads the game thread from the canvas through the private thread field of Config; an access
     * failure fails the test.
     */
    private static Thread game() {
        try {
            return (Thread) Midlet.field(Config.class, "thread").get(Midlet.canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theExitDialogClosesOnNoAndEndsTheMidletOnYes() {
        Midlet.start();
        Midlet.toMainMenu(0);
        Midlet.choose(29);
        assertEquals(42, GameCanvas.dialogId);
        Midlet.press(11);
        assertEquals(0, GameCanvas.dialogId);
        // Closing the dialog with key 11 leaves the MIDlet in state 1.
        assertEquals(1, GameMidlet.state);
        Midlet.choose(29);
        // no frame follows the key, so it is pressed without waiting for one
        Midlet.canvas.keyPressed(Midlet.canvas.getKeyCode(Canvas.FIRE));
        // the game thread ends the MIDlet through destroyApp and stops
        Midlet.waitFor(() -> !game().isAlive());
        assertEquals(3, GameMidlet.state);
    }
}
