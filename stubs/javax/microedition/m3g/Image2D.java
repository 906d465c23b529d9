/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    Object3D newCopy() {
        return new Image2D(format, width, height);
    }
}
