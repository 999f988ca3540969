/*
 * Stand-in for Minecraft's MerchantInventory (intermediary class_1725): not the product. Two payment slots and the
 * output slot; the output shows what the first offer the payment covers sells.
 */
package net.minecraft;

import java.util.Arrays;

public class class_1725 implements class_1263 {
	private final class_1915 merchant;
	private final class_1799[] slots = new class_1799[3];
	private class_1914 offer;

	public class_1725(class_1915 merchant) {
		this.merchant = merchant;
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
		if (slot != 2) updateOffers();
	}

	public class_1914 method_7642() {
		return offer;
	}

	void updateOffers() {
		offer = null;
		// Used-up offers still match here; Minecraft skips offers at their use limit.
		for (class_1914 candidate : merchant.getOffers()) {
			if (candidate.matches(slots[0], slots[1])) {
				offer = candidate;
				break;
			}
		}
		slots[2] = offer == null ? class_1799.field_8037 : offer.method_8250();
	}
}
