/*
 * Stand-in for Minecraft's Items (intermediary class_1802): not the product. The item the mod names; the others are
 * in the item registry only.
 */
package net.minecraft;

public final class class_1802 {
	public static final class_1792 field_8894 = class_7923.field_41178.get("minecraft:blaze_rod");

	private class_1802() {
	}
}
