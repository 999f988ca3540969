/*
 * Stand-in for FTB Teams' TeamAllyEvent: not the product. Players added to or removed from the team's allies.
 */
package dev.ftb.mods.ftbteams.api.event;

import java.util.List;

import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbteams.api.Team;

public class TeamAllyEvent extends TeamEvent {
	private final List<GameProfile> players;

	public TeamAllyEvent(Team team, List<GameProfile> players) {
		super(team);
		this.players = players;
	}

	public List<GameProfile> getPlayers() {
		return players;
	}
}
