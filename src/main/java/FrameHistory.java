/**
 * Keeps recent positions, newest first, with one slot per controller node, and places the nodes
 * from them on each push. The first node gets the newest position, with z raised by 9830, and has
 * its rendering flag set. The other nodes get their offsets from that first entry. reset only
 * zeroes the count and clears the first node's flag.
 */
public final class FrameHistory
{
	private static final IntVector3 scratch = new IntVector3();
	private final IntVector3[] history;
	private final NodeWrapper[] controllers;
	private int count;
	
	FrameHistory(NodeWrapper[] controllers)
	{
		this.controllers = controllers;
		this.history = new IntVector3[controllers.length];
		
		for (int i = 0; i < history.length; i++)
			history[i] = new IntVector3();
		reset();
	}
	
	final void push(IntVector3 position)
	{
		// The count grows until the array is full; after that the shift below drops the oldest
		// entry off the end.
		if (count < history.length)
			count++;

		for (int i = count - 1; i > 0; i--)
		{
			history[i].x = history[i - 1].x;
			history[i].y = history[i - 1].y;
			history[i].z = history[i - 1].z;
		}
		
		history[0].x = position.x;
		history[0].y = position.y;
		history[0].z = position.z + 9830;
		
		controllers[0].setRenderingFlag(65536);
		controllers[0].setTranslation2(history[0]);
		
		// the other controllers are placed relative to the first one
		int i;
		for (i = 1; i < count; i++)
		{
			scratch.x = history[i].x - history[0].x;
			scratch.y = history[i].y - history[0].y;
			scratch.z = history[i].z - history[0].z;
			controllers[i].setTranslation2(scratch);
		}
		// Slots not yet filled get the last offset computed, or whatever the shared scratch vector
		// last held when count is 1.
		for (; i < history.length; i++)
			controllers[i].setTranslation2(scratch);
	}
	
	final void reset()
	{
		count = 0;
		controllers[0].setRenderingFlag(0);
	}
}
