/*
 * Stand-in for Minecraft's Blocks (intermediary class_2246): not the product. The blocks the mod names; the others
 * are in the block registry only.
 */
package net.minecraft;

public final class class_2246 {
	public static final class_2248 field_10092 = class_7923.field_41175.get("minecraft:magma_block");
	public static final class_2248 field_10029 = class_7923.field_41175.get("minecraft:cactus");
	public static final class_2248 field_17350 = class_7923.field_41175.get("minecraft:campfire");
	public static final class_2248 field_23860 = class_7923.field_41175.get("minecraft:soul_campfire");

	private class_2246() {
	}
}
