/*
 * Stand-in for Open Parties and Claims' claims listener: not the product. Told of a chunk's new claim (null when
 * unclaimed) and of a whole region's change.
 */
package xaero.pac.common.claims.tracker.api;

import net.minecraft.class_2960;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public interface IClaimsManagerListenerAPI {
	void onChunkChange(class_2960 dimension, int chunkX, int chunkZ, IPlayerChunkClaimAPI claim);

	void onWholeRegionChange(class_2960 dimension, int regionX, int regionZ);
}
