/*
 * Drawing, text and key helpers for a screen used a quarter turn from its native orientation.
 * Drawing calls swap logical x and y, and while flipY is set they mirror logical x against
 * Config.screenHeight. Images and text go through drawRegion with transform 6 (TRANS_ROT270), and
 * remapBits turns their anchors to match. Text is rendered into one shared, growing off-screen
 * image and then made transparent, while game actions pass through mapGameKey so directions follow
 * the rotation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

class ScreenUtil {
   static boolean flipY = true;
   static final int ORIGIN = 0;
   private static int[] pixelBuffer;
   private static Image textImage;
   private static float[] scratch = new float[4];

   static void initCamera(Camera cam) {
      // The user object marks a camera as already rotated, so repeat calls leave its orientation
      // alone.
      if(((Object3D)cam).getUserObject() == null) {
         ((Transformable)cam).setOrientation(90.0F, 0.0F, 0.0F, -1.0F);
         ((Object3D)cam).setUserObject(new Boolean(true));
      }

   }

   // Remaps anchor bits for drawing onto the rotated screen.
   static int remapBits(int mask) {
      if(!flipY && (mask & 12) != 0) {
         mask ^= 12;
      }

      // Moves each anchor a quarter turn: LEFT to BOTTOM, RIGHT to TOP, TOP to LEFT and BOTTOM to
      // RIGHT, while HCENTER and VCENTER swap and BASELINE is dropped. Without flipY, LEFT and
      // RIGHT are exchanged first. Example: TOP|LEFT (20) with flipY gives 36, BOTTOM|LEFT.
      return (mask & 4) << 3 | (mask & 9) << 1 | (mask & 2) >> 1 | (mask & 48) >> 2;
   }

   static Image renderText(String text, Font font, int color, boolean shadow) {
      // Null or empty text becomes a space, so the image is never zero-sized; a shadow adds one
      // pixel each way.
      String actual = text == null || text.length() == 0?" ":text;
      int h = font.getHeight() + (shadow?1:0);
      int w = font.stringWidth(actual) + (shadow?1:0);
      int total = w * h;
      if(textImage == null) {
         textImage = Image.createImage(w, h);
         pixelBuffer = new int[total];
      } else {
         int oldH = textImage.getHeight();
         int oldW = textImage.getWidth();
         // The shared image only grows, each side on its own, so later smaller strings use only
         // its top-left w by h area.
         if(h > oldH || w > oldW) {
            if(h > oldH) {
               oldH = h;
            }

            if(w > oldW) {
               oldW = w;
            }

            textImage = Image.createImage(oldW, oldH);
            pixelBuffer = new int[oldW * oldH];
         }
      }

      Graphics gfx = textImage.getGraphics();
      gfx.setColor(16711935);
      gfx.fillRect(0, 0, w, h);
      gfx.setFont(font);
      int col;
      if(shadow) {
         col = 0;
         gfx.setColor(col);
         gfx.drawString(actual, 1, 1, 20);
      }

      col = color;
      gfx.setColor(col);
      gfx.drawString(actual, 0, 0, 20);
      textImage.getRGB(pixelBuffer, 0, w, 0, 0, w, h);

      // The magenta background becomes transparent.
      for(int i = 0; i < total; ++i) {
         // Only the top four bits of each channel are compared, so near-magenta pixels from
         // reduced-colour surfaces are cleared too, and so would text drawn in a colour that close
         // to magenta.
         if((pixelBuffer[i] & 15790320) == 15728880) {
            pixelBuffer[i] = 0;
         }
      }

      return Image.createRGBImage(pixelBuffer, w, h, true);
   }

   // Logical coordinates are mapped onto the rotated screen.
   static void drawFrame(Graphics g, int x, int y, int w, int h) {
      // Subtracting w as well keeps the mirrored box over the same span; width and height then
      // swap along with x and y.
      if(flipY) {
         x = Config.screenHeight - x - w;
      }

      g.drawRect(y, x, h, w);
   }

   static void drawImage(Graphics g, Image img, int x, int y, int alignment) {
      drawImageRegion(g, img, x, y, alignment, img.getWidth());
   }

   static void drawImageRegion(Graphics g, Image img, int x, int y, int alignment, int width) {
      // width limits how many columns are drawn, at most the image width. With flipY these are the
      // leftmost columns; otherwise they are the rightmost, and the destination is shifted by the
      // skipped columns.
      if(width > img.getWidth()) {
         width = img.getWidth();
      }

      int srcX = 0;
      int destY;
      if(flipY) {
         destY = Config.screenHeight - x;
      } else {
         srcX = img.getWidth() - width;
         destY = x + srcX;
      }

      g.drawRegion(img, srcX, 0, width, img.getHeight(), 6, y, destY, remapBits(alignment));
   }

   static void drawText(Graphics g, String text, int x, int y, int alignment) {
      drawTextImage(g, text, x, y, alignment, false);
   }

   static void drawTextImage(Graphics g, String text, int x, int y, int align, boolean shadow) {
      if(flipY) {
         x = Config.screenHeight - x;
      }

      Image txt = renderText(text, g.getFont(), g.getColor(), shadow);
      g.drawRegion(txt, 0, 0, txt.getWidth(), txt.getHeight(), 6, y, x, remapBits(align));
   }

   static void setClipRect(Graphics g, int x, int y, int w, int h) {
      if(flipY) {
         x = Config.screenHeight - x - w;
      }

      g.setClip(y, x, h, w);
   }

   static int clipHeight(Graphics g) {
      return g.getClipHeight();
   }

   static int clipWidth(Graphics g) {
      return g.getClipWidth();
   }

   static int usableHeight(Canvas cv) {
      return ((Displayable)cv).getHeight() - Config.fontHeight;
   }

   static int canvasWidth(Canvas cv) {
      return ((Displayable)cv).getWidth();
   }

   static void setViewport(Graphics3D g3d, int x, int y, int w, int h) {
      if(flipY) {
         x = Config.screenHeight - x - w;
      }

      g3d.setViewport(y, x, h, w);
   }

   static int fitLength(String str, Font font, int maxWidth) {
      int count;
      // Widens the prefix one character at a time and returns the longest count that fits, or 0 if
      // the first character is already too wide. Example: if "abc" fits but "abcd" does not, count
      // stops at 4 and 3 is returned.
      for(count = 1; count <= str.length() && font.substringWidth(str, 0, count) <= maxWidth; ++count) {
      }

      return count - 1;
   }

   static String[] wrapText(String text, Font font, int maxWidth) {
      String remaining = text;
      Vector lines = new Vector();

      while(remaining.length() > 0) {
         int limit = fitLength(remaining, font, maxWidth);
         int cr = remaining.indexOf(13);
         int lf = remaining.indexOf(10);
         int breakAt;
         // A CR or LF before the limit forces the break there. Otherwise, when text remains past
         // the limit, the break moves back to the last space at or before it. Example: limit 8 on
         // "hello world" breaks at the space at index 5, giving "hello".
         if((cr < 0 || cr >= limit) && (lf < 0 || lf >= limit)) {
            breakAt = limit;
            if(limit < remaining.length()) {
               int sp = remaining.lastIndexOf(32, limit);
               if(sp >= 0) {
                  breakAt = sp;
               }
            }
         } else {
            breakAt = limit;
            if(cr >= 0 && cr < limit) {
               breakAt = cr;
            }

            if(lf >= 0 && lf < breakAt) {
               breakAt = lf;
            }
         }

         lines.addElement(remaining.substring(0, breakAt));
         int skip = breakAt;

         // Spaces at the break are dropped, then one CR LF, LF CR, CR or LF is consumed, so a
         // blank line between two newlines survives as an empty entry.
         while(skip < remaining.length() && remaining.charAt(skip) == 32) {
            ++skip;
         }

         if(skip < remaining.length() && remaining.charAt(skip) == 13) {
            ++skip;
            if(skip < remaining.length() && remaining.charAt(skip) == 10) {
               ++skip;
            }
         } else if(skip < remaining.length() && remaining.charAt(skip) == 10) {
            ++skip;
            if(skip < remaining.length() && remaining.charAt(skip) == 13) {
               ++skip;
            }
         }

         remaining = remaining.substring(skip);
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      return result;
   }

   static int mapGameKey(int keyCode) {
      // Rotates game actions a quarter turn: UP becomes RIGHT, LEFT becomes UP, RIGHT becomes DOWN
      // and DOWN becomes LEFT. The keypad codes for '1' to '9' are permuted around '5' (for
      // example, '2' becomes '4'), and any other value passes through.
      switch(keyCode) {
      case 1:
         return 5;
      case 2:
         return 1;
      case 5:
         return 6;
      case 6:
         return 2;
      case 49:
         return 55;
      case 50:
         return 52;
      case 51:
         return 49;
      case 52:
         return 56;
      case 54:
         return 50;
      case 55:
         return 57;
      case 56:
         return 54;
      case 57:
         return 51;
      default:
         return keyCode;
      }
   }

   static int mappedGameAction(Canvas cv, int keyCode) {
      return mapGameKey(cv.getGameAction(keyCode));
   }

   static int keyCodeOf(Canvas cv, int action) {
      return cv.getKeyCode(mapGameKey(action));
   }

   static void drawCenteredText(Graphics g, String text, int cx, int y, int w) {
      int h = g.getFont().getHeight();
      int len = text.length();
      int x = cx - w / 2;

      // Stacks the characters vertically, one font height apart, each drawn directly with anchor
      // 17 (TOP|HCENTER) at cx - w/2, without the rotation helpers.
      for(int i = 0; i < len; y += h) {
         g.drawChar(text.charAt(i), x, y, 17);
         ++i;
      }

   }

   // Linear congruential hash over the characters, last to first.
   public static int hashString(String str) {
      int hash = 0;

      for(int i = str.length(); i > 0; hash = hash * 1664525 + 1013904223 + str.charAt(i)) {
         --i;
      }

      // Math.abs leaves Integer.MIN_VALUE negative, but the 0x3FFFFFFF mask still keeps the result
      // in 0..1073741823; an empty string hashes to 0.
      return Math.abs(hash) & 1073741823;
   }

   public static void showAlert(String msg, String title) {
      Display disp = Display.getDisplay(App.instance);
      Displayable prev = disp.getCurrent();
      Alert alert = new Alert(title);
      alert.setString(msg);
      alert.setType(AlertType.INFO);
      // -2 is Alert.FOREVER: the alert stays until dismissed, and then the previously current
      // screen returns.
      int timeout = -2;
      alert.setTimeout(timeout);
      disp.setCurrent(alert, prev);
   }
}
