/*
 * Stand-in for Open Parties and Claims' chunk claim: not the product. Who holds the chunk, under which of their
 * sub-configs, and whether it is force-loaded.
 */
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public record IPlayerChunkClaimAPI(UUID getPlayerId, int getSubConfigIndex, boolean isForceloadable) {
}
