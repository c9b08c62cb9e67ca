// Sounds (MMAPI): "voice" = the file in the settings' voice path, "error"/"info" = /error.wav, /info.wav; a tone if they fail.
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Each play call builds a fresh AudioPlayer for its own thread, and playStream makes another fresh
 * one only as a listener, so `what` and `done` are never shared between two sounds.
 */
public final class AudioPlayer implements Runnable, PlayerListener {
    private String what;
    private boolean done;

    /**
     * The receiver's own fields are not used: `what` is copied into a new instance and play
     * returns at once while the sound runs on the new thread.
     */
    public void play(String what) {
        AudioPlayer p = new AudioPlayer();
        p.what = what;
        new Thread(p).start();
    }

    public void run() {
        FileConnection file = null;
        try {
            // "voice" takes the path typed in the settings field; any other name maps to a bundled
            // resource, e.g. "error" -> "/error.wav".
            String name = what.equals("voice") ? main.instance.voicePathField.getValue().trim() : "/" + what + ".wav";
            InputStream in;
            if (name.startsWith("/")) in = getClass().getResourceAsStream(name);
            else {
                file = (FileConnection) Connector.open(name.startsWith("file:") ? name : "file:///" + name, Connector.READ);
                in = file.openInputStream();
            }
            // It returns only after a successful play, and the finally still closes the file; a
            // missing resource, a refused stream or any exception falls through to the tone.
            if (in != null && playStream(in, name)) return;
        } catch (Throwable t) {
        } finally {
            try {
                if (file != null) file.close();
            } catch (Throwable t) {
            }
        }
        try {
            // Fallback beep of 300 ms at volume 80, with a lower note for "error" than for every
            // other sound.
            Manager.playTone(what.equals("error") ? 57 : 81, 300, 80);
        } catch (Throwable t) {
        }
    }

    // plays in to its end (type from the name's extension) and closes it; false when no player takes it
    static boolean playStream(InputStream in, String name) {
        Player player = null;
        try {
            String n = name.toLowerCase();
            // The content type comes from the extension: .mp3, .mid or .midi, .amr, and WAV for
            // anything else, e.g. "/info.wav" -> "audio/x-wav".
            player = Manager.createPlayer(in, n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".mid") || n.endsWith(".midi")
                    ? "audio/midi" : n.endsWith(".amr") ? "audio/amr" : "audio/x-wav");
            if (player == null) return false;
            AudioPlayer listener = new AudioPlayer();
            player.addPlayerListener(listener);
            player.realize();
            player.prefetch();
            // start runs while this thread holds the listener's lock, so an end event that arrives
            // before wait blocks in playerUpdate until wait releases the lock and is not lost. The
            // 90 s bound returns even when no end event comes.
            synchronized (listener) {
                player.start();
                if (!listener.done) listener.wait(90000);
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                // Closing the player stops any playback still running. The stream is closed here
                // too, so the caller must not reuse it.
                if (player != null) player.close();
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Any one of these three events ends the wait in playStream.
        if (event.equals(END_OF_MEDIA) || event.equals(ERROR) || event.equals(CLOSED)) {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }
}
