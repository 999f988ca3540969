// Stand-in for the game's built-in registries (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
	/** BLOCK */
	public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>(new ResourceLocation("minecraft", "air"));

	static {
		for (Block block : Blocks.ALL) f_256975_.register(block.id(), block);
	}

	private BuiltInRegistries() {
	}
}
