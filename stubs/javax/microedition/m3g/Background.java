/*
 * Stand-in for the M3G API (JSR-184), which no package registry serves. It holds only the members
 * the game calls and keeps the scene graph and its look-up rules; it draws nothing of the scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Background extends Object3D {
    private Image2D image;
    private int color;
    private boolean colorClear = true;
    private int cropX, cropY, cropWidth, cropHeight;

    public Image2D getImage() {
        return image;
    }

    /** Setting an image resets the crop to the whole image. */
    public void setImage(Image2D image) {
        this.image = image;
        cropX = 0;
        cropY = 0;
        cropWidth = image != null ? image.getWidth() : 0;
        cropHeight = image != null ? image.getHeight() : 0;
    }

    public void setCrop(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    void references(Vector out) {
        super.references(out);
        if (image != null) {
            out.addElement(image);
        }
    }

    Object3D newCopy() {
        Background copy = new Background();
        copy.image = image;
        copy.color = color;
        copy.colorClear = colorClear;
        copy.setCrop(cropX, cropY, cropWidth, cropHeight);
        return copy;
    }
}
