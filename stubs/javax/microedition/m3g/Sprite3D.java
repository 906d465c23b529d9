/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {
    Image2D image;

    public Image2D getImage() {
        return image;
    }

    void references(Vector out) {
        super.references(out);
        if (image != null) {
            out.addElement(image);
        }
    }

    Object3D newCopy() {
        Sprite3D copy = new Sprite3D();
        copy.image = image;
        return copyNode(copy);
    }
}
