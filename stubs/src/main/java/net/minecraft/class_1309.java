/*
 * Stand-in for Minecraft's LivingEntity (intermediary class_1309): not the product.
 */
package net.minecraft;

public abstract class class_1309 extends class_1297 {
	protected class_1309(class_1299<?> type, class_1937 world) {
		super(type, world);
	}

	/**
	 * Always empty in this stub; Minecraft returns the stack in the entity's main hand.
	 */
	public class_1799 method_6047() {
		return class_1799.field_8037;
	}
}
