// Stand-in for the game client's chat log (Minecraft 1.20.1, Mojang name): not part of the product.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
	public record Line(Component message, int addedTick) {
	}

	private final List<Line> lines = new ArrayList<>();
	private int ticks;

	public synchronized void addMessage(Component message) {
		lines.add(new Line(message, ticks));
		if (lines.size() > 100) lines.remove(0);
	}

	public synchronized List<Line> lines() {
		return List.copyOf(lines);
	}

	public synchronized void tick() {
		ticks++;
	}

	public synchronized int ticks() {
		return ticks;
	}
}
