/*
 * Stand-in for Minecraft's Formatting (intermediary class_124): not the product. The colours the mod names.
 */
package net.minecraft;

public enum class_124 {
	field_1062,
	field_1063,
	field_1054,
	field_1060,
	field_1061,
	field_1065,
	field_1068,
	field_1075,
	field_1080
}
