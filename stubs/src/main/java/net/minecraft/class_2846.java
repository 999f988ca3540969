/*
 * Stand-in for Minecraft's PlayerActionC2SPacket (intermediary class_2846): not the product. Only its action.
 */
package net.minecraft;

public class class_2846 {
	/** Only START_DESTROY_BLOCK, a left click on a block. */
	public enum class_2847 {
		field_12968
	}
}
