/*
 * Mutable record of a name, an index, a media Player, a state value and a position.
 */
import javax.microedition.media.Player;

public class MediaEntry {
   public String name = "";
   public int index = 0;
   public Player player;
   public int state;
   public long position;

   public MediaEntry(String title, int idx) {
      this.name = title;
      this.index = idx;
   }
}
