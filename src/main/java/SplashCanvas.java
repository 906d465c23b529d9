/*
 * Shows numbered logo images one after another, one second apart, until loading the next image
 * fails. animateLogo blocks its calling thread: each frame is loaded, painted at once through
 * serviceRepaints and then held. paint fills the screen white with the image centred, and draws
 * nothing until the first image has loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas {
    Image logo;

    public void paint(Graphics g) {
        if (logo != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    public void animateLogo() {
        String path = "/StartLogo";
        int count = 1;
        int frameDelay = 1000;
        setFullScreenMode(true);
        try {
            while (true) {
                // The frames are StartLogo1.png, StartLogo2.png and so on; the first one that
                // fails to load ends the loop, as would an interrupted sleep.
                logo = Image.createImage(path + count + ".png");
                repaint();
                serviceRepaints();
                Thread.sleep(frameDelay);
                count++;
            }
        } catch (Exception e) {
            // Finished or error
        }
    }
}
