/*
 * Stand-in for Minecraft's ItemStackArgument (intermediary class_2290): not the product.
 */
package net.minecraft;

public class class_2290 {
	private final class_1792 item;

	class_2290(class_1792 item) {
		this.item = item;
	}
}
