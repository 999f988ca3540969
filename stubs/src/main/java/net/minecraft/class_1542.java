/*
 * Stand-in for Minecraft's ItemEntity (intermediary class_1542): not the product. A stack lying in the world; a player
 * who touches it after its pickup delay takes what fits in their inventory.
 */
package net.minecraft;

public class class_1542 extends class_1297 {
	private final class_1799 stack;
	int pickupDelay;

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		super(class_7923.field_41177.get("minecraft:item"), world);
		this.stack = stack;
		setPosition(x, y, z);
	}

	public class_1799 method_6983() {
		return stack;
	}

	/**
	 * Unlike Minecraft, the item never moves or despawns.
	 */
	@Override
	public void method_5773() {
		if (pickupDelay > 0) pickupDelay--;
	}

	@Override
	public void method_5694(class_1657 player) {
		if (pickupDelay > 0 || method_31481()) return;
		player.method_31548().method_7394(stack);
		if (stack.method_7960()) remove();
	}
}
