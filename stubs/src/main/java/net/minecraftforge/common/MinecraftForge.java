// Stand-in for Forge's game event bus holder (Forge 47, Minecraft 1.20.1): not part of the product.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
	public static final IEventBus EVENT_BUS = IEventBus.create();

	private MinecraftForge() {
	}
}
