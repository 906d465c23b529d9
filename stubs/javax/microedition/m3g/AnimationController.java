/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private float weight = 1;
    private float speed = 1;
    private int activeStart, activeEnd;
    private float referenceSequenceTime;
    private int referenceWorldTime;

    public void setWeight(float weight) {
        if (weight < 0) {
            throw new IllegalArgumentException();
        }
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    /** An interval of (0, 0) keeps the controller always active. */
    public void setActiveInterval(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        activeStart = start;
        activeEnd = end;
    }

    public int getActiveIntervalStart() {
        return activeStart;
    }

    public int getActiveIntervalEnd() {
        return activeEnd;
    }

    public void setPosition(float sequenceTime, int worldTime) {
        referenceSequenceTime = sequenceTime;
        referenceWorldTime = worldTime;
    }

    /** The sequence time runs on from the reference point at the controller's speed. */
    public float getPosition(int worldTime) {
        return referenceSequenceTime + speed * (worldTime - referenceWorldTime);
    }

    Object3D newCopy() {
        AnimationController copy = new AnimationController();
        copy.weight = weight;
        copy.speed = speed;
        copy.activeStart = activeStart;
        copy.activeEnd = activeEnd;
        copy.setPosition(referenceSequenceTime, referenceWorldTime);
        return copy;
    }
}
