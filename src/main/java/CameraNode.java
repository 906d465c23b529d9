/*
 * Wraps the M3G Camera that Object3D.find returns for a user ID in a scene group and rewrites its
 * perspective. Both setters read the current projection into one shared static array, keep the
 * values they don't set, and recompute the aspect ratio as gameAreaHeight / gameAreaWidth.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Object3D;

public final class CameraNode extends NodeWrapper {

    private static final float[] projection = new float[4];

    Camera getCamera() {
        return (Camera) node;
    }

    private CameraNode(Camera camera) {
        super(camera);
    }

    public static CameraNode findCamera(SceneAnimator scene, int index) {
        Camera cameraNode = (Camera) ((Object3D) scene.group).find(index);
        return new CameraNode(cameraNode);
    }

    public void setFieldOfView(int fov) {
        getCamera().getProjection(projection);
        // 360/π equals 2 × 180/π, so the atan result is doubled and turned into degrees.
        projection[0] = FixedMath.atanFixedInt(fov) / 65536.0F * 360.0F / 3.14159F;
        getCamera().setPerspective(projection[0], (float) Config.gameAreaHeight / Config.gameAreaWidth, projection[2], projection[3]);
    }

    public void setClipPlanes(int nearPlane, int farPlane) {
        getCamera().getProjection(projection);
        getCamera().setPerspective(projection[0], (float) Config.gameAreaHeight / Config.gameAreaWidth, nearPlane / 65536.0F, farPlane / 65536.0F);
    }
}
