/**
 * Mutable rectangle of left, top, width and height; the vector constructor takes top, width and
 * height from the vector's x, y and z.
 */
public final class Rect {
   public int left;
   public int top;
   public int width;
   public int height;

   public Rect() {
   }

   public Rect(int x, int y, int w, int h) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
   }

   public Rect(int x, IntVector3 vec) {
      this.left = x;
      this.top = vec.x;
      this.width = vec.y;
      this.height = vec.z;
   }
}
