/*
 * Stand-in for Cobblemon's TradeCompletedEvent: not the product. Two participants swapped a Pokemon each.
 */
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.trade.TradeParticipant;

public record TradeCompletedEvent(TradeParticipant getTradeParticipant1, Pokemon getTradeParticipant1Pokemon,
		TradeParticipant getTradeParticipant2, Pokemon getTradeParticipant2Pokemon) {
}
