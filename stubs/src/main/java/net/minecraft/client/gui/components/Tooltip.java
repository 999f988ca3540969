// Stand-in for the game client's widget tooltip (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
	private final Component message;

	private Tooltip(Component message) {
		this.message = message;
	}

	/** create */
	public static Tooltip m_257550_(Component message) {
		return new Tooltip(message);
	}

	public Component message() {
		return message;
	}
}
