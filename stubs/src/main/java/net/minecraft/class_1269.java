/*
 * Stand-in for Minecraft's ActionResult (intermediary class_1269): not the product. Only SUCCESS is named by the mod;
 * PASS carries its plain name.
 */
package net.minecraft;

public enum class_1269 {
	field_5812,
	PASS
}
