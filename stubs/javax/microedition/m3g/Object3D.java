/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    private int userID;
    private Object userObject;
    /** Controllers of the animation tracks hung on this object. */
    final Vector controllers = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /** Adds the objects this one references, in the order find visits them. */
    void references(Vector out) {
        for (int i = 0; i < controllers.size(); i++) {
            out.addElement(controllers.elementAt(i));
        }
    }

    /** Looks at this object first and then, depth first, at every object it references. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Nothing is keyframed here: controllers answer from world time themselves. */
    public int animate(int time) {
        return 0;
    }

    /** A copy with the same user ID and user object; components are shared, child nodes copied. */
    public Object3D duplicate() {
        Object3D copy = newCopy();
        copy.userID = userID;
        copy.userObject = userObject;
        for (int i = 0; i < controllers.size(); i++) {
            copy.controllers.addElement(controllers.elementAt(i));
        }
        return copy;
    }

    abstract Object3D newCopy();
}
