/**
 * The in-match menu. Its rows fit the moment: resume or leave during play, the next quarter at a
 * break, and the end of the match once quarter 4 or later ends with a winner.
 */
final class PauseMenu extends ItemList
{
	PauseMenu(String title)
	{
		super(title);
	}

	final void refresh()
	{
		SceneCanvas match = App.canvas;
		String[] m = Messages.messages;
		if (match.state != 7)
			setItems(new String[] {m[21], m[22]});
		else if (match.quarter >= 4 && match.playerScore != match.opponentScore)
			setItems(new String[] {m[24]});
		else
			setItems(new String[] {m[23]});
		App.display.setCurrent(this);
	}
}
