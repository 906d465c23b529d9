/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
    /** One texture per unit; a unit past the end grows the list. */
    private final Vector textures = new Vector();

    public Texture2D getTexture(int index) {
        return index < textures.size() ? (Texture2D) textures.elementAt(index) : null;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index >= textures.size()) {
            textures.setSize(index + 1);
        }
        textures.setElementAt(texture, index);
    }

    void references(Vector out) {
        super.references(out);
        for (int i = 0; i < textures.size(); i++) {
            if (textures.elementAt(i) != null) {
                out.addElement(textures.elementAt(i));
            }
        }
    }

    Object3D newCopy() {
        Appearance copy = new Appearance();
        for (int i = 0; i < textures.size(); i++) {
            copy.textures.addElement(textures.elementAt(i));
        }
        return copy;
    }
}
