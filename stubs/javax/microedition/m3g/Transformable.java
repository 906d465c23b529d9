/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    /** Angle in degrees, then the axis. */
    private final float[] orientation = new float[4];

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    /** A nonzero angle about a zero axis is refused, as M3G does. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        if (angle != 0 && ax == 0 && ay == 0 && az == 0) {
            throw new IllegalArgumentException("zero axis");
        }
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    void copyTransform(Transformable to) {
        System.arraycopy(translation, 0, to.translation, 0, 3);
        System.arraycopy(orientation, 0, to.orientation, 0, 4);
    }
}
