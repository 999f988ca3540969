/*
 * Stand-in for Cobblemon's TradeParticipant: not the product. Who takes part in a trade.
 */
package com.cobblemon.mod.common.trade;

import java.util.UUID;

public record TradeParticipant(UUID getUuid) {
}
