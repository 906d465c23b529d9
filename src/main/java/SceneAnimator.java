/*
 * Holds the M3G group that SceneLoader.loadScene assigns; update sets the clock, animates the
 * scene to the given time and aligns it to the world's active camera.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class SceneAnimator {
   Group group;

   private SceneAnimator() {
   }

   public static void onStop() {
   }

   public static void onStart() {
   }

   public static SceneAnimator create() {
      return new SceneAnimator();
   }

   /**
    * group must be set, and must be a World for the camera lookup, before the first call; the
    * result is always 0.
    */
   public int update(int frameMs) {
      AnimationTrack.setClock(frameMs);
      ((Object3D)this.group).animate(frameMs);
      ((Node)this.group).align(((World)this.group).getActiveCamera());
      return 0;
   }
}
