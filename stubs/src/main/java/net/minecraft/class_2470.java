/*
 * Stand-in for Minecraft's BlockRotation (intermediary class_2470): not the product. Named only as a parameter type.
 */
package net.minecraft;

public enum class_2470 {
	/**
	 * Only NONE; Minecraft also has the three quarter-turn rotations.
	 */
	NONE
}
