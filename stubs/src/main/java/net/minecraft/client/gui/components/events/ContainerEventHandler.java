// Stand-in for the game client's listener container (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Clicks go to the child under the pointer, which takes the focus; keys and characters go to the focused child.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
	List<? extends GuiEventListener> children();

	/** getFocused */
	GuiEventListener m_7222_();

	/** setFocused */
	void m_7522_(GuiEventListener focused);

	@Override
	default boolean m_6375_(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : List.copyOf(children())) {
			if (child.m_6375_(mouseX, mouseY, button)) {
				// No drag is started here. The game also marks a left click on a child as a drag.
				m_7522_(child);
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean m_7933_(int key, int scan, int modifiers) {
		return m_7222_() != null && m_7222_().m_7933_(key, scan, modifiers);
	}

	@Override
	default boolean m_5534_(char character, int modifiers) {
		return m_7222_() != null && m_7222_().m_5534_(character, modifiers);
	}

	@Override
	default boolean m_6050_(double mouseX, double mouseY, double amount) {
		for (GuiEventListener child : List.copyOf(children())) {
			if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, amount)) return true;
		}
		return false;
	}
}
