/*
 * Drives a set of nodes from a bone animation. start selects the source and its full range and
 * leaves playback paused; after activate, each advance moves the position by the elapsed
 * milliseconds. Each advance wraps or clamps the position inside the range, samples a position and
 * a rotation for every node, stores the positions in results and applies both to the nodes. seek,
 * getPosition, setRange and activate need a source and throw IllegalStateException without one.
 */
import java.util.NoSuchElementException;

public final class KeyframeSequencer
{
	final NodeWrapper[] nodes;
	final IntVector3[] results;
	
	BoneAnimation source;
	boolean looping, active;
	
	int position, rangeStart, rangeEnd;
	
	static final IntVector3 scratchA = new IntVector3();
	static final Rect scratchB = new Rect();
	
	KeyframeSequencer(NodeWrapper[] nodes)
	{
		// The node array is copied, and results gets one vector for each node.
		this.nodes = new NodeWrapper[nodes.length];
		this.results = new IntVector3[nodes.length];
		
		for (int i = 0; i < nodes.length; i++)
			this.results[i] = new IntVector3();
			
		System.arraycopy(nodes, 0, this.nodes, 0, nodes.length);
	}
	
	public final void start(BoneAnimation source)
	{
		start(source, false);
	}
	
	public final void start(BoneAnimation source, boolean looping)
	{
		// A null source clears the source but keeps the other settings; advance then does nothing.
		if ((this.source = source) != null)
		{
			this.looping = looping;
			this.rangeStart = 0;
			position = 0;
			rangeEnd = source.getDuration();
			// A restarted sequence stays paused until activate.
			active = false;
		}
	}
	
	public final void seek(int progress)
	{
		if (source == null)
			throw new IllegalStateException();
			
		position = FixedMath.mulInt(source.getDuration(), progress);
	}
	
	public final int getPosition()
	{
		if (source == null)
			throw new IllegalStateException();
			
		return FixedMath.divInt(position, source.getDuration());
	}
	
	public final void setRange(int rangeStart, int rangeEnd)
	{
		if (source == null)
			throw new IllegalStateException();
		
		int duration = source.getDuration();
		this.rangeStart = FixedMath.mulInt(duration, rangeStart);
		this.rangeEnd = FixedMath.mulInt(duration, rangeEnd);
	}
	
	public final void activate()
	{
		if (source == null)
			throw new IllegalStateException();
			
		active = true;
	}
	
	final void advance(int ms)
	{
		if (source == null)
			return;
		
		if (active)
			position += ms;
			
		// Example: range 100 to 600 at position 1250 gives 1150. Looping wraps it to 150 and
		// samples at 250; otherwise it is clamped to 500 and samples at 600.
		int animPosition = position - rangeStart;
		int duration = rangeEnd - rangeStart;
		
		if (looping)
		{
			animPosition %= duration;
			if (animPosition < 0)
				animPosition += duration;
		}
		else
		{
			if (animPosition < 0)
				animPosition = 0;
			else if (animPosition > duration)
				animPosition = duration;
		}
		
		// A NoSuchElementException from the source skips the rest of that node, so its result and
		// pose keep their previous values.
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			try {
			source.getPosition(i, rangeStart + animPosition, scratchA);
		    source.getRotation(i, rangeStart + animPosition, scratchB);
		    
		    results[i].x = scratchA.x;
		    results[i].y = scratchA.y;
		    results[i].z = scratchA.z;
		    
		    nodes[i].setTranslation2(scratchA);
		    nodes[i].setOrientation2(scratchB);
				}
			catch (NoSuchElementException e) {}
		}
	}
}
