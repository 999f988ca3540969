/*
 * Stand-in for Minecraft's PlayerInventory (intermediary class_1661): not the product. 36 slots, 0 to 8 the hotbar,
 * one of them selected.
 */
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
	public final class_1657 field_7546;
	private final class_1799[] main = new class_1799[36];
	public int selectedSlot;

	public class_1661(class_1657 player) {
		this.field_7546 = player;
		Arrays.fill(main, class_1799.field_8037);
	}

	/**
	 * 36 in this stub; Minecraft also counts armour and offhand slots, giving 41.
	 */
	@Override
	public int method_5439() {
		return main.length;
	}

	@Override
	public class_1799 method_5438(int slot) {
		return slot >= 0 && slot < main.length ? main[slot] : class_1799.field_8037;
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		main[slot] = stack;
	}

	/** Moves what fits of the stack into stacks of its item, then into empty slots; the stack keeps the rest. */
	public boolean method_7394(class_1799 stack) {
		if (stack.method_7960()) return false;
		for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
			for (int slot = 0; slot < main.length && !stack.method_7960(); slot++) {
				class_1799 current = main[slot];
				boolean fits = pass == 0 ? !current.method_7960() && current.method_7909() == stack.method_7909() : current.method_7960();
				int moved = fits ? Math.min(stack.method_7947(), class_1799.MAX_COUNT - current.method_7947()) : 0;
				if (moved <= 0) continue;
				method_5447(slot, new class_1799(stack.method_7909(), current.method_7947() + moved));
				stack.setCount(stack.method_7947() - moved);
			}
		}
		return stack.method_7960();
	}
}
