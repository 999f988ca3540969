// Stand-in for the game client's input listener (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
	/** mouseClicked */
	default boolean m_6375_(double mouseX, double mouseY, int button) {
		return false;
	}

	/** keyPressed */
	default boolean m_7933_(int key, int scan, int modifiers) {
		return false;
	}

	/** charTyped */
	default boolean m_5534_(char character, int modifiers) {
		return false;
	}

	/** mouseScrolled (one notch is 1.0; up is positive) */
	default boolean m_6050_(double mouseX, double mouseY, double amount) {
		return false;
	}

	/** isMouseOver */
	default boolean m_5953_(double mouseX, double mouseY) {
		return false;
	}

	/** setFocused */
	void m_93692_(boolean focused);

	/** isFocused */
	boolean m_93696_();
}
