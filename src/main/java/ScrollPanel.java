/*
 * Full-screen panel that scrolls lines of text, with static helpers for shadowed text, titles,
 * scrollbars and word wrapping that other screens use too. show sets the lines and the scroll
 * limits and makes the panel current. Each drawContent draws and then calls update, which turns
 * elapsed frame time into pixel steps while a key is held. In bottom-anchored mode the text also
 * scrolls on its own, and the panel returns to returnScreen once it scrolls past the end;
 * otherwise scrolling stops at the limits. Fire sends the back command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends GameCanvas
{
	/**
	 * Frame time per one-pixel step while up or down is held; AUTO_SCROLL_TIME is the slower step
	 * for automatic scrolling.
	 */
	private final static int LINE_SCROLL_TIME = 15;
	private final static int AUTO_SCROLL_TIME = 80;
	
	public Displayable returnScreen;
	
	private String[] lines;
	private boolean bottomAnchored;
	
	private int top, bottom;
	private int minPos, maxPos, scrollPos;
	private int accumulator;
	private int keyCode;

	public final void keyPressed(int keyCode)
	{
		// Clearing the accumulator keeps the time before the press from turning into a jump.
		this.accumulator = 0;
		this.keyCode = keyCode;

		super.handleGameKey(this.keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		// Zero means no key, so held scrolling stops.
		this.keyCode = 0;
	}

	/**
	 * Turns whole time slices into steps and keeps the remainder. Example: accumulator 50 with
	 * time 15 gives three steps and leaves 5.
	 */
	private void accumulate(int direction, int time) {
		while (accumulator > time) {
			accumulator -= time;
			scrollPos += direction;
		}
	}
	
	public final void update()
	{
		int elapsed = App.canvas.frameDelta;
		accumulator += elapsed;
		
		int keyAction = keyCode == 0 ? 0 :
			ScreenUtil.mappedGameAction(this, keyCode);

		if (bottomAnchored)
		{
			if (keyAction == UP || keyCode == KEY_NUM2)
			{
				accumulate(-1, LINE_SCROLL_TIME);
				if (scrollPos < minPos)
					scrollPos = minPos;
			}
			else if (keyAction == DOWN || keyCode == KEY_NUM8)
				accumulate(1, LINE_SCROLL_TIME);
			else if (bottomAnchored)
				accumulate(1, AUTO_SCROLL_TIME);
			
			// scrolled past the end: leave the panel
			if (scrollPos > maxPos)
			{
				returnToPrevious();
				return;
			}
		}
		else
		{
			if (keyAction == UP || keyCode == KEY_NUM2)
			{
				accumulate(-1, LINE_SCROLL_TIME);
				if (scrollPos < minPos)
					scrollPos = minPos;
			}
			else if (keyAction == DOWN || keyCode == KEY_NUM8)
			{
				accumulate(1, LINE_SCROLL_TIME);
				if (scrollPos > maxPos)
					scrollPos = maxPos;
			}
		}
		
		if (keyAction == FIRE)
			App.instance.commandAction(App.backCommand, this);
	}
	
	public final void drawContent(Graphics g)
	{
		if (super.state == 2)
		drawScrollbar(g, scrollPos - minPos, maxPos - minPos);
		
		drawTextLines(g, lines, App.smallFont, scrollPos, top, bottom,
			(GameData.iconSize + GameData.courtWidth) / 2 + slide);
		// update runs from drawing, so scrolling advances only as frames are painted.
		update();
	}

	public final void returnToPrevious() {
		App.display.setCurrent(returnScreen);
	}
	
	public final void show(String title, String[] lines, boolean bottomAnchored,
		Displayable returnScreen)
	{
		super.title = title;
		this.lines = lines;
		this.bottomAnchored = bottomAnchored;
		this.returnScreen = returnScreen;

		top = GameData.scoreBoardHeight;
		bottom = GameData.bottomBarHeight;
		accumulator = keyCode = 0;
		
		// Bottom-anchored text starts halfway up the area and may scroll until all lines plus two
		// blank rows have passed the top. Otherwise minPos equals the area height, which puts the
		// first line at the top.
		if (bottomAnchored)
		{
			minPos = 0;
			maxPos = (lines.length + 2) * App.smallFontHeight + bottom - top;
			scrollPos = (bottom - top) / 2;
		}
		else
		{
			minPos = bottom - top;
			maxPos = (lines.length + 2) * App.smallFontHeight;
			scrollPos = minPos;
		}
		
		// Example: an area of 200, a font height of 12 and 10 lines give maxPos 144, which is
		// raised to 200, so no scrolling is possible.
		if (maxPos < minPos)
			maxPos = minPos;

        App.display.setCurrent(this);
	}

	public final static void drawDarkText(Graphics g, String text, int x,
		int y, int align)
	{
		g.setColor(0x66aacc);
		g.drawString(text, x + 1, y + 1, align);
		g.setColor(0x226699);
		g.drawString(text, x, y, align);
	}

	public final static void drawLightText(Graphics g, String text, int x,
		int y, int align)
	{
		g.setColor(0x66aacc);
		g.drawString(text, x + 1, y + 1, align);
		g.setColor(0xffffff);
		g.drawString(text, x, y, align);
	}
	
	public final static void drawTitle(Graphics g, String text, int x)
	{
		// The title starts at x or further right, so its right end lies at or beyond panelWidth.
		int width = GameData.panelWidth - App.largeFont.stringWidth(text);
		g.setFont(App.largeFont);
		drawDarkText(g, text, x > width ? x : width,
			GameData.panelHeight - App.largeFontHeight / 2, g.LEFT | g.TOP);
	}

	public static void drawTextLines(Graphics g, String[] lines, Font font, int scrollPos, int top, int bottom, int x)
	{
		int height = font.getHeight();
		g.setFont(font);
		g.setClip(0, top, App.screenWidth, bottom - top);
		int y = bottom - scrollPos;
	
		// skip the lines above the visible area
		int i = 0;
		while (y + height < top)
		{
			y += height;
			i++;
		}
	
		if (i < lines.length)
			for (i = i; i < lines.length && y < bottom; y += height, i++)
				drawDarkText(g, lines[i], x, y, g.TOP | g.HCENTER);
	}
	
	/**
	 * Draws the outer frame, then a thumb; with a range under 2 the thumb fills the track.
	 */
	static void drawScrollbar(Graphics g, int value, int range)
	{
		final int scrollbarWidth = 6;
		g.setColor(0x66aacc);
		g.drawRect(App.screenWidth - scrollbarWidth - 5,
			GameData.scoreBoardHeight + 1,
			scrollbarWidth + 3, GameData.bottomBarHeight - GameData.scoreBoardHeight - 3);
	
		if (range < 2)
			g.drawRect(App.screenWidth - scrollbarWidth - 3,
				GameData.scoreBoardHeight + 3,
				scrollbarWidth - 1, GameData.bottomBarHeight - GameData.scoreBoardHeight - 7);
		else
		{
			// Example: a 200-pixel area with range 10 gives a thumb of 19 pixels, and value 9 puts
			// it 175 pixels down.
			int thumbHeight = (GameData.bottomBarHeight - GameData.scoreBoardHeight - 4) / range;
			if (thumbHeight < scrollbarWidth)
				thumbHeight = scrollbarWidth;
	
			if (value < 0)
				value = 0;
			if (value >= range)
				value = range - 1;
	
			g.drawRect(App.screenWidth - scrollbarWidth - 3,
				GameData.scoreBoardHeight + 3 + ((GameData.bottomBarHeight - GameData.scoreBoardHeight - 6 - thumbHeight) * value) / (range - 1),
				scrollbarWidth - 1, thumbHeight - 1);
		}
	}		
	
	/**
	 * With whitespaceMatters false, the text is split at newlines, and each paragraph is then
	 * broken before the word that would make the line wider than width.
	 */
	public final static String[] wrapText(String text, Font font, int width, boolean whitespaceMatters)
	{
		if (whitespaceMatters)
			return ScreenUtil.wrapText(text, font, width);
		else
		{
			int lineStart = 0;
			Vector result = new Vector();
			
			// split at line breaks, then break each paragraph at spaces so it fits the width
			for (int pos = 0; pos < text.length(); pos = lineStart)
			{
				int nextLineBreak = text.indexOf('\n', pos);
				if (nextLineBreak < 0)
					nextLineBreak = text.length();
	
				int nextSpace;
				for (; pos < nextLineBreak; pos = nextSpace + 1)
				{
					nextSpace = text.indexOf(' ', pos);
					if (nextSpace < 0)
						nextSpace = text.length();
					if (nextLineBreak < nextSpace)
						nextSpace = nextLineBreak;
	
					if (font.stringWidth(text.substring(lineStart, nextSpace)) > width)
					{
						result.addElement(text.substring(lineStart, pos));
						lineStart = pos;
					}
				}
				result.addElement(text.substring(lineStart, nextLineBreak));
				lineStart = nextLineBreak + 1;
			}
			String[] lines = new String[result.size()];
			for (int i = 0; i < lines.length; i++)
				lines[i] = (String)result.elementAt(i);
			result = null;
			System.gc();
			return lines;
		}
	}
}
