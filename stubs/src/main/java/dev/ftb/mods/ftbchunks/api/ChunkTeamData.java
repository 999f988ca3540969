/*
 * Stand-in for FTB Chunks' ChunkTeamData: not the product. The team that holds claims.
 */
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public class ChunkTeamData {
	private final Team team;

	public ChunkTeamData(Team team) {
		this.team = team;
	}

	public Team getTeam() {
		return team;
	}
}
