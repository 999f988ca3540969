/*
 * Stand-in for Minecraft's chest block entity: not the product. 27 slots; opens a 9x3 menu.
 */
package net.minecraft;

import java.util.Arrays;

public class ChestBlockEntity extends class_2586 implements class_1263, class_3908 {
	private final class_1799[] slots = new class_1799[27];

	public ChestBlockEntity(class_2338 pos, class_2680 state) {
		super(pos, state);
		Arrays.fill(slots, class_1799.field_8037);
	}

	@Override
	public int method_5439() {
		return slots.length;
	}

	@Override
	public class_1799 method_5438(int slot) {
		return slots[slot];
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		slots[slot] = stack;
	}

	/** Slots 0 to 26 are the chest's, 27 to 62 the player's inventory slots 0 to 35. */
	@Override
	public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
		class_1703 menu = new class_1703(class_7923.field_41187.get("minecraft:generic_9x3"), syncId) {
		};
		menu.addSlots(this, slots.length);
		menu.addSlots(inventory, inventory.method_5439());
		return menu;
	}
}
