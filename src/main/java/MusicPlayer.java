/*
 * Plays one audio track at a time on a single background thread. play records the wanted track in
 * requestedTrackId and starts the thread if needed. run takes each request under the class lock
 * and reuses the current Player when the same track is asked for again; otherwise it builds a new
 * Player from the track's bytes. It then spins until playback stops or another request arrives. A
 * requested id of 0 means no request, so track 0 cannot be played.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer implements Runnable {
    private static volatile MusicPlayer instance;
    /**
     * Setting this to 1 makes the next request rebuild the player even for the same track.
     */
    static volatile int restartFlag = 0;
    private static volatile int loopCount;
    private static volatile int requestedLoops;
    private static volatile int lastTrackId;
    private static volatile int requestedTrackId;
    private static volatile Thread playerThread;
    private static volatile Player player;

    /**
     * This static synchronized method and the block in run both lock MusicPlayer.class, so a track
     * request and its loop count are taken together.
     */
    static synchronized MusicPlayer play(int trackId) {
        if (instance == null) {
            instance = new MusicPlayer();
        }

        if (playerThread == null || !playerThread.isAlive()) {
            playerThread = new Thread(instance);
        }

        if (!playerThread.isAlive()) {
            playerThread.start();
        }

        MusicPlayer.requestedTrackId = trackId;
        return instance;
    }

    /**
     * The value is read when the thread takes the next request, so it should be set before calling
     * play.
     */
    static void setLoops(int loops) {
        MusicPlayer.requestedLoops = loops;
    }

    /**
     * Only stops the current player. It stays open and lastTrackId is kept, so asking for the same
     * track again restarts the same player.
     */
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }

    }

    public final void run() {
        while (true) {
            if (MusicPlayer.requestedTrackId != 0) {
                int track;
                synchronized (MusicPlayer.class) {
                    track = MusicPlayer.requestedTrackId;
                    loopCount = requestedLoops;
                    MusicPlayer.requestedTrackId = 0;
                }
                if (track != MusicPlayer.lastTrackId || restartFlag == 1) {
                    restartFlag = 0;
                    if (player != null) {
                        player.close();
                        player = null;
                    }

                    try {
                        byte[] data = Messages.readBytes(track, null, 0, 0, 0);
                        String mime = null;
                        // Detect the format from its magic bytes: "MThd", "WAVE" or "#!AM"
                        if (data[0] == 77 && data[1] == 84 && data[2] == 104 && data[3] == 100) {
                            mime = "audio/midi";
                        }

                        // The WAVE tag sits at byte 8, after the RIFF header. A later match
                        // overrides an earlier one, and when nothing matches createPlayer gets a
                        // null type.
                        if (data[8] == 87 && data[9] == 65 && data[10] == 86 && data[11] == 69) {
                            mime = "audio/x-wav";
                        }

                        if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77) {
                            mime = "audio/amr";
                        }

                        player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
                        player.realize();
                        // lastTrackId changes only after a successful realize, so a failed load is
                        // tried again on the next request for that track.
                        MusicPlayer.lastTrackId = track;
                    } catch (Exception e) {
                    }
                }

                try {
                    // For the same track this just restarts the existing player with the new loop
                    // count. If no player exists, the exception is swallowed.
                    player.setLoopCount(loopCount);
                    player.start();
                } catch (Exception e) {
                }

                // Busy-waits while the player is started until a new track is
                // requested; with no player, it waits for the next request.
                do {
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (player != null && player.getState() == Player.STARTED && MusicPlayer.requestedTrackId == 0);
            } else {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        }
    }
}
