/*
 * Stand-in for FTB Teams' Team: not the product. A team's id, its owner and its allies.
 */
package dev.ftb.mods.ftbteams.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Team {
	private final UUID id = UUID.randomUUID();
	private UUID owner;
	public final Set<UUID> allies = new HashSet<>();

	public Team(UUID owner) {
		this.owner = owner;
	}

	public UUID getTeamId() {
		return id;
	}

	public UUID getOwner() {
		return owner;
	}

	public void setOwner(UUID owner) {
		this.owner = owner;
	}
}
