/*
 * Stand-in for Minecraft's BlockEntity (intermediary class_2586): not the product. Data kept at a block position;
 * the world keeps its cached state current.
 */
package net.minecraft;

public class class_2586 {
	private final class_2338 pos;
	class_2680 cachedState;

	protected class_2586(class_2338 pos, class_2680 state) {
		this.pos = pos;
		this.cachedState = state;
	}

	public class_2338 method_11016() {
		return pos;
	}

	public class_2680 method_11010() {
		return cachedState;
	}
}
