/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int PERSPECTIVE = 50;
    /** fovy in degrees, aspect ratio, near and far: a plain perspective until the game sets one. */
    private final float[] params = {60, 1, 0.1f, 100};

    public int getProjection(float[] out) {
        System.arraycopy(params, 0, out, 0, 4);
        return PERSPECTIVE;
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException();
        }
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    Object3D newCopy() {
        Camera copy = new Camera();
        System.arraycopy(params, 0, copy.params, 0, 4);
        return copyNode(copy);
    }
}
