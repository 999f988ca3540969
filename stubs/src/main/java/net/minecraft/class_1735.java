/*
 * Stand-in for Minecraft's Slot (intermediary class_1735): not the product. One slot of an inventory as a menu shows it.
 */
package net.minecraft;

public class class_1735 {
	public final class_1263 field_7871;
	private final int index;

	public class_1735(class_1263 inventory, int index) {
		this.field_7871 = inventory;
		this.index = index;
	}

	public class_1799 method_7677() {
		return field_7871.method_5438(index);
	}

	public void setStack(class_1799 stack) {
		field_7871.method_5447(index, stack);
	}

	public boolean canInsert(class_1799 stack) {
		return true;
	}

	/** Takes up to amount items out of the slot. */
	public class_1799 takeStack(int amount) {
		class_1799 stack = method_7677().copy(), taken = stack.split(amount);
		setStack(stack.method_7960() ? class_1799.field_8037 : stack);
		return taken;
	}

	/** Called once a player took the stack out of this slot. */
	public void method_7667(class_1657 player, class_1799 stack) {
	}
}
