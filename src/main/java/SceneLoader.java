/*
 * Loads an M3G file and stores its first root object both as the animator's group and as the
 * static world shared through this class.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

public final class SceneLoader {
   static World world;

   public static void loadScene(Object object, SceneAnimator animator, String filePath, String materialType) throws IOException {
      try {
         // The first object must be a World, since it is cast to Group and then to World; a failed
         // load leaves both fields as they were.
         animator.group = (Group)Loader.load(filePath)[0];
         world = (World)animator.group;
      } catch (IOException e) {
         // A scene that fails to load is ignored.
      }

   }
}
