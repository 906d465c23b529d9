/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("already bound");
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException();
        }
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** The viewport is the bound target's clip here. */
    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
    }

    /** Draws no geometry: only clears the target to the world's background colour when enabled. */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target");
        }
        Background background = world.getBackground();
        if (background != null && background.isColorClearEnabled()) {
            target.setColor(background.getColor());
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }
}
