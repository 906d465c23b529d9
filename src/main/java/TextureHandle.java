/*
 * Wraps a Texture2D, fetched by index from a scene group, so it can be passed to
 * AppearanceHandle.setTexture, which reads it through getTexture.
 */
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

public final class TextureHandle
{
	private final Texture2D texture;
	
	private TextureHandle(Texture2D texture)
	{
		this.texture = texture;
	}
	
	public final static TextureHandle fromObject(SceneAnimator sceneAnimator, int index)
	{
		// A null result from find gives a handle holding no texture, which setTexture treats as
		// clearing.
		Texture2D texture = (Texture2D)((Object3D)sceneAnimator.group).find(index);
		return new TextureHandle(texture);
	}
	
	public Texture2D getTexture()
	{
		return texture;
	}
}
