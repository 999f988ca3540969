// Stand-in for the game's block list (Minecraft 1.20.1, Mojang name): not part of the product.
// A small set of common blocks with the properties their states carry.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
	private static final Property<String> AXIS = Property.of("axis", "y", "x", "z");
	private static final Property<String> FACING = Property.of("facing", "north", "south", "west", "east");
	private static final Property<Boolean> WATERLOGGED = Property.bool("waterlogged");

	/**
	 * The game has one field per block and no ALL list; since booleans list true first here,
	 * snowy, lit and waterlogged default to true, unlike the game.
	 */
	public static final List<Block> ALL = List.of(
		block("air", true, false), block("stone", false, false), block("cobblestone", false, false), block("dirt", false, false),
		block("grass_block", false, false, Property.bool("snowy")), block("sand", false, false), block("gravel", false, false),
		block("oak_planks", false, false), block("oak_log", false, false, AXIS), block("glass", false, false),
		block("bricks", false, false), block("oak_stairs", false, false, FACING, Property.of("half", "bottom", "top"),
			Property.of("shape", "straight", "inner_left", "inner_right", "outer_left", "outer_right"), WATERLOGGED),
		block("torch", false, false), block("chest", false, true, FACING, Property.of("type", "single", "left", "right"), WATERLOGGED),
		block("furnace", false, true, FACING, Property.bool("lit")), block("oak_sign", false, true,
			new Property<>("rotation", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)), WATERLOGGED));

	private Blocks() {
	}

	private static Block block(String path, boolean air, boolean blockEntity, Property<?>... properties) {
		return new Block(new ResourceLocation("minecraft", path), air, blockEntity, List.of(properties));
	}
}
