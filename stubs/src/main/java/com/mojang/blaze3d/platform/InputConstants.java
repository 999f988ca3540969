// Stand-in for blaze3d's input constants (Minecraft 1.20.1): not part of the product.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	private InputConstants() {
	}

	/** Where a key code comes from; the companion binds keyboard key symbols (GLFW key codes). */
	public enum Type {
		/**
		 * Only KEYSYM exists here, unlike Minecraft, which also has SCANCODE and MOUSE.
		 */
		KEYSYM
	}
}
