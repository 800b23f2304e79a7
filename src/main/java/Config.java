import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's full-screen canvas. It owns the one CasinoGame and the game thread: each frame
 * hands the queued keys to the game, paints it, plays the queued sound cue and sleeps to keep
 * speed frames per second. The thread ends the MIDlet once GameMidlet.state is 3.
 */
final class Config extends Canvas implements Runnable {
    static Display display;
    static volatile boolean paused;
    // Frames per second; CasinoGame.render sets it from the speed option every frame.
    static volatile int speed = 8;
    private CasinoGame game;
    private Thread thread;
    // Pressed keys as 0..18, releases as -1 - key, delivered on the game thread.
    private final int[] keyQueue = new int[32];
    private int queued;

    Config() {
        this.setFullScreenMode(true);
    }

    public void run() {
        // Called by GameMidlet on start and resume: starts the game thread unless it runs.
        if (Thread.currentThread() != this.thread) {
            // A resume while the loop is still alive starts no second thread.
            if (this.thread == null || !this.thread.isAlive()) {
                this.thread = new Thread(this);
                this.thread.start();
            }
            return;
        }

        // The screen size is read once, on the game thread, before the game is created. A later
        // size change is not picked up.
        if (this.game == null) {
            GameCanvas.screenWidth = this.getWidth();
            GameCanvas.screenHeight = this.getHeight();
            GameCanvas.centerX = GameCanvas.screenWidth / 2;
            GameCanvas.centerY = GameCanvas.screenHeight / 2;
            this.game = new CasinoGame();
        }

        while (GameMidlet.state != 3) {
            long frameStart = System.currentTimeMillis();
            // While paused, keys stay queued (up to 32) and nothing is painted, but the loop keeps
            // sleeping.
            if (!paused) {
                int[] keys;
                // The queue is copied and emptied under the lock, so the game handles keys without
                // holding it. Keys that arrive meanwhile wait for the next frame.
                synchronized (this.keyQueue) {
                    keys = new int[this.queued];
                    System.arraycopy(this.keyQueue, 0, keys, 0, this.queued);
                    this.queued = 0;
                }
                for (int index = 0; index < keys.length; ++index) {
                    if (keys[index] >= 0) {
                        this.game.onKey(keys[index]);
                    } else {
                        // The release of key 0 arrives as -1, and the release of key 18 as -19.
                        this.game.onKeyReleased(-1 - keys[index]);
                    }
                }
                this.repaint();
                // serviceRepaints waits for paint to finish, so the cue is played after the frame
                // is rendered.
                this.serviceRepaints();
                CasinoGame.flushCue();
            }
            // At speed 8 a frame gets 125 ms. If the frame took 40 ms, the loop sleeps 85 ms. An
            // overrun still sleeps 1 ms.
            long wait = 1000 / speed - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        GameMidlet.instance.destroyApp(true);
    }

    protected void paint(Graphics g) {
        if (this.game != null) {
            this.game.render(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int key = this.mapKey(keyCode);
        if (key >= 0) {
            this.queueKey(key);
        }
    }

    // MicroEmulator reports a press as a repeat while it still counts the key as held, as it does
    // for '#' once the release came from the shifted key; the game takes it as a new press.
    protected void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int key = this.mapKey(keyCode);
        if (key >= 0) {
            this.queueKey(-1 - key);
        }
    }

    private void queueKey(int key) {
        synchronized (this.keyQueue) {
            // Once 32 keys are waiting, further keys are dropped until the next frame.
            if (this.queued < this.keyQueue.length) {
                this.keyQueue[this.queued++] = key;
            }
        }
    }

    // Digits first (2/4/5/6/8 are digits in number entry), then the soft keys, the game actions,
    // '*' and '#'; -1 for any other key.
    private int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            // -6 and -7 become 10 and 11. Key 11 opens the in-game menu on the table screens.
            case -6:
                return 10;
            case -7:
                return 11;
            case KEY_STAR:
                return 17;
            case KEY_POUND:
                return 18;
            default:
                break;
        }
        try {
            switch (this.getGameAction(keyCode)) {
                case FIRE:
                    return 12;
                case UP:
                    return 13;
                case DOWN:
                    return 14;
                case LEFT:
                    return 15;
                case RIGHT:
                    return 16;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    protected void showNotify() {
        CasinoGame.setPaused(false);
    }

    protected void hideNotify() {
        CasinoGame.setPaused(true);
    }
}
