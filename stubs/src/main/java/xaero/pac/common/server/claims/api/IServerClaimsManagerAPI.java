/*
 * Stand-in for Open Parties and Claims' server claims manager: not the product. Chunk claims per dimension; each
 * change is told to the tracker's listeners, a player's whole unclaim as one change per region (32 by 32 chunks).
 */
package xaero.pac.common.server.claims.api;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.tracker.api.IClaimsManagerTrackerRegisterAPI;

public final class IServerClaimsManagerAPI {
	private final IClaimsManagerTrackerRegisterAPI tracker = new IClaimsManagerTrackerRegisterAPI();
	private final Map<List<Object>, IPlayerChunkClaimAPI> claims = new ConcurrentHashMap<>();

	public IClaimsManagerTrackerRegisterAPI getTracker() {
		return tracker;
	}

	/** Claims the chunk for the player (again, to change force-loading); false when another player holds it. */
	public boolean claim(class_2960 dimension, int x, int z, UUID player, boolean forceload) {
		IPlayerChunkClaimAPI held = claims.get(List.of(dimension, x, z));
		if (held != null && !held.getPlayerId().equals(player)) return false;
		IPlayerChunkClaimAPI claim = new IPlayerChunkClaimAPI(player, 0, forceload);
		claims.put(List.of(dimension, x, z), claim);
		tracker.onChunkChange(dimension, x, z, claim);
		return true;
	}

	/** Unclaims the chunk; false when the player does not hold it. */
	public boolean unclaim(class_2960 dimension, int x, int z, UUID player) {
		IPlayerChunkClaimAPI held = claims.get(List.of(dimension, x, z));
		if (held == null || !held.getPlayerId().equals(player)) return false;
		claims.remove(List.of(dimension, x, z));
		tracker.onChunkChange(dimension, x, z, null);
		return true;
	}

	/** Unclaims every chunk the player holds in the dimension; returns how many. */
	public int unclaimAll(class_2960 dimension, UUID player) {
		Set<List<Integer>> regions = new LinkedHashSet<>();
		int count = 0;
		for (var entry : claims.entrySet()) {
			List<Object> key = entry.getKey();
			if (!key.get(0).equals(dimension) || !entry.getValue().getPlayerId().equals(player) || claims.remove(key) == null) continue;
			count++;
			regions.add(List.of((Integer) key.get(1) >> 5, (Integer) key.get(2) >> 5));
		}
		for (List<Integer> region : regions) tracker.onWholeRegionChange(dimension, region.get(0), region.get(1));
		return count;
	}
}
