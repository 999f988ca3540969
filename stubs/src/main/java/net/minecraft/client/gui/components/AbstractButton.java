// Stand-in for the game client's button base (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
	protected AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress();

	@Override
	protected void onClick(double mouseX, double mouseY) {
		onPress();
	}

	/** keyPressed: Enter, Space and keypad Enter press a focused, active button. */
	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// No click sound is played here. The game plays one whenever a button is pressed by key or
		// click.
		if (!f_93623_ || !f_93624_ || (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_KP_ENTER)) return false;
		onPress();
		return true;
	}

	/** renderWidget: a plain box with the message centred in it. */
	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
		var font = Minecraft.m_91087_().f_91062_;
		String text = m_6035_().getString();
		graphics.m_280056_(font, text, m_252754_() + (m_5711_() - font.m_92895_(text)) / 2, m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0, true);
	}
}
