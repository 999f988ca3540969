// Stand-in for the game client's mouse input (Minecraft 1.20.1, Mojang name): not part of the product.
// Positions are in GUI coordinates; clicks and wheel notches go to the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
	private final Minecraft minecraft;
	private double x, y;

	public MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public double xpos() {
		return x;
	}

	public double ypos() {
		return y;
	}

	public void moveTo(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public boolean click(double x, double y, int button) {
		moveTo(x, y);
		Screen screen = minecraft.f_91080_;
		return screen != null && screen.m_6375_(x, y, button);
	}

	/** One notch up is +1, down is -1. */
	public boolean scroll(double x, double y, double amount) {
		moveTo(x, y);
		Screen screen = minecraft.f_91080_;
		return screen != null && screen.m_6050_(x, y, amount);
	}
}
