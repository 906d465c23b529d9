/*
 * Wraps a scene animation controller, fetched from a group by index, so it can be switched on and
 * off. Tracks that have been activated are kept in a static singly linked list. activate links the
 * track in once, measures its length on first use and gives it full weight at the saved position.
 * deactivate unlinks it, saves the position if the track was running, and zeroes the weight. A
 * weight above zero is the on state, all controller positions use the one clock value set by
 * setClock, and progress is a fraction of the length where 65536 is the whole.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Object3D;

public final class AnimationTrack
{
	/**
	 * Shared reference time passed to every controller position call; setClock replaces it for all
	 * tracks.
	 */
	private static int startTime = (int)System.currentTimeMillis();
	/**
	 * First track in the list of activated tracks; activate and deactivate walk it and relink it.
	 */
	private static AnimationTrack head;
	
	private final AnimationController controller;
	private AnimationTrack next;
	private float position;
	private float length;
	
	public final boolean looping;
	
	public final static int STATE_OFF = 0;
	public final static int STATE_ON = 1;
	
	private AnimationTrack(AnimationController controller)
	{
		this.controller = controller;
		looping = true;
	}
	
	public final static AnimationTrack create(SceneAnimator sceneAnimator, int index)
	{
		AnimationController controller = (AnimationController)((Object3D)sceneAnimator.group).find(index);
		// Starting at zero weight makes a new track read as off, since isActive only looks at the
		// weight.
		controller.setWeight(0);
		return new AnimationTrack(controller);
	}
	
	final static void setClock(int clock)
	{
		startTime = clock;
	}
	
	public final void activate()
	{
		boolean found = false;
		for (AnimationTrack ptr = head; ptr != null; ptr = ptr.next)
			if (ptr == this)
			{
				found = true;
				break;
			}
		if (!found)
		{
			next = head;
			head = this;
		}

		// The length is taken from the active interval only while it is under 1, so a length of 1
		// or more set by setLength is kept. Example: an interval from 200 to 1400 gives 1200.
		if (length < 1)
			length = controller.getActiveIntervalEnd() - controller.getActiveIntervalStart();
		
		// An interval whose start equals its end leaves the controller active at every time.
		controller.setActiveInterval(0, 0);
		controller.setPosition(position, startTime);
		controller.setWeight(1);
	}
	
	public final void deactivate()
	{
		if (head != this)
		{
			AnimationTrack ptr = head;
	        while (ptr != null && ptr.next != this)
	            ptr = ptr.next;
	        if (ptr != null)
	            ptr.next = next;
		}
		else
			head = next;
		next = null;
		
		// Saves the position, so the next activate resumes from it. An inactive track keeps the
		// position it saved before.
		if (isActive() == STATE_ON)
			position = controller.getPosition(startTime);
		// Looping tracks are rewound to 0, and the world is animated once at the shared clock
		// before the weight drops.
		if (looping)
		{
			 controller.setPosition(0, startTime);
			 ((Object3D)SceneLoader.world).animate(startTime);
		}
		controller.setWeight(0);
	}
	
	public final int isActive()
	{
		return controller.getWeight() > 0 ? STATE_ON : STATE_OFF;
	}
	
	public final int getProgress()
	{
		if (isActive() == STATE_ON)
			position = controller.getPosition(startTime);
		// Example: position 600 of length 1200 gives 32768.
		return (int)(position / length * 65536);
	}
	
	public final void setProgress(int progress)
	{
		// Inverse of getProgress: 16384 with length 1200 gives 300. Only a running controller is
		// moved at once; otherwise activate applies the stored position later.
		position = progress / 65536f * length;
		if (isActive() == STATE_ON)
			controller.setPosition(position, startTime);
	}
	
	public final int getLength()
	{
		return (int)length;
	}
	
	public final void setLength(int length)
	{
		this.length = length;
	}
}
