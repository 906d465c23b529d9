/*
 * Keeps a static table of media entries and drives their MMAPI players through creation, playback,
 * pause and release. init records which of five content types the device supports and installs the
 * table. Each entry's index picks its content type, and prefetch creates its player from a
 * resource on first use, which play needs before it can start anything. saveState, restoreState
 * and resumeAll work as a sequence: save each state and media time, prefetch and seek the players
 * that were prefetched or started, then start the ones that were playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Provides management of MIDP 2.0 media resources
 */
public class SoundPlayer {

    /**
     * Indices into CONTENT_TYPES and typeSupported; an entry's index field holds one of them.
     */
    public static final int TYPE_WAV = 0;
    public static final int TYPE_BASIC = 1;
    public static final int TYPE_MPEG = 2;
    public static final int TYPE_MIDI = 3;
    public static final int TYPE_TONE_SEQ = 4;
    public static final int TYPE_COUNT = 5;
    
    public static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/basic",
                "audio/mpeg", "audio/midi", "audio/x-tone-seq" };
    /**
     * Filled by init; for an entry whose type is false here, prefetch, play and stop do nothing.
     */
    public static boolean[] typeSupported;

    static {
        typeSupported = new boolean[ 5 ];
    }

    protected static MediaEntry[] players;
    protected static int playerCount;

    static {
        SoundPlayer.playerCount = 0;
    }

    public static void init(final MediaEntry[] list, final int newplayers) {
        try {
            // determine supported types
            final String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < types.length; i++) {
                for (int j = 0; j < TYPE_COUNT; j++) {
                    if (types[ i ].equals(CONTENT_TYPES[ j ])) {
                        typeSupported[ j ] = true;
                        break;
                    }
                }
                types[ i ] = null;
            }

            // initialize
            players = list;
            playerCount = newplayers;
            for (int i = 0; i < playerCount; i++) {
                // Resets each of the first newplayers entries to no player, CLOSED and no saved
                // position (-1).
                players[ i ].player = null;
                players[ i ].state = Player.CLOSED;
                players[ i ].position = -1;
            }

        } catch (final Throwable ex) {
            
        }
    }

    public static void prefetch(final int p) {
        if (SettingsForm.soundEnabled && typeSupported[ players[ p ].index ]) {
            try {
                // Created only once; later calls reuse the player until close clears it.
                if (players[ p ].player == null) {
                    final InputStream is = App.class.getResourceAsStream(players[ p ].name);
                    players[ p ].player = Manager.createPlayer(is, CONTENT_TYPES[ players[ p ].index ]);
                }
                // A playing player is left alone rather than prefetched again.
                if (players[ p ].player.getState() != Player.STARTED) {
                    players[ p ].player.prefetch();
                }
            } catch (final Throwable e) {
            }
        }
    }
    
    public static void addListener(final int p, final PlayerListener l) {
        try {
            if (players[ p ].player != null) {
                players[ p ].player.addPlayerListener(l);
            }
        } catch (final Throwable e) {
        }
    }

    public static void removeListener(final int p, final PlayerListener l) {
        try {
            if (players[ p ].player != null) {
                players[ p ].player.removePlayerListener(l);
            }
        } catch (final Throwable e) {
        }
    }

    public static void play(final int p) {
        if (SettingsForm.soundEnabled && typeSupported[ players[ p ].index ]) {
            try {
                // Never creates a player, so prefetch must run first; only a player that is
                // neither closed nor already started is started.
                if (players[ p ].player != null) {
                    final int state = players[ p ].player.getState();
                    if (state != Player.CLOSED
                            && state != Player.STARTED) {
                        players[ p ].player.start();
                    }
                }
            } catch (final Throwable e) {
            }
        }
    }

    public static void stop(final int p) {
        if (SettingsForm.soundEnabled && typeSupported[ players[ p ].index ]) {
            try {
                // Only a started player is stopped, so calling this on an idle entry does nothing.
                if (players[ p ].player != null
                        && players[ p ].player.getState() == Player.STARTED) {
                    players[ p ].player.stop();
                }
            } catch (final Throwable e) {
            }
        }
    }

    public static void saveState() {
        for (int i = 0; i < playerCount; i++) {
            // -1 means no position to restore; media time is stored only for started players.
            players[ i ].position = -1;
            if (players[ i ].player != null) {
                players[ i ].state = players[ i ].player.getState();
                if (players[ i ].state == Player.STARTED) {
                    players[ i ].position = players[ i ].player.getMediaTime();
                }
            } else {
                players[ i ].state = Player.CLOSED;
            }
        }
    }

    public static void restoreState() {
        for (int i = 0; i < playerCount; i++) {
            // PREFETCHED falls into STARTED, so both are prefetched again and seeked back; since
            // close nulls the player, prefetch recreates any entry closed after saveState.
            switch (players[ i ].state) {
                case Player.PREFETCHED:
                case Player.STARTED: {
                    SoundPlayer.prefetch(i);
                    if (players[ i ].player != null && players[ i ].position != -1) {
                        try {
                            players[ i ].player.setMediaTime(players[ i ].position);
                        } catch (final Throwable e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    public static void resumeAll() {
        for (int i = 0; i < playerCount; i++) {
            switch (players[ i ].state) {
                // Only entries saved as STARTED are restarted, so restoreState should run first to
                // have their players ready.
                case Player.STARTED: {
                    if (players[ i ].player != null) {
                        SoundPlayer.play(i);
                    }
                    break;
                }
            }
        }
    }

    public static void deallocate(final int p) {
        try {
            if (players[ p ].player != null) {
                final int state = players[ p ].player.getState();
                // Only players in PREFETCHED or STARTED are deallocated.
                if (state != Player.UNREALIZED
                        && state != Player.REALIZED
                        && state != Player.CLOSED) {
                    players[ p ].player.deallocate();
                }
            }
        } catch (final Throwable e) {
        }
    }

    public static void deallocateAll() {
        for (int i = 0; i < playerCount; i++) {
            SoundPlayer.deallocate(i);
        }
    }

    public static void close(final int p) {
        if (players[ p ].player != null) {
            players[ p ].player.close();
            // Nulling the reference makes the next prefetch create a new player.
            players[ p ].player = null;
        }
    }

    public static void closeAll() {
        for (int i = 0; i < playerCount; i++) {
            SoundPlayer.close(i);
        }
    }

}
