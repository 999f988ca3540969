/*
 * Stand-in for Minecraft's Registries (intermediary class_7923): not the product. Holds and fills the registries
 * the mod reads: a small set of blocks (with their block items), items, fluids, entity types and menu types.
 */
package net.minecraft;

import java.util.List;
import java.util.stream.IntStream;

/**
 * The static initializer fills five registries with a fixed handful of ids, far fewer than the
 * game has. Each id added through block also gets a block item under the same id; fire, water and
 * lava get no item, and air's item is a plain item rather than a block item.
 */
public final class class_7923 {
	public static final class_2378<class_2248> field_41175 = new class_2378<>("minecraft:air");
	public static final class_2378<class_1792> field_41178 = new class_2378<>("minecraft:air");
	public static final class_2378<class_3611> field_41173 = new class_2378<>("minecraft:empty");
	public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(null);
	public static final class_2378<class_3917<?>> field_41187 = new class_2378<>(null);

	static {
		class_3611 water = field_41173.add("minecraft:water", new class_3611()), lava = field_41173.add("minecraft:lava", new class_3611());
		field_41173.add("minecraft:empty", new class_3611());
		class_2769<Integer> level = new class_2769<>("level", IntStream.range(0, 16).boxed().toList());
		class_2769<class_2350> facing = new class_2769<>("facing", List.of(class_2350.NORTH, class_2350.SOUTH, class_2350.WEST, class_2350.EAST));
		class_2769<Boolean> lit = new class_2769<>("lit", List.of(true, false));
		field_41175.add("minecraft:air", new class_2248(true, false, null, null));
		for (String id : List.of("stone", "dirt", "cobblestone", "oak_planks", "sand", "glass", "bedrock", "gold_block", "diamond_block", "magma_block")) {
			block(id, new class_2248(false, true, null, null));
		}
		block("grass_block", new class_2248(false, true, null, null, new class_2769<>("snowy", List.of(false, true))));
		block("oak_log", new class_2248(false, true, null, null, new class_2769<>("axis", List.of("y", "x", "z"))));
		block("cactus", new class_2248(false, false, null, null));
		block("torch", new class_2248(false, false, null, null));
		block("campfire", new class_2248(false, false, null, null, lit));
		block("soul_campfire", new class_2248(false, false, null, null, lit));
		block("chest", new class_2248(false, false, null, ChestBlockEntity::new, facing));
		block("oak_sign", new class_2248(false, false, null, class_2625::new, new class_2769<>("rotation", IntStream.range(0, 16).boxed().toList())));
		field_41175.add("minecraft:fire", new class_4770());
		field_41175.add("minecraft:water", new class_2248(false, false, water, null, level));
		field_41175.add("minecraft:lava", new class_2248(false, false, lava, null, level));
		field_41178.add("minecraft:air", new class_1792());
		for (String id : List.of("blaze_rod", "emerald", "wheat", "bread", "diamond", "stick")) field_41178.add("minecraft:" + id, new class_1792());
		field_41177.add("minecraft:player", new class_1299<>(0.6f, 1.8f));
		field_41177.add("minecraft:item", new class_1299<>(0.25f, 0.25f));
		field_41177.add("minecraft:villager", new class_1299<>(0.6f, 1.95f));
		field_41187.add("minecraft:generic_9x3", new class_3917<>());
		field_41187.add("minecraft:merchant", new class_3917<>());
	}

	private static void block(String id, class_2248 block) {
		field_41175.add("minecraft:" + id, block);
		field_41178.add("minecraft:" + id, new class_1747(block));
	}

	private class_7923() {
	}
}
