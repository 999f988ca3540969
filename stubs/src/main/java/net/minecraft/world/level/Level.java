// Stand-in for the game's level (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
	/**
	 * The game has no Level.DIMENSION; its dimension registry key is Registries.DIMENSION.
	 */
	public static final ResourceLocation DIMENSION = new ResourceLocation("minecraft", "dimension");
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_end"));

	private final ResourceKey<Level> dimension;

	protected Level(ResourceKey<Level> dimension) {
		this.dimension = dimension;
	}

	/** dimension */
	public ResourceKey<Level> m_46472_() {
		return dimension;
	}
}
