// Stand-in for the game client's in-game HUD (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Draws the action-bar message and the chat lines of the last ten seconds.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
	protected final Minecraft minecraft;
	private final ChatComponent chat = new ChatComponent();
	private Component overlayMessage;
	private int overlayTime;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public ChatComponent getChat() {
		return chat;
	}

	public void setOverlayMessage(Component message) {
		overlayMessage = message;
		overlayTime = 60;
	}

	public void tick() {
		if (overlayTime > 0) overlayTime--;
		chat.tick();
	}

	/** render */
	public void m_280421_(GuiGraphics graphics, float partialTick) {
		Font font = minecraft.f_91062_;
		int height = graphics.guiHeight();
		if (overlayTime > 0 && overlayMessage != null) {
			String text = overlayMessage.getString();
			graphics.m_280056_(font, text, (graphics.m_280182_() - font.m_92895_(text)) / 2, height - 68, 0xFFFFFFFF, true);
		}
		List<ChatComponent.Line> recent = chat.lines().stream().filter(line -> chat.ticks() - line.addedTick() < 200).toList();
		int y = height - 40;
		for (int i = recent.size() - 1; i >= Math.max(0, recent.size() - 10); i--, y -= font.lineHeight) {
			graphics.m_280056_(font, recent.get(i).message().getString(), 4, y, 0xFFFFFFFF, true);
		}
	}
}
