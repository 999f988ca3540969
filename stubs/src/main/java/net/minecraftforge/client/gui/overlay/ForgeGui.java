// Stand-in for Forge's in-game HUD (Forge 47, Minecraft 1.20.1): not part of the product.
// Draws the game's HUD, then each registered overlay in order.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui extends Gui {
	private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

	public ForgeGui(Minecraft minecraft) {
		super(minecraft);
	}

	/** The registered overlays by id ("modid:name"), bottom first. */
	public Map<String, IGuiOverlay> overlays() {
		return overlays;
	}

	@Override
	public void m_280421_(GuiGraphics graphics, float partialTick) {
		super.m_280421_(graphics, partialTick);
		for (IGuiOverlay overlay : overlays.values()) overlay.render(this, graphics, partialTick, graphics.m_280182_(), graphics.guiHeight());
	}
}
