// Stand-in for the game client's listener container base (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
	private GuiEventListener focused;
	private boolean isFocused;

	@Override
	public GuiEventListener m_7222_() {
		return focused;
	}

	@Override
	public void m_7522_(GuiEventListener listener) {
		if (focused == listener) return;
		if (focused != null) focused.m_93692_(false);
		if (listener != null) listener.m_93692_(true);
		focused = listener;
	}

	@Override
	public void m_93692_(boolean focused) {
		isFocused = focused;
	}

	@Override
	public boolean m_93696_() {
		return isFocused;
	}
}
