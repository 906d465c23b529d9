/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null || child == this || child instanceof World) {
            throw new IllegalArgumentException();
        }
        if (child.parent != null && child.parent != this) {
            throw new IllegalArgumentException("child has another parent");
        }
        if (child.parent == null) {
            child.parent = this;
            children.addElement(child);
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    void references(Vector out) {
        super.references(out);
        for (int i = 0; i < children.size(); i++) {
            out.addElement(children.elementAt(i));
        }
    }

    Object3D newCopy() {
        return copyChildren(new Group());
    }

    Group copyChildren(Group to) {
        copyNode(to);
        for (int i = 0; i < children.size(); i++) {
            to.addChild((Node) getChild(i).duplicate());
        }
        return to;
    }
}
