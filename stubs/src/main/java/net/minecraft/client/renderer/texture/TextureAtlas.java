// Stand-in for the game client's texture atlas (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class TextureAtlas {
	/** LOCATION_BLOCKS */
	public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

	private TextureAtlas() {
	}
}
