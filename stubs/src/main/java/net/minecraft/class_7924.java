/*
 * Stand-in for Minecraft's RegistryKeys (intermediary class_7924): not the product.
 */
package net.minecraft;

public final class class_7924 {
	public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry("minecraft:dimension");

	private class_7924() {
	}
}
