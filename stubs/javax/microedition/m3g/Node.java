/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean rendering = true;
    private boolean picking = true;
    private float alphaFactor = 1;

    /** Alignment turns a node toward a reference; with nothing drawn it has nothing to change. */
    public void align(Node reference) {
    }

    public void setRenderingEnable(boolean enable) {
        rendering = enable;
    }

    public boolean isRenderingEnabled() {
        return rendering;
    }

    public void setPickingEnable(boolean enable) {
        picking = enable;
    }

    public void setAlphaFactor(float alphaFactor) {
        if (alphaFactor < 0 || alphaFactor > 1) {
            throw new IllegalArgumentException("alpha factor " + alphaFactor);
        }
        this.alphaFactor = alphaFactor;
    }

    public float getAlphaFactor() {
        return alphaFactor;
    }

    Object3D copyNode(Node to) {
        copyTransform(to);
        to.rendering = rendering;
        to.picking = picking;
        to.alphaFactor = alphaFactor;
        return to;
    }
}
