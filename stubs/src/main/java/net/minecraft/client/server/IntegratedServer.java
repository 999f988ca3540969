// Stand-in for the game client's integrated (single player) server (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
	private final WorldData worldData;

	public IntegratedServer(String levelName) {
		this.worldData = () -> levelName;
	}

	/** getWorldData */
	public WorldData m_129910_() {
		return worldData;
	}
}
