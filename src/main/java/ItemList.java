/*
 * Menu screen that draws a list of strings right-aligned, with a highlighted selection and a
 * window of rows that follows it. computeLayout has to run before a list is filled, because
 * setItems, drawing and scrolling all use visibleRows and rowHeight. Up and down move the
 * selection with wrap-around, fire passes the OK command to the app, and other keys go to the base
 * canvas. Each selection change calls onShown, which updates the menu player's kit from
 * activeIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class ItemList extends GameCanvas
{
	static int visibleRows;
	static int rowHeight;	

	int topIndex;
	int selected;
	int count, visibleCount, maxWidth;

	boolean showDetail = false;
	
	/**
	 * Counts the rows of medium font that fit between the score board and the bottom bar, then
	 * spreads the leftover pixels over them. Example: 200 pixels at a font height of 15 gives 13
	 * rows of 15.
	 */
	static void computeLayout()
	{
		visibleRows = (GameData.bottomBarHeight - GameData.scoreBoardHeight) /
			App.mediumFontHeight;
		rowHeight = (GameData.bottomBarHeight - GameData.scoreBoardHeight) / visibleRows;
	}
	
	public String[] items;
	
	ItemList(String title)
	{
		super.title = title;
	}
	
	ItemList(String title, String[] items)
	{
		super.title = title;
		setItems(items);
	}
	
	public void setItems(String[] items)
	{
		// Copies the caller's array, resets scrolling and selection, and measures the widest item.
		this.count = items.length;
		this.items = null;
		this.items = new String[this.count];
		System.arraycopy(items, 0, this.items, 0, this.count);

		topIndex = 0;
		selected = 0;
		visibleCount = this.count < visibleRows ? this.count : visibleRows;
		
		for (int i = maxWidth = 0; i < this.count; i++)
		{
			int width = App.mediumFont.stringWidth(this.items[i]);
			if (maxWidth < width)
				maxWidth = width;
		}
		onShown();
	}
	
	public void removeItem(String item)
	{
		// Matches by reference and removes only the first match; the rows shown and the selection
		// follow the new count. The array length stays the same.
		for (int i = 0; i < count; i++)
			if (items[i] == item)
			{
				System.arraycopy(items, i + 1, items, i, count - i - 1);
				count--;
				visibleCount = count < visibleRows ? count : visibleRows;
				if (selected >= count && selected > 0)
					selected--;
				break;
			}
	}
	
	protected final void drawContent(Graphics g)
	{
		int left = App.screenWidth - 14 + slide;
		// Centres a short list vertically. Example: with 12 rows and 5 items the block starts 4
		// row heights below the score board, and each row's text top sits half a font height above
		// its row line.
		int top = GameData.scoreBoardHeight + (visibleRows - visibleCount + 1) *
			rowHeight / 2;

	    // The marker image and the scrollbar appear only in state 2, the only state in which
	    // keyPressed acts.
	    if (state == 2)
	    {
	    	g.drawImage(App.images[0],
	    		left - App.mediumFont.stringWidth(items[selected]) - 4,
		    	top + (selected - topIndex) * rowHeight, g.VCENTER | g.RIGHT);
	    	ScrollPanel.drawScrollbar(g, selected, count);
	    }
	    
		int y = top - App.mediumFontHeight / 2;
		g.setFont(App.mediumFont);
		for (int i = topIndex; i < topIndex + visibleCount; y += rowHeight, i++)
		{
			// The selected item is drawn twice: a light shadow offset by one pixel, then dark text
			// on top.
			if (i == selected)
			{
				g.setColor(0x66aacc);
				g.drawString(items[i], left + 1, y + 1, g.TOP | g.RIGHT);
				g.setColor(0x226699);
			}
			else
				g.setColor(0x66aacc);
			
			g.drawString(items[i], left, y, g.TOP | g.RIGHT);
		}
		if (showDetail)
		{
			g.setColor(0xffffff);
			ScrollPanel.drawLightText(g, Messages.messages[220], GameData.iconSize / 2,
				155, g.TOP | g.HCENTER);
			// Shows the teamOrder entry at the selected index.
			ScrollPanel.drawLightText(g, "#" + App.teamOrder[selected],
				GameData.iconSize / 2, 155 + App.mediumFontHeight,
				g.TOP | g.HCENTER);
		}
	}

    final void onShown()
    {
	    // The menu player's kit depends on which list is active and on the selection. Every third item,
	    // from index 1, uses the base index, and the others use base + 1.
	    switch (activeIndex)
	    {
	    // The first list always uses kit 19, whatever is selected.
	    case 0: App.setMenuPlayerKit(19); break;
	    case 1: App.setMenuPlayerKit(SceneCanvas.homeKit(selected) +
			(selected % 3 == 1 ? 0 : 1)); break;
	    case 2: App.setMenuPlayerKit(SceneCanvas.awayKit(selected) +
			(selected % 3 == 1 ? 0 : 1)); break;
	    }
    }

	public final void keyPressed(int keyCode)
	{
		if (state != 2)
			return;
		else if (ScreenUtil.mappedGameAction(this, keyCode) == UP || keyCode == KEY_NUM2)
		{
			selected--;
			if (selected < 0)
				selected = count - 1;

			// Keeps the selection inside the visible window, either by scrolling up to it or by
			// scrolling until it is the last visible row. Example: 12 rows, top 2, selected 15
			// gives top 4.
			if (topIndex > selected)
				topIndex = selected;
			else if (topIndex < selected - visibleRows + 1)
				topIndex = selected - visibleRows + 1;
		}
		else if (ScreenUtil.mappedGameAction(this, keyCode) == DOWN || keyCode == KEY_NUM8)
		{
			selected++;
			if (selected >= count)
				selected = 0;

			if (topIndex > selected)
				topIndex = selected;
			else if (topIndex < selected - visibleRows + 1)
				topIndex = selected - visibleRows + 1;
		}
        else if (getGameAction(keyCode) == FIRE)
        {
            App.instance.commandAction(App.okCommand, this);
            return;
        }
		else
		{
			super.handleGameKey(keyCode);
			return;
		}
        // Reached only after an up or down move.
        onShown();
		repaint();
	}

	final int getSelected()
	{
		return selected;
	}

	final void setSelected(int index)
	{
		// An index out of range falls back to the first item.
		selected = index < 0 || index >= count ? 0 : index;
		// Tries to centre the selection, then clamps to the list. Example: 12 rows, selected 18,
		// count 20 gives 13, which is clamped to 8.
		topIndex = selected - (visibleRows / 2) + 1;
		if (topIndex > count - visibleRows)
			topIndex = count - visibleRows;
		if (topIndex < 0)
			topIndex = 0;
	}
}
