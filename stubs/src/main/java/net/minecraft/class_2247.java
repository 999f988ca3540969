/*
 * Stand-in for Minecraft's BlockStateArgument (intermediary class_2247): not the product.
 */
package net.minecraft;

public class class_2247 {
	private final class_2680 state;

	class_2247(class_2680 state) {
		this.state = state;
	}
}
