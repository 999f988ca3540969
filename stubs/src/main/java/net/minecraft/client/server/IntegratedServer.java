// Stand-in for the game client's integrated (single player) server (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// The stand-in server, registering commands as single player does, with the client's name for its world data; it takes
// the dedicated stand-in's player lines.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.class_2170;
import net.minecraft.world.level.storage.WorldData;

import stubs.server.DedicatedServer;

public class IntegratedServer extends DedicatedServer {
	private final WorldData worldData;

	public IntegratedServer(Path directory, String levelName) {
		super(directory, class_2170.class_5364.INTEGRATED);
		this.worldData = () -> levelName;
	}

	/** getWorldData */
	public WorldData m_129910_() {
		return worldData;
	}
}
