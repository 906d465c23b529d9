/*
 * When a player reports end of media, closes all sound players and prefetches entries 1 and 2
 * again.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MediaEndListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
        if (event == END_OF_MEDIA) {
            SoundPlayer.closeAll();
            SoundPlayer.prefetch(1);
            SoundPlayer.prefetch(2);
        }
    }
}
