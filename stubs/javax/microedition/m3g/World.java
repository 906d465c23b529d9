/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    void references(Vector out) {
        super.references(out);
        if (background != null) {
            out.addElement(background);
        }
    }

    Object3D newCopy() {
        World copy = (World) copyChildren(new World());
        copy.background = background;
        return copy;
    }
}
