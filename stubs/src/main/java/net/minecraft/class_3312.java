/*
 * Stand-in for Minecraft's UserCache (intermediary class_3312): not the product. The profiles of players seen.
 */
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class class_3312 {
	/**
	 * Profiles are kept in memory only, while the game's cache also saves them to a file.
	 */
	private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

	public Optional<GameProfile> method_14512(UUID id) {
		return Optional.ofNullable(profiles.get(id));
	}

	public void add(GameProfile profile) {
		profiles.put(profile.getId(), profile);
	}
}
