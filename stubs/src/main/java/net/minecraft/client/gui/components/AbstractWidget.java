// Stand-in for the game client's widget (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
	/** active */
	public boolean f_93623_ = true;
	/** visible */
	public boolean f_93624_ = true;
	private int x, y, width, height;
	private Component message;
	private boolean focused;
	private boolean hovered;
	/**
	 * Kept but never drawn: the game's widget shows the tooltip once the pointer has rested on it
	 * for the delay, but this stub shows no tooltip.
	 */
	private Tooltip tooltip;
	private int tooltipDelay;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	/** render: works out the hover state, then draws the widget when visible. */
	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (!f_93624_) return;
		hovered = within(mouseX, mouseY);
		m_87963_(graphics, mouseX, mouseY, partialTick);
	}

	/** renderWidget */
	protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

	protected void onClick(double mouseX, double mouseY) {
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (!f_93623_ || !f_93624_ || button != 0 || !within(mouseX, mouseY)) return false;
		// The game's widget also plays the click sound here; this stub plays none.
		onClick(mouseX, mouseY);
		return true;
	}

	@Override
	public boolean m_5953_(double mouseX, double mouseY) {
		return f_93623_ && f_93624_ && within(mouseX, mouseY);
	}

	private boolean within(double mouseX, double mouseY) {
		return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/** getX */
	public int m_252754_() {
		return x;
	}

	/** getY */
	public int m_252907_() {
		return y;
	}

	/** getWidth */
	public int m_5711_() {
		return width;
	}

	/** getHeight */
	public int m_93694_() {
		return height;
	}

	/** isHovered */
	public boolean m_274382_() {
		return hovered;
	}

	@Override
	public void m_93692_(boolean focused) {
		this.focused = focused;
	}

	@Override
	public boolean m_93696_() {
		return focused;
	}

	/** getMessage */
	public Component m_6035_() {
		return message;
	}

	/** setMessage */
	public void m_93666_(Component message) {
		this.message = message;
	}

	/** setTooltip */
	public void m_257544_(Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	public Tooltip tooltip() {
		return tooltip;
	}

	/** setTooltipDelay (milliseconds) */
	public void m_257427_(int delay) {
		tooltipDelay = delay;
	}
}
