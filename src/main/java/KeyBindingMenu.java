/*
 * Menu screen for rebinding ten player actions to game-action codes. Its rows come from
 * initLabels, which must run before the menu is built or drawn. keyPressed moves a wrapping
 * cursor, editSelected hands the row to a capture screen, and assignKey stores a chosen code at
 * the cursor row. Edits go into keys; applyKeys commits them to savedKeys and cancelEdits restores
 * them, and keyToActionIndex reads only savedKeys, so uncommitted edits do not change how presses
 * are translated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class KeyBindingMenu extends GameCanvas {
   public static final int ACTION_0 = 0;
   public static final int ACTION_1 = 1;
   public static final int ACTION_2 = 2;
   public static final int ACTION_3 = 3;
   public static final int ACTION_4 = 4;
   public static final int ACTION_5 = 5;
   public static final int ACTION_6 = 6;
   public static final int ACTION_7 = 7;
   public static final int ACTION_8 = 8;
   public static final int ACTION_9 = 9;
   public static final int NO_KEY = -1;
   private static String[] labels;
   private static String[] helpTexts;
   private static int itemCount;
   private static int visibleCount;
   /**
    * Only its length is read here; it sizes keys and savedKeys to ten slots.
    */
   private static final int[] primaryKeys = new int[]{2, 5, 1, 6, 8, 9, 11, 12, 49, 10};
   /**
    * Starting bindings; the 1001 counts as unassigned, so the defaults already hold the single
    * empty slot applyKeys accepts.
    */
   private static final int[] defaultKeys = new int[]{2, 5, 1, 6, 10, 9, 1001, 12, 8, 11};
   /**
    * Static, so every instance shares both the committed and the edited bindings.
    */
   static final int[] savedKeys = new int[primaryKeys.length];
   static final int[] keys = new int[primaryKeys.length];
   /**
    * cursor indexes labels in 0..itemCount-1; scrollOffset is the first row shown and is kept
    * within visibleRows of the cursor.
    */
   int cursor;
   int scrollOffset;

   static void initLabels() {
      // Twelve rows: the last two have no binding column because keys holds ten, and the final
      // one, messages[25], is the exit row that editSelected looks for.
      labels = new String[]{Messages.messages[200], Messages.messages[201], Messages.messages[202], Messages.messages[203], Messages.messages[204], Messages.messages[205], Messages.messages[206], Messages.messages[207], Messages.messages[208], Messages.messages[209], Messages.messages[210], Messages.messages[25]};
      helpTexts = new String[]{Messages.messages[234], Messages.messages[235], Messages.messages[236], Messages.messages[237], Messages.messages[240]};
      itemCount = labels.length;
      visibleCount = itemCount < ItemList.visibleRows?itemCount:ItemList.visibleRows;
   }

   /**
    * Codes without a name, including the 1000+ unassigned markers, read as "?", which assignKey
    * treats as a rejected key.
    */
   static final String labelFor(int code) {
      switch(code) {
      case 1:
         return labels[2];
      case 2:
         return labels[0];
      case 5:
         return labels[1];
      case 6:
         return labels[3];
      case 8:
         return helpTexts[4];
      case 9:
         return helpTexts[0];
      case 10:
         return helpTexts[1];
      case 11:
         return helpTexts[2];
      case 12:
         return helpTexts[3];
      default:
         return "?";
      }
   }

   KeyBindingMenu() {
      super.title = Messages.messages[8];
      this.scrollOffset = 0;
      this.cursor = 0;
      // Constructing resets both static arrays to the defaults, discarding any earlier bindings.
      resetKeys();
      int i = 0;

      while(i < keys.length) {
         savedKeys[i] = keys[i];
         ++i;
      }

   }

   public final void cancelEdits() {
      App.display.setCurrent(this);
      int i = 0;

      while(i < keys.length) {
         keys[i] = savedKeys[i];
         ++i;
      }

   }

   public final void drawContent(Graphics g) {
      int textX = GameData.iconSize + 13;
      int keyX = GameData.courtWidth - 10;
      // Centers a short list: with visibleRows 8 and visibleCount 5, the first row sits (8-5+1)/2
      // = 2 row heights below the score board.
      int listY = GameData.scoreBoardHeight + (ItemList.visibleRows - visibleCount + 1) * ItemList.rowHeight / 2;
      // The cursor icon and scrollbar appear only in state 2, the same state in which keyPressed
      // accepts input.
      if(super.state == 2) {
         ScrollPanel.drawScrollbar(g, this.cursor, itemCount);
         g.drawImage(App.images[0], textX + super.slide, listY + (this.cursor - this.scrollOffset) * ItemList.rowHeight, 10);
      }

      int y = listY - App.mediumFontHeight / 2;
      g.setFont(App.mediumFont);

      for(int row = this.scrollOffset; row < this.scrollOffset + visibleCount; ++row) {
         g.setColor(row == this.cursor?2254489:6728396);
         g.drawString(labels[row], textX + super.slide, y, 20);
         if(row < keys.length) {
            g.drawString(labelFor(keys[row]), keyX + super.slide, y, 24);
         }

         y += ItemList.rowHeight;
      }

   }

   public final void applyKeys() {
      int count = 0;

      // Codes of 1000 and above mark an unassigned key.
      for(int i = 0; i < keys.length; ++i) {
         if(keys[i] >= 1000) {
            ++count;
         }
      }

      // More than one unassigned slot blocks the commit with a message; a single one is allowed,
      // matching the defaults.
      if(count > 1) {
         App.infoScreen.show(super.title, ScrollPanel.wrapText(Messages.messages[211], App.mediumFont, GameData.courtWidth - GameData.iconSize, true), false, this);
      } else {
         for(int i = 0; i < savedKeys.length; ++i) {
            savedKeys[i] = keys[i];
         }

         App.seasonScreen.onPause();
         App.display.setCurrent(App.optionsMenu);
      }
   }

   public final void editSelected() {
      // The identity comparison works because labels holds the very String object from
      // messages[25].
      if(labels[this.cursor] == Messages.messages[25]) {
         App.display.setCurrent(App.optionsMenu);
      } else {
         App.keyCaptureScreen.setLabel(labels[this.cursor]);
         App.display.setCurrent(App.keyCaptureScreen);
      }
   }

   public final void assignKey(int keyCode) {
      if("?".equals(labelFor(keyCode))) {
         App.infoScreen.show(super.title, ScrollPanel.wrapText(Messages.messages[212], App.mediumFont, GameData.courtWidth - GameData.iconSize, true), false, this);
      } else {
         // Stores the code, then clears the first other row holding it to 1000 and warns; the
         // return stops after that one row.
         keys[this.cursor] = keyCode;

         for(int i = 0; i < keys.length; ++i) {
            if(keys[i] == keyCode && i != this.cursor) {
               keys[i] = 1000;
               App.infoScreen.show(super.title, ScrollPanel.wrapText(Messages.messages[213], App.mediumFont, GameData.courtWidth - GameData.iconSize, true), false, this);
               return;
            }
         }

         App.display.setCurrent(this);
      }
   }

   public static final void resetKeys() {
      for(int i = 0; i < keys.length; ++i) {
         keys[i] = defaultKeys[i];
      }

   }

   public final void keyPressed(int keyCode) {
      if(super.state != 2) {
         return;
      }

      // Up, or key code 50 (the '2' key), moves the cursor with wrap-around. The offset then
      // follows so the cursor stays in the window; for example, wrapping from 0 to 11 with
      // visibleRows 8 gives scrollOffset 4.
      if(ScreenUtil.mappedGameAction(this, keyCode) == 1 || keyCode == 50) {
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = itemCount - 1;
         }

         if(this.scrollOffset > this.cursor) {
            this.scrollOffset = this.cursor;
         } else if(this.scrollOffset < this.cursor - ItemList.visibleRows + 1) {
            this.scrollOffset = this.cursor - ItemList.visibleRows + 1;
         }

         this.repaint();
      } else if(ScreenUtil.mappedGameAction(this, keyCode) == 6 || keyCode == 56) {
         ++this.cursor;
         if(this.cursor >= itemCount) {
            this.cursor = 0;
         }

         if(this.scrollOffset > this.cursor) {
            this.scrollOffset = this.cursor;
         } else if(this.scrollOffset < this.cursor - ItemList.visibleRows + 1) {
            this.scrollOffset = this.cursor - ItemList.visibleRows + 1;
         }

         this.repaint();
      } else if(this.getGameAction(keyCode) == 8) {
         App.instance.commandAction(App.okCommand, this);
      } else {
         this.handleGameKey(keyCode);
      }
   }

   static int keyToActionIndex(Canvas cv, int keyCode) {
      int action = ScreenUtil.mappedGameAction(cv, keyCode);
      // Checks slots in the order 2, 3, 0, 1, then 4 to 9, so if two slots share a code the first
      // one in that order wins; -1 means no match.
      return action == savedKeys[2]?2:(action == savedKeys[3]?3:(action == savedKeys[0]?0:(action == savedKeys[1]?1:(action == savedKeys[4]?4:(action == savedKeys[5]?5:(action == savedKeys[6]?6:(action == savedKeys[7]?7:(action == savedKeys[8]?8:(action == savedKeys[9]?9:-1)))))))));
   }
}
