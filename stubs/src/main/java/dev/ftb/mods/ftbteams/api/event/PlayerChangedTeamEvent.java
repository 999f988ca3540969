/*
 * Stand-in for FTB Teams' PlayerChangedTeamEvent: not the product. A player moved into the team from another one.
 */
package dev.ftb.mods.ftbteams.api.event;

import java.util.Optional;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.Team;

public class PlayerChangedTeamEvent extends TeamEvent {
	private final UUID playerId;
	private final Team previous;

	public PlayerChangedTeamEvent(Team team, Team previous, UUID playerId) {
		super(team);
		this.previous = previous;
		this.playerId = playerId;
	}

	public UUID getPlayerId() {
		return playerId;
	}

	public Optional<Team> getPreviousTeam() {
		return Optional.ofNullable(previous);
	}
}
