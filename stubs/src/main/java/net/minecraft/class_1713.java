/*
 * Stand-in for Minecraft's SlotActionType (intermediary class_1713): not the product. The stand-in menus know the
 * plain click (PICKUP).
 */
package net.minecraft;

public enum class_1713 {
	/**
	 * Only PICKUP; Minecraft also has QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT and PICKUP_ALL.
	 */
	field_7790
}
