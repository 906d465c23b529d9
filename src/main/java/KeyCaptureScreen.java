/*
 * Draws the label set by setLabel above a fixed prompt, both shifted by the slide offset, and
 * turns the next key pressed after the screen is fully shown into a game action for
 * App.keyMenu.assignKey.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Waits for one key and hands its game action to the key binding menu.
 */
final class KeyCaptureScreen extends GameCanvas
{
	private String label = "";

	KeyCaptureScreen()
	{
		super.title = Messages.messages[8];
	}

	final void setLabel(String label)
	{
		this.label = label;
	}

	protected final void drawContent(Graphics g)
	{
		g.setFont(App.mediumFont);
		ScrollPanel.drawDarkText(g, label, App.contentCenterX + slide,
			App.contentCenterY - App.mediumFontHeight, g.TOP | g.HCENTER);
		ScrollPanel.drawDarkText(g, Messages.messages[30], App.contentCenterX + slide,
			App.contentCenterY, g.TOP | g.HCENTER);
	}

	public final void keyPressed(int keyCode)
	{
		if (state == STATE_SHOWN)
			App.keyMenu.assignKey(ScreenUtil.mappedGameAction(this, keyCode));
	}
}
