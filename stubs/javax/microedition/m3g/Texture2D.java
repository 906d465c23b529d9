/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    void references(Vector out) {
        super.references(out);
        out.addElement(image);
    }

    Object3D newCopy() {
        Texture2D copy = new Texture2D(image);
        copyTransform(copy);
        return copy;
    }
}
