/**
 * Mutable integer 3D vector; scaleBy, dot and length go through FixedMath, so components and
 * factors are treated as fixed-point values, while add changes this vector in place and returns it
 * for chaining.
 */
public final class IntVector3 {

    int x;
    int y;
    int z;

    public IntVector3() {
    }

    public IntVector3(int ax, int ay, int az) {
        x = ax;
        y = ay;
        z = az;
    }

    public IntVector3 add(IntVector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public void scaleBy(int s) {
        x = FixedMath.mulInt(x, s);
        y = FixedMath.mulInt(y, s);
        z = FixedMath.mulInt(z, s);
    }

    public int dot(IntVector3 other) {
        return FixedMath.mulInt(x, other.x) + FixedMath.mulInt(y, other.y) + FixedMath.mulInt(z, other.z);
    }

    public int length() {
        return FixedMath.sqrtFixedInt(dot(this));
    }
}
