/*
 * Stand-in for FTB Chunks' ClaimedChunk: not the product. A chunk a team claimed, and whether it is force-loaded.
 */
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public class ClaimedChunk {
	private final ChunkDimPos pos;
	private final ChunkTeamData teamData;
	public boolean forceLoaded;

	public ClaimedChunk(ChunkDimPos pos, ChunkTeamData teamData) {
		this.pos = pos;
		this.teamData = teamData;
	}

	public ChunkDimPos getPos() {
		return pos;
	}

	public ChunkTeamData getTeamData() {
		return teamData;
	}
}
