// Stand-in for the game client's overlay texture (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	/** NO_OVERLAY: packed overlay coordinates of no tint. */
	public static final int f_118083_ = 0;

	private OverlayTexture() {
	}
}
