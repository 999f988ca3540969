/*
 * Stand-in for Minecraft's EntityType (intermediary class_1299): not the product. An entity kind and its size.
 */
package net.minecraft;

public final class class_1299<T extends class_1297> {
	final float width;
	final float height;

	class_1299(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
