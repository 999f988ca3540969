/*
 * Stand-in for Cobblemon's CobblemonEvents: not the product. The observables for a capture, a release and a trade.
 */
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.TradeCompletedEvent;
import com.cobblemon.mod.common.api.events.storage.ReleasePokemonEvent;
import com.cobblemon.mod.common.api.reactive.Observable;

public final class CobblemonEvents {
	public static final Observable<PokemonCapturedEvent> POKEMON_CAPTURED = new Observable<>();
	public static final Observable<ReleasePokemonEvent.Post> POKEMON_RELEASED_EVENT_POST = new Observable<>();
	public static final Observable<TradeCompletedEvent> TRADE_COMPLETED = new Observable<>();
}
