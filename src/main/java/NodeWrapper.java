/*
 * Wraps an M3G scene node and converts its translation, orientation, alpha and rendering state
 * between 16.16 fixed-point integers and M3G floats. The transform getters share one static buffer
 * that each call refills. Transform setters first clear the static selected and picked node
 * references if they point at this node.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

public class NodeWrapper {

    private static final float[] tmp = new float[4];
    private static Node selectedNode;
    private static Node pickedNode;
    protected final Node node;

    protected NodeWrapper(Node node) {
        this.node = node;
    }

    static NodeWrapper wrap(Object3D obj) {
        return new NodeWrapper((Node) obj);
    }

    public static NodeWrapper findChild(SceneAnimator animator, int childIndex) {
        return wrap((Node) animator.group.find(childIndex));
    }

    public static NodeWrapper findChild(Node parent, int childIndex) {
        return wrap(parent.find(childIndex));
    }

    /**
     * Drops each static reference only when it is this node.
     */
    final void clearCache() {
        if (selectedNode == node) {
            selectedNode = null;
        }
        if (pickedNode == node) {
            pickedNode = null;
        }
    }

    final void alignTo(NodeWrapper other) {
        node.align(other.node);
    }

    public final int isRendering() {
        return node.isRenderingEnabled() ? 65536 : 0;
    }

    public final void setRenderingFlag(int flag) {
        // 32768 is 0.5 in 16.16, so 65536 turns rendering and picking on and 0 turns both off.
        boolean enabled = flag >= 32768;
        node.setRenderingEnable(enabled);
        node.setPickingEnable(enabled);
    }

    /**
     * The alpha factor from 16.16, where 65536 is fully opaque.
     */
    public final void setAlpha(int alpha) {
        // For example, 32768 becomes 0.5f.
        node.setAlphaFactor(alpha / 65536.0f);
    }

    public final IntVector3 getTranslation2() {
        ((Transformable) node).getTranslation(tmp);
        // Scaling by 65536 truncates toward zero, so 1.5f becomes 98304.
        return new IntVector3(
                (int) (tmp[0] * 65536.0f),
                (int) (tmp[1] * 65536.0f),
                (int) (tmp[2] * 65536.0f));
    }

    public final Rect getOrientation2() {
        ((Transformable) node).getOrientation(tmp);
        // The angle uses 1143.818, the reciprocal of setOrientation2's 0.000874265; the axis uses
        // 16.16.
        return new Rect(
                (int) (tmp[0] * 1143.818f),
                (int) (tmp[1] * 65536.0f),
                (int) (tmp[2] * 65536.0f),
                (int) (tmp[3] * 65536.0f));
    }

    public final void setTranslation2(IntVector3 v) {
        clearCache();
        ((Transformable) node).setTranslation(
                v.x * 1.5258789E-5f,
                v.y * 1.5258789E-5f,
                v.z * 1.5258789E-5f);
    }

    public final void setOrientation2(Rect r) {
        // A zero axis with a non-zero angle, which M3G rejects, is ignored; all four zero still
        // sets no rotation.
        if (r.top != 0 || r.width != 0 || r.height != 0 || r.left == 0) {
            clearCache();
            ((Transformable) node).setOrientation(
                    r.left * 0.000874265f,
                    r.top * 1.5258789E-5f,
                    r.width * 1.5258789E-5f,
                    r.height * 1.5258789E-5f);
        }
    }
}
