/*
 * Stand-in for Minecraft's ServerWorld (intermediary class_3218): not the product. Chunks within ten of the spawn
 * chunk or of a player in this world count as loaded.
 */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	public class_3218(MinecraftServer server, class_5321<class_1937> key) {
		super(server, key);
	}

	public boolean method_37116(long chunk) {
		int x = (int) chunk, z = (int) (chunk >> 32);
		if (Math.max(Math.abs(x), Math.abs(z)) <= 10) return true;
		for (class_1297 entity : getEntities()) {
			if (entity instanceof class_3222 player && Math.max(Math.abs(x - ((int) Math.floor(player.method_23317()) >> 4)),
					Math.abs(z - ((int) Math.floor(player.method_23321()) >> 4))) <= 10) return true;
		}
		return false;
	}
}
