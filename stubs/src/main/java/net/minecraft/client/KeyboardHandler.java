// Stand-in for the game client's keyboard input (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// With a screen open, keys and characters go to it; otherwise a press clicks the key mappings bound to the key.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
	private final Minecraft minecraft;
	private String clipboard = "";

	public KeyboardHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** keyPress; action is GLFW's release (0), press (1) or repeat (2). */
	public void m_90893_(long window, int key, int scan, int action, int modifiers) {
		Screen screen = minecraft.f_91080_;
		if (screen != null) {
			if (action != GLFW.GLFW_RELEASE) screen.m_7933_(key, scan, modifiers);
			return;
		}
		// Only the click count changes here, while the game also marks the mapping as held until
		// the key is released.
		if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
	}

	/** A typed character, handed to the open screen. */
	public void charTyped(long window, int codePoint, int modifiers) {
		Screen screen = minecraft.f_91080_;
		if (screen == null) return;
		for (char character : Character.toChars(codePoint)) screen.m_5534_(character, modifiers);
	}

	/** setClipboard */
	public void m_90911_(String text) {
		clipboard = text;
	}

	public String getClipboard() {
		return clipboard;
	}
}
