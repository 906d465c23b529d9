/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {
    private final Vector appearances = new Vector();

    public int getSubmeshCount() {
        return appearances.size();
    }

    public Appearance getAppearance(int index) {
        return (Appearance) appearances.elementAt(index);
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances.setElementAt(appearance, index);
    }

    /** Adds a submesh with the given appearance. */
    void addSubmesh(Appearance appearance) {
        appearances.addElement(appearance);
    }

    void references(Vector out) {
        super.references(out);
        for (int i = 0; i < appearances.size(); i++) {
            if (appearances.elementAt(i) != null) {
                out.addElement(appearances.elementAt(i));
            }
        }
    }

    Object3D newCopy() {
        Mesh copy = new Mesh();
        for (int i = 0; i < appearances.size(); i++) {
            copy.appearances.addElement(appearances.elementAt(i));
        }
        return copyNode(copy);
    }
}
