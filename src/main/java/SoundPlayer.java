/*
 * Wraps one MIDP media Player for background music: loadTrack builds and readies a player for a
 * track named in GameData.trackFiles, loop and resume start it from the beginning, stop and
 * release end it, and setVolume goes through the VolumeControl fetched at load. Each playback
 * method either checks for a missing player or swallows exceptions, so calls with no player raise
 * nothing to the caller. Player events are received but ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private InputStream stream;
    private VolumeControl volumeControl;
    public int trackIndex;
    private String fileExtension;
    private String mimeSubtype;

    public SoundPlayer() {
        this.trackIndex = -1;
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
    }

    /**
     * Closes any previous player, then always selects MIDI, so the resource is "/" +
     * trackFiles[trackIndex] + ".mid" played as audio/midi. Realizing and prefetching here moves
     * loading ahead of the first start. trackIndex is recorded even if loading fails, and failures
     * are only printed.
     */
    public final void loadTrack(final int trackIndex) {
        this.trackIndex = trackIndex;
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            }
            this.setFormat(1);
            this.stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameData.trackFiles[trackIndex]).append(".").append(this.fileExtension).toString());
            this.player = Manager.createPlayer(this.stream, new StringBuffer().append("audio/").append(this.mimeSubtype).toString());
            this.player.addPlayerListener(this);
            if (this.player.getState() == Player.UNREALIZED) {
                this.player.realize();
            }
            if (this.player.getState() == Player.REALIZED) {
                this.player.prefetch();
            }
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.stream = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("error:").append(ex.toString()).toString());
        }
    }

    /**
     * Does nothing with no player or while playing. A loopCount of 0 is skipped because
     * setLoopCount rejects zero, keeping the previous count; -1 loops without end.
     */
    public final void loop(final int loopCount) {
        if (this.player == null) {
            return;
        }
        if (this.player.getState() == Player.STARTED) {
            return;
        }
        try {
            if (loopCount != 0) {
                this.player.setLoopCount(loopCount);
            }
            this.seek(0L);
            this.player.start();
        }
        catch (Exception ex) {
            System.out.println("error!!");
        }
    }

    /**
     * A playing player is stopped and rewound first, so this always restarts from time 0.
     */
    public final void resume() {
        try {
            if (this.player == null) {
                return;
            }
            if (this.player.getState() == Player.STARTED) {
                this.rewind();
            }
            this.seek(0L);
            this.player.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * -1 stands for no player; otherwise one of the Player state constants.
     */
    public final int getState() {
        if (this.player == null) {
            return -1;
        }
        return this.player.getState();
    }

    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            if (this.player.getState() != Player.STARTED) {
                return;
            }
            this.player.stop();
        }
        catch (Exception ex) {}
    }

    private void rewind() {
        try {
            if (this.player == null) {
                return;
            }
            if (this.player.getState() != Player.STARTED) {
                return;
            }
            this.player.stop();
            this.player.setMediaTime(0L);
        }
        catch (Exception ex) {}
    }

    /**
     * level is scaled by ten, so 0..10 covers VolumeControl's 0..100 range.
     */
    public final void setVolume(final int level) {
        try {
            if (this.volumeControl == null) {
                return;
            }
            this.volumeControl.setLevel(level * 10);
        }
        catch (Exception ex) {}
    }

    /**
     * Exceptions are swallowed, including when no player exists; the field is cleared either way.
     */
    public final void release() {
        try {
            this.player.close();
        }
        catch (Exception ex) {}
        this.player = null;
        System.gc();
    }

    private void seek(final long mediaTime) {
        try {
            this.player.setMediaTime(mediaTime);
        }
        catch (Exception ex) {}
    }

    /**
     * Maps 0..3 to a file extension and MIME subtype; other values leave both fields as they were.
     */
    private void setFormat(final int format) {
        if (format == 0) {
            this.fileExtension = "amr";
            this.mimeSubtype = "amr";
            return;
        }
        if (format == 1) {
            this.fileExtension = "mid";
            this.mimeSubtype = "midi";
            return;
        }
        if (format == 2) {
            this.fileExtension = "wav";
            this.mimeSubtype = "x-wav";
            return;
        }
        if (format == 3) {
            this.fileExtension = "mp3";
            this.mimeSubtype = "mpeg";
        }
    }
}
