// Stand-in for the game client's screen (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
	/** title */
	protected final Component f_96539_;
	/** minecraft */
	protected Minecraft f_96541_;
	/** width */
	public int f_96543_;
	/** height */
	public int f_96544_;
	/** font */
	protected Font f_96547_;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();

	protected Screen(Component title) {
		this.f_96539_ = title;
	}

	public Component getTitle() {
		return f_96539_;
	}

	/** Opens the screen at the given size: takes the game and its font, drops focus and widgets, then builds them anew. */
	public final void init(Minecraft minecraft, int width, int height) {
		f_96541_ = minecraft;
		f_96547_ = minecraft.f_91062_;
		f_96543_ = width;
		f_96544_ = height;
		m_7522_(null);
		m_169413_();
		m_7856_();
	}

	/** init */
	protected void m_7856_() {
	}

	/** Called when another screen (or none) takes this one's place. */
	public void removed() {
	}

	/** tick */
	public void m_86600_() {
	}

	/** onClose */
	public void m_7379_() {
		f_96541_.m_91152_(null);
	}

	/** isPauseScreen */
	public boolean m_7043_() {
		return true;
	}

	/** render: draws the widgets in the order they were added. */
	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	/** keyPressed: Escape closes the screen; other keys go to the focused widget, else Tab / Shift+Tab moves the focus. */
	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// Escape closes every screen here. The game first asks shouldCloseOnEsc, so a screen can
		// refuse.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			m_7379_();
			return true;
		}
		if (super.m_7933_(key, scan, modifiers)) return true;
		// Arrow keys never move the focus here, unlike in the game.
		if (key != GLFW.GLFW_KEY_TAB) return false;
		List<GuiEventListener> widgets = children.stream().filter(child -> child instanceof AbstractWidget widget && widget.f_93623_ && widget.f_93624_).toList();
		boolean back = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
		int at = widgets.indexOf(m_7222_());
		if (!widgets.isEmpty()) m_7522_(widgets.get(Math.floorMod((at < 0 && back ? 0 : at) + (back ? -1 : 1), widgets.size())));
		return true;
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return children;
	}

	/** addRenderableWidget */
	protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	/** clearWidgets */
	protected void m_169413_() {
		renderables.clear();
		children.clear();
	}

	/** setInitialFocus */
	protected void m_264313_(GuiEventListener listener) {
		m_7522_(listener);
	}
}
