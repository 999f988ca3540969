/*
 * Stand-in for Minecraft's PlayerManager (intermediary class_3324): not the product. The players online; joining puts
 * a player (offline-mode UUID from the name) at the overworld spawn with the given permission level.
 */
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final MinecraftServer server;
	private final List<class_3222> players = new CopyOnWriteArrayList<>();
	private final Map<UUID, class_3222> byId = new ConcurrentHashMap<>();

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	public class_3222 method_14602(UUID id) {
		return byId.get(id);
	}

	public List<class_3222> method_14571() {
		return players;
	}

	public class_3222 getPlayer(String name) {
		for (class_3222 player : players) if (player.getName().equalsIgnoreCase(name)) return player;
		return null;
	}

	/** A player joins; one already online under that name is disconnected first. */
	public class_3222 join(String name, int permissionLevel) {
		class_3222 online = getPlayer(name);
		if (online != null) leave(online);
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		class_3218 world = server.method_3847(MinecraftServer.OVERWORLD);
		class_3222 player = new class_3222(server, world, profile);
		// Every joining player is put at the fixed point 0.5, 64, 0.5, while the game uses the
		// world's spawn or the player's saved position.
		player.setPosition(0.5, 64, 0.5);
		player.setPermissionLevel(permissionLevel);
		world.spawnEntity(player);
		server.method_3793().add(profile);
		players.add(player);
		byId.put(player.method_5667(), player);
		return player;
	}

	public void leave(class_3222 player) {
		player.closeHandledScreen();
		player.remove();
		players.remove(player);
		byId.remove(player.method_5667(), player);
	}
}
