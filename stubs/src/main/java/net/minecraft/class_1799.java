/*
 * Stand-in for Minecraft's ItemStack (intermediary class_1799): not the product. An item and a count; empty when
 * the count is zero or the item is air, and then its item is air.
 */
package net.minecraft;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(null, 0);
	/**
	 * Every item stacks to 64 here; Minecraft items may cap at 16 or 1.
	 */
	public static final int MAX_COUNT = 64;

	private final class_1792 item;
	private int count;

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item == null ? null : item.method_8389();
		this.count = count;
	}

	public class_1792 method_7909() {
		return method_7960() ? class_7923.field_41178.method_10223(null) : item;
	}

	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	public boolean method_7960() {
		return this == field_8037 || item == null || item == class_7923.field_41178.method_10223(null) || count <= 0;
	}

	public boolean method_31574(class_1792 other) {
		return method_7909() == other;
	}

	public void setCount(int count) {
		if (this != field_8037) this.count = count;
	}

	public class_1799 copy() {
		return method_7960() ? field_8037 : new class_1799(item, count);
	}

	/** Takes up to amount items off this stack into a new one. */
	public class_1799 split(int amount) {
		int taken = Math.min(amount, method_7947());
		if (taken <= 0) return field_8037;
		setCount(count - taken);
		return new class_1799(item, taken);
	}

	@Override
	public String toString() {
		return method_7947() + " " + method_7909();
	}
}
