// Stand-in for the game's block render shape (Minecraft 1.20.1, Mojang name): not part of the product.
package net.minecraft.world.level.block;

public enum RenderShape {
	/**
	 * The game also has ENTITYBLOCK_ANIMATED, which chests return.
	 */
	INVISIBLE, MODEL
}
