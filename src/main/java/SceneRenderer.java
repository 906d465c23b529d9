/*
 * Draws an M3G World into an off-screen image that getImage hands out. setSize must run before the
 * other calls: it makes the back buffer fontHeight pixels wider than the given width and reserves
 * that extra strip on the right. setWorld and setActiveCamera must come before render, which fills
 * the strip with a flat colour and then renders the world, releasing the target in finally even if
 * rendering throws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public final class SceneRenderer {

    private static Image backBuffer;
    private static World world;
    private static Graphics3D graphics3D;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int bufferX = 0;
    private static int bufferY = 0;
    private static int bufferWidth = 0;
    private static int bufferHeight = 0;

    public static SceneRenderer create() {
        graphics3D = Graphics3D.getInstance();
        return new SceneRenderer();
    }

    /**
     * Takes height before width; the strip starts at x = width and spans the full height.
     */
    public static void setSize(int height, int width) {
        int height2 = height;
        int width2 = width;
        bufferX = 0;
        bufferY = 0;
        bufferWidth = width2;
        bufferHeight = height2;
        clipX = width2;
        clipY = 0;
        clipWidth = Config.fontHeight;
        clipHeight = height2;
        backBuffer = Image.createImage(width2 + Config.fontHeight, height2);
    }

    public static void setWorld(SceneAnimator scene) {
        world = (World) scene.group;
    }

    public static void setActiveCamera(CameraNode camera) {
        world.setActiveCamera(camera.getCamera());
    }

    /**
     * Paints black above horizonY and brown below it, sized by App.screenWidth and
     * App.screenHeight rather than by the buffer.
     */
    public static void drawHorizon(int horizonY) {
        Graphics g = backBuffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, App.screenWidth, horizonY);
        g.setColor(147, 103, 47);
        g.fillRect(0, horizonY, App.screenWidth, App.screenHeight - horizonY);
    }

    static void setClipToViewport(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void setClipToBuffer(Graphics g) {
        g.setClip(bufferX, bufferX, bufferWidth, bufferHeight);
    }

    public static void render() {
        Graphics g = backBuffer.getGraphics();
        SceneRenderer.setClipToViewport(g);
        g.setColor(0xA7E0EB);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        // The clip is widened back to the buffer rectangle before binding; without this, the 3D
        // image would be clipped to the strip.
        SceneRenderer.setClipToBuffer(g);
        graphics3D.bindTarget(g);
        try {
            graphics3D.render(world);
        } finally {
            graphics3D.releaseTarget();
        }
    }

    public static Image getImage() {
        return backBuffer;
    }
}
