/*
 * Wraps a scene appearance, fetched by index from a group or node, so that a texture can be set in
 * its first texture unit. Separate static state saves the world background's image and crop size,
 * so that toggleBackground can clear the image and later put it back.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Object3D;

public final class AppearanceHandle
{
	final Appearance appearance;
	
	private static Image2D savedImage;
	private static int savedCropWidth, savedCropHeight;
	
	private AppearanceHandle(Appearance appearance)
	{
		this.appearance = appearance;
	}
	
	/**
	 * The handle wraps a duplicate, so textures set through it do not change the appearance it was
	 * copied from.
	 */
	public AppearanceHandle duplicate2()
	{
		return new AppearanceHandle((Appearance)((Object3D) appearance).duplicate());
	}
	
	public final static AppearanceHandle fromObject(SceneAnimator sceneAnimator, int index)
	{
		Appearance appearance = (Appearance)((Object3D)sceneAnimator.group).find(index);
		return new AppearanceHandle(appearance);
	}
	
	public final static AppearanceHandle fromNode(NodeWrapper node, int index)
	{
		Appearance appearance = (Appearance)((Object3D) node.node).find(index);
		return new AppearanceHandle(appearance);
	}
	
	public final void setTexture(TextureHandle texture)
	{
		// A null handle clears texture unit 0.
		if (appearance != null)
			appearance.setTexture(0, texture != null ? texture.getTexture() : null);
	}
	
	public final static void toggleBackground(boolean enable)
	{
		Background background = SceneLoader.world.getBackground();
		
		if (enable)
		{
			// Enabling before any disable finds nothing saved and leaves the background as it is.
			if (savedImage != null)
			{
				background.setImage(savedImage);
				background.setCrop(0, 0, savedCropWidth, savedCropHeight);
			}
		}
		else
		{
			// The image is saved only on the first disable, so a second disable does not overwrite
			// it with the null set below.
			if (savedImage == null)
			{
				savedImage = background.getImage();
				savedCropWidth = background.getCropWidth();
				savedCropHeight = background.getCropHeight();
			}
			background.setImage(null);
		}
	}
}
